/*
 * Sends one HTTP request per connect call through HttpURLConnection, directly or through an HTTP
 * proxy, using settings stored by the setters beforehand. connect asks prepareHttpEngine to open
 * and configure a connection, which also streams any request body right away, and then reads the
 * status. On a 401 or 407 reply it may rebuild the connection once with an Authorization header
 * and send the body again. prepareHttpResponse then copies the status, content metadata, headers
 * and, for a 200 reply, the body stream into an APOHttpResponse. The connection field is shared by
 * these methods, so prepareHttpEngine must set it before writeRequestBody uses it, and
 * cleanUpConnection releases it.
 */
package jp.co.fenrovex.oip.android.opal.ccsatp.apo.http;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * APOHttpLibraryNoSSLはHTTP通信を行うためのライブラリクラスです（No SSL）.
 */
public class APOHttpLibraryNoSSL extends APOHttpLibrary {
    /** プロクシアドレス. */
    private String proxyHost;
    /** プロクシポート. */
    private int proxyPort;
    /** プロクシユーザ. */
    private String proxyUsername;
    /** プロクシパスワード. */
    private String proxyPassword;
    /** 接続タイムアウト. */
    private int connectionTimeout;
    /** 読取タイムアウト. */
    private int readTimeout;
    /** リクエストメソッド. */
    private String requestMethod;
    /** リクエストボディ. */
    private String requestBody = null;
    /** ユーザ名. */
    private String username;
    /** パスワード. */
    private String password;
    /** ヘッダ情報. */
    private HashMap<String, String> httpHeaders;
    /** ストリーム出力の有無. */
    private boolean enableOutput = false;
    /** ストリーム入力の有無. */
    private boolean enableInput = true;
    /** POSTリスナー. */
    private APOPostListener postListener = null;
    /** POSTリスナーコード. */
    private int postListenerCode = 0;
    /** 中断リスナー. */
    private APOInterruptListener interruptListener;
    /** HTTPコネクション. */
    private HttpURLConnection connection = null;
    /** ストリームに対するGZIP実行制御. */
    private boolean enableGzip = false;

    static {
        // Runs once when the class loads and replaces the process-wide default socket factory for
        // every HttpsURLConnection, not only for those opened here; https URLs passed to connect
        // use it.
        HttpsURLConnection.setDefaultSSLSocketFactory(new APOSSLSocketFactory());
    }

    /**
     * コンストラクタ.
     */
    public APOHttpLibraryNoSSL() {
        super();
        // Headers added before connect are applied to every connection this instance builds,
        // including the authentication retry.
        this.httpHeaders = new HashMap<String, String>();
    }

    /**
     * 指定したURLへHTTP通信を行います.
     *
     * @param url URL
     * @return APOHttpResponse レスポンス全体を保持するオブジェクト
     * @throws FileNotFoundException 404エラー発生
     * @throws IOException 指定したIOエラー発生
     */
    public APOHttpResponse connect(URL url)
            throws FileNotFoundException, IOException {
        // Built before the first request from the stored credentials, so setUsername and
        // setPassword must be called before connect.
        APOAuthenticator auth = new APOAuthenticator(this.username, this.password);

        // An empty string means no Authorization header; any request body has already been written
        // when this returns, because prepareHttpEngine sends it.
        this.connection = prepareHttpEngine(url, "");
        // Reading the status sends the request if it is still pending and blocks until headers
        // arrive or the read timeout fires.
        int responseCode = this.connection.getResponseCode();

        if ((responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                || (responseCode == HttpURLConnection.HTTP_PROXY_AUTH)) {
            // The challenge comes from the first reply, so the header is built from this
            // connection before it is dropped.
            String auhtenticationHeader = auth.generateAuthenticationHeader(this.connection);

            // An empty header means no retry, and the 401 or 407 reply is returned as it is.
            if (!auhtenticationHeader.isEmpty()) {
                // The first connection is disconnected before a second is opened; the second
                // request writes the body again from requestBody.
                this.cleanUpConnection();
                this.connection = prepareHttpEngine(url, auhtenticationHeader);
            }
        }

        // Only one authentication retry is made; if the second attempt is refused as well, that
        // status is what the response carries.
        return prepareHttpResponse(this.connection);
    }

    /**
     * インスタンスが保持するすべてのHTTP通信の状態を破棄します。
     */
    public void cleanUpConnection() {
        // Calling this twice, or before connect, does nothing, since the field is cleared after
        // disconnect.
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
    }

    /**
     * 通信結果を元にレスポンスデータを構築します.
     *
     * @param connection HTTPエンジン
     * @return APOHttpResponse レスポンスライブラリ
     * @throws FileNotFoundException 404 エラー
     * @throws IOException IOエラー
     */
    private APOHttpResponse prepareHttpResponse(HttpURLConnection connection)
            throws FileNotFoundException, IOException {
        APOHttpResponse response = new APOHttpResponse();
        // HttpURLConnection caches the status after its first read, so this call does not send the
        // request again.
        response.setHttpStatusCode(connection.getResponseCode());
        response.setHttpStatusMessage(connection.getResponseMessage());

        // The body stream is attached only for status 200 with input enabled; for any other status
        // getResponseBodyStream returns null, and the caller has only the status, message and
        // headers.
        if (this.enableInput) {
            if (response.getHttpStatusCode() == HttpURLConnection.HTTP_OK) {
                response.setResponseBodyStream(connection.getInputStream());
            }
        }

        response.setContentEncoding(connection.getContentEncoding());
        response.setContentLength(connection.getContentLength());
        response.setContentType(connection.getContentType());

        /*
         * フィールド名はnullでも値を取得する事ができるためnullチェックが必要
         */
        Set<String> keysSet = connection.getHeaderFields().keySet();
        // getHeaderFields uses a null key for the status line, which is skipped; for a repeated
        // header getHeaderField returns the last value, so only that one is kept.
        for (String key : keysSet) {
            if (key != null && !key.isEmpty()) {
                response.addHttpHeader(key, connection.getHeaderField(key));
            }
        }

        return response;
    }

    /**
     * 通信エンジンを構築します.
     *
     * @param url                  URL
     * @param authenticationHeader 認証ヘッダ（認証失敗時に入る）
     * @return HttpURLConnection   通信エンジン
     * @throws FileNotFoundException 404エラー発生
     * @throws IOException           指定したIOエラー発生
     */
    private HttpURLConnection prepareHttpEngine(URL url, String authenticationHeader)
            throws FileNotFoundException, IOException {
        // A null proxy means a direct connection.
        Proxy proxy = getProxySettings();

        if (proxy == null) {
            this.connection = (HttpURLConnection) url.openConnection();
        } else {
            this.connection = (HttpURLConnection) url.openConnection(proxy);

            // Proxy credentials are sent up front with Basic: user u and password p give u:p,
            // encoded without line breaks as dTpw, so the header is Basic dTpw.
            if (isAuthenticationRequired()) {
                String auth = this.proxyUsername + ":" + this.proxyPassword;
                byte[] encode = Base64.encode(auth.getBytes(), Base64.NO_WRAP);
                this.connection.setRequestProperty("Proxy-Authorization",
                        "Basic " + new String(encode));
            }
        }

        // Set only on the authentication retry, since the first call passes an empty string.
        if (!authenticationHeader.isEmpty()) {
            this.connection.setRequestProperty("Authorization", authenticationHeader);
        }

        // Timeouts stay 0 unless set, which HttpURLConnection treats as waiting without limit.
        this.connection.setConnectTimeout(this.connectionTimeout);
        // Uses the value last given to setRequestMethod; the field starts as null.
        this.connection.setRequestMethod(this.requestMethod);
        this.connection.setReadTimeout(this.readTimeout);
        this.connection.setDoInput(this.enableInput);
        // getOutputStream fails on a connection without output enabled, so setEnableOutput(true)
        // is needed whenever a request body is set.
        this.connection.setDoOutput(this.enableOutput);

        if (this.httpHeaders != null) {
            Set<String> keySet = this.httpHeaders.keySet();
            for (String key : keySet) {
                String value = this.httpHeaders.get(key);
                // Null values and values containing CRLF are left out, so a value cannot add extra
                // header lines; a matching key here also overwrites the Authorization or
                // Proxy-Authorization set above.
                if (value != null && !value.contains("\r\n")) {
                    this.connection.setRequestProperty(key, value);
                }
            }
        }

        if (this.requestBody != null) {
            // The body is written while the connection is still being prepared, so it goes out
            // before connect reads the status.
            this.writeRequestBody();
        }

        return this.connection;
    }

    /**
     * リクエストボディを設定します.
     *
     * @throws FileNotFoundException 404エラー発生
     * @throws IOException           指定したIOエラー発生
     */
    private void writeRequestBody()
            throws FileNotFoundException, IOException {
        InputStream inStream;
        // requestBody is treated as a path when it names an existing regular file, and as the body
        // text itself otherwise.
        File dataFile = new File(this.requestBody);

        if (dataFile.isFile()) {
            // The APOInputStream constructor reads and gzips the whole file into memory, so
            // closing the file here leaves the body intact; file bodies are gzipped whatever
            // enableGzip says.
            try (FileInputStream fileInputStream = new FileInputStream(this.requestBody)) {
                inStream = new APOInputStream(fileInputStream);
            }
        } else {
            inStream = new APOInputStream(this.requestBody, this.enableGzip);
        }

        // The length is known before sending because APOInputStream already holds the final bytes;
        // it serves both as Content-Length and as the progress total.
        long totalBytes = ((APOInputStream) inStream).getContentLength();
        this.connection.setRequestProperty("Content-Length",
                Long.toString(totalBytes));

        final int bufferSize = 128 * 1024; /* 128KBバッファ */
        int readSize = 0;
        long writeSize = 0;
        byte[] stackBuffer = new byte[bufferSize];
        // Getting the output stream starts the request, so every request property must be set
        // before this line.
        OutputStream oStream = this.connection.getOutputStream();

        // Listeners are copied to locals, so setter calls made during the upload do not affect
        // this loop.
        APOPostListener listener = this.postListener;
        APOInterruptListener interruptListener = this.interruptListener;
        int listenerCode = this.postListenerCode;

        try {
            do {
                // Checked before each chunk; on cancel shutdownOperation is notified, the loop
                // stops, and the finally block still flushes and closes the partial body.
                if ((interruptListener != null) && interruptListener.isCancelled()) {
                    interruptListener.shutdownOperation();
                    break;
                }

                // Reads up to 128 KB at a time: for a 300 KB body the reads return 131072, 131072
                // and 45056, then -1, and the listener sees totals 131072, 262144 and 307200.
                readSize = inStream.read(stackBuffer);

                if (readSize > 0) {
                    oStream.write(stackBuffer, 0, readSize);
                    writeSize += readSize;

                    if (listener != null) {
                        listener.notifyUploadProgress(listenerCode, writeSize, totalBytes);
                    }
                }

                try {
                    // Pauses 1 ms per chunk; an interrupt during the pause is passed to
                    // interruptOperation and the upload continues, with the thread's interrupt
                    // status cleared by the catch.
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                    if (interruptListener != null) {
                        interruptListener.interruptOperation();
                    }
                }

            } while (readSize >= 0);
        } finally {
            // Flushing and closing finish the body even after a cancel or a write error; inStream
            // is closed after this.
            if (oStream != null) {
                oStream.flush();
                oStream.close();
            }
            inStream.close();
        }
    }

    /**
     * プロクシの設定を返します.
     *
     * @return Proxy プロクシ設定
     */
    private Proxy getProxySettings() {
        Proxy proxy = null;
        // A proxy is used only with a non-empty host and a positive port; otherwise the connection
        // is direct.
        if ((this.proxyHost != null)
                && (this.proxyHost.isEmpty() == false)
                && (proxyPort > 0)) {
            SocketAddress socketAddress = new InetSocketAddress(this.proxyHost, this.proxyPort);
            proxy = new Proxy(Proxy.Type.HTTP, socketAddress);
        }
        return proxy;
    }

    /**
     * 認証が必要か確認します.
     *
     * @return boolean true=必要、false=不要
     */
    private boolean isAuthenticationRequired() {
        // Both the proxy user name and the password must be non-empty; with only one of them set,
        // no Proxy-Authorization header is sent.
        if ((this.proxyUsername != null)
                && (this.proxyUsername.length() > 0)) {
            if ((this.proxyPassword != null)
                    && (this.proxyPassword.length() > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 接続タイムアウトを設定します.
     *
     * @param connectionTimeout 接続タイムアウト時間（ms）
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * 読取タイムアウトを設定します.
     *
     * @param readTimeout 読取タイムアウト時間（ms）
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * リクエストボディを設定します.
     *
     * @param body リクエストボディ
     */
    public void setRequestBody(String body) {
        // Either a file path or literal text, as decided in writeRequestBody; null means no body
        // is written.
        this.requestBody = body;
    }

    /**
     * 認証用ユーザ名を指定します.
     *
     * @param username ユーザ名
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * 認証用パスとワードを指定します.
     *
     * @param password パスワード
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * リクエストメソッドを指定します.
     *
     * @param requestMethod リクエストメソッド
     */
    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * プロクシのホスト名を指定します.
     *
     * @param proxyHost プロクシのホスト名
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * プロクシのポートを指定します.
     *
     * @param proxyPort プロクシのポート
     */
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * プロクシのユーザ名を指定します.
     *
     * @param proxyUsername プロクシのユーザ名
     */
    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    /**
     * プロクシのパスワードを指定します.
     *
     * @param proxyPassword プロクシのパスワード
     */
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * HTTPヘッダを追加します.
     *
     * @param key   キー
     * @param value 値
     */
    public void addHttpHeader(String key, String value) {
        // A repeated key replaces the earlier value; null and CRLF values are filtered out only
        // when a connection is built.
        this.httpHeaders.put(key, value);
    }

    /**
     * ストリーム出力の有効・無効を設定します.
     *
     * @param enable true=有効、false=無効
     */
    public void setEnableOutput(boolean enable) {
        this.enableOutput = enable;
    }

    /**
     * ストリーム入力の有効・無効を設定します.
     *
     * @param enable true=有効、false=無効
     */
    public void setEnableInput(boolean enable) {
        // When false, no body stream is attached to the response, even for a 200 reply.
        this.enableInput = enable;
    }

    /**
     * 送信データアップロード状態のリスナーを指定します。
     *
     * @param listener 送信データアップロード状況通知に使用するリスナー
     */
    public void setPostListener(APOPostListener listener) {
        this.postListener = listener;
    }

    /**
     * リクエスト中断リスナーを指定します。
     *
     * @param listener リクエスト中断リスナー
     */
    public void setInterruptListener(APOInterruptListener listener) {
        this.interruptListener = listener;
    }

    /**
     * 送信データアップロード状態のリスナーに渡すコードを指定します。
     *
     * @param code 送信データアップロード状況通知に使用するリスナーに渡すコード
     */
    public void setPostListenerCode(int code) {
        // Passed unchanged as the first argument of every progress call, so one listener can tell
        // uploads apart.
        this.postListenerCode = code;
    }

    /**
     * ストリームに対するGZIP実行の有効/無効を設定します。
     *
     * @param gzipCompressionEnabled true=GZIP実行 / false=GZIP未実行
     */
    public void setEnableGzip(boolean gzipCompressionEnabled) {
        // Affects only text bodies, since file bodies are always gzipped; a Content-Encoding
        // header comes only from addHttpHeader.
        this.enableGzip = gzipCompressionEnabled;
    }

    /**
     * 例外情報より、リトライ可能か判断します.
     *
     * @param exception 例外情報
     * @return  true=リトライ / false=リトライ不可
     */
    public static boolean isRequestRetry(IOException exception) {
        /* 中断時はリトライしない */
        if (exception instanceof InterruptedIOException) {
            // SocketTimeoutException is an InterruptedIOException, so connect and read timeouts
            // are also reported as not retryable.
            return false;
        }
        /* 無効なドメイン名の場合、リトライしても意味がない */
        if (exception instanceof UnknownHostException) {
            return false;
        }
        /* サーバー証明書関連エラーはリトライしない */
        if (exception instanceof SSLHandshakeException) {
            return false;
        }
        if (exception instanceof SSLPeerUnverifiedException) {
            return false;
        }
        // Any other IOException, such as a refused connection, is reported as retryable.
        return true;
    }

}
