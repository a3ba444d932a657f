/*
 * Loads the FAQ page from the first configured gateway into a WebView and covers the load with a
 * progress dialog. The dialog is shown in onCreate and dismissed when the page finishes, when
 * loading fails (an error toast follows), or when the activity is destroyed.
 */
package com.jaldavan.rocketvpnfree.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.R;

import app.util.AppUtils;
import app.util.GatewayDecoder;

import java.util.List;

public class FaqActivity extends BaseActivity {
    private WebView webView;
    private ProgressDialog progressDialog = null;

    /**
     * Clears the field after dismissing, so later calls from the page callbacks and onDestroy do
     * nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The dialog is indeterminate and not cancelable, so only dismissProgress removes it.
     */
    private void showProgress() {
        progressDialog = ProgressDialog.show(this, getString(R.string.loading),
                getString(R.string.loading_msg), true, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        showProgress();
        webView = (WebView) findViewById(R.id.webview);
        PrefsManager settings = PrefsManager.getInstance(this);
        List<String> gatewayList = settings.getGatewayList();
        // Only the first gateway entry is decoded into the base URL; with an empty list, get(0)
        // throws.
        String host = GatewayDecoder.decode(gatewayList.get(0));
        String alias = AppUtils.getAlias(this);
        String channel = AppUtils.getChannel(this);
        // The page URL carries alias and channel as query parameters, for example host +
        // /api/faq.html?alias=a&channel=c.
        String url = host + "/api/faq.html?alias=" + alias + "&channel=" + channel;
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dismissProgress();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                dismissProgress();
                Toast.makeText(FaqActivity.this, R.string.loading_error_msg, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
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
