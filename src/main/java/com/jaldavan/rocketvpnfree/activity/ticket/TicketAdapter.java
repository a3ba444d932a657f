/*
 * Shows a support-ticket conversation as chat bubbles. Messages from the user sit on the right
 * with a wide left margin, and other messages sit on the left with a wide right margin. setTickets
 * replaces the adapter's own copy of the list and redraws. Both margins are read once from
 * dimension resources, in pixels.
 */
package com.jaldavan.rocketvpnfree.activity.ticket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.Ticket;
import app.util.DateFormatter;

import com.jaldavan.rocketvpnfree.R;

import java.util.ArrayList;
import java.util.List;

public class TicketAdapter extends BaseAdapter {
    /**
     * The adapter's own list: setTickets copies into it, so the caller's list is not held.
     */
    private List<Ticket> tickets = new ArrayList<Ticket>();
    private final LayoutInflater inflater;
    private int bigMargin;
    private int margin;

    public TicketAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        // getDimension returns pixels as a float, and the cast truncates, so 12.75 becomes 12.
        this.margin = (int)context.getResources().getDimension(R.dimen.ticket_margin);
        this.bigMargin = (int)context.getResources().getDimension(R.dimen.ticket_margin_big);
    }

    public void setTickets(List<Ticket> tickets) {
        this.tickets.clear();
        this.tickets.addAll(tickets);
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return tickets.size();
    }

    public Object getItem(int i) {
        return tickets.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null){
            view = inflater.inflate(R.layout.ticket_detail_item, null);
        }
        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.itemWrap);

        Ticket ticket = tickets.get(i);

        TextView textFrom = (TextView) view.findViewById(R.id.textFrom);
        TextView textDate = (TextView) view.findViewById(R.id.textDate);
        TextView textContent = (TextView) view.findViewById(R.id.textContent);
        // The row's params object is edited in place and set back. Both branches set all four
        // margins, so a recycled row never keeps the other side's layout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        if (ticket.isFromUser()) {
            linearLayout.setBackgroundResource(R.drawable.right);
            textFrom.setText(R.string.ticket_from_you);
            lp.setMargins(bigMargin, margin, margin, margin);
        } else {
            linearLayout.setBackgroundResource(R.drawable.left);
            textFrom.setText(R.string.ticket_from_rocket_vpn);
            lp.setMargins(margin, margin, bigMargin, margin);
        }
        linearLayout.setLayoutParams(lp);
        textDate.setText(DateFormatter.formatDate(ticket.getTime()));
        textContent.setText(ticket.getContent());
        return view;
    }
}
