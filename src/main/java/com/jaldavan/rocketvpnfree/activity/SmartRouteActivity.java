/*
 * Lets the user pick apps from two tabbed lists, "most used" and "all", and switch a smart-proxy
 * setting on or off. A background thread reads the installed applications and sorts them by
 * lowercase label. It drops system apps whose label starts with "com." or "org.", then posts both
 * lists to the UI thread for populateLists. One InstalledApp object can sit in both lists, so any
 * change reported by either list's adapter refreshes both fragments. While the setting is off an
 * overlay covers the lists, and PrefsManager.saveAllowedApps runs whenever the screen pauses.
 */
package com.jaldavan.rocketvpnfree.activity;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.InstalledApp;
import app.model.PrefsManager;
import app.util.DefaultApps;

import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.activity.ticket.AppListAdapter;
import com.jaldavan.rocketvpnfree.activity.ticket.AppListAdapter.OnChangeListener;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class SmartRouteActivity extends BaseActivity {
	private PrefsManager settings;
	
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private SmartRoutePagerAdapter adapter;
	private View overlayView;
	private CheckBox smartProxyCheck;
	private ProgressDialog loadingDialog;
	
	/**
	 * The handler is bound to the looper of the thread that builds the activity, which is the main
	 * thread, so posted refreshes run on the UI thread once the current event has returned.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.smart_route);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		settings = PrefsManager.getInstance(this);
		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		viewPager = (ViewPager) findViewById(R.id.pager);
		// Both fragments get this one callback, so a change in either tab redraws both lists,
		// which can share the same InstalledApp objects.
		adapter = new SmartRoutePagerAdapter(getSupportFragmentManager(), new OnChangeListener() {
			@Override
			public void onChanged() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						adapter.refreshFragments();
					}
				});
			}
		});
		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);
		
		overlayView = findViewById(R.id.list_overlay);
		smartProxyCheck = (CheckBox) findViewById(R.id.smart_proxy_check);
		
		// The dialog is indeterminate and is dismissed in populateLists, or in onDestroy if the
		// screen closes before loading finishes.
		loadingDialog = ProgressDialog.show(
				this,
				getString(R.string.loading),
				getString(R.string.loading),
				true
		);
		
		// Listing packages and loading their labels happen off the UI thread; views and adapters
		// are only touched afterwards through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final PackageManager pm = getPackageManager();
				final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
				
				// Labels are compared in lowercase, so "apple" sorts before "Banana". Each
				// comparison loads both labels again.
				Collections.sort(packages, new Comparator<ApplicationInfo>() {
					@Override
					public int compare(ApplicationInfo x, ApplicationInfo y) {
						String labelX = x.loadLabel(pm).toString();
						String labelY = y.loadLabel(pm).toString();
						
						return labelX.toLowerCase().compareTo(labelY.toLowerCase());
					}
				});
				
				final List<InstalledApp> allApps = new ArrayList<InstalledApp>();
				final List<InstalledApp> mostUsedApps = new ArrayList<InstalledApp>();
				Set<String> defaultApps = DefaultApps.getDefaultApps();
				
				for (ApplicationInfo info : packages) {
					String label = info.loadLabel(pm).toString();
					
					// Skip some system app
					if (isSystemApp(info) && (label.startsWith("com.") || label.startsWith("org."))) {
						continue;
					}
					
					InstalledApp app = new InstalledApp();
					app.info = info;
					app.label = label;
					
					// The same object goes into both lists, so mostUsedApps keeps the sorted
					// order, and a change made in one tab shows in the other after the refresh.
					allApps.add(app);
					
					if (defaultApps.contains(info.packageName)) {
						mostUsedApps.add(app);
					}
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						populateLists(mostUsedApps, allApps);
					}
				});
			}
		}).start();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Called on every pause, so selections made in the lists are saved even if the activity is
		// later destroyed without a further callback.
		settings.saveAllowedApps();
	}
	
	/**
	 * Runs on the UI thread with the finished lists. It first syncs the checkbox and overlay with
	 * the stored setting, then hands the data to the two tabs.
	 */
	private void populateLists(final List<InstalledApp> mostUsedApps, final List<InstalledApp> allApps) {
		if (settings.isSmartProxyEnable()) {
			smartProxyCheck.setChecked(true);
			overlayView.setVisibility(View.GONE);
		} else {
			smartProxyCheck.setChecked(false);
			overlayView.setVisibility(View.VISIBLE);
		}
		
		// Each click writes the new checkbox state to settings at once and keeps the overlay in
		// step: visible while off, gone while on.
		smartProxyCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox check = (CheckBox) v;
				
				if (check.isChecked()) {
					settings.setSmartProxyEnable(true);
					overlayView.setVisibility(View.GONE);
				} else {
					settings.setSmartProxyEnable(false);
					overlayView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

		adapter.setAllApps(allApps);
		adapter.setMostUsedApps(mostUsedApps);
	}
	
	private boolean isSystemApp(ApplicationInfo info) {
		return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
	
    /**
     * Position 0 is the most-used tab and position 1 is the all-apps tab. The two fragment fields
     * are what setAllApps, setMostUsedApps and refreshFragments act on.
     */
    public class SmartRoutePagerAdapter extends FragmentPagerAdapter {
		private SmartRouteFragment allAppsFragment;
		private SmartRouteFragment mostUsedFragment;
		
		public SmartRoutePagerAdapter(FragmentManager fm, OnChangeListener callback) {
			super(fm);
			
			allAppsFragment = new SmartRouteFragment();
			allAppsFragment.setCallback(callback);
			
			mostUsedFragment = new SmartRouteFragment();
			mostUsedFragment.setCallback(callback);
		}
		
		@Override
		public int getCount() {
			return 2;
		}
		
        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ?
            		getString(R.string.most_used) :
            		getString(R.string.all_app);
        }
		
		@Override
		public Fragment getItem(int position) {
			return position == 0 ? mostUsedFragment : allAppsFragment;
		}
		
		/**
		 * After a recreation the fragment manager hands back the restored fragment instead of
		 * calling getItem, so the tab keeps the fragment that is shown.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			SmartRouteFragment fragment = (SmartRouteFragment) super.instantiateItem(container, position);
			if (position == 0) {
				mostUsedFragment = fragment;
			} else {
				allAppsFragment = fragment;
			}
			return fragment;
		}
		
		public void refreshFragments() {
			// Reads each fragment's adapter, which exists only once that fragment's onCreateView
			// has run.
			allAppsFragment.adapter.notifyDataSetChanged();
			mostUsedFragment.adapter.notifyDataSetChanged();
		}
		
		public void setAllApps(List<InstalledApp> data) {
			allAppsFragment.setApps(data);
		}
		
		public void setMostUsedApps(List<InstalledApp> data) {
			mostUsedFragment.setApps(data);
		}
	}
    
	/**
	 * setCallback must be called before onCreateView, because the callback is passed to the list
	 * adapter only when the view is built.
	 */
	public static class SmartRouteFragment extends Fragment {
		private OnChangeListener callback;
		private AppListAdapter adapter;
		
		public void setCallback(OnChangeListener callback) {
			this.callback = callback;
		}
		
		public void setApps(List<InstalledApp> data) {
			if (adapter != null) {
				adapter.setApps(data);
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.smart_route_app_fragment, container, false);
			
			ListView list = (ListView) view.findViewById(R.id.list_app);
			// The adapter starts with an empty list and is filled later through setApps.
			adapter = new AppListAdapter(getActivity(), new ArrayList<InstalledApp>());
			adapter.setListener(callback);
			list.setAdapter(adapter);
			
			return view;
		}
	}
}
