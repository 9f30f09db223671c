/*
 * Shared base for the HTTP tasks: it runs an OkHttp request with retries set by ConnectSettings,
 * reports body-read progress as a percentage, and cancels calls by request tag. Subclasses attach
 * a network interceptor that wraps each response body in ProgressResponseBody, which feeds the
 * listener from getProgressListener and so the ProgressCallback. The volatile isCanceled flag is
 * shared between the cancelling thread and the worker: cancel sets it, and callWithRetry checks it
 * before the first attempt and after each wait.
 */
package jp.co.fenrovex.libcms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public abstract class AbstractTask {
    protected LibCMS.ProgressCallback progressCallback;
    /**
     * Written by cancel on one thread and read by the worker thread, hence volatile.
     */
    protected volatile boolean isCanceled = false;

    public void setProgressCallback(LibCMS.ProgressCallback callback) {
        progressCallback = callback;
    }

    protected ProgressListener getProgressListener() {
        final ProgressListener progressListener = new ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                LogUtil.d("progress info : " + bytesRead + ", " + contentLength + ", " + done);
                if (progressCallback != null) {
                    // Only reached with contentLength > 0, so there is no division by zero; e.g.
                    // 512 of 2048 bytes gives 512*100/2048 = 25.
                    int ratio = (int) (bytesRead * 100 / contentLength);
                    LogUtil.i("progress : " + ratio + "% done");
                    progressCallback.progress(ratio);
                }
            }
        };

        return progressListener;
    }

    /**
     * Cancels every queued and running call on the client's dispatcher whose tag equals tag;
     * clients derived with newBuilder share that dispatcher, so calls from other tasks with the
     * same tag are cancelled too.
     */
    protected void cancel(OkHttpClient client, String tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (call.request().tag().equals(tag)) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (call.request().tag().equals(tag)) call.cancel();
        }
        isCanceled = true;
    }

    /**
     * Makes up to retryCount + 1 attempts, waiting retryInterval ms after each retryable failure;
     * with the defaults 5 and 1000, six IOExceptions in a row mean six attempts, and the sixth is
     * rethrown because needsRetry(5, 5) is false.
     */
    protected Response callWithRetry(OkHttpClient client, Request request) throws IOException, Canceled {
        Response response = null;
        LibCMS.ConnectSettings connectSettings = ((LibCMSImpl)LibCMS.getInstance()).getConnectSettings();
        int retryCount = connectSettings.getRetryCount();
        int retryInterval = connectSettings.getRetryInterval();
        // A task cancelled while it was still queued makes no attempt.
        if (isCanceled) {
            throw new Canceled();
        }
        int i;
        for (i = 0; i <= retryCount; i++) {
            if (i > 0) LogUtil.i("Retry. retryCount=" + i);
            try {
                response = client.newCall(request).execute();
                // Status-based needsRetry is always false, so any status, errors included, goes
                // straight back to the caller.
                if (!needsRetry(response.code(), retryCount, i)) {
                    return response;
                }
            } catch (IOException e) {
                if (!needsRetry(e, retryCount, i)) {
                    throw e;
                }
            }

            sleep(retryInterval);

            // interrupted() clears the status that sleep restored and reports it as an
            // IOException.
            if (Thread.interrupted()) {
                throw new InterruptedIOException();
            }

            if (isCanceled) {
                throw new Canceled();
            }

        }

        // Reached only with a negative retry count, when the loop never runs; otherwise the last
        // iteration always returns or throws.
        throw new IllegalStateException("Reach Illegal Route.");
    }

    /**
     * Waits on this object's monitor for up to millis. An interrupt ends the wait early and the
     * thread's interrupt status is restored, so callWithRetry stops instead of retrying.
     */
    private synchronized void sleep(long millis) {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    abstract void cancel();

    /**
     * Order matters: SocketTimeoutException extends InterruptedIOException and must be tested
     * first to be retried, and name-resolution and TLS failures must precede the general
     * IOException branch to stay unretried.
     */
    boolean needsRetry(Exception e, int maxRetryCount, int retryCount) {
        if (!needsRetry(maxRetryCount, retryCount)) return false;
        if (e instanceof SocketTimeoutException) {
            return true;
        } else if (e instanceof ConnectException) {
            // connect()のタイムアウト・接続エラー発生時
            return true;
        } else if (e instanceof InterruptedIOException) {
            // read/writeのタイムアウト発生時
            return false;
        } else if (e instanceof UnknownHostException) {
            // 名前解決失敗時
            return false;
        } else if (e instanceof SSLHandshakeException) {
            return false;
        } else if (e instanceof SSLPeerUnverifiedException) {
            return false;
        } else if (e instanceof IOException) {
            return true;
        } else {
            // IOExceptionではない例外の場合
            return false;
        }
    }

    // HTTPステータスによるリトライは行わない
    boolean needsRetry(int code, int maxRetryCount, int retryCount) {
        return false;
    }

    /**
     * With max 5, retry indices 0 to 4 allow another attempt and 5 does not.
     */
    boolean needsRetry(int maxRetryCount, int retryCount) {
        if (retryCount < maxRetryCount)
            return true;
        return false;
    }

    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    protected static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Wrapped once and cached so every reader shares one counting source; a second wrapper
            // would restart totalBytesRead.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    long contentLength = responseBody.contentLength();
                    // An unknown length comes back as -1, so such bodies report no progress.
                    if (contentLength > 0) {
                        // read() returns the number of bytes read, or -1 if this source
                        // is exhausted.
                        totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                        // The final read returns -1 and reports done=true with the accumulated
                        // total.
                        progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    }
                    return bytesRead;
                }
            };
        }
    }

}
