/*
 * Tests the location picker and how the main screen uses it. The first test opens the picker from
 * both the location row and the flag menu item. It checks which row is marked and taps another
 * row, which saves it and finishes with RESULT_OK. The result goes back to the main screen, and
 * the test checks that once connected both entry points only toast. The second test watches the
 * thread named "speed" that the picker starts, and checks that destroying the picker ends it.
 * assertMarked checks both the row background and the check icon, comparing the resource ids that
 * res returns.
 */
package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.screens.Screens.res;
import static testsupport.screens.Screens.started;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.jaldavan.rocketvpnfree.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;
import testsupport.screens.Screens;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    private static void assertMarked(View row, boolean marked) {
        assertEquals(marked ? R.drawable.location_item_checked : R.drawable.location_item_unchecked,
                res(row.findViewById(R.id.itemWrap).getBackground()));
        assertEquals(marked ? R.drawable.location_item_check_checked : R.drawable.location_item_check_normal,
                res(((ImageView) row.findViewById(R.id.imgCheck)).getDrawable()));
    }

    @Test
    public void pickerOnlyWhileDisabledMarksSavedRowAndTapShowsOnMain() throws Exception {
        ActivityController<MainActivity> c = Screens.main();
        MainActivity main = c.get();
        // Registration leaves us-ny saved, so the picker's first row should be the marked one.
        assertEquals("us-ny", Screens.prefs().getCurrentLocation());

        // The location row (hidden by onCreate, its listener still set) and the flag item.
        main.findViewById(R.id.selectLocation).performClick();
        // Clicking the hidden row still starts the picker, because its click listener is set.
        assertNotNull(started(main, LocationActivity.class));
        shadowOf(main).clickMenuItem(R.id.menu_flag);
        Intent pick = started(main, LocationActivity.class);

        Activity picker = AppHost.launch(pick);
        ShadowLooper.idleMainLooper();
        ListView list = picker.findViewById(R.id.listLocation);
        // Row 0 holds the saved us-ny and is marked; row 1 is not marked.
        assertMarked(list.getChildAt(0), true);
        assertMarked(list.getChildAt(1), false);
        // Tapping row 1 saves gb-lon, finishes the picker and returns RESULT_OK.
        list.getChildAt(1).findViewById(R.id.itemWrap).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("gb-lon", Screens.prefs().getCurrentLocation());

        c.pause().stop();
        // The result is delivered while the main screen is stopped and then resumed, the order
        // Android uses when a started activity returns.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, null);
        c.restart().resume();
        assertEquals("United Kingdom", Screens.text(main, R.id.textCountry));
        assertEquals(R.drawable.flag_gb, res(((ImageView) main.findViewById(R.id.imgActionFlag)).getDrawable()));

        // Connected: both only toast disconnect_first.
        Screens.connect(main);
        // Called only for its effect, before the taps below, so the final null check covers only
        // what those taps start.
        started(main, LocationActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_flag);
        assertEquals(main.getString(R.string.disconnect_first), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.findViewById(R.id.selectLocation).performClick();
        assertEquals(main.getString(R.string.disconnect_first), ShadowToast.getTextOfLatestToast());
        assertNull(started(main, LocationActivity.class));
    }

    private static Set<Thread> speedThreads() {
        // Copies every live thread and keeps only those named "speed".
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(t -> !t.getName().equals("speed"));
        return threads;
    }

    @Test
    public void pickerStopsItsThreadWhenDestroyed() throws Exception {
        // Speed threads that already exist are subtracted below, so only the one this picker
        // starts is counted.
        Set<Thread> before = speedThreads();
        ActivityController<LocationActivity> c = Robolectric.buildActivity(LocationActivity.class).setup();
        Set<Thread> started = speedThreads();
        started.removeAll(before);
        assertEquals(1, started.size());
        c.pause().stop().destroy();
        Thread speed = started.iterator().next();
        // Waits up to five seconds; if the thread is still alive after that, destroy did not stop
        // it.
        speed.join(5000);
        assertFalse(speed.isAlive());
    }
}
