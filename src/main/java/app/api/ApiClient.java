/*
 * Sends each API call as an encrypted JSON POST and turns the decrypted JSON reply into an
 * ApiResult whose data model is picked by the request path. sendRequest tries the request's hosts
 * in order on one lazily built, shared OkHttpClient, and records each failing host on the request.
 * request() runs this on the calling thread and throws on failure. enqueue and enqueueDelayed run
 * it on a new thread, then post parsing and the callback to a main-looper Handler.
 */
package app.api;

import android.os.Handler;
import android.os.Looper;

import app.errors.ApiException;
import app.errors.NetworkException;
import app.model.BaseModel;
import app.model.ContentInfo;
import app.model.GatewayResponse;
import app.model.ConfigResponse;
import app.model.RegisterResponse;
import app.model.SpeedTestDataResponse;
import app.model.TicketListResponse;
import app.model.UserAccount;

import com.jaldavan.rocketvpnfree.activity.ExApplication;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CryptoUtils;
import app.util.GatewayDecoder;
import app.util.Logger;

public class ApiClient {
    /**
     * Built once by getHttpClient under the class lock, then shared by every call.
     */
    private static OkHttpClient httpClient;
    private static Handler mainHandler;
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");


    /**
     * Synchronized so that concurrent first calls from worker threads create only one Handler.
     */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Blocks the calling thread for the whole host loop. NetworkException means no host answered
     * or the list was empty; ApiException means the reply could not be parsed.
     */
    public static <T extends BaseModel> ApiResult<T> request(ApiRequest request) {
        // Null here means the host list was empty or every host ended in IOException.
        String response = sendRequest(request);
        if (response == null) {
            throw new NetworkException();
        }
        try {
            // A JSONException, or any exception from a model constructor, becomes an ApiException
            // here, and the cause is dropped.
            return parseResponse(request, response);
        } catch (Exception e) {
            throw new ApiException();
        }
    }

    private static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            // Connect timeout is 3 s and read timeout is 5 s. They apply per host, so a request
            // over N dead hosts can block for about N times these.
            httpClient = buildHttpClient(3,5);
        }
        return httpClient;
    }

    private static OkHttpClient buildHttpClient(long conTimeout, long readTimeout) {
        try  {
            // If TlsTrustConfig throws, the catch builds a plain builder with the same timeouts,
            // so a client is still returned.
            OkHttpClient.Builder builder = TlsTrustConfig.configureTrust(ExApplication.getAppContext());
            builder.connectTimeout(conTimeout, TimeUnit.SECONDS);
            builder.readTimeout(readTimeout, TimeUnit.SECONDS);
            return builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(conTimeout, TimeUnit.SECONDS);
            builder.readTimeout(readTimeout, TimeUnit.SECONDS);
            return builder.build();
        }
    }

    /**
     * Expects an object with a required integer "status", an optional "msg" and an optional "data"
     * object. For example, {"status":0,"data":{...}} on "/api/location.json" gives status 0 and a
     * ConfigResponse. A path with no mapping leaves data null.
     */
    static ApiResult parseResponse(ApiRequest request, String str) throws JSONException {
        Logger.debug("response: \n" + str);
        ApiResult result = new ApiResult();
        JSONObject jo = new JSONObject(str);

        // getInt throws JSONException if "status" is missing or not numeric.
        result.setStatus(jo.getInt("status"));
        if (jo.has("msg")) {
            result.setMessage(jo.getString("msg"));
        }
        // If "data" holds anything but a JSON object, getJSONObject throws JSONException, and
        // callers treat that as a failed parse.
        if (jo.has("data") && jo.getJSONObject("data") != null) {
            BaseModel data = null;
            String path = request.getPath();
            if (path.equals("/api/register.json")) {
                data = new RegisterResponse(jo.getJSONObject("data"));
            } else if (path.equals("/api/reset.json")
                    || path.equals("/api/setShareDone.json")
                    || path.equals("/api/connectionLog.json")
                    || path.equals("/api/smsLoginRegister.json")
                    || path.equals("/api/googleSignIn.json")
                    || path.equals("/api/payment/applyGooglePayment.json")
                    || path.equals("/api/payment/applyRecoverPayment.json")
                    || path.equals("/api/speedStat.json")) {
                data = new UserAccount(jo.getJSONObject("data"));
            } else if (path.equals("/api/location.json")) {
                data = new ConfigResponse(jo.getJSONObject("data"));
            } else if (path.equals("/api/speedTestData.json")) {
                data = new SpeedTestDataResponse(jo.getJSONObject("data"));
            } else if (path.equals("/api/acquire.json")) {
                data = new GatewayResponse(jo.getJSONObject("data"));
            } else if (path.equals("/api/ticket/listTicket.json")
                    || path.equals("/api/ticket/new.json")
                    || path.equals("/api/ticket/reply.json")
                    || path.equals("/api/ticket/ticketDetail.json")) {
                data = new TicketListResponse(jo.getJSONObject("data"));
            } else if (path.equals("/api/faq.json") || path.equals("/api/privacy.json")) {
                data = new ContentInfo(jo.getJSONObject("data"));
            }
            // setViewed matches none of the chain above, so this separate check is what gives it a
            // UserAccount.
            if (path.equals("/api/ticket/setViewed.json")) {
                data = new UserAccount(jo.getJSONObject("data"));
            }
            // Data may be null here, so callers must null-check getData().
            result.setData(data);
        }
        return result;
    }

    // 依次尝试每个host，第一个成功的响应即返回
    static String sendRequest(ApiRequest request) {
        OkHttpClient client = getHttpClient();
        for (String host : request.getHosts()) {
            try {
                // The body is rebuilt and re-encrypted on every host attempt.
                String body = request.toJsonBody();
                Logger.debug("request: " + request.getPath());
                String encrypted = CryptoUtils.encrypt(body);
                Logger.debug("request data: " + encrypted);
                // GatewayDecoder turns the stored host string into a base URL, and the path is
                // appended unchanged.
                String url = GatewayDecoder.decode(host);
                Logger.debug("request url: " + url + request.getPath());
                RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, encrypted);
                Request.Builder builder = new Request.Builder();
                builder.url(url + request.getPath());
                builder.addHeader("Connection", "close");
                builder.post(requestBody);
                Response response = client.newCall(builder.build()).execute();
                // A non-2xx status is turned into an IOException so it takes the same path as a
                // network error: the host is marked failed and the next one is tried.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("status code: " + response.code());
                }
                // Only IOException is caught, so any other exception from encrypt, decode or
                // decrypt leaves the loop and reaches the caller.
                return CryptoUtils.decrypt(response.body().string());
            } catch (IOException e) {
                request.markHostFailed(host);
                Logger.error(e);
            }
        }
        return null;
    }

    public static <T extends BaseModel> void enqueue(ApiRequest request, ResponseCallback<T> callback) {
        enqueueDelayed(request, callback, 0);
    }

    /**
     * Starts one new thread per call. The delay is slept on that thread, not posted to a Handler.
     */
    public static <T extends BaseModel> void enqueueDelayed(ApiRequest request, ResponseCallback<T> callback, long delayMs) {
        new Thread(new SendRequestTask(delayMs, request, callback)).start();
    }

    private static final class SendRequestTask implements Runnable {
        final long delayMs;
        final ApiRequest request;
        /**
         * May be null. In that case the request is still sent, but nothing is parsed or delivered,
         * which is how ApiReporter fires reports.
         */
        final ResponseCallback callback;

        SendRequestTask(long delayMs, ApiRequest request, ResponseCallback callback) {
            this.delayMs = delayMs;
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (delayMs > 0) {
                try {
                    // The interrupt is swallowed, so the request is sent early without the full
                    // delay.
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            final String responseString = sendRequest(request);

            if (callback != null) {
                // Parsing runs on the main thread, not on this worker thread.
                getMainHandler().post(new ParseAndDeliver(this, responseString));
            }
        }

        private final class ParseAndDeliver implements Runnable {
            final SendRequestTask outer;
            final String responseString;

            ParseAndDeliver(SendRequestTask outer, String responseString) {
                this.outer = outer;
                this.responseString = responseString;
            }

            @Override
            public void run() {
                if (responseString != null) {
                    try {
                        ApiResult res = parseResponse(outer.request, responseString);
                        // Any reply that parses, including one with a nonzero status, goes to
                        // onSuccess, so callers must check isSuccess(). The return skips
                        // onFailure.
                        callback.onSuccess(res);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when no host answered or the reply failed to parse. onFailure receives
                // no detail.
                callback.onFailure();
            }
        }
    }
}
