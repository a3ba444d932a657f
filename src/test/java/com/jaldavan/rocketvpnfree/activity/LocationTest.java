package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavan.rocketvpnfree.R;
import com.jaldavan.rocketvpnfree.logic.VpnStateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubs.host.AppHost;
import testsupport.screens.Screens;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    private static Intent nextPicker(Activity main) {
        Intent i;
        while ((i = shadowOf(main).getNextStartedActivityForResult().intent) != null
                && !LocationActivity.class.getName().equals(i.getComponent().getClassName())) {
        }
        return i;
    }

    private static int resId(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void pickerOnlyWhileDisabledMarksSavedRowAndTapShowsOnMain() throws Exception {
        ActivityController<MainActivity> c = Screens.main();
        MainActivity main = c.get();
        assertEquals("us-ny", Screens.prefs().getCurrentLocation());

        // The location row (hidden by onCreate, its listener still set) and the flag item.
        main.findViewById(R.id.selectLocation).performClick();
        assertTrue(nextPicker(main) != null);
        shadowOf(main).clickMenuItem(R.id.menu_flag);
        Intent pick = nextPicker(main);

        Activity picker = AppHost.launch(pick);
        ShadowLooper.idleMainLooper();
        ListView list = picker.findViewById(R.id.listLocation);
        View saved = list.getChildAt(0).findViewById(R.id.itemWrap);
        View other = list.getChildAt(1).findViewById(R.id.itemWrap);
        assertEquals(R.drawable.location_item_checked, shadowOf(saved.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.location_item_check_checked,
                resId(((ImageView) list.getChildAt(0).findViewById(R.id.imgCheck)).getDrawable()));
        assertEquals(R.drawable.location_item_unchecked, shadowOf(other.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.location_item_check_normal,
                resId(((ImageView) list.getChildAt(1).findViewById(R.id.imgCheck)).getDrawable()));

        other.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("gb-lon", Screens.prefs().getCurrentLocation());

        c.pause().stop();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, null);
        c.restart().resume();
        assertEquals("United Kingdom", ((TextView) main.findViewById(R.id.textCountry)).getText().toString());
        assertEquals(R.drawable.flag_gb, resId(((ImageView) main.findViewById(R.id.imgActionFlag)).getDrawable()));

        // Connected: both only toast disconnect_first.
        ShadowVpnService.setPrepareResult(null);
        main.findViewById(R.id.btnConnect).performClick();
        VpnStateService state = AppHost.service(VpnStateService.class);
        assertTrue(AppHost.await(() -> state.getState() == VpnStateService.State.CONNECTED, 10000));
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
        }
        shadowOf(main).clickMenuItem(R.id.menu_flag);
        assertEquals(main.getString(R.string.disconnect_first), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        main.findViewById(R.id.selectLocation).performClick();
        assertEquals(main.getString(R.string.disconnect_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
