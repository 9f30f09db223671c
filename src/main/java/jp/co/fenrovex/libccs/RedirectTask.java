/*
 * Requests a URL while keeping OkHttp from following a 302, so the redirect target can be read
 * instead of loaded. getRedirectUrl sends the request with the user agent and authorization token
 * and returns the Location header captured by a network interceptor; for the service ID
 * LIBCCS_SERVICE_ID_GOOGLEPHOTOS it also keeps a url field from the 302 body in the static
 * urlFilePicker. getPickerUrl needs that stored value, adds a maxItemCount query and repeats the
 * same capture. Both rebuild the static client that cancel uses, and both send through
 * callWithRetry, whose 500 rule is in needsRetry.
 */
package jp.co.fenrovex.libccs;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

class RedirectTask extends AbstractTask {
    private static final String REDIRECT_TASK_TAG = "cmsLibRedirectTask";

    /**
     * The interceptors put this status in place of a 302 so OkHttp does not see a redirect and
     * follow it; callers test for it to know that a Location was captured.
     */
    private static final int INTERRAPT_REQUEST_ERROR = 999;

    private static final String LIBCCS_SERVICE_ID_GOOGLEPHOTOS = "000x";

    private String redirectLocation;

    /**
     * Static, so a value set by getRedirectUrl stays available to a later getPickerUrl call on any
     * instance.
     */
    private static String urlFilePicker;

    private static OkHttpClient mRedirectClient = null;

    String getRedirectUrl(final String url, final String serviceID) throws TaskFailed, CCBAuthRequired {
        Response response = null;

        // A new client is built per call, so the interceptor uses this call's serviceID and writes
        // to this instance's redirectLocation.
        mRedirectClient = new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());

                if (response.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    if(serviceID.equalsIgnoreCase(LIBCCS_SERVICE_ID_GOOGLEPHOTOS)) {
                        ResponseBody body = response.body();
                        if(body != null) {
                            // Reading the body consumes it; afterwards only the status code of the
                            // rewritten response is used.
                            String responseBodyStr = body.string();
                            JSONObject responseBodyJSON = null;
                            try {
                                responseBodyJSON = new JSONObject(responseBodyStr);
                                if(responseBodyJSON.has("url") && !responseBodyJSON.isNull("url")) {
                                    urlFilePicker = responseBodyJSON.getString("url");
                                }
                            } catch (JSONException e) {
                                // A body that is not JSON is only logged; urlFilePicker keeps any
                                // earlier value, and the Location is still captured.
                                LogUtil.e("RedirectTask urlFilePicker failed", e);
                            }

                        }
                    }
                    redirectLocation = response.header("Location");

                    response = response.newBuilder().code(INTERRAPT_REQUEST_ERROR)
                    .build();

                }
                return response;
            }
        }).build();

        String userAgent = ((LibCCSImpl) LibCCS.getInstance()).getUserAgent();
        String auth = DataTask.getCCBAuthorizationToken();
        Request request = new Request.Builder().url(url).header("User-Agent", userAgent).header("Authorization", auth).tag(REDIRECT_TASK_TAG).build();

        try {
            response = callWithRetry(mRedirectClient, request);
        } catch (IOException e) {
            LogUtil.e("RedirectTask getRedirectUrl failed", e);
            throw new TaskFailed(e);
        } catch (Canceled c) {
            throw new TaskFailed(1003, "Canceled");
        }

        int rspCode = response.code();
        response.close();

        // 連携元サービスからのTokenが既に消化されている場合のエラー
        if (rspCode == HttpURLConnection.HTTP_OK) {
            throw new TaskFailed(1005, "Service Provider's Token Already Taken.");
        } else if (rspCode == INTERRAPT_REQUEST_ERROR) {
            return redirectLocation;
        }

        throw new TaskFailed(1099, "RedirectTask get invalid status=" + rspCode);
    }

    String getPickerUrl(final int maxItemCount) throws TaskFailed, CCBAuthRequired{

        if(urlFilePicker == null){
            throw new TaskFailed(1006, "get pickerUrl failed");
        }

        // Example: a stored URL ending in /picker with maxItemCount 10 gives
        // .../picker/?maxItemCount=10.
        String url = urlFilePicker + "/?maxItemCount=" + maxItemCount;
        Response response = null;

        mRedirectClient = new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());

                if (response.code() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    redirectLocation = response.header("Location");

                    response = response.newBuilder().code(INTERRAPT_REQUEST_ERROR)
                    .build();

                }
                return response;
            }
        }).build();

        String userAgent = ((LibCCSImpl) LibCCS.getInstance()).getUserAgent();
        String auth = DataTask.getCCBAuthorizationToken();
        Request request = new Request.Builder().url(url).header("User-Agent", userAgent).header("Authorization", auth).tag(REDIRECT_TASK_TAG).build();

        try {
            response = callWithRetry(mRedirectClient, request);
        } catch (IOException e) {
            LogUtil.e("RedirectTask getRedirectUrl failed", e);
            throw new TaskFailed(e);
        } catch (Canceled c) {
            throw new TaskFailed(1003, "Canceled");
        }

        int rspCode = response.code();
        response.close();

        // 連携元サービスからのTokenが既に消化されている場合のエラー
        if (rspCode == HttpURLConnection.HTTP_OK) {
            throw new TaskFailed(1005, "Service Provider's Token Already Taken.");
        } else if (rspCode == INTERRAPT_REQUEST_ERROR) {
            return redirectLocation;
        }

        throw new TaskFailed(1099, "RedirectTask get invalid status=" + rspCode);

    }

    @Override
    protected boolean needsRetry(Response response, int retryCount, int attempt) {
        int rspCode = response.code();
        // The inherited count check must allow another attempt before the body is inspected.
        if (!needsRetry(retryCount, attempt)) {
            return false;
        }

        // CCBから500が返り、エラーボディのcodeが1000番台の場合はリトライする
        if (rspCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            try {
                // peekBody reads at most 1024 bytes without consuming the real body; for example,
                // {"code":1500} retries, while {"code":2000} or a missing code falls through to
                // false.
                ResponseBody responseBody = response.peekBody(1024);
                JSONObject obj = new JSONObject(responseBody.string());
                int code = obj.getInt("code");
                if ((1000 <= code) && (code < 2000)) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e("needsRetry get error response body failed. ", e);
            }
        }

        return false;
    }

    @Override
    protected void cancel() {
        cancel(mRedirectClient, REDIRECT_TASK_TAG);
    }
}
