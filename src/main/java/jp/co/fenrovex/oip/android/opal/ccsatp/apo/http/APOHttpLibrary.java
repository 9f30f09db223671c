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
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * HttpLibrary class.
 *
 */
public class APOHttpLibrary {
    /** Connection Timeout. */
    private int connectionTimeout;
    /** Read Timeout. */
    private int readTimeout;

    /** Request Method. */
    private String requestMethod;

    /** Request Body. */
    private String requestBody = null;

    /** Is Output Enable Flag. */
    private boolean enableOutput = false;
    /** Is Input Eable Flag. */
    private boolean enableInput = true;

    /** PostListener. */
    private APOPostListener postListener = null;
    /** InterruptListener. */
    private APOInterruptListener interruptListener;
    /** PostListener Code. */
    private int postListenerCode = 0;

    /** HttpUrlConnection. */
    private HttpsURLConnection connection = null;

    /** user name. */
    private String username;
    /** password. */
    private String password;

    /** Proxy Information. */
    private String proxyHost;
    /** Proxy Information. */
    private int proxyPort;
    /** Proxy Information. */
    private String proxyUsername;
    /** Proxy Information. */
    private String proxyPassword;

    /** Http Header List. */
    private HashMap<String, String> httpHeaders = new HashMap<>();

    /** Is Enable gzip Flag. */
    private boolean enableGzip = false;

    /**
     * constructor.
     */
    public APOHttpLibrary() {
        // Nothing to be done
    }

    /**
     * static initializer.
     */
    static {
        // Initializing with Custom SSL implementation
        HttpsURLConnection.setDefaultSSLSocketFactory(new APOSSLSocketFactory());
    }

    /**
     * Http Connection.
     *
     * @param url this is url
     * @return APOHttpResponse this is response
     * @throws FileNotFoundException this is exception
     * @throws IOException            this is exception
     */
    public APOHttpResponse connect(URL url) throws FileNotFoundException, IOException {

        // Initialize Generation Authentication Header
        APOAuthenticator authenticator = new APOAuthenticator(username, password);

        // First connection without digest auth header
        connection = prepareHttpEngine(url, "");

        // Check auth type first up.
        int responseCode = connection.getResponseCode();
        // There is at most one retry: the second connection's response is returned whatever its
        // status.
        if ((responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                || (responseCode == HttpURLConnection.HTTP_PROXY_AUTH)) {

            // Create digest header
            String authenticationHeader = authenticator.generateAuthenticationHeader(connection);

            // An empty header means no usable challenge, so the first connection's response is
            // returned as is. Otherwise the first connection is disconnected before the field is
            // replaced by the second.
            if (!authenticationHeader.isEmpty()) {
                // Clean Up The previous Connection before creating the 2nd
                cleanUpConnection();
                // Create the 2nd connection with digest auth header
                connection = prepareHttpEngine(url, authenticationHeader);
            }
        }

        // prepare APOHttpResponse from the current connection
        return prepareHttpResponse(connection);
    }

    /**
     * Cleans up all things expect the result stream.
     */
    public void cleanUpConnection() {

        if (connection != null) {
            // Nulling the field makes repeated calls do nothing.
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * prepare APOHttpResponse.
     *
     * @param con this is HttpsURLConnection
     * @return APOHttpResponse this is response
     * @throws IOException            this is exception
     * @throws FileNotFoundException this is exception
     */
    private APOHttpResponse prepareHttpResponse(HttpsURLConnection con)
            throws FileNotFoundException, IOException {
        APOHttpResponse response = new APOHttpResponse();
        response.setHttpStatusCode(con.getResponseCode());
        response.setHttpStatusMessage(con.getResponseMessage());

        if ((enableInput)
                && (response.getHttpStatusCode() == HttpURLConnection.HTTP_OK)) {
            // The body stream is attached only for 200; other statuses, including 201, get none.
            response.setResponseBodyStream(con.getInputStream());
        }

        response.setContentEncoding(con.getContentEncoding());
        response.setContentLength(con.getContentLength());
        response.setContentType(con.getContentType());

        Map<String, List<String>> map = con.getHeaderFields();
        Iterator<String> itr = map.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            // HttpURLConnection lists the status line under a null key, which is skipped.
            // getHeaderField returns only the last value of a repeated header.
            if ((key != null) && (!key.isEmpty())) {
                response.addHttpHeader(key, con.getHeaderField(key));
            }
        }

        return response;
    }

    /**
     * set up http connection to the server.
     *
     * @param url  this is url
     * @param auth this is auth
     * @return HttpsURLConnection this is response
     * @throws FileNotFoundException this is exception
     * @throws IOException            this is exception
     */
    private HttpsURLConnection prepareHttpEngine(URL url, String auth) throws FileNotFoundException,
            IOException {

        Proxy proxy = getProxySettings();
        if (proxy == null) {
            // The cast requires an https URL; a plain http URL fails with ClassCastException.
            connection = (HttpsURLConnection) url.openConnection();
        } else {
            // This will include tunneling connection if target is
            // HTTPS
            connection = (HttpsURLConnection) url.openConnection(proxy);

            // Add proxy authentication if specified
            if (isAuthenticationRequired()) {
                // Proxy Basic credentials go on both the first and the retried connection, and
                // only when proxy user name and password are both non-empty.
                final String credentials = proxyUsername + ":" + proxyPassword;
                byte[] encodeBytes = Base64.encode(credentials.getBytes(), Base64.NO_WRAP);
                connection.setRequestProperty(APOConstants.HEADER_FIELD_PROXY_AUTHORIZATION,
                        APOConstants.HEADER_VALUE_AUTHORIZATION_BASIC
                                + APOConstants.NO_BRAKE_SPACE + new String(encodeBytes));
            }
        }

        // If the authentication header is available, set the authentication property
        if (!auth.isEmpty()) {
            // Added headers are applied after this, so an "Authorization" entry in httpHeaders
            // replaces the digest or Basic value.
            connection.setRequestProperty(APOConstants.HEADER_FIELD_AUTHORIZATION, auth);
        }
        // Timeouts are in milliseconds; if never set they stay 0, which HttpURLConnection treats
        // as no timeout.
        connection.setConnectTimeout(connectionTimeout);
        connection.setRequestMethod(requestMethod);
        connection.setReadTimeout(readTimeout);
        connection.setDoInput(enableInput);
        connection.setDoOutput(enableOutput);


        // Set http headers
        for (String key : httpHeaders.keySet()) {
            String value = httpHeaders.get(key);
            // Validate value by not allowing new line character combination
            if (value != null && !value.contains(APOConstants.LINE_FEED)) {
                // Null values and values containing a CR LF pair are dropped without notice.
                connection.setRequestProperty(key, value);
            }
        }

        if (requestBody != null) {
            // The body is written while preparing each connection, before connect reads the
            // response code, so a 401 or 407 retry sends it twice.
            writeRequestBody();
        }
        return connection;
    }

    /**
     * write body request to the server.
     *
     * @throws FileNotFoundException this is exception
     * @throws IOException            this is exception
     */
    private void writeRequestBody() throws FileNotFoundException, IOException {
        InputStream inStream = null;
        // requestBody names a file if such a file exists; otherwise it is sent as the body text,
        // and only then can gzip apply.
        File file = new File(requestBody);
        if (file.isFile()) {
            // The file is read fully into memory here, so it is closed right away.
            try (FileInputStream fileStream = new FileInputStream(requestBody)) {
                inStream = new APOInputStream(fileStream);
            }
        } else {
            inStream = new APOInputStream(requestBody, enableGzip);
        }

        // Set Content Length
        final long contentLength = ((APOInputStream) inStream).getContentLength();
        // Content-Length must be set before getOutputStream, because request properties cannot
        // change once the connection is open. The cast above holds because both branches produce
        // an APOInputStream.
        connection.setRequestProperty(APOConstants.HEADER_FIELD_CONTENT_LENGTH,
                Long.toString(contentLength));

        // Buffer
        byte[] buf = new byte[APOConstants.WRITE_BUFFER_SIZE];
        int size;
        long readSize = 0;
        OutputStream os = null;

        try {
            // Get OutputStream
            os = connection.getOutputStream();

            // Get POST Listener
            APOPostListener listener = postListener;
            // Listeners and code are read once, so changes made during the upload do not affect
            // it.
            APOInterruptListener interruptListener = this.interruptListener;
            final int listenerCode = postListenerCode;

            // Send Request Body
            do {
                // Cancellation is checked before every chunk; returning leaves the body partly
                // sent, but the finally block still closes both streams.
                if ((interruptListener != null) && (interruptListener.isCancelled())) {
                    interruptListener.shutdownOperation();
                    return;
                }
                // read returns -1 at the end, which ends the loop; a zero-length read just loops
                // again.
                size = inStream.read(buf);

                // Request Body send
                if (size > 0) {
                    os.write(buf, 0, size);
                    readSize += size;

                    // Notify the result of upload
                    if (listener != null) {
                        // Progress is cumulative, e.g. with 128 KiB chunks and a 300 KiB body the
                        // calls report 131072, 262144 and 307200 bytes.
                        listener.notifyUploadProgress(listenerCode, readSize, contentLength);
                }
            }

                try {
                        // A 1 ms pause follows each chunk. Catching the interrupt clears the
                        // thread's interrupt flag, and the upload continues after notifying the
                        // listener.
                        Thread.sleep(APOConstants.SLEEP_TIME);
                } catch (InterruptedException e) {
                        if (interruptListener != null) {
                            interruptListener.interruptOperation();
                }
                }
            } while (size >= 0);
        } finally {
            // Flush
            if (os != null) {
                // Flush and close run even if writing threw or the upload was cancelled.
                os.flush();
                os.close();
            }

            // Close
            inStream.close();
        }

    }

    /**
     * gets the proxy settings as per the given host and port.
     *
     * @return the given proxy settings, can be null
     */
    private Proxy getProxySettings() {
        Proxy proxy = null;
        // A proxy is used only with a non-empty host and a positive port; otherwise the connection
        // is direct.
        if (proxyHost != null && !proxyHost.isEmpty() && proxyPort > 0) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        }
        return proxy;
    }

    /**
     * checks whether the authentication is required depending on the given credentials.
     *
     * @return true if the authentication is required
     */
    private boolean isAuthenticationRequired() {
        boolean needsAuthentication = false;
        if ((proxyUsername != null) && (proxyUsername.length() > 0)) {
            if ((proxyPassword != null) && (proxyPassword.length() > 0)) {
                needsAuthentication = true;
            }
        }
        return needsAuthentication;
    }

    // Setter

    /**
     * set the connection timeout while creating the connection.
     *
     * @param connectionTimeout integer value
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * set the read timeout while creating the connection.
     *
     * @param readTimeout integer value
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * set the request body (whether a file stream or body parameters)
     * while creating the connection.
     *
     * @param requestBody the file as a string
     */
    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * set the username while creating the connection.
     *
     * @param username this is the username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * set the password while creating the connection.
     *
     * @param password this is the password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * set the request method (GET/POST/PUT) while creating the
     * url connection
     *
     * @param requestMethod this is the method
     */
    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * APO Compliance.
     * Set Proxy Host.
     *
     * @param proxyHost the HTTP Proxy server name while creating the connection
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * APO Compliance.
     * Set Proxy Port.
     *
     * @param proxyPort the HTTP Proxy server port number
     */
    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * APO Compliance.
     * Set Proxy User Name.
     *
     * @param proxyUsername the HTTP Proxy server user name
     */
    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    /**
     * APO Compliance.
     * Set Proxy Password.
     *
     * @param proxyPassword the HTTP Proxy server password
     */
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * Set to add the given header to a connection
     * Prefer to use this function to add headers instead of setRequestProperty.
     *
     * @param key   name of the header field
     * @param value value of the header field
     */
    public void addHttpHeader(String key, String value) {
        httpHeaders.put(key, value);
    }

    /**
     * set to enable the connection to send data.
     *
     * @param enableOutput true if required
     */
    public void setEnableOutput(boolean enableOutput) {
        this.enableOutput = enableOutput;
    }

    /**
     * This method sets whether the URL
     * connection allows receiving data. This is set to true.
     *
     * @param enableInput true if required
     */
    public void setEnableInput(boolean enableInput) {
        this.enableInput = enableInput;
    }

    /**
     * set the listener interface for managing the
     * callback functionality.
     *
     * @param listener the callback listener
     */
    public void setPostListener(APOPostListener listener) {
        postListener = listener;
    }

    /**
     * set the listener interface for managing the
     * interrupt functionality.
     *
     * @param listener the callback listener
     */
    public void setInterruptListener(APOInterruptListener listener) {
        interruptListener = listener;
    }

    /**
     * set the user defined code.
     *
     * @param code integer value
     */
    public void setPostListenerCode(int code) {
        postListenerCode = code;
    }

    /**
     * set to enable/disable gzip.
     *
     * @param enableGzip true if required
     */
    public void setEnableGzip(boolean enableGzip) {
        this.enableGzip = enableGzip;
    }

    /**
     * Decides from the exception type alone whether a failed request should be retried.
     * SocketTimeoutException is an InterruptedIOException, so timeouts are not retried either.
     */
    public static boolean isRequestRetry(IOException ex) {
        // Do not retry if we get an Interrupted IO exception
        if (ex instanceof InterruptedIOException) {
            return false;
        }
        // Do not retry if we get an Unknown host as exception
        if (ex instanceof UnknownHostException) {
            return false;
        }
        // Do not retry of we get Certificate exception from Client
        if (ex instanceof SSLHandshakeException) {
            return false;
        }
        // Do not retry of we get SSL exception from Server
        if (ex instanceof SSLPeerUnverifiedException) {
            return false;
        }
        // retry on any other exception
        return true;
    }


}
