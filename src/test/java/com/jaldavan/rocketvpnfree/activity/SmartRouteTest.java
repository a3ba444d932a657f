/*
 * Tests the smart route screen and how the main screen shows it. install puts fake packages into
 * the shadow package manager with fixed labels. tab reads the app list from the fragment at a
 * pager position, and box finds a row's check box by the name it shows. The enable box shows and
 * hides an overlay and is stored. Choices made in one tab show in the other, and pausing the
 * screen stores the allowed package names under KEY_ALLOW_APPS. After connecting, the VPN builder
 * admits only the allowed apps that are installed. A second test checks that a recreated screen
 * fills both of its tabs again.
 */
package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.screens.Screens.prefs;
import static testsupport.screens.Screens.text;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jaldavan.rocketvpnfree.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.host.AppHost;
import stubs.host.ShadowVpnServiceBuilder;
import testsupport.screens.Screens;

@RunWith(RobolectricTestRunner.class)
public class SmartRouteTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String pkg, String label) {
        // nonLocalizedLabel gives the app the plain label that the rows show and box searches for.
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    private static ListView tab(ViewPager pager, int position) {
        // getItem returns the fragment at that position, whose view holds the list.
        return ((SmartRouteActivity.SmartRoutePagerAdapter) pager.getAdapter()).getItem(position)
                .getView().findViewById(R.id.list_app);
    }

    private static CheckBox box(ListView list, String label) {
        // Only child views that currently exist are searched; a label with no row fails the test
        // at once.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label.equals(text(list.getChildAt(i), R.id.txtName))) {
                return list.getChildAt(i).findViewById(R.id.checkApp);
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void tabsListAppsBoxesAreStoredAndMainShowsState() throws Exception {
        AppHost.prepare();
        install("com.whatsapp", "WhatsApp");
        install("org.example.notes", "Notes");
        ActivityController<MainActivity> mc = Screens.main();
        MainActivity main = mc.get();
        // Smart route is off before anything is chosen.
        assertEquals(main.getString(R.string.smart_route_off), text(main, R.id.smartRouteStatus));

        main.findViewById(R.id.smartRouteWrapper).performClick();
        Intent intent = Screens.started(main, SmartRouteActivity.class);
        // The intent from the main screen is reused, so the result can later be sent back to the
        // main screen against this same request.
        ActivityController<SmartRouteActivity> c = Robolectric.buildActivity(SmartRouteActivity.class, intent).setup();
        SmartRouteActivity sr = c.get();
        ViewPager pager = sr.findViewById(R.id.pager);
        // Waits until the all-apps tab has rows before reading either tab.
        assertTrue(AppHost.await(() -> tab(pager, 1).getChildCount() > 0, 10000));
        TabLayout tabs = sr.findViewById(R.id.tabLayout);
        assertEquals(sr.getString(R.string.most_used), tabs.getTabAt(0).getText().toString());
        assertEquals(sr.getString(R.string.all_app), tabs.getTabAt(1).getText().toString());
        // Only WhatsApp appears under most used; Notes is listed only in the all-apps tab.
        assertEquals(1, tab(pager, 0).getAdapter().getCount());
        box(tab(pager, 0), "WhatsApp");

        // The enable box shows and hides the overlay and is stored.
        View overlay = sr.findViewById(R.id.list_overlay);
        CheckBox enable = sr.findViewById(R.id.smart_proxy_check);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        enable.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(prefs().isSmartProxyEnable());
        enable.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(prefs().isSmartProxyEnable());
        // A third click leaves smart route enabled for the rest of the test.
        enable.performClick();

        // WhatsApp is allowed by default: untick it (both tabs follow), tick Notes; stored on pause.
        assertTrue(box(tab(pager, 1), "WhatsApp").isChecked());
        box(tab(pager, 1), "WhatsApp").performClick();
        assertFalse(box(tab(pager, 1), "Notes").isChecked());
        box(tab(pager, 1), "Notes").performClick();
        AppHost.settle(100);
        // Unticking WhatsApp in the all-apps tab also unticks it in the most-used tab.
        assertFalse(box(tab(pager, 0), "WhatsApp").isChecked());
        mc.pause().stop();
        // Pausing the smart route screen stores the allowed apps, so the check below reads them
        // straight from the preferences file.
        c.pause();
        String stored = app.getSharedPreferences("ship_preference", Context.MODE_PRIVATE).getString("KEY_ALLOW_APPS", "");
        assertTrue(stored.contains("org.example.notes") && !stored.contains("com.whatsapp"));
        // Even a cancelled result leaves the main screen showing smart route as on after it
        // resumes.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        mc.restart().resume();
        assertEquals(main.getString(R.string.smart_route_on), text(main, R.id.smartRouteStatus));

        // A connection then admits only the allowed apps that are installed.
        assertTrue(Screens.connect(main).isUsingSmartRoute());
        // Of the stored choices, only Notes is allowed and installed, so it is the only package
        // passed to the VPN builder.
        assertEquals(Collections.singletonList("org.example.notes"), ShadowVpnServiceBuilder.lastAllowedApplications());
    }

    @Test
    public void recreatedScreenFillsTheTabsItShows() throws Exception {
        AppHost.prepare();
        install("com.whatsapp", "WhatsApp");
        ActivityController<SmartRouteActivity> c = Robolectric.buildActivity(SmartRouteActivity.class).setup();
        ViewPager first = c.get().findViewById(R.id.pager);
        assertTrue(AppHost.await(() -> tab(first, 1).getChildCount() > 0, 10000));
        // recreate gives a new activity and pager, so the pager is looked up again; both tabs must
        // fill, not only the one shown first.
        c.recreate();
        ViewPager pager = c.get().findViewById(R.id.pager);
        assertTrue(AppHost.await(() -> tab(pager, 0).getChildCount() > 0 && tab(pager, 1).getChildCount() > 0, 10000));
    }
}
