package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.logic.VpnStateService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import stubs.host.AppHost;
import stubs.host.ShadowVpnServiceBuilder;
import testsupport.screens.Screens;

@RunWith(RobolectricTestRunner.class)
public class SmartRouteTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        install("com.whatsapp", "WhatsApp");
        install("org.example.notes", "Notes");
    }

    private void install(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    private static ListView tab(ViewPager pager, int position) {
        return ((SmartRouteActivity.SmartRoutePagerAdapter) pager.getAdapter()).getItem(position)
                .getView().findViewById(R.id.list_app);
    }

    private static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.txtName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static String status(Activity main) {
        return ((TextView) main.findViewById(R.id.smartRouteStatus)).getText().toString();
    }

    @Test
    public void tabsListAppsBoxesAreStoredAndMainShowsState() throws Exception {
        ActivityController<MainActivity> mc = Screens.main();
        MainActivity main = mc.get();
        assertEquals(main.getString(R.string.smart_route_off), status(main));

        main.findViewById(R.id.smartRouteWrapper).performClick();
        Intent intent;
        while (!SmartRouteActivity.class.getName().equals(
                (intent = shadowOf(main).getNextStartedActivityForResult().intent).getComponent().getClassName())) {
        }
        ActivityController<SmartRouteActivity> c = Robolectric.buildActivity(SmartRouteActivity.class, intent).setup();
        SmartRouteActivity sr = c.get();
        ViewPager pager = sr.findViewById(R.id.pager);
        assertTrue(AppHost.await(() -> tab(pager, 1).getChildCount() > 0, 10000));
        TabLayout tabs = sr.findViewById(R.id.tabLayout);
        assertEquals(sr.getString(R.string.most_used), tabs.getTabAt(0).getText().toString());
        assertEquals(sr.getString(R.string.all_app), tabs.getTabAt(1).getText().toString());
        assertEquals(1, tab(pager, 0).getAdapter().getCount());
        row(tab(pager, 0), "WhatsApp");
        row(tab(pager, 1), "WhatsApp");

        // The enable box shows and hides the overlay and is stored.
        View overlay = sr.findViewById(R.id.list_overlay);
        CheckBox enable = sr.findViewById(R.id.smart_proxy_check);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        enable.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(Screens.prefs().isSmartProxyEnable());
        enable.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(Screens.prefs().isSmartProxyEnable());
        enable.performClick();

        // WhatsApp is allowed by default: untick it, tick Notes; stored on pause.
        CheckBox whatsapp = row(tab(pager, 1), "WhatsApp").findViewById(R.id.checkApp);
        assertTrue(whatsapp.isChecked());
        whatsapp.performClick();
        CheckBox notes = row(tab(pager, 1), "Notes").findViewById(R.id.checkApp);
        assertFalse(notes.isChecked());
        notes.performClick();
        AppHost.settle(100);
        assertFalse(((CheckBox) row(tab(pager, 0), "WhatsApp").findViewById(R.id.checkApp)).isChecked());
        mc.pause().stop();
        c.pause();
        String stored = app.getSharedPreferences("ship_preference", Context.MODE_PRIVATE).getString("KEY_ALLOW_APPS", "");
        assertTrue(stored.contains("org.example.notes"));
        assertFalse(stored.contains("com.whatsapp"));
        sr.finish();
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        mc.restart().resume();
        assertEquals(main.getString(R.string.smart_route_on), status(main));

        // A connection then routes only the allowed apps that are installed.
        ShadowVpnService.setPrepareResult(null);
        main.findViewById(R.id.btnConnect).performClick();
        VpnStateService state = AppHost.service(VpnStateService.class);
        assertTrue(AppHost.await(() -> state.getState() == VpnStateService.State.CONNECTED, 10000));
        assertTrue(state.isUsingSmartRoute());
        assertEquals(Collections.singletonList("org.example.notes"), ShadowVpnServiceBuilder.lastAllowedApplications());
    }
}
