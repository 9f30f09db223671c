/*
 * Sends authenticated GET, POST and DELETE requests that exchange JSON, and polls a job-status
 * endpoint. Each call either returns a parsed JSONObject or throws TaskFailed. Every request
 * carries the User-Agent and a Bearer token taken from the LibCCS singleton, is tagged with one
 * fixed tag, and is sent through callWithRetry. One OkHttpClient is kept in a static field and
 * built on first use. Its network interceptor rewrites HTTP 202 to the internal code 1202, which
 * lets get keep re-sending until the server stops answering "accepted". Each method reads the
 * response body before checking the status, so error responses can be handed to
 * getErrorInfoFromResponse together with their body text.
 */
package jp.co.fenrovex.libccs;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

class DataTask extends AbstractTask {
    /**
     * Set as the tag on every request built in this class, and passed along with the shared client
     * to cancel(...).
     */
    private static final String DATA_TASK_TAG= "cmsLibDataTask";
    /**
     * The read timeout is fixed at 60000 ms, i.e. 60 seconds; the connect timeout comes from
     * ConnectSettings instead.
     */
    private static final int DATA_READ_TIMEOUT_MSEC = 60000;
    /**
     * The network interceptor puts this code in place of HTTP 202, and get compares against it to
     * decide whether to send the request again.
     */
    private static final int CUSTOM_HTTP_ACCEPTED = 1202;
    private static final int CUSTOM_HTTP_CLIENT_TIMEOUT = 1408;
    /**
     * This one client is shared by every DataTask instance and stays null until the first
     * getClient call builds it.
     */
    private static OkHttpClient mDataClient = null;

    private OkHttpClient getClient() {
        final ProgressListener progressListener = getProgressListener();

        if (mDataClient == null) {
            LibCCS libCCS = LibCCS.getInstance();
            LibCCS.ConnectSettings connectSettings = ((LibCCSImpl) libCCS).getConnectSettings();

            mDataClient = new OkHttpClient.Builder()
                .readTimeout(DATA_READ_TIMEOUT_MSEC, TimeUnit.MILLISECONDS)
                .connectTimeout(connectSettings.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());

                        // A 202 response only has its code changed to 1202 and keeps its raw body,
                        // so it reports no progress; every other response keeps its code and gets
                        // its body wrapped in a ProgressResponseBody.
                        if (originalResponse.code() == 202) {
                            // 202は独自コード(CUSTOM_HTTP_ACCEPTED)に置き換える
                            LogUtil.d("DataTask. addNetworkInterceptor. replace http status code 202");
                            return originalResponse.newBuilder()
                                    .code(CUSTOM_HTTP_ACCEPTED)
                                    .build();
                        } else {

                            return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(),
                                            progressListener))
                                    .build();
                        }
                    }
                })
                .build();

            LogUtil.d("DataTask default timeout=" + mDataClient.readTimeoutMillis());
        }

        return mDataClient;
    }

    @Override
    protected void cancel() {
        cancel(mDataClient, DATA_TASK_TAG);
    }

    /**
     * This single-shot form does not poll: a 1202 reply falls through to the non-200 check and
     * becomes a TaskFailed built by getErrorInfoFromResponse(1202, body).
     */
    JSONObject get(String url) throws TaskFailed, CCBAuthRequired {
        return get(url, false);
    }

    JSONObject get(String url, boolean acceptedRetry) throws TaskFailed, CCBAuthRequired {
        LibCCS libCCS = LibCCS.getInstance();
        String json = null;
        LogUtil.i("DataTask get. url=" + url);

        final String userAgent = ((LibCCSImpl)libCCS).getUserAgent();
        final String tokenValue = getCCBAuthorizationToken();
        final OkHttpClient client = getClient();

        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Authorization", tokenValue);
        builder.tag(DATA_TASK_TAG);
        Request request = builder.build();

        Response response = null;
        // The value 200 is only a starting value; a successful call overwrites it, and any failure
        // throws before it is read.
        int statusCode = 200;
        try {
            response = callWithRetry(client, request);
            statusCode = response.code();

            // Polling runs only when the caller asks for it. Each round closes the previous
            // response, sleeps retryInterval ms (1000 by default) and re-sends the same request,
            // with no round limit. The loop ends only when a code other than 1202 arrives or an
            // exception leaves the try block. For example, three 1202 replies followed by a 200
            // take about 3 seconds of sleep with the default settings.
            if ((statusCode == CUSTOM_HTTP_ACCEPTED) && acceptedRetry) {
                LogUtil.i("DataTask get. 202 retry.");
                int pollingInterval = ((LibCCSImpl) libCCS).getConnectSettings()
                        .getRetryInterval();

                while(true) {
                    // The response that is about to be replaced is closed here so that its
                    // connection is released before the variable is reassigned.
                    response.close();
                    sleep(pollingInterval);

                    response = callWithRetry(client, request);
                    statusCode = response.code();
                    if(statusCode != CUSTOM_HTTP_ACCEPTED) break;
                }
                LogUtil.i("DataTask get. 202 retry end.");
            }
        } catch (IOException e) {
            LogUtil.e("DataTask get failed", e);
            throw new TaskFailed(e);
        } catch (Canceled e) {
            throw new TaskFailed(LibCCS.ErrorInfo.LIBCCS_ERROR_CANCELED, "Canceled");
        }


        try {
            // The body is read before the status check so that error replies can pass their text
            // to getErrorInfoFromResponse; string() consumes the body and closes it.
            json = (response.body() != null) ? response.body().string() : null;
        } catch (IOException e) {
            LogUtil.e("DataTask get failed", e);
            throw new TaskFailed(e);
        }
        // Any code other than exactly 200 counts as a failure, including 201, 204 and an unpolled
        // 1202.
        if (200 != statusCode) {
            throw new TaskFailed(getErrorInfoFromResponse(statusCode, json));
        }
        // A 200 reply with no body is reported as a network error rather than returned as an empty
        // object.
        if (json == null) {
            LogUtil.e("DataTask get json body is null");
            throw new TaskFailed(LibCCS.ErrorInfo.LIBCCS_ERROR_NETWORK_ERROR, "DataTask get failed");
        }

        try {
            // The body must be a JSON object; an array, plain text or an empty string raises
            // JSONException, which is rethrown as TaskFailed.
            return new JSONObject(json);
        } catch (JSONException e) {
            LogUtil.e("DataTask get json parse failed", e);
            throw new TaskFailed(e);
        }
    }

    /**
     * The JSON body is sent and nothing is returned; on a 200 reply the response text is read and
     * then discarded. A null additionalData throws NullPointerException at the toString call.
     */
    void post(String url, JSONObject additionalData) throws TaskFailed, CCBAuthRequired {
        String json = null;
        // No charset is given here, so OkHttp encodes the content string as UTF-8.
        final MediaType JSON = MediaType.parse("application/json");
        LogUtil.i("DataTask post. url=" + url);

        final String userAgent = ((LibCCSImpl)LibCCS.getInstance()).getUserAgent();
        final String tokenValue = getCCBAuthorizationToken();
        final OkHttpClient client = getClient();

        String content = additionalData.toString();
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Authorization", tokenValue)
                .post(RequestBody.create(JSON, content));
        builder.tag(DATA_TASK_TAG);
        Request request = builder.build();

        Response response = null;
        int statusCode = 200;
        try {
            response = callWithRetry(client, request);
            statusCode = response.code();
        } catch (IOException e) {
            LogUtil.e("DataTask post failed", e);
            throw new TaskFailed(e);
        } catch (Canceled e) {
            throw new TaskFailed(LibCCS.ErrorInfo.LIBCCS_ERROR_CANCELED, "Canceled");
        }

        try {
            // The body is read here only so that a non-200 status can be turned into error info;
            // on success it is ignored.
            json = (response.body() != null) ? response.body().string() : null;
        } catch (IOException e) {
            LogUtil.e("DataTask post failed", e);
            throw new TaskFailed(e);
        }

        if (200 != statusCode) {
            throw new TaskFailed(getErrorInfoFromResponse(statusCode, json));
        }
    }

    /**
     * The body is parsed after a 200 reply, but unlike get, both an absent body and unparseable
     * JSON produce an empty JSONObject; a parse error is only logged.
     */
    JSONObject delete(String url) throws TaskFailed, CCBAuthRequired {
        LibCCS libCCS = LibCCS.getInstance();
        String json = null;

        LogUtil.i("DataTask delete. url=" + url);

        final String userAgent = ((LibCCSImpl)libCCS).getUserAgent();
        final String tokenValue = getCCBAuthorizationToken();
        final OkHttpClient client = getClient();

        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Authorization", tokenValue)
                .delete();
        builder.tag(DATA_TASK_TAG);
        Request request = builder.build();

        Response response = null;
        int statusCode = 200;
        try {
            response = callWithRetry(client, request);
            statusCode = response.code();
        } catch (IOException e) {
            LogUtil.e("DataTask delete failed", e);
            throw new TaskFailed(e);
        } catch (Canceled e) {
            throw new TaskFailed(LibCCS.ErrorInfo.LIBCCS_ERROR_CANCELED, "Canceled");
        }

        try {
            json = (response.body() != null) ? response.body().string() : null;
        } catch (IOException e) {
            LogUtil.e("DataTask post failed", e);
            throw new TaskFailed(e);
        }

        if (200 != statusCode) {
            throw new TaskFailed(getErrorInfoFromResponse(statusCode, json));
        }

        try {
            // A null body skips parsing and returns {} directly.
            return (json != null ? new JSONObject(json): new JSONObject());
        } catch (JSONException e) {
            LogUtil.e("DataTask get json parse failed", e);
        }
        return new JSONObject();
    }

    /**
     * The same GET is repeated until the JSON field "status" reads "done", and that whole object
     * is returned. "processing" sleeps pollingInterval ms and tries again, "error" fails with
     * LIBCCS_ERROR_FAILED_UPLOAD_CONTENT, and any other value fails with
     * LIBCCS_ERROR_NETWORK_ERROR.
     */
    JSONObject poolingStatus(String url) throws TaskFailed, CCBAuthRequired {
        LibCCS libCCS = LibCCS.getInstance();
        String json = null;

        LogUtil.i("DataTask poolingStatus. url=" + url);

        final String userAgent = ((LibCCSImpl)libCCS).getUserAgent();
        final String tokenValue = getCCBAuthorizationToken();
        final OkHttpClient client = getClient();

        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Authorization", tokenValue);
        builder.tag(DATA_TASK_TAG);
        Request request = builder.build();

        // Cancellation is checked before each round, so a cancel during a sleep takes effect at
        // the next check, not in the middle of the sleep.
        while (!isCanceled()) {
            Response response = null;
            int statusCode = 200;
            try {
                response = callWithRetry(client, request);
                statusCode = response.code();
            } catch (IOException e) {
                LogUtil.e("DataTask poolingStatus failed", e);
                throw new TaskFailed(e);
            } catch (Canceled e) {
                throw new TaskFailed(LibCCS.ErrorInfo.LIBCCS_ERROR_CANCELED, "Canceled");
            }

            try {
                json = (response.body() != null) ? response.body().string() : null;
            } catch (IOException e) {
                LogUtil.e("DataTask poolingStatus failed", e);
                throw new TaskFailed(e);
            }

            if (200 != statusCode) {
                throw new TaskFailed(getErrorInfoFromResponse(statusCode, json));
            }

            if (json == null) {
                LogUtil.e("DataTask get json body is null");
                throw new TaskFailed(LibCCS.ErrorInfo.LIBCCS_ERROR_NETWORK_ERROR, "DataTask get failed");
            }

            try {
                JSONObject jsonObject = new JSONObject(json);
                // getString throws JSONException when the key is missing, so a reply without
                // "status" ends in TaskFailed rather than another round.
                String status = jsonObject.getString("status");
                LogUtil.d("DataTask poolingStatus. status=" + status);

                if ("done".equals(status)) {
                    return jsonObject;
                } else if ("processing".equals(status)) {
                    // ConnectSettings has no setter for pollingInterval, so this value stays at
                    // its default of 5000 ms.
                    int pollingInterval = ((LibCCSImpl) libCCS).getConnectSettings()
                            .getPollingInterval();
                    sleep(pollingInterval);
                } else if ("error".equals(status)) {
                    throw new TaskFailed(LibCCS.ErrorInfo.LIBCCS_ERROR_FAILED_UPLOAD_CONTENT,
                                    "DataTask poolingStatus. return status error.");
                } else {
                    throw new TaskFailed(LibCCS.ErrorInfo.LIBCCS_ERROR_NETWORK_ERROR,
                                        "DataTask poolingStatus. status invalid");
                }

            } catch (JSONException e) {
                LogUtil.e("DataTask poolingStatus json parse failed", e);
                throw new TaskFailed(e);
            }
        }

        // This line is reached only when isCanceled() is true at the loop check.
        throw new TaskFailed(LibCCS.ErrorInfo.LIBCCS_ERROR_CANCELED,
                "Canceled");
    }

    /**
     * A retry is allowed only when the base check needsRetry(retryCount, attempt) permits it, and
     * then only for a 504, or for a 500 whose JSON body has a "code" from 1000 to 1999. For
     * example, 500 with {"code":1503} retries, while 500 with {"code":2001} or a non-JSON body
     * does not.
     */
    @Override
    protected boolean needsRetry(Response response, int retryCount, int attempt) {
        int statusCode = response.code();

       if (!needsRetry(retryCount, attempt)) return false;

        if (statusCode == 500) {
            try {
                // peekBody copies at most 1024 bytes without consuming the body, so callers can
                // still read it. A longer JSON body is cut off, fails to parse, is logged, and
                // gives no retry.
                ResponseBody body = response.peekBody(1024);
                JSONObject jsonObject = new JSONObject(body.string());
                // When "code" is missing or not numeric the default is 0, which falls outside the
                // range, so no retry follows.
                int customErrorCode = jsonObject.optInt("code",0);
                if (customErrorCode >= 1000 && customErrorCode < 2000) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e("needsRetry get error response body failed. ",e);
            }
        }
        return (statusCode == 504);
    }

    /**
     * This builds the Authorization header value by putting "Bearer " in front of the token held
     * by LibCCSImpl; it is static, so it can be used without a task instance.
     */
    static String getCCBAuthorizationToken() {
        LibCCS libCCS = LibCCS.getInstance();
        String ccbToken = ((LibCCSImpl)libCCS).getCCBToken();
        return "Bearer " + ccbToken;
    }
}
