/*
 * Feeds ticket rows to a list view from an internal list that the adapter owns. setTickets
 * replaces the list's contents and markRead flips flags in place, and each then asks the view to
 * redraw. getView fills a recycled or newly inflated row, choosing the envelope icon and the text
 * colours from the ticket's read flag. Both colours are resolved once, in the constructor.
 */
package com.jaldavan.rocketvpnfree.activity.ticket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Ticket;

import com.jaldavan.rocketvpnfree.R;

import app.util.DateFormatter;

import java.util.ArrayList;
import java.util.List;

public class TicketListAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private int unreadColor;
	private int readColor;
	/**
	 * Holds its own copy of the ticket references, so later changes to the caller's list do not
	 * show until setTickets is called again.
	 */
	private List<Ticket> tickets = new ArrayList<Ticket>();
	
	public TicketListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		// The colours are read once here, so a later resource change shows only in a newly built
		// adapter.
		unreadColor = context.getResources().getColor(R.color.ticket_unread);
		readColor = context.getResources().getColor(R.color.ticket_read);
	}

	public void setTickets(List<Ticket> newTickets) {
		// The list is refilled in place rather than reassigned, so the adapter keeps one list
		// instance for its whole life.
		tickets.clear();
		tickets.addAll(newTickets);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Marks every ticket with this id, not just the first one. The list is refreshed even when no
	 * ticket matches.
	 */
	public void markRead(int id) {
		for (Ticket ticket : tickets) {
			if (ticket.getId() == id) {
				// This changes the Ticket object itself, so any other holder of the same ticket
				// also sees it as read.
				ticket.setRead(true);
			}
		}
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return tickets.size();
	}

	@Override
	public Object getItem(int position) {
		// Throws for a position outside 0..getCount()-1, as getView does.
		return tickets.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it is not stable across setTickets calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
    	
    	// A recycled row may still show another ticket, so every field below is set again on each
    	// call.
    	if (convertView == null) {
    		// Inflated without a parent, so layout parameters on the root of ticket_item are not
    		// applied to the row.
    		view = inflater.inflate(R.layout.ticket_item, null);
    	}
    	
    	ImageView icon = (ImageView) view.findViewById(R.id.icon);
    	TextView date = (TextView) view.findViewById(R.id.textDate);
    	TextView content = (TextView) view.findViewById(R.id.textContent);
    	
    	Ticket ticket = tickets.get(position);
    	
    	date.setText(DateFormatter.formatDate(ticket.getTime()));
    	content.setText(ticket.getContent());
    	
    	// A read ticket gets readColor on both texts and an unread one gets unreadColor on both,
    	// so the icon and the colour together mark the state.
    	int color = ticket.isRead() ? readColor : unreadColor;
    	
    	if (ticket.isRead()) {
    		icon.setImageResource(R.drawable.email_open);
    		date.setTextColor(color);
    	} else {
    		icon.setImageResource(R.drawable.email_close);
    		date.setTextColor(unreadColor);
    	}
    	
    	content.setTextColor(color);
    	
    	// The tag holds the ticket currently shown in this row.
    	view.setTag(ticket);
    	return view;
	}

}
