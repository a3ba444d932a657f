/*
 * Shows VPN locations with flag, name and a checked or unchecked style, and reports row taps to a
 * LocationListener. The highlighted row is the location that PrefsManager.selectLocation picks
 * from the list at construction, matched by its getLocation key. A holder cached in each view's
 * tag spares repeated findViewById calls on recycled rows.
 */
package com.jaldavan.rocketvpnfree.activity.ticket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.model.Location;
import app.model.PrefsManager;
import app.util.FlagUtil;

import com.jaldavan.rocketvpnfree.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocationAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private PrefsManager settings;
    private List<Location> locations;
    /**
     * Set only in the constructor.
     */
    private Location selected;
    private LocationListener listener;
    private Map<String, Double> speeds = new ConcurrentHashMap<String, Double>();


    public LocationAdapter(Context context, List<Location> locations, LocationListener listener) {
        this.locations = locations;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        settings = PrefsManager.getInstance(context);
        selected = settings.selectLocation(locations);
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Object getItem(int position) {
        return locations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        ImageView flag;
        TextView name;
        ImageView signal;
        View wrap;
        TextView speed;
        ProgressBar progress;
        ImageView check;
    }

    /**
     * Holder for the row being bound; it is replaced on every getView call, so it matters only
     * within one call.
     */
    private ViewHolder holder;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.location_item, null);
        }
        // A recycled view returns its holder through the tag; a fresh view has none, so its holder
        // is built once and stored.
        holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.flag = (ImageView) convertView.findViewById(R.id.imgFlag);
            holder.signal = (ImageView) convertView.findViewById(R.id.signal);
            holder.name = (TextView) convertView.findViewById(R.id.textName);
            holder.wrap = convertView.findViewById(R.id.itemWrap);
            holder.check = (ImageView) convertView.findViewById(R.id.imgCheck);
            holder.speed = (TextView) convertView.findViewById(R.id.textSpeed);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.progressSpeed);
        }
        final Location location = locations.get(position);

        holder.flag.setImageDrawable(FlagUtil.getFlagDrawable(location.getCountry()));
        holder.name.setText(location.getName());
        holder.wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click calls listener without a null check, so the constructor needs a
                // non-null one.
                listener.onLocationClick(location);
            }
        });

        // With no selection, locationName stays null and equals never matches, so no row is
        // checked.
        String locationName = null;
        if (selected != null) {
            locationName = selected.getLocation();
        }
        // Each location's getLocation must be non-null, since equals is called on it; both
        // branches set the background, the check image and the selected state, so recycled rows
        // are fully reset.
        if (location.getLocation().equals(locationName)) {
            holder.wrap.setBackgroundResource(R.drawable.location_item_checked);
            holder.check.setImageResource(R.drawable.location_item_check_checked);
            holder.wrap.setSelected(true);
        } else {
            holder.wrap.setBackgroundResource(R.drawable.location_item_unchecked);
            holder.check.setImageResource(R.drawable.location_item_check_normal);
            holder.wrap.setSelected(false);
        }

        return convertView;
    }
}
