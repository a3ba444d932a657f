/*
 * Registers the device with the backend and hands off to MainActivity once the server replies.
 * onCreate starts a worker thread that derives a username from the advertising id, then posts
 * register back to the main thread through handler. register sends the device details, and
 * registerCallback either stores the returned account and configuration in PrefsManager or shows
 * the retry view. The retry button calls register again with the same username field.
 */
package com.jaldavan.rocketvpnfree.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.api.ApiClient;
import app.api.ApiRequest;
import app.api.ApiResult;
import app.api.ResponseCallback;
import app.model.PrefsManager;
import app.model.RegisterResponse;
import app.model.UserAccount;

import com.jaldavan.rocketvpnfree.R;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import app.util.AppUtils;
import app.util.DeviceInfo;
import app.util.HashUtil;
import app.util.Logger;
import app.util.StringUtils;

public class AutoRegisterActivity extends BaseActivity {
    private PrefsManager settings;
    private String username;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * where views may be touched.
     */
    private Handler handler = new Handler();
    private View loadingView, retryView;
    private Button retryButton;
    private TextView errorText;

    /**
     * Switches to the loading view first, so a call from the retry button hides the previous
     * error. It then enqueues one registration request against the stored gateway hosts. The
     * secret parameter is computed from the same username and device id that are sent alongside
     * it.
     */
    private void register() {
        loadingView.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);

        String deviceId = DeviceInfo.getDeviceId(this);

        ApiRequest request = new ApiRequest();
        request.setHosts(settings.getGatewayList());
        request.setPath("/api/register.json");
        request.putParam("username", username);
        request.putParam("platform", "a");
        request.putParam("channel", AppUtils.getChannel(this));
        request.putParam("alias", AppUtils.getAlias(this));
        request.putParam("deviceId", deviceId);
        request.putParam("manufacturer", DeviceInfo.getManufacturer());
        request.putParam("model", DeviceInfo.getModel());
        request.putParam("display", DeviceInfo.getDisplay());
        request.putParam("imsi", DeviceInfo.getImsi(this));
        request.putParam("serial", DeviceInfo.getSerial());
        request.putParam("appVersionCode", DeviceInfo.getAppVersionCode(this) + "");
        request.putParam("appVersion", DeviceInfo.getAppVersion(this));
        request.putParam("androidVersion", DeviceInfo.getAndroidVersion(this) + "");
        request.putParam("secret", DeviceInfo.getSecret(username, deviceId));
        request.putParam("package", AppUtils.getPackageName(this));
        request.putParam("sign", AppUtils.getSign(this));
        request.putParam("localGeo", AppUtils.getLocalGeo(this));
        ApiClient.enqueue(request, registerCallback);
    }

    /**
     * On a reply that is not successful, or on a network failure, the loading view is replaced by
     * the retry view with a message. On success, the returned user, ad, link, notice and
     * free-minute settings are saved before MainActivity is started and this screen finished, so
     * MainActivity can read them from preferences.
     */
    private ResponseCallback<RegisterResponse> registerCallback = new ResponseCallback<RegisterResponse>() {
        @Override
        public void onSuccess(ApiResult<RegisterResponse> result) {
            if (!result.isSuccess()) {
                loadingView.setVisibility(View.GONE);
                retryView.setVisibility(View.VISIBLE);
                errorText.setText(result.getErrorMessage());
            } else {
                RegisterResponse data = result.getData();
                UserAccount user = data.getUser();

                PrefsManager settings = PrefsManager.getInstance(AutoRegisterActivity.this);
                settings.setTopAd(data.getTopAd());
                settings.setNativeAd(data.getNativeAd());
                settings.setFullAd(data.getFullAd());

                settings.saveUser(user);
                settings.setUserType(user.getUserType());
                settings.setShareUrl(data.getShareUrl());
                settings.setSupportUrl(data.getSupportUrl());
                settings.setAdConfig(data.getAdConfig());
                settings.setRateUrl(data.getRateUrl());
                settings.setConnectAd(data.getConnectAd());
                settings.setDisconnectAd(data.getDisconnectAd());
                settings.setExitAd(data.getExitAd());
                settings.setFreeMinutes(data.getFreeMinutes());

                settings.setNoticeTitle(data.getNoticeTitle());
                settings.setNoticeText(data.getNoticeText());
                settings.setNoticeUrl(data.getNoticeUrl());
                settings.setNoticeVersion(data.getNoticeVersion());
                settings.setHomeUrl(data.getHomeUrl());

                Intent intent = new Intent(AutoRegisterActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onFailure() {
            loadingView.setVisibility(View.GONE);
            retryView.setVisibility(View.VISIBLE);
            errorText.setText(R.string.network_error_retry);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_register);

        settings = PrefsManager.getInstance(this);
        loadingView = findViewById(R.id.loading_wrapper);
        retryView = findViewById(R.id.retry_wrapper);
        retryButton = (Button) findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        errorText = (TextView) findViewById(R.id.textError);

        // The advertising id lookup does blocking work that must not run on the main thread, so it
        // runs on its own thread; its result only feeds the username.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String googleId = null;
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AutoRegisterActivity.this);
                    googleId = adInfo.getId();
                    Logger.log("AdvertisingId: " + googleId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Fall back to the stored device id when no advertising id is available.
                if (StringUtils.isEmpty(googleId)) {
                    googleId = settings.getDeviceId();
                }

                // register reads this field, which is why register is posted only after this
                // assignment.
                username = "rocket_" + HashUtil.hash(googleId);
                // register touches views, so it is posted back to the main thread rather than
                // called from the worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        register();
                    }
                });
            }
        }).start();
    }
}
