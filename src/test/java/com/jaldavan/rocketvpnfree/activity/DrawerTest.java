/*
 * Tests the main screen's side drawer rows and the prompts shown on launch, which depend on a run
 * count. row and click add one to the position because the list's first row is a header.
 * lastStarted idles the main looper and then drains every started intent, so each call sees only
 * what the latest action started. rate taps the newest dialog's rating bar at a fraction of its
 * width. promptsAfter writes the run count straight into the "ship_preference" file, launches, and
 * keeps only the rating, smart route and share prompts.
 */
package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.screens.Screens.prefs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.jaldavan.rocketvpnfree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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
        // getChildAt counts the list's current child views, so position 0 is child 1, just below
        // the header.
        return drawer.getChildAt(position + 1);
    }

    /** Clicks the row; answers the last activity started then. */
    private Intent click(int position) {
        // The adapter position is also one past the menu position, to skip the header; the menu
        // position is passed as the id.
        drawer.performItemClick(row(position), position + 1, position);
        return lastStarted();
    }

    private Intent lastStarted() {
        // Idling first runs any start still posted to the main looper. The loop keeps the last
        // intent and returns null when nothing was started.
        ShadowLooper.idleMainLooper();
        Intent i = null;
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            i = next;
        }
        return i;
    }

    /** Taps the rating bar at the fraction of its width; answers the stars set. */
    private float rate(float fraction) {
        RatingBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rating_rating_bar);
        // A down and an up at x = width × fraction and y = 1; the test expects 0.5 to give 3 stars
        // and 0.95 to give 5.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() * fraction, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() * fraction, 1, 0));
        return bar.getRating();
    }

    @Test
    public void rowsOpenTheirScreensShareAndRate() throws Exception {
        main = Screens.main().get();
        drawer = main.findViewById(R.id.left_drawer);
        int[] labels = {R.string.menu_smart_route, R.string.menu_share, R.string.menu_rate, R.string.menu_about};
        // Four menu rows plus the header.
        assertEquals(labels.length + 1, drawer.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(main.getString(labels[i]), Screens.text(row(i), R.id.textMenu));
            // The server's version 2 is newer than the installed 1: only the about row has the dot.
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, row(i).findViewById(R.id.imgDot).getVisibility());
        }
        // Drains intents started while the screen was set up, so click(0) returns only the row's
        // own start.
        lastStarted();
        assertEquals(SmartRouteActivity.class.getName(), click(0).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), click(3).getComponent().getClassName());

        click(1);
        // Tapping share only opens a dialog; the shared flag is set only once its positive button
        // sends the chooser.
        assertFalse(prefs().isShared());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chooser = lastStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(prefs().isShared());

        // A tap in the middle gives 3 stars and thanks; at the right end 5 opens the store.
        click(2);
        Dialog rating = ShadowDialog.getLatestDialog();
        // Three stars thank the user, close the dialog, mark the app as rated and start nothing.
        assertEquals(3f, rate(0.5f), 0f);
        assertEquals(main.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
        assertFalse(rating.isShowing());
        assertTrue(prefs().isRated());
        assertNull(lastStarted());
        click(2);
        assertEquals(5f, rate(0.95f), 0f);
        // Five stars open the store page for this package.
        assertEquals("market://details?id=" + main.getPackageName(), lastStarted().getDataString());
    }

    /** The prompts (not the version or battery dialogs) a launch after that many launches shows. */
    private static List<String> promptsAfter(Intent launch, int launches) throws Exception {
        // commit writes synchronously, so the launch below reads this run count.
        RuntimeEnvironment.getApplication().getSharedPreferences("ship_preference", Context.MODE_PRIVATE)
                .edit().putInt("KEY_RUN_COUNT", launches).commit();
        // Clears earlier dialogs, so getShownDialogs lists only this launch's.
        ShadowDialog.reset();
        AppHost.launch(launch);
        List<String> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The rating dialog is not an AlertDialog and has no title to read, so it is recorded
            // as "rate".
            String title = d instanceof RatingDialog ? "rate" : String.valueOf(shadowOf((AlertDialog) d).getTitle());
            if (title.matches("rate|Smart route|Share with friends")) {
                shown.add(title);
            }
        }
        return shown;
    }

    @Test
    public void everyFifthLaunchUpToSixtyPromptsRatingThenSmartRouteThenShare() throws Exception {
        // Each count is one less than the launch being tested, because launching counts itself. So
        // 5 gives launch 6 with no prompt, 59 gives launch 60 with the rating, and 64 gives launch
        // 65, which is past sixty, with none. Later counts check the chain: 9 gives launch 10 with
        // smart route once rated, 14 gives share once smart route is on, and 19 gives nothing once
        // shared.
        Intent launch = Screens.register();
        assertEquals(Arrays.asList(), promptsAfter(launch, 5));
        assertEquals(Arrays.asList("rate"), promptsAfter(launch, 59));
        assertEquals(Arrays.asList(), promptsAfter(launch, 64));
        prefs().setRated(true);
        assertEquals(Arrays.asList("Smart route"), promptsAfter(launch, 9));
        prefs().setSmartProxyEnable(true);
        assertEquals(Arrays.asList("Share with friends"), promptsAfter(launch, 14));
        prefs().setShared(true);
        assertEquals(Arrays.asList(), promptsAfter(launch, 19));
    }
}
