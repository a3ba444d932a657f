/*
 * Shows the installed app version and, when the version stored in preferences is newer than the
 * installed one, reveals an update notice and an upgrade button. onCreate fills the version label
 * from the package info, then calls showUpgradeIfNeeded, which reads the same package info and
 * compares version codes. The upgrade button's click handler opens the stored download URL through
 * openUrl, and the home action closes the screen.
 */
package com.jaldavan.rocketvpnfree.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.model.PrefsManager;
import app.model.VersionInfo;

import com.jaldavan.rocketvpnfree.R;

public class AboutActivity extends BaseActivity {
    private TextView versionText;
    private PrefsManager settings;
    private TextView updateText;
    private Button upgradeButton;

    /**
     * Compares the stored VersionInfo code with the installed versionCode. For example, stored 12
     * against installed 10 makes both views visible, while equal codes or a null stored version
     * leave them as the layout set them. Any failure, including a missing package, is only
     * printed.
     */
    private void showUpgradeIfNeeded() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            int versionCode = pi.versionCode;
            VersionInfo version = settings.getVersion();
            if (version != null && version.getVersionCode() > versionCode) {
                updateText.setVisibility(View.VISIBLE);
                upgradeButton.setVisibility(View.VISIBLE);
                upgradeButton.setText(R.string.upgrade);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW; when none is installed, a short toast is
     * shown instead of letting the exception escape.
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // settings must be assigned before showUpgradeIfNeeded and the upgrade click handler run,
        // since both read the stored version from it.
        settings = PrefsManager.getInstance(this);
        versionText = (TextView) findViewById(R.id.textVersion);
        updateText = (TextView) findViewById(R.id.textUpdate);
        upgradeButton = (Button) findViewById(R.id.btnUpgrade);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VersionInfo version = settings.getVersion();
                openUrl(version.getDownloadUrl());
            }
        });

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String versionName = pi.versionName;
            String format = getResources().getString(R.string.version_format);
            versionText.setText(String.format(format, versionName));
        } catch (Exception e) {
            e.printStackTrace();
        }

        showUpgradeIfNeeded();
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
