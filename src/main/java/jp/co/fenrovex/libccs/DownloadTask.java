/*
 * Downloads a URL to a local file path with one GET that carries only a User-Agent header and no
 * Authorization, sent through callWithRetry. The whole body is buffered in memory and then written
 * to the destination, with the cancel flag checked between read chunks. A base client, with a
 * 120-second read timeout and the configured connect timeout, is built once into a static field.
 * Each getClient call derives a new client from it that wraps the response body in a
 * ProgressResponseBody bound to this task's listener.
 */
package jp.co.fenrovex.libccs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class DownloadTask extends AbstractTask {

    /**
     * Set as the tag on the download request, and passed with the base client to cancel(...).
     */
    private static final String DOWNLOAD_TASK_TAG= "cmsLibDownloadTask";
    private static OkHttpClient mDownloadClient = null;
    /**
     * The read timeout is 120000 ms, i.e. 2 minutes, twice the one DataTask uses.
     */
    private static final int DATA_DOWNLOAD_TIMEOUT_MSEC= 120000;

    /**
     * A client built with OkHttp's newBuilder shares the base client's connection pool and
     * dispatcher, so the base client given to cancel(...) belongs to the same dispatcher as the
     * request sent here.
     */
    private OkHttpClient getClient() {
        final ProgressListener progressListener = getProgressListener();

        if (mDownloadClient == null) {
            LibCCS libCCS = LibCCS.getInstance();
            LibCCS.ConnectSettings connectSettings = ((LibCCSImpl) libCCS).getConnectSettings();

            mDownloadClient = new OkHttpClient.Builder()
                    .readTimeout(DATA_DOWNLOAD_TIMEOUT_MSEC, TimeUnit.MILLISECONDS)
                    .connectTimeout(connectSettings.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                    .build();
        }
        // A new derived client is built on every call, so each download's interceptor captures the
        // progress listener that is current at that call.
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
                    })
                    .build();
    }

    @Override
    protected void cancel() {
        cancel(mDownloadClient, DOWNLOAD_TASK_TAG);
    }

    /**
     * A non-200 status fails right away, and any existing file at the destination is replaced only
     * after the whole body has been read without error.
     */
    void download(String url, String destination) throws TaskFailed {
        LibCCS libCCS = LibCCS.getInstance();
        InputStream inputStream = null;

        File downloadFile = new File(destination);

        final String userAgent = ((LibCCSImpl)libCCS).getUserAgent();
        final OkHttpClient client = getClient();

        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent);
        builder.tag(DOWNLOAD_TASK_TAG);
        Request request = builder.build();

        Response response = null;
        int statusCode = 200;
        try {
            response = callWithRetry(client, request);
            statusCode = response.code();
        } catch (IOException e) {
            LogUtil.e("DownloadTask download failed", e);
            throw new TaskFailed(e);
        } catch (Canceled e) {
            throw new TaskFailed(LibCCS.ErrorInfo.LIBCCS_ERROR_CANCELED, "Canceled");
        }

        // The response is closed here because its body will not be read, and the raw HTTP status
        // becomes the error code; for example, a 404 yields code 404, which matches
        // LIBCCS_ERROR_NOT_FOUND.
        if(200 != statusCode){
            response.close();
            throw new TaskFailed(statusCode, "DownloadTask download failed.");
        }

        // Ownership of the stream passes to saveFile, which closes it on every path.
        inputStream = response.body().byteStream();
        saveFile(inputStream, downloadFile);

    }

    /**
     * The input is read in 1024-byte chunks into memory, and cancellation is checked after each
     * chunk is stored. The file is then written from the collected bytes. An empty body gives a
     * zero-length byte array, not null, so it produces an empty file.
     */
    private void saveFile(InputStream inputStream, File file) throws TaskFailed {
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] result = null;
        byte[] buffer = new byte[1024];
        int length = 0;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            while((length = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
                // A cancel during reading throws LIBCCS_ERROR_CANCELED; the finally block still
                // closes both streams, and the destination file is not touched.
                if(isCanceled){
                    throw new TaskFailed(LibCCS.ErrorInfo.LIBCCS_ERROR_CANCELED, "Download Canceled");
                }
            }
            result = byteArrayOutputStream.toByteArray();

        } catch (TaskFailed taskFailed) {
            throw taskFailed;
        } catch (Exception e) {
            LogUtil.e("DownloadTask download failed", e);

        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
            } catch (Exception e) {
                LogUtil.e("DownloadTask download failed", e);
                throw new TaskFailed(e);
            }
        }

        // result is null only when reading threw a non-TaskFailed exception.
        if(result == null) {
            LogUtil.e("DownloadTask download failed");
            throw new TaskFailed(LibCCS.ErrorInfo.LIBCCS_ERROR_NETWORK_ERROR, "Download Failed.");
        }

        // Replaces any existing file. sync() makes the bytes reach storage before download()
        // returns. The file is closed on every path; a failed close also fails the download.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            fileOutputStream.write(result, 0, result.length);
            fileOutputStream.flush();
            fileOutputStream.getFD().sync();
        } catch (IOException e) {
            LogUtil.e("DownloadTask download failed", e);
            throw new TaskFailed(e);
        }
    }

}
