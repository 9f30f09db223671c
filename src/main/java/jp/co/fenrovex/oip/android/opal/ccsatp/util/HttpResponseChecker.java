/*
 * Classifies an HTTP status code, returning true only for 502 Bad Gateway or 504 Gateway Timeout,
 * not for other 5xx codes.
 */
package jp.co.fenrovex.oip.android.opal.ccsatp.util;

import java.net.HttpURLConnection;

public class HttpResponseChecker {

    public static boolean isStatusCode50X(int statusCode) { //NOPMD : Algorism

        return statusCode == HttpURLConnection.HTTP_BAD_GATEWAY
                || statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
    }
}
