/*
 * Sends diagnostic reports, namely connection outcomes and per-gateway speed results, as
 * fire-and-forget requests through ApiClient.enqueue with no callback. errorToCode maps a
 * VpnStateService error state to the number the connection log carries. Both post methods defer
 * their work by 4000 ms on the given Handler. They then read the stored account and gateway list
 * from PrefsManager, add account credentials, app and device details and a sign value, and enqueue
 * the request.
 */
package app.api;

import android.content.Context;
import android.os.Handler;

import app.model.PrefsManager;
import app.model.UserAccount;

import app.util.AppUtils;
import app.util.DeviceInfo;
import app.util.StringUtils;

import com.jaldavan.rocketvpnfree.logic.GatewaySpeed;
import com.jaldavan.rocketvpnfree.logic.VpnStateService;

import java.util.List;

import org.json.JSONObject;

public class ApiReporter {
    /**
     * Mapping: 0 to 4 for the basic states, 97 or 98 for GENERIC_ERROR, 99 for VIP_EXPIRED, 100
     * for ACQUIRE_FAIL and 101 for PURCHASE_REQUIRED. The default branch also gives 98, so an
     * unlisted enum value reports as generic.
     */
    public static int errorToCode(VpnStateService.ErrorState error, Context ctx) {
        switch (error) {
            case NO_ERROR:
                return 0;
            case AUTH_FAILED:
                return 1;
            case PEER_AUTH_FAILED:
                return 2;
            case LOOKUP_FAILED:
                return 3;
            case UNREACHABLE:
                return 4;
            case GENERIC_ERROR:
                // The error log is read only in this case. A log containing "failed to build TUN
                // device" gives 97. A null log, or one without that text, gives 98.
                String msg = AppUtils.getErrorLog(ctx);
                if (msg != null && msg.contains("failed to build TUN device")) {
                    return 97;
                } else {
                    return 98;
                }
            case ACQUIRE_FAIL:
                return 100;

            case VIP_EXPIRED:
                return 99;
            case PURCHASE_REQUIRED:
                return 101;
            default:
                return 98;
        }
    }

    /**
     * Passes null for errorGroup and last, so those keys are left out of the body.
     */
    public static void reportError(final Context ctx, Handler handler, final PrefsManager pm, final String userIp, final int status, final int errorCode) {
        postConnectionLog(ctx, handler, pm, userIp, status, errorCode, null, null);
    }

    public static void postConnectionLog(final Context ctx,
                                         Handler handler,
                                         final PrefsManager pm,
                                         final String userIp,
                                         final int status,
                                         final int errorCode,
                                         final String errorGroup,
                                         final String last) {
        // Runs 4000 ms later on handler's thread. Account and gateway list are read then, not at call
        // time, and nothing is sent when no account is stored.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserAccount user = pm.getUserVo();
                if (user == null) {
                    return;
                } else {
                    ApiRequest request = new ApiRequest();
                    // The request's hosts are the gateway list as stored when the task runs. Hosts
                    // that fail while sending are recorded on this request.
                    request.setHosts(pm.getGatewayList());
                    request.setPath("/api/connectionLog.json");

                    request.putParam("username", user.getUsername());
                    request.putParam("password", user.getPassword());
                    request.putParam("signInUsername", user.getSignInUsername());
                    request.putParam("signInPassword", user.getSignInPassword());
                    request.putParam("loginType", user.getLoginType() + "");
                    // Two addresses are sent: "userIp" is the value stored in preferences, and
                    // "ip" is the argument given by the caller.
                    request.putParam("userIp", pm.getUserIp());
                    request.putParam("ip", userIp);
                    request.putParam("platform", "a");
                    // putParam drops null values, so a getter that returns null just leaves its
                    // key out.
                    request.putParam("alias", AppUtils.getAlias(ctx));
                    request.putParam("channel", AppUtils.getChannel(ctx));
                    request.putParam("appVersionCode", DeviceInfo.getAppVersionCode(ctx) + "");
                    request.putParam("appVersion", DeviceInfo.getAppVersion(ctx));
                    request.putParam("androidVersion", DeviceInfo.getAndroidVersion(ctx) + "");
                    request.putParam("manufacturer", DeviceInfo.getManufacturer());
                    request.putParam("model", DeviceInfo.getModel());
                    request.putParam("display", DeviceInfo.getDisplay());

                    request.putParam("status", String.valueOf(status));
                    request.putParam("errorCode", String.valueOf(errorCode));
                    request.putParam("sign", AppUtils.getSign(ctx));

                    // A null or empty errorGroup or last is left out, as decided by
                    // StringUtils.isNotEmpty.
                    if (StringUtils.isNotEmpty(errorGroup)) {
                        request.putParam("errorGroup", errorGroup);
                    }
                    
                    if (StringUtils.isNotEmpty(last)) {
                        request.putParam("last", last);
                    }

                    // With a null callback the request goes out on a background thread and its
                    // reply is discarded.
                    ApiClient.enqueue(request, null);
                }
            }
        }, 4000);
    }

    /**
     * Uses the same 4000 ms deferral and stored-account check as postConnectionLog. The list is
     * iterated when the task runs, not when this method is called.
     */
    public static void postSpeedStat(final Context ctx, Handler handler, final PrefsManager pm, final List<GatewaySpeed> list) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserAccount user = pm.getUserVo();
                if (user == null) {
                    return;
                } else {
                    ApiRequest request = new ApiRequest();
                    request.setHosts(pm.getGatewayList());
                    request.setPath("/api/speedStat.json");

                    request.putParam("username", user.getUsername());
                    request.putParam("password", user.getPassword());
                    request.putParam("signInUsername", user.getSignInUsername());
                    request.putParam("signInPassword", user.getSignInPassword());
                    request.putParam("loginType", user.getLoginType() + "");
                    request.putParam("userIp", pm.getUserIp());
                    request.putParam("platform", "a");
                    request.putParam("alias", AppUtils.getAlias(ctx));
                    request.putParam("channel", AppUtils.getChannel(ctx));
                    request.putParam("appVersionCode", DeviceInfo.getAppVersionCode(ctx) + "");
                    request.putParam("appVersion", DeviceInfo.getAppVersion(ctx));
                    request.putParam("androidVersion", DeviceInfo.getAndroidVersion(ctx) + "");
                    request.putParam("manufacturer", DeviceInfo.getManufacturer());
                    request.putParam("model", DeviceInfo.getModel());
                    request.putParam("display", DeviceInfo.getDisplay());
                    request.putParam("sign", AppUtils.getSign(ctx));
                    try {
                        JSONObject jo = new JSONObject();
                        // Adds one key per gateway name, with its speed as the value. For example,
                        // gateways A at 120 and B at 80 give {"A":120,"B":80}. A repeated name
                        // overwrites the earlier entry, so the last one wins.
                        for (GatewaySpeed gs : list) {
                            jo.put(gs.getGatewayVo().getName(), gs.getSpeed());
                        }
                        request.putParam("speedStat", jo.toString());
                        ApiClient.enqueue(request, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 4000);
    }
}
