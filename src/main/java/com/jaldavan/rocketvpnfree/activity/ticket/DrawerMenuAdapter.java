/*
 * Builds the navigation drawer menu as a list of string resource ids, which serve as both each
 * row's label and its key. getView draws each id with its icon and an optional dot, and tags the
 * row with the id. onItemClick takes such an id and either starts an activity or calls the
 * DrawerMenuListener for share and rate. The item list is fixed in the constructor, and smart
 * route is included only from Lollipop on.
 */
package com.jaldavan.rocketvpnfree.activity.ticket;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.activity.AboutActivity;
import com.jaldavan.rocketvpnfree.activity.FaqActivity;
import com.jaldavan.rocketvpnfree.activity.SmartRouteActivity;
import com.jaldavan.rocketvpnfree.activity.TicketActivity;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    private DrawerMenuListener listener;
    /**
     * String resource ids in display order; getItem returns the boxed Integer for a row.
     */
    private List<Integer> items = new ArrayList<Integer>();
    private boolean showSupportDot = false;
    private boolean showAboutDot = false;

    public DrawerMenuAdapter(Activity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        // Smart route is listed only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            items.add(R.string.menu_smart_route);
        }
        items.add(R.string.menu_share);
        items.add(R.string.menu_rate);
        items.add(R.string.menu_about);
    }

    /**
     * menuId is expected to be one of the string ids, such as the tag getView sets on each row.
     */
    public void onItemClick(int menuId) {
        Class activityClass = null;
        Intent intent;
        // Support and smart route start for a result with request codes 104 and 108, so the
        // hosting activity's onActivityResult can tell which one closed.
        if (menuId == R.string.menu_support) {
            intent = new Intent(activity, TicketActivity.class);
            activity.startActivityForResult(intent, 104);
            return;
        }
        if (menuId == R.string.menu_smart_route) {
            intent = new Intent(activity, SmartRouteActivity.class);
            activity.startActivityForResult(intent, 108);
            return;
        }
        // FAQ and about fall through to the plain startActivity at the end; share and rate return
        // early after delegating.
        if (menuId == R.string.menu_faq) {
            activityClass = FaqActivity.class;
        }
        else if (menuId == R.string.menu_about) {
            activityClass = AboutActivity.class;
        }
        else if (menuId == R.string.menu_share) {
            // Without a listener, share and rate do nothing.
            if (listener != null) {
                listener.onShare();
            }
            return;
        }
        else if (menuId == R.string.menu_rate) {
            if (listener != null) {
                listener.onRate();
            }
            return;
        }

        // An id that matches no branch leaves activityClass null, and the click is ignored.
        if (activityClass != null) {
            activity.startActivity(new Intent(activity, activityClass));
        }
    }

    /**
     * Redraws the list so the about row shows or hides its dot.
     */
    public void setShowAboutDot(boolean showAboutDot) {
        this.showAboutDot = showAboutDot;
        notifyDataSetChanged();
    }

    public void setListener(DrawerMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if(view == null){
            view = inflater.inflate(R.layout.drawer_menu_item, null);
        }
        int menuId = items.get(i);
        TextView textView = (TextView) view.findViewById(R.id.textMenu);
        String menu = activity.getString(menuId);
        textView.setText(menu);
        ImageView imgDot = (ImageView) view.findViewById(R.id.imgDot);
        // Visibility is set in both branches, so a recycled row never keeps the dot of its
        // previous item.
        if ((menuId == R.string.menu_support && showSupportDot) || (menuId == R.string.menu_about && showAboutDot)) {
            imgDot.setVisibility(View.VISIBLE);
        } else {
            imgDot.setVisibility(View.GONE);
        }
        ImageView imgIcon = (ImageView)view.findViewById(R.id.imgIcon);
        // Every id added in the constructor has a case here.
        switch (menuId) {
            case R.string.menu_smart_route:
                imgIcon.setImageResource(R.drawable.drawer_menu_icon_smart_proxy);
                break;
            case R.string.menu_share:
                imgIcon.setImageResource(R.drawable.drawer_menu_icon_share);
                break;
            case R.string.menu_rate:
                imgIcon.setImageResource(R.drawable.drawer_menu_icon_rate);
                break;
            case R.string.menu_faq:
                imgIcon.setImageResource(R.drawable.drawer_menu_icon_faq);
                break;
            case R.string.menu_support:
                imgIcon.setImageResource(R.drawable.drawer_menu_icon_support);
                break;
            case R.string.menu_about:
                imgIcon.setImageResource(R.drawable.drawer_menu_icon_about);
                break;
        }
        // The tag carries the menu id, so a click handler can read it back and pass it to
        // onItemClick.
        view.setTag(menuId);
        return view;
    }
}
