/*
 * Groups HTTP settings for a cloud service as public static final constants: server URLs, header
 * names and values, form body field names, user agent, response charset, timeouts and retry
 * values.
 */
package jp.co.fenrovex.oip.android.opal.ccsatp.cloud.connect;

public class ATPCloudConstants {

    public static final String URL_SCHEME_HTTPS = "https";

    /**
     * Both server constants hold the same base URL, each beginning with the scheme in
     * URL_SCHEME_HTTPS.
     */
    public static final String REGISTRATION_SERVER = "https://cloud-service.example";

    public static final String TOKEN_SERVER = "https://cloud-service.example";

    public static final String HTTP_HEADER_NAME_CONTENT_TYPE = "Content-Type";

    /**
     * Both content-type values declare UTF-8, matching HTTP_RESPONSE_DEFAULT_CHARSET.
     */
    public static final String HTTP_HEADER_CONTENT_TYPE_JSON = "application/json;charset=UTF-8";

    public static final String HTTP_HEADER_CONTENT_TYPE_URL_ENCODE = "application/x-www-form-urlencoded;charset=UTF-8";

    public static final String HTTP_HEADER_NAME_CONTENT_LENGTH = "Content-Length";

    public static final String HTTP_HEADER_NAME_AUTHROZATION = "Authorization";

    public static final String HTTP_HEADER_AUTHORIZATION_BASIC = "Basic";

    /**
     * This name and the next value form the OAuth 2.0 client credentials grant field.
     */
    public static final String HTTP_BODY_NAME_GRANT_TYPE = "grant_type";

    public static final String HTTP_BODY_GRANT_TYPE_CLIENT_CREDENTIALS = "client_credentials";

    public static final String HTTP_BODY_NAME_ACCESS_TOKEN = "access_token";

    public static final String HTTP_BODY_NAME_APPLICATION_ID = "application_id";

    public static final String HTTP_BODY_NAME_CLIENT_ID = "client_id";

    public static final String HTTP_BODY_NAME_SCOPE = "scope";

    public static final String HTTP_USERAGENT = "Android";

    public static final String HTTP_RESPONSE_DEFAULT_CHARSET = "UTF-8";

    // Timeouts and retry interval in milliseconds
    public static final int HTTP_REQUEST_CON_TIMEOUT = 5000;

    /**
     * Socket read timeout, separate from the connect timeout; both are five seconds.
     */
    public static final int HTTP_REQUEST_SO_TIMEOUT = 5000;

    /**
     * A count, not milliseconds, unlike its neighbours.
     */
    public static final int HTTP_REQUEST_RETRY_COUNT = 3;

    public static final int HTTP_REQUEST_RETRY_INTERVAL = 1000;
}
