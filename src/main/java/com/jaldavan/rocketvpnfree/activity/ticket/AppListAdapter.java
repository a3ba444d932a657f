/*
 * Lists installed apps with an icon, a label and a checkbox whose state mirrors PrefsManager's
 * allowed-app set, keyed by package name. Toggling a checkbox adds or removes that package there,
 * then notifies the OnChangeListener. The adapter keeps the list passed to its constructor, and
 * setApps refills that same list in place.
 */
package com.jaldavan.rocketvpnfree.activity.ticket;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.InstalledApp;
import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.R;

import java.util.List;

public class AppListAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    private PackageManager packageManager;
    private PrefsManager settings;
    private List<InstalledApp> apps;
    private OnChangeListener listener;

    public AppListAdapter(Context context, List<InstalledApp> apps) {
        this.settings = PrefsManager.getInstance(context);
        this.packageManager = context.getPackageManager();
        // The caller's list is held, not copied, and must be mutable, since setApps clears and
        // refills it.
        this.apps = apps;
        inflater = LayoutInflater.from(context);
    }

    public void setListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public void setApps(List<InstalledApp> apps) {
        // Clears first: if the argument is this same list, addAll then adds nothing and the list
        // ends empty.
        this.apps.clear();
        this.apps.addAll(apps);
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return apps.size();
    }

    public Object getItem(int position) {
        return apps.get(position);
    }

    public long getItemId(int position) {
        // Position doubles as the id, so ids do not follow an app across setApps.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parentView) {
        if(convertView == null){
            convertView = inflater.inflate(R.layout.app_item, null);
        }

        final ImageView imageView = (ImageView)convertView.findViewById(R.id.imgIcon);
        final TextView label = (TextView)convertView.findViewById(R.id.txtName);
        final CheckBox checked = (CheckBox) convertView.findViewById(R.id.checkApp);

        final InstalledApp installedApp = apps.get(position);
        final ApplicationInfo appInfo = installedApp.info;
        imageView.setImageDrawable(appInfo.loadIcon(packageManager));
        label.setText(installedApp.label);
        // The check state is re-read from prefs on every bind, so a recycled row shows its current
        // app's state.
        checked.setChecked(settings.isAllowedApp(appInfo.packageName));
        // A new listener replaces the old one on each bind, so a recycled checkbox writes to the
        // package of the row it now shows.
        checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                // By the time onClick runs, the checkbox has already toggled, so isChecked is the
                // new state.
                if (cb.isChecked()) {
                    settings.addAllowedApp(appInfo.packageName);
                } else {
                    settings.removeAllowedApp(appInfo.packageName);
                }
                if (listener != null) {
                    listener.onChanged();
                }
            }
        });
        return convertView;
    }

    public static interface OnChangeListener {
        void onChanged();
    }
}
