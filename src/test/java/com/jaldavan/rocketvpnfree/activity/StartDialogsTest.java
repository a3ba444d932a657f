package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.AppHost;

/** Dialogs on start: battery saver, and the prompts of launches 5, 10 ... 60. */
@RunWith(RobolectricTestRunner.class)
public class StartDialogsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        FirstRun.register();
    }

    /** Launches the main screen; returns the titles of the dialogs its start showed ("rating" for the rating dialog). */
    private static List<String> launch(List<Activity> out) throws Exception {
        int before = ShadowDialog.getShownDialogs().size();
        out.add(AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)));
        List<String> titles = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog d : shown.subList(before, shown.size())) {
            titles.add(d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : "rating");
        }
        return titles;
    }

    private static AlertDialog battery(Activity a) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && a.getString(R.string.battery_save_title).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void batterySaverGoRequests110AndDontShowAgainIsStored() throws Exception {
        List<Activity> main = new ArrayList<>();
        launch(main);
        Activity a = main.get(0);
        AlertDialog dialog = battery(a);
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(110, r.requestCode);
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", r.intent.getAction());
        assertEquals("package:" + a.getPackageName(), r.intent.getDataString());

        launch(main);
        dialog = battery(main.get(1));
        CheckBox dontShow = (CheckBox) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        dontShow.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(FirstRun.prefs().isBatterySaveSkip());
        launch(main);
        assertNull(battery(main.get(2)));
    }

    @Test
    public void launchesFiveToSixtyPromptRatingThenSmartRouteThenShare() throws Exception {
        PrefsManager prefs = FirstRun.prefs();
        prefs.setBatterySaveSkip(true);
        String smartRoute = RuntimeEnvironment.getApplication().getString(R.string.smart_route);
        String share = RuntimeEnvironment.getApplication().getString(R.string.share_to_friend);
        // launch count, then the prompt it shows: rating until rated, then smart route until active, then share until shared
        Object[][] launches = {{4, null}, {5, "rating"}, {10, smartRoute}, {15, share}, {20, null}, {60, "rating"}, {65, null}};
        List<Activity> main = new ArrayList<>();
        int runs = 0;
        for (Object[] l : launches) {
            int count = (Integer) l[0];
            while (runs < count - 1) {
                runs = prefs.incrementRunCount();
            }
            runs = count;
            prefs.setRated(count >= 10 && count < 60);
            prefs.setSmartProxyEnable(count >= 15);
            prefs.setShared(count >= 20);
            List<String> titles = launch(main);
            titles.retainAll(Arrays.asList("rating", smartRoute, share));
            assertEquals("launch " + count, l[1] == null ? new ArrayList<>() : Collections.singletonList(l[1]), titles);
        }
    }
}
