/*
 * Checks the about screen. It shows the app version and offers an upgrade only when the version
 * info stored in prefs has a newer code. The upgrade button opens the stored download link, and it
 * toasts when nothing can open that link.
 */
package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.model.VersionInfo;

import com.jaldavan.rocketvpnfree.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;
import testsupport.screens.Screens;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Saves version info with the given code and download link, then launches a fresh screen that
     * reads it as it is created.
     */
    private Activity aboutWithStored(int versionCode) throws Exception {
        Screens.prefs().saveVersion(new VersionInfo(new JSONObject()
                .put("versionCode", versionCode).put("downloadUrl", "https://example.com/download")));
        return AppHost.launch(new Intent(app, AboutActivity.class));
    }

    @Test
    public void versionTextAndUpgradeOnlyForANewerStoredVersion() throws Exception {
        Activity about = aboutWithStored(1);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
        // Stored code 1 counts as not newer, so the update notice and button stay hidden.
        assertEquals(View.GONE, about.findViewById(R.id.textUpdate).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.btnUpgrade).getVisibility());

        about = aboutWithStored(2);
        // Stored code 2 counts as newer, so both are shown.
        assertEquals(View.VISIBLE, about.findViewById(R.id.textUpdate).getVisibility());
        TextView upgrade = about.findViewById(R.id.btnUpgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        assertEquals(app.getString(R.string.upgrade), upgrade.getText().toString());
        upgrade.performClick();
        // The click starts a view intent for the stored link.
        Intent open = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/download", open.getDataString());

        // Nothing can open the link: a toast.
        shadowOf(app).checkActivities(true);
        upgrade.performClick();
        assertEquals(app.getString(R.string.can_not_launch_market), ShadowToast.getTextOfLatestToast());
    }
}
