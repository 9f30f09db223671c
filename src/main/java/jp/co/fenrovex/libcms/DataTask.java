/*
 * Fetches a JSON object by HTTP GET and turns every failure into TaskFailed. getClient builds one
 * static client on first use and gives each call a derived client that wraps response bodies for
 * progress; get runs the request through callWithRetry, reads the whole body, checks the status
 * and parses the text.
 */
package jp.co.fenrovex.libcms;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DataTask extends AbstractTask {

    public static final String DATA_TASK_TAG = "cmsLibDataTask";
    private static final int DATA_READ_TIMEOUT_MSEC = 60000;
    /**
     * Built on the first getClient call with the connection timeout set at that moment; later
     * ConnectSettings changes do not reach it.
     */
    private static OkHttpClient mDataClient = null;

    private OkHttpClient getClient() {
        final ProgressListener progressListener = getProgressListener();
        // Each task gets a client derived from the shared one, with its own listener attached.
        if (mDataClient == null) {
            LibCMS.ConnectSettings connectSettings = ((LibCMSImpl) LibCMS.getInstance()).getConnectSettings();
            mDataClient = new OkHttpClient.Builder()
                    .readTimeout(DATA_READ_TIMEOUT_MSEC, TimeUnit.MILLISECONDS)
                    .connectTimeout(connectSettings.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                    .build();
        }
        // A new derived client each call, so a task's listener reports only its own responses.
        return mDataClient.newBuilder()
                    .addNetworkInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Response originalResponse = chain.proceed(chain.request());

                            return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                    .build();
                        }
                    })
                    .build();
    }

    @Override
    protected void cancel() {
        cancel(mDataClient, DATA_TASK_TAG);
    }

    protected JSONObject get(String url) throws TaskFailed {

        LogUtil.i("DataTask get. url=" + url);

        String userAgent = ((LibCMSImpl) LibCMS.getInstance()).getUserAgent();
        OkHttpClient client = getClient();

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .tag(DATA_TASK_TAG)
                .build();

        Response response;
        try {
            response = callWithRetry(client, request);
        } catch (IOException e) {
            LogUtil.e("DataTask get failed", e);
            throw new TaskFailed(e);
        } catch (Canceled e) {
            // A cancel seen between attempts becomes LIBCMS_ERROR_CANCELED instead of a network
            // failure.
            throw new TaskFailed(LibCMS.ErrorInfo.LIBCMS_ERROR_CANCELED, "Canceled");
        }

        int httpStatus = response.code();

        // response bodyを取得
        String responseBody = null;

        try {
            if (response.body() != null) {
                // string() reads the whole body, driving the progress updates, and closes it;
                // doing this before the status check consumes the body on error statuses too.
                responseBody = response.body().string();
            }
        } catch (IOException e) {
            LogUtil.e("DataTask get failed", e);
            throw new TaskFailed(e);
        }

        // HTTPステータスチェック
        if (HttpURLConnection.HTTP_OK != httpStatus) {
            // Any status other than 200, e.g. 304 or 404, is passed through as the error code.
            throw new TaskFailed(httpStatus, "http status not success");
        }

        // JSONチェック
        if (responseBody == null) {
            LogUtil.e("DataTask get json body is null");
            // A 200 response without a body is reported as a network error (1099).
            throw new TaskFailed(LibCMS.ErrorInfo.LIBCMS_ERROR_NETWORK_ERROR, "DataTask get failed");
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(responseBody);
        } catch (JSONException e) {
            LogUtil.e("DataTask get json parse failed", e);
            throw new TaskFailed(e);
        }

        return jsonObject;

    }
}
