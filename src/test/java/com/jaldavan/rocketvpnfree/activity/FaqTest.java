/*
 * Tests the FAQ screen. It loads the first gateway's faq.html with the alias and channel as query
 * parameters and shows a progress dialog while the page loads. The test calls the web view
 * client's callbacks directly, because no page really loads. A finished page closes the progress
 * with no toast; a load error closes it and shows the loading error toast.
 */
package com.jaldavan.rocketvpnfree.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaldavan.rocketvpnfree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AppHost;
import testsupport.screens.Screens;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loadsFaqOfFirstGatewayAndClosesProgress() throws Exception {
        Screens.prefs().setAlias("al1");
        Screens.prefs().setChannel("ch1");
        Activity faq = AppHost.launch(new Intent(app, FaqActivity.class));
        WebView web = faq.findViewById(R.id.webview);
        // The URL is the first gateway's address followed by the path and the alias and channel
        // saved just before launch.
        assertEquals(AppHost.server().getUrl() + "/api/faq.html?alias=al1&channel=ch1",
                shadowOf(web).getLastLoadedUrl());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client is called by hand with the loaded URL, standing in for the web view's own
        // callback.
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertFalse(progress.isShowing());
        assertNull(ShadowToast.getLatestToast());

        // A load error closes the progress and toasts.
        faq = AppHost.launch(new Intent(app, FaqActivity.class));
        web = faq.findViewById(R.id.webview);
        progress = ShadowDialog.getLatestDialog();
        // A second launch shows a new progress dialog. The four-argument onReceivedError must
        // close it and toast.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "x");
        assertFalse(progress.isShowing());
        assertEquals(app.getString(R.string.loading_error_msg), ShadowToast.getTextOfLatestToast());
    }
}
