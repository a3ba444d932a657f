package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jaldavan.rocketvpnfree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.host.AppHost;
import testsupport.screens.Screens;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private MainActivity main;
    private ListView drawer;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    /** The menu row at position (the list's first row is the account header). */
    private View row(int position) {
        return drawer.getChildAt(position + 1);
    }

    private void click(int position) {
        drawer.performItemClick(row(position), position + 1, position);
        ShadowLooper.idleMainLooper();
    }

    private Intent nextStarted() {
        Intent i = null;
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            i = next;
        }
        return i;
    }

    /** Taps the rating bar at the fraction of its width. */
    private void rate(float fraction) {
        RatingBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rating_rating_bar);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() * fraction, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() * fraction, 1, 0));
    }

    @Test
    public void rowsOpenTheirScreensShareAndRate() throws Exception {
        main = Screens.main().get();
        drawer = main.findViewById(R.id.left_drawer);
        int[] labels = {R.string.menu_smart_route, R.string.menu_share, R.string.menu_rate, R.string.menu_about};
        assertEquals(labels.length + 1, drawer.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(main.getString(labels[i]), ((TextView) row(i).findViewById(R.id.textMenu)).getText().toString());
            // The server's version 2 is newer than the installed 1: only the about row has the dot.
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, row(i).findViewById(R.id.imgDot).getVisibility());
        }
        nextStarted();

        click(0);
        assertEquals(SmartRouteActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(3);
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());

        click(1);
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(Screens.prefs().isShared());
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(Screens.prefs().isShared());

        // Rating: a tap in the middle gives 3 stars and thanks; at the right end 5 opens the store.
        click(2);
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating instanceof RatingDialog);
        rate(0.5f);
        assertEquals(3f, ((RatingDialog) rating).getRating(), 0f);
        assertEquals(main.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
        assertFalse(rating.isShowing());
        assertTrue(Screens.prefs().isRated());
        assertEquals(null, nextStarted());
        click(2);
        rate(0.95f);
        assertEquals(5f, ((RatingDialog) ShadowDialog.getLatestDialog()).getRating(), 0f);
        assertEquals("market://details?id=" + main.getPackageName(), nextStarted().getDataString());
    }

    /** The prompts (not the version or battery dialogs) a launch after that many launches shows. */
    private static List<String> promptsAfter(Intent launch, int launches) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("ship_preference", Context.MODE_PRIVATE)
                .edit().putInt("KEY_RUN_COUNT", launches).commit();
        ShadowDialog.reset();
        AppHost.launch(launch);
        List<String> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            String title = d instanceof RatingDialog ? "rate" : String.valueOf(shadowOf((AlertDialog) d).getTitle());
            if (title.matches("rate|Smart route|Share with friends")) {
                shown.add(title);
            }
        }
        return shown;
    }

    @Test
    public void everyFifthLaunchUpToSixtyPromptsRatingThenSmartRouteThenShare() throws Exception {
        Intent launch = Screens.register();
        assertEquals(Collections.emptyList(), promptsAfter(launch, 5));
        assertEquals(Collections.singletonList("rate"), promptsAfter(launch, 59));
        assertEquals(Collections.emptyList(), promptsAfter(launch, 64));
        Screens.prefs().setRated(true);
        assertEquals(Collections.singletonList("Smart route"), promptsAfter(launch, 9));
        Screens.prefs().setSmartProxyEnable(true);
        assertEquals(Collections.singletonList("Share with friends"), promptsAfter(launch, 14));
        Screens.prefs().setShared(true);
        assertEquals(Collections.emptyList(), promptsAfter(launch, 19));
    }
}
