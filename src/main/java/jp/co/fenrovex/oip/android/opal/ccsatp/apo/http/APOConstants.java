package jp.co.fenrovex.oip.android.opal.ccsatp.apo.http;

import java.net.HttpURLConnection;

/**
 * Constants class definitions.
 *
 */
public class APOConstants {

    /** Request Method. */
    public static final String REQUEST_METHOD_GET = "GET";
    /** Request Method. */
    public static final String REQUEST_METHOD_POST = "POST";
    /** Request Method. */
    public static final String REQUEST_METHOD_PUT = "PUT";
    /** Request Method. */
    public static final String REQUEST_METHOD_DELETE = "DELETE";

    /** Http Status Code. */
    public static final int HTTP_OK = HttpURLConnection.HTTP_OK;
    /** Http Status Code. */
    public static final int HTTP_CREATED = HttpURLConnection.HTTP_CREATED;
    /** Http Status Code. */
    public static final int HTTP_ACCEPTED = HttpURLConnection.HTTP_ACCEPTED;
    /** Http Status Code. */
    public static final int HTTP_NON_AUTHORITATIVE_INFORMATION = HttpURLConnection.HTTP_NOT_AUTHORITATIVE;
    /** Http Status Code. */
    public static final int HTTP_NO_CONTENT = HttpURLConnection.HTTP_NO_CONTENT;
    /** Http Status Code. */
    public static final int HTTP_RESET_CONTENT = HttpURLConnection.HTTP_RESET;
    /** Http Status Code. */
    public static final int HTTP_PARTIAL_CONTENT = HttpURLConnection.HTTP_PARTIAL;
    /** Http Status Code. */
    public static final int HTTP_MULTIPLE_CHOICES = HttpURLConnection.HTTP_MULT_CHOICE;
    /** Http Status Code. */
    public static final int HTTP_MOVED_PERMANENTLY = HttpURLConnection.HTTP_MOVED_PERM;
    /** Http Status Code. */
    public static final int HTTP_FOUND = HttpURLConnection.HTTP_MOVED_TEMP;
    /** Http Status Code. */
    public static final int HTTP_SEE_OTHER = HttpURLConnection.HTTP_SEE_OTHER;
    /** Http Status Code. */
    public static final int HTTP_TEMPORARY_REDIRECT = 307;
    /** Http Status Code. */
    public static final int HTTP_USE_PROXY = HttpURLConnection.HTTP_USE_PROXY;
    /** Http Status Code. */
    public static final int HTTP_UNUSED = 306;
    /** Http Status Code. */
    public static final int HTTP_BAD_REQUEST = HttpURLConnection.HTTP_BAD_REQUEST;
    /** Http Status Code. */
    public static final int HTTP_UNAUTHORIZED = HttpURLConnection.HTTP_UNAUTHORIZED;
    /** Http Status Code. */
    public static final int HTTP_PAYMENT_REQUIRED = HttpURLConnection.HTTP_PAYMENT_REQUIRED;
    /** Http Status Code. */
    public static final int HTTP_FORBIDDEN = HttpURLConnection.HTTP_FORBIDDEN;
    /** Http Status Code. */
    public static final int HTTP_NOT_FOUND = HttpURLConnection.HTTP_NOT_FOUND;
    /** Http Status Code. */
    public static final int HTTP_METHOD_NOT_ALLOWED = HttpURLConnection.HTTP_BAD_METHOD;
    /** Http Status Code. */
    public static final int HTTP_NOT_ACCEPTABLE = HttpURLConnection.HTTP_NOT_ACCEPTABLE;
    /** Http Status Code. */
    public static final int HTTP_PROXY_AUTHENTICATION_REQUIRED
            = HttpURLConnection.HTTP_PROXY_AUTH;
    /** Http Status Code. */
    public static final int HTTP_REQUEST_TIMEOUT = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
    /** Http Status Code. */
    public static final int HTTP_CONFLICT = HttpURLConnection.HTTP_CONFLICT;
    /** Http Status Code. */
    public static final int HTTP_GONE = HttpURLConnection.HTTP_GONE;
    /** Http Status Code. */
    public static final int HTTP_LENGTH_REQUIRED = 411;
    /** Http Status Code. */
    public static final int HTTP_PRECONDITION_FAILED = 412;
    /** Http Status Code. */
    public static final int HTTP_PAYLOAD_TOO_LARGE = 413;
    /** Http Status Code. */
    public static final int HTTP_URI_TOO_LONG = 414;
    /** Http Status Code. */
    public static final int HTTP_UNSUPPORTED_MEDIA_TYPE = 415;
    /** Http Status Code. */
    public static final int HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
    /** Http Status Code. */
    public static final int HTTP_EXPECTATION_FAILED = 417;
    /** Http Status Code. */
    public static final int HTTP_INSUFFICIENT_SPACE_ON_RESOURCE = 419;
    /** Http Status Code. */
    public static final int HTTP_METHOD_FAILURE = 420;
    /** Http Status Code. */
    public static final int HTTP_UNPROCESSABLE_ENTITY = 422;
    /** Http Status Code. */
    public static final int HTTP_LOCKED = 423;
    /** Http Status Code. */
    public static final int HTTP_FAILED_DEPENDENCY = 424;
    /** Http Status Code. */
    public static final int HTTP_UPGRADE_REQUIRED = 426;
    /** Http Status Code. */
    public static final int HTTP_INTERNAL_SERVER_ERROR = HttpURLConnection.HTTP_INTERNAL_ERROR;
    /** Http Status Code. */
    public static final int HTTP_NOT_IMPLEMENTED = HttpURLConnection.HTTP_NOT_IMPLEMENTED;
    /** Http Status Code. */
    public static final int HTTP_BAD_GATEWAY = HttpURLConnection.HTTP_BAD_GATEWAY;
    /** Http Status Code. */
    public static final int HTTP_SERVICE_UNAVAILABLE = HttpURLConnection.HTTP_UNAVAILABLE;
    /** Http Status Code. */
    public static final int HTTP_GATEWAY_TIMEOUT = HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
    /** Http Status Code. */
    public static final int HTTP_VERSION_UNSUPPORTED = HttpURLConnection.HTTP_VERSION;
    /** Http Status Code. */
    public static final int HTTP_INSUFFICIENT_STORAGE = 507;

    /** Read Buffer Size. */
    public static final int READ_BUFFER_SIZE = 16 * 1024;
    /** Write Buffer Size. */
    public static final int WRITE_BUFFER_SIZE = 128 * 1024;

    /** Line Feed. */
    public static final String LINE_FEED = "\r\n";
    /** No Brake Space. */
    public static final char NO_BRAKE_SPACE = '\u0020';
    /** Thread operation Sleep Time. */
    public static final int SLEEP_TIME = 1;

    /** Http Request Property. */
    public static final String HEADER_FIELD_USER_AGENT = "User-Agent";
    /** Http Request Property. */
    public static final String HEADER_FIELD_ACCEPT_ENCODING = "Accept-Encoding";
    /** Http Response Property. */

    public static final String HEADER_FIELD_PROXY_AUTHENTICATION = "Proxy-Authenticate";
    /** Http Response Property. */
    public static final String HEADER_FIELD_WWW_AUTHENTICATE = "WWW-Authenticate";
    /** Http Request Property. */
    public static final String HEADER_FIELD_AUTHORIZATION = "Authorization";
    /** Http Request Property. */
    public static final String HEADER_FIELD_CONTENT_LENGTH = "Content-Length";
    /** Http Request Property. */
    public static final String HEADER_FIELD_BEARER = "Bearer";
    /** Http Request Property. */
    public static final String HEADER_FIELD_PROXY_AUTHORIZATION = "Proxy-Authorization";

    /** Http Request Property Value. */
    public static final String HEADER_VALUE_AUTHORIZATION_BASIC = "Basic";
    /** Http Request Property Value. */
    public static final String HEADER_VALUE_GZIP = "gzip";
    /** Http Request Property Value. */
    public static final String HEADER_VALUE_ASTERISK = "*";
    /** Http Request Property Value. */
    public static final String HEADER_VALUE_IDENTITY = "identity";
}
