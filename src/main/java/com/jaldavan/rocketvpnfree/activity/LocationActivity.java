/*
 * Lists the stored locations and, when one is tapped, applies it through PrefsManager and finishes
 * with RESULT_OK so the caller can react. The list is copied from settings into a synchronized
 * list that backs the adapter. A background HandlerThread is started when the activity is
 * constructed and quit in onDestroy.
 */
package com.jaldavan.rocketvpnfree.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import app.model.Location;
import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.activity.ticket.LocationAdapter;
import com.jaldavan.rocketvpnfree.activity.ticket.LocationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationActivity extends BaseActivity {
    private static PrefsManager settings;
    /**
     * Synchronized wrapper around the list shared with LocationAdapter; setupList clears and
     * refills it in place rather than replacing it.
     */
    private List<Location> locations = Collections.synchronizedList(new ArrayList<Location>());
    private ListView listView;
    private LocationAdapter adapter;
    private HandlerThread speedThread = new HandlerThread("speed");
    private Handler speedHandler;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setupList();
    }

    private void setupList() {
        settings = PrefsManager.getInstance(this);
        locations.clear();
        locations.addAll(settings.getLocationList());

        listView = (ListView) findViewById(R.id.listLocation);
        adapter = new LocationAdapter(this, locations, new LocationListener() {
            @Override
            public void onLocationClick(Location location) {
                settings.applyLocation(location);
                setResult(RESULT_OK);
                finish();
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * Runs before onCreate. Starting the thread here makes its looper available so speedHandler
     * can be created. The no-argument Handler binds to the thread constructing the activity, which
     * is the main thread.
     */
    public LocationActivity() {
        speedThread.start();
        speedHandler = new Handler(speedThread.getLooper());
        handler = new Handler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper ends the thread started in the constructor, so it does not outlive
        // the activity.
        speedThread.quit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_location, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
