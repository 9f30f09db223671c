/*
 * Base for the library's OkHttp network tasks. It supplies progress reporting by wrapping a
 * response body so that each read feeds a listener, which turns bytes into a percentage for the
 * registered callback. It also provides cancellation by tag across queued and running calls, and a
 * retry loop whose count and interval come from the library's connect settings. Retry is decided
 * per failure: selected IOExceptions are retried, while retry on a response is off unless a
 * subclass overrides it. Error responses are turned into ErrorInfo objects built from their JSON
 * body.
 */
package jp.co.fenrovex.libccs;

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

import org.json.JSONException;
import org.json.JSONObject;

abstract class AbstractTask {
    private LibCCS.ProgressCallback progressCallback;
    /**
     * Checked by callWithRetry between attempts; volatile so a value set on a cancelling thread is
     * seen there.
     */
    volatile boolean isCanceled = false;

    AbstractTask() {
    }

    void setProgressCallback(LibCCS.ProgressCallback callback) {
        progressCallback = callback;
    }

    ProgressListener getProgressListener() {
        return new ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                if (progressCallback != null) {
                    // Integer percentage: 2500 of 10000 bytes gives 25. ProgressResponseBody calls
                    // update only when the length is positive, which keeps this from dividing by
                    // zero.
                    long progress = 100 * bytesRead / contentLength;
                    LogUtil.d("progress : " + progress + "% done");
                    progressCallback.progress((int)progress);
                }
            }
        };
    }

    boolean isCanceled() {
        return isCanceled;
    }

    // 指定タグのキュー中・実行中の通信をキャンセル
    void cancel(OkHttpClient client, String tag) {
        // Queued as well as running calls are scanned, so a request not yet started is stopped
        // too; the flag is set afterwards so a pending retry loop also ends.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (call.request().tag().equals(tag)) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (call.request().tag().equals(tag)) {
                call.cancel();
            }
        }
        isCanceled = true;
    }

    /**
     * Each subclass defines how its own requests are cancelled.
     */
    abstract void cancel();

    /**
     * Response body that reports download progress to a {@link ProgressListener}.
     */
    static class ProgressResponseBody extends ResponseBody {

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
            // The wrapped source is built once and cached, so repeated source() calls share one
            // running byte count.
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
                    // Progress is reported only when the length is known; OkHttp gives -1 for an
                    // unknown length, and then no updates are sent.
                    if (responseBody.contentLength() > 0) {
                        // End of stream (-1) adds nothing but still sends a final update with done
                        // set to true.
                        totalBytesRead += (bytesRead != -1) ? bytesRead : 0;
                        progressListener.update(totalBytesRead, responseBody.contentLength(),
                                (bytesRead == -1));
                    }
                    return bytesRead;
                }
            };
        }
    }

    interface ProgressListener {

        void update(long bytesRead, long contentLength, boolean done);

    }

    Response callWithRetry(OkHttpClient httpClient, Request request) throws IOException, Canceled {
        LibCCSImpl libCCSImpl = (LibCCSImpl)LibCCS.getInstance();
        LibCCS.ConnectSettings cs = libCCSImpl.getConnectSettings();
        int retryCount = cs.getRetryCount();
        int retryInterval = cs.getRetryInterval();

        // At most retryCount + 1 attempts: retryCount 2 gives attempts 0, 1 and 2. Under the base
        // checks the last attempt never retries, so its response is returned or its exception
        // thrown.
        for (int i = 0; i <= retryCount; i++) {
            if (i > 0) {
                LogUtil.i("Retry. retryCount=" + i);
            }
            try {
                Response response = httpClient.newCall(request).execute();
                // A response that needs no retry, which under the base rule is any response
                // including error statuses, goes straight back to the caller.
                if (!needsRetry(response, retryCount, i)) {
                    return response;
                }
            } catch (IOException e) {
                if (!needsRetry(e, retryCount, i)) {
                    throw e;
                }
            }
            // Cancellation is checked only after the pause, so a cancel made during the wait takes
            // effect when the interval ends, and the loop then stops with Canceled instead of
            // trying again.
            sleep(retryInterval);
            if (isCanceled) {
                throw new Canceled();
            }
        }
        throw new IllegalStateException("Reach Illegal Route.");
    }

    /**
     * Uses wait on this object rather than Thread.sleep, so it must hold the monitor, hence
     * synchronized; an interrupt just ends the pause early.
     */
    synchronized void sleep(long millis) {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            // nop
        }
    }

    /**
     * Order matters. SocketTimeoutException is a subclass of InterruptedIOException, so it is
     * tested first and retried, while other interrupted I/O is not. The SSL exceptions are
     * IOExceptions, so they must come before the general IOException case. DNS and certificate
     * failures fail at once; connection failures and other IOExceptions retry.
     */
    private boolean needsRetry(Exception e, int retryCount, int i) {
        if (!needsRetry(retryCount, i)) {
            return false;
        }

        if (e instanceof SocketTimeoutException) {
            return true;
        } else if (e instanceof ConnectException) {
            return true;
        } else if (e instanceof InterruptedIOException) {
            return false;
        } else if (e instanceof UnknownHostException) {
            // DNS未解決
            return false;
        } else if (e instanceof SSLHandshakeException) {
            // 証明書問題
            return false;
        } else if (e instanceof SSLPeerUnverifiedException) {
            // 証明書問題
            return false;
        } else if (e instanceof IOException) {
            return true;
        }
        return false;
    }

    boolean needsRetry(int retryCount, int i) {
        // Attempt i, counted from 0, may be followed by another only while i < retryCount.
        return i < retryCount;
    }

    boolean needsRetry(Response response, int retryCount, int i) {
        // Under the base rule no response triggers a retry; subclasses may override this to retry
        // on particular responses.
        return false;
    }

    LibCCS.ErrorInfo getErrorInfoFromResponse(int status, String errorInfo) {
        // A null body yields the generic message with the HTTP status unchanged.
        if (errorInfo == null) {
            return new LibCCS.ErrorInfo(status, "http status not success");
        }

        try {
            JSONObject jobj = new JSONObject(errorInfo);
            // Missing keys default to 0 for code and to an empty string for fields and message.
            int code = jobj.optInt("code");
            String fields = jobj.optString("fields");
            String message = jobj.optString("message");
            // Status 500 with service code 2401 or 2403 is remapped to the library statuses 1401
            // and 1402, so (500, 2401) becomes 1401; all other combinations keep their HTTP
            // status.
            if (status == 500 && code == 2401) {
                status = 1401;
            }
            if (status == 500 && code == 2403) {
                status = 1402;
            }
            return new LibCCS.ErrorInfo(status,
                    "Error Response. code=" + code + ", fields=" + fields + ", message=" + message);
        } catch (JSONException e) {
            // A body that is not valid JSON falls back to the generic message and keeps the
            // original status.
            LogUtil.e("JSON Parse Error", e);
            return new LibCCS.ErrorInfo(status, "http status not success");
        }
    }
}
