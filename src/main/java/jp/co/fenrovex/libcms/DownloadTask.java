/*
 * Downloads a URL to a file. The request goes through callWithRetry, a status other than 200 fails
 * with that status as the code, and saveFile reads the whole body into memory before writing it
 * out. Client setup mirrors DataTask's with a longer read timeout, so reads report progress and
 * cancel reaches calls by tag; every failure surfaces as TaskFailed.
 */
package jp.co.fenrovex.libcms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask extends AbstractTask {

    public static final String DOWNLOAD_TASK_TAG = "cmsLibDownloadTask";
    /**
     * Twice the data client's 60 s read timeout.
     */
    private static final int DATA_READ_TIMEOUT_MSEC = 120000;
    /**
     * Separate from DataTask's client; built once, using the connection timeout in force at first
     * use.
     */
    private static OkHttpClient mDownloadClient = null;

    private OkHttpClient getClient() {
        final ProgressListener progressListener = getProgressListener();
        // Built once and shared like DataTask's client. Each task derives its own client from it
        // so that its own progress listener is attached.
        if (mDownloadClient == null) {
            LibCMS.ConnectSettings connectSettings = ((LibCMSImpl) LibCMS.getInstance()).getConnectSettings();
            mDownloadClient = new OkHttpClient.Builder()
                    .readTimeout(DATA_READ_TIMEOUT_MSEC, TimeUnit.MILLISECONDS)
                    .connectTimeout(connectSettings.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                    .build();
        }
        return mDownloadClient.newBuilder()
                    .addNetworkInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Response originalResponse = chain.proceed(chain.request());
                            return originalResponse.newBuilder()
                                    .body(new ProgressResponseBody(originalResponse.body(),
                                                                   progressListener))
                                    .build();
                        }
                    }).build();
    }

    @Override
    protected void cancel() {
        cancel(mDownloadClient, DOWNLOAD_TASK_TAG);
    }

    protected void download(String url, String filePath) throws TaskFailed {
        File destination = new File(filePath);

        String userAgent = ((LibCMSImpl) LibCMS.getInstance()).getUserAgent();
        OkHttpClient client = getClient();

        Request request = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .tag(DOWNLOAD_TASK_TAG)
                .build();


        Response response;
        try {
            response = callWithRetry(client, request);
        } catch (IOException e) {
            LogUtil.e("DownloadTask download failed", e);
            throw new TaskFailed(e);
        } catch (Canceled e) {
            throw new TaskFailed(LibCMS.ErrorInfo.LIBCMS_ERROR_CANCELED, "Canceled");
        }

        int httpStatus = response.code();

        // HTTPステータスチェック
        if (HttpURLConnection.HTTP_OK != httpStatus) {
            // The body is not read on this path, so closing it releases the connection.
            response.close();
            throw new TaskFailed(httpStatus, "http status not success");
        }

        // Reads of this stream pass through ProgressResponseBody, so progress is reported while
        // saveFile loops.
        saveFile(response.body().byteStream(), destination);
    }

    /**
     * Any read error other than cancellation is only logged and leaves responseBytes null, which
     * becomes a network error below; both streams are closed on every path.
     */
    private void saveFile(InputStream source, File destination) throws TaskFailed {
        byte[] responseBytes = null;
        // Reads in 1 KB chunks: a 3000-byte body arrives as 1024, 1024 and 952 bytes, with the
        // cancel flag checked after each.
        byte[] buffer = new byte[1024];
        int readSize;
        ByteArrayOutputStream responseStream = null;

        // Streamからのbyteデータのread
        try {
            responseStream = new ByteArrayOutputStream();
            while ((readSize = source.read(buffer)) != -1) {
                responseStream.write(buffer, 0, readSize);
                // A cancel during the body stops at the next chunk rather than after the whole
                // download; the finally block still closes both streams.
                if (isCanceled) {
                    throw new TaskFailed(LibCMS.ErrorInfo.LIBCMS_ERROR_CANCELED, "Donwload Canceled");
                }
            }
            responseBytes = responseStream.toByteArray();
        } catch (TaskFailed e) {
            // Rethrown so the catch-all below does not turn a cancel into a logged read error and
            // then a network error.
            throw e;
        } catch (Exception e) {
            LogUtil.e("DownloadTask download failed", e);
        } finally {
            try {
                // byteStreamの解放
                if (source != null) {
                    source.close();
                }

                // byteStreamの解放
                if (responseStream != null) {
                    responseStream.close();
                }
            } catch (Exception e) {
                LogUtil.e("DownloadTask download failed", e);
            }
        }

        // responseBytesがnullの場合は取得失敗
        if (responseBytes == null) {
            LogUtil.e("DownloadTask download failed");
            throw new TaskFailed(LibCMS.ErrorInfo.LIBCMS_ERROR_NETWORK_ERROR, "Download Failed.");
        }

        // The file is opened only after the full body is in memory. An existing file is
        // overwritten. It is closed on every path; a failed close also fails the download.
        try (FileOutputStream fileOut = new FileOutputStream(destination)) {
            fileOut.write(responseBytes, 0, responseBytes.length);
            fileOut.flush();
            // Forces the written bytes to the storage device before returning, so a normal return
            // means the data has reached storage.
            fileOut.getFD().sync();
        } catch (IOException e) {
            LogUtil.e("DownloadTask download failed", e);
            throw new TaskFailed(e);
        }
    }
}
