/*
 * Uploads a local file to a URL with an HTTP PUT and treats only status 200 as success. getClient
 * lazily builds a shared base client with 120-second read and write timeouts and the configured
 * connect timeout, then derives a per-call client whose network interceptor wraps each response
 * body in ProgressResponseBody for this task's listener. Requests carry UPLOAD_TASK_TAG, which
 * cancel passes along with the base client.
 */
package jp.co.fenrovex.libccs;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class UploadTask extends AbstractTask {

    private static final String UPLOAD_TASK_TAG = "cmsLibUploadTask";

    /**
     * 120 * 1000 = 120000 ms, used for both read and write.
     */
    private static final int DATA_UPLOAD_TIMEOUT_MSEC = 120 * 1000;

    private static OkHttpClient mUploadClient = null;

    private OkHttpClient getClient() {
        // The base client is built once and kept in a static field. Each call derives a client
        // from it that reports progress to the current task's listener.
        final ProgressListener progressListener = getProgressListener();
        if (mUploadClient == null) {
            LibCCS.ConnectSettings connectSettings = ((LibCCSImpl) LibCCS.getInstance()).getConnectSettings();
            mUploadClient = new OkHttpClient.Builder().readTimeout(DATA_UPLOAD_TIMEOUT_MSEC, TimeUnit.MILLISECONDS).writeTimeout(DATA_UPLOAD_TIMEOUT_MSEC, TimeUnit.MILLISECONDS)
                    .connectTimeout(connectSettings.getConnectionTimeout(), TimeUnit.MILLISECONDS).build();
        }
        // newBuilder keeps the base client's timeouts and shares its connection pool; the listener
        // is read when getClient runs.
        return mUploadClient.newBuilder().addNetworkInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Response originalResponse = chain.proceed(chain.request());
                            return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                                    .build();
                        }
                    }).build();
    }

    @Override
    protected void cancel() {
        cancel(mUploadClient, UPLOAD_TASK_TAG);
    }

    void upload(String urlStr, String filePath) throws TaskFailed {

        // The content type comes from the file path and the file is streamed as the request body,
        // so a missing file fails as an IOException during the call and becomes TaskFailed.
        MediaType mediaType = LibCCSUtil.getMediaType(filePath);
        File file = new File(filePath);
        Response response = null;

        String userAgent = ((LibCCSImpl) LibCCS.getInstance()).getUserAgent();
        OkHttpClient client = getClient();
        Request request = new Request.Builder().url(urlStr).header("User-Agent", userAgent).put(RequestBody.create(mediaType, file)).tag(UPLOAD_TASK_TAG).build();

        try {
            response = callWithRetry(client, request);
        } catch (IOException e) {
            LogUtil.e("UploadTask upload failed", e);
            throw new TaskFailed(e);
        } catch (Canceled c) {
            throw new TaskFailed(1003, "Canceled");
        }

        int rspCode = response.code();
        // Closing the body releases the connection; any status other than 200, such as 403,
        // becomes TaskFailed with that status as the error code.
        response.body().close();
        if (HttpURLConnection.HTTP_OK != rspCode) {
            throw new TaskFailed(rspCode, "UploadTask upload failed.");
        }
    }
}
