package jp.co.fenrovex.oip.android.opal.ccsatp.apo.http;

import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * HTTP Digest Authentication class.
 *
 */

public class APOAuthenticator {
    /** Nonce Count. */
    private static String nonceCount = "00000001";

    /** Username. */
    private String mUsername;
    /** Password. */
    private String mPassword;
    /** Hash Algorithm. */
    private String hashAlgorithm = null;

    /**
     * Constructor.
     *
     * @param username this is username
     * @param password this is password
     */
    public APOAuthenticator(String username, String password) {
        // Credentials are kept as given; a null one ends up as the text "null" in the Basic and
        // digest strings.
        mUsername = username;
        mPassword = password;
    }

    /**
     * generates the authentication header.
     *
     * @param conn HttpURLConnection for getting WWW-Authenticate/Proxy-Authenticate response Header
     *
     * @return the authentication header value, or an empty string if no challenge is available
     *
     * @throws IOException IO Exception
     */
    public String generateAuthenticationHeader(HttpURLConnection conn) throws IOException {

        String wwwAuthenticateFieldValue = null;
        HashMap<String, String> headerFieldsMap = null;

        boolean isUsedForProxyAuth = false;
        // Only 401 and 407 produce a challenge; any other status leaves the value null and yields
        // an empty string.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            wwwAuthenticateFieldValue = conn.getHeaderField("WWW-Authenticate");
        } else if (conn.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH) {
            wwwAuthenticateFieldValue = conn
                    .getHeaderField("Proxy-Authenticate");
            isUsedForProxyAuth = true;
        }

        // Checking authentication challenge is available or not.
        // If it's having 401 or 407 response but challenge is not
        // available, this API will just pass the request without Authorization
        // header in the request.
        if (wwwAuthenticateFieldValue == null) {
            // An empty result tells the caller to keep the first response instead of retrying.
            return "";
        }

        // Only Digest and Basic challenges are supported
        if (!wwwAuthenticateFieldValue.startsWith("Digest ")
                && !wwwAuthenticateFieldValue.startsWith("Basic ")) {
            // The prefix test is case-sensitive and needs the trailing space, so a challenge
            // starting "digest realm=" is rejected here.
            throw new IOException("Unrecognized authentication challenge");
        }

        if (wwwAuthenticateFieldValue.startsWith("Basic ")) {
            String credentials = mUsername + ":" + mPassword;
            byte[] encodeBytes = Base64.encode(credentials.getBytes(), Base64.NO_WRAP);
            // Basic needs no challenge fields, e.g. "u:p" encodes to "Basic dTpw". NO_WRAP keeps
            // the value on one line with no trailing newline.
            return APOConstants.HEADER_VALUE_AUTHORIZATION_BASIC
                    + APOConstants.NO_BRAKE_SPACE + new String(encodeBytes);
        }

        try {

            // "Digest" is six characters, so the directive list starts with a space that the
            // per-field trim removes.
            headerFieldsMap = parseHeaderFields(wwwAuthenticateFieldValue.substring(6));
            // Username and password share the map with the challenge directives, so they overwrite
            // any directives of those names.
            headerFieldsMap.put("username", mUsername);
            headerFieldsMap.put("password", mPassword);
            // Checking the Http request method type. GET, POST,PUT, DELETE
            headerFieldsMap.put("method", conn.getRequestMethod());

            // checked by checkHeaderValues
            headerFieldsMap.put("uri", conn.getURL().getPath());

            // checks the set of predefined fields and selects the hash algorithm.
            checkHeaderValues(headerFieldsMap, isUsedForProxyAuth);

            // set URI with realm
            headerFieldsMap.put("uri", createURLWithRealm(
                    conn.getURL().getPath(), headerFieldsMap.get("realm")));

            // Every header sends count 00000001; nothing here increments it.
            headerFieldsMap.put("nc", nonceCount);
            headerFieldsMap.put("cnonce", createCnonce());

            // Every hash in the response goes through hashAlgorithm, so checkHeaderValues must
            // have run before this.
            return createAuthorizationHeader(headerFieldsMap);
        } catch (NoSuchAlgorithmException nae) {

            // Algorithm, validation and state failures all reach the caller as IOException
            // carrying the original message.
            throw new IOException(nae.getMessage());
        } catch (IllegalArgumentException iae) {

            throw new IOException(iae.getMessage());
        } catch (IllegalStateException ise) {

            throw new IOException(ise.getMessage());
        }
    }

    /**
     * Appending the realm value received in authe header to the URI.
     *
     * @param uri   request URI path
     * @param realm realm is a URL Parameter
     * @return uri with realm value
     */
    private String createURLWithRealm(String uri, String realm) {
        // The path comes from URL.getPath(), so any query of the request URL is not part of it.
        Uri.Builder builder = Uri.parse(uri).buildUpon();
        // realm is non-null here because checkHeaderValues rejects a missing one; an empty realm
        // leaves the path unchanged. Example: "/api" with realm "x" becomes "/api?realm=x", and
        // that string is both hashed into HA2 and sent as uri.
        if (!realm.isEmpty()) {
            builder.appendQueryParameter("realm", realm);
        }
        return builder.build().toString();
    }

    /**
     * parses the header fields into a map of field name to value.
     *
     * @param headerField the WWW-Authenticate header field
     * @return the parsed map of directives
     */
    private HashMap<String, String> parseHeaderFields(final String headerField) {

        HashMap<String, String> headerFieldsMap = new HashMap<>();

        String[] headerFields = headerField.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
        for (String field : headerFields) {
            // All double quotes are removed, then the piece is trimmed, e.g. ` realm="x"` gives
            // key "realm" and value "x".
            field = field.replace("\"", "").trim();
            String key = field.substring(0, field.indexOf("="));
            String value = field.substring(key.length() + 1, field.length());
            // Keys are lowercased so lookups match whatever case the challenge uses; values keep
            // their case, and a repeated key keeps the last value.
            headerFieldsMap.put(key.toLowerCase(Locale.ENGLISH), value);
        }
        return headerFieldsMap;
    }

    /**
     * Client nonce value on the client and is computed from the client time stamp.
     *
     * @return the client nonce value
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException.
     */
    private String createCnonce() throws NoSuchAlgorithmException {
        final String pattern = "EEE yyyy MM dd HH mm ss z";
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // The cnonce is the hash of the local time to the second, so two calls in the same second
        // give the same value.
        return encode(sdf.format(new Date()));
    }

    /**
     * hashes the given value.
     *
     * @param value the value to hash
     * @return the hash of the value
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     */
    private String encode(final String value) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = createMessageDigest();
        StringBuilder buffer = new StringBuilder();

        byte[] bytes = messageDigest.digest(value.getBytes());
        for (byte b : bytes) {
            // Adding 0x100 forces three hex digits and dropping the first keeps a leading zero:
            // byte 0x0a gives "10a", then "0a". MD5 yields 32 characters, SHA-512 yields 128.
            buffer.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return buffer.toString();
    }

    /**
     * Create a MessageDigest with the given algorithm.
     *
     * @return the {@link MessageDigest}
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     */
    private MessageDigest createMessageDigest() throws NoSuchAlgorithmException {
        // hashAlgorithm stays null until checkHeaderValues has run, so this must not be called
        // earlier.
        return MessageDigest.getInstance(hashAlgorithm);
    }

    /**
     * Checks all required header field values.
     *
     * @param headerFieldsMap Response header Fields Map
     * @param isUsedForProxyAuth Checking if the digest request is for proxy
     * @throws IllegalArgumentException IllegalArgumentException
     * @throws IllegalStateException    IllegalStateException
     */
    private void checkHeaderValues(HashMap<String, String> headerFieldsMap,
                                   boolean isUsedForProxyAuth)throws IllegalArgumentException, IllegalStateException {

        final String algorithm = "algorithm";
        final String qop = "qop";
        final String nonce = "nonce";
        final String realm = "realm";
        final String uri = "uri";
        final String md5Algorithm = "MD5";
        final String sha512Algorithm = "SHA-512";

        // The uri entry comes from the request path the caller put in, not from the challenge.
        if (headerFieldsMap.get(uri) == null) {
            throw new IllegalStateException("URI should not be null");
        }
        if (headerFieldsMap.get(realm) == null) {
            throw new IllegalStateException("Realm should not be null");
        }
        if (headerFieldsMap.get(nonce) == null) {
            throw new IllegalStateException("Nonce should not be null");
        }

        // For proxy authentication the default algorithm is MD5 if not specified.
        String hashAlgorithmField = headerFieldsMap.get(algorithm);
        // A proxy challenge may omit algorithm and then uses MD5; it may also name MD5 or SHA-512.
        if (isUsedForProxyAuth) {
            if (hashAlgorithmField == null) {
                hashAlgorithm = md5Algorithm;
            } else {
                if (hashAlgorithmField.equalsIgnoreCase(md5Algorithm)
                        || hashAlgorithmField.equalsIgnoreCase(sha512Algorithm)) {
                    // The value is stored as the challenge spelled it and echoed unchanged in the
                    // algorithm field.
                    hashAlgorithm = hashAlgorithmField;
                } else {
                    throw new IllegalArgumentException("Unsupported Hash Algorithm Specified");
                }
            }
        } else {
            // A server challenge must name SHA-512 explicitly; MD5 is refused here.
            if (hashAlgorithmField == null) {
                throw new IllegalArgumentException("No Hash Algorithm Specified");
            }
            if (hashAlgorithmField.equalsIgnoreCase(sha512Algorithm)) {
                hashAlgorithm = hashAlgorithmField;
            } else {
                throw new IllegalArgumentException("Unsupported Hash Algorithm Specified");
            }
        }

        final String authQop = "auth";
        String qopField = headerFieldsMap.get(qop);
        if (qopField == null) {
            throw new IllegalArgumentException(
                    "No QOP directive specified in authentication challenge");
        } else {
            String[] qopMethods = qopField.trim().split("\\s*,\\s*");
            for (String s : Arrays.asList(qopMethods)) {
                if (s.equalsIgnoreCase(authQop)) {
                    // Replacing the list with the single matched token makes the response hash and
                    // header carry exactly "auth".
                    headerFieldsMap.put(qop, s);
                    break;
                }
            }
            if (!authQop.equalsIgnoreCase(headerFieldsMap.get(qop))) {
                throw new IllegalArgumentException(
                        "Unsupported QOP directive specified in authentication challenge");
            }
        }
    }

    /**
     * Creates the authorization header.
     *
     * @param headerFieldsMap Response Http Header Fields
     * @return the WWW-Authenticate authorization header
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     */
    private String createAuthorizationHeader(HashMap<String, String> headerFieldsMap)
            throws NoSuchAlgorithmException {

        final String digestUsername = "username";
        final String digestRealm = "realm";
        final String digestPassword = "password";
        final String digestMethod = "method";
        final String digestUri = "uri";
        final String digestNonce = "nonce";
        final String digestNc = "nc";
        final String digestCnonce = "cnonce";
        final String digestQop = "qop";

        StringBuilder ha1buf = new StringBuilder();
        StringBuilder ha2buf = new StringBuilder();
        StringBuilder credentialbuf = new StringBuilder();

        // HA1 = hash(username:realm:password).
        ha1buf.append(headerFieldsMap.get(digestUsername)).append(':')
                .append(headerFieldsMap.get(digestRealm)).append(':')
                .append(headerFieldsMap.get(digestPassword));
        String ha1 = encode(ha1buf.toString());

        // HA2 = hash(method:uri), using the realm-extended uri.
        ha2buf.append(headerFieldsMap.get(digestMethod)).append(':')
                .append(headerFieldsMap.get(digestUri));
        String ha2 = encode(ha2buf.toString());

        // response = hash(HA1:nonce:nc:cnonce:qop:HA2); the field order is fixed.
        credentialbuf.append(ha1).append(':')
                .append(headerFieldsMap.get(digestNonce)).append(':')
                .append(headerFieldsMap.get(digestNc)).append(':')
                .append(headerFieldsMap.get(digestCnonce)).append(':')
                .append(headerFieldsMap.get(digestQop)).append(':')
                .append(ha2);
        String response = encode(credentialbuf.toString());
        return createResponseHeader(response, headerFieldsMap);
    }

    /**
     * creates the response authorization header.
     *
     * @param response           the hashed ha1 and ha2 plus additional fields
     * @param headerFieldsMap Header Fields Map
     * @return the HTTP WWW-Authenticate response header
     */
    private String createResponseHeader(final String response, HashMap<String, String> headerFieldsMap) {
        final String header = "Digest ";
        StringBuilder buffer = new StringBuilder(header);

        buffer.append("username=\"").append(headerFieldsMap.get("username"));
        buffer.append("\", realm=\"").append(headerFieldsMap.get("realm"));
        buffer.append("\", nonce=\"").append(headerFieldsMap.get("nonce"));
        buffer.append("\", uri=\"").append(headerFieldsMap.get("uri"));
        buffer.append("\", response=\"").append(response);
        // qop, nc and algorithm are written unquoted; the other values are quoted.
        buffer.append("\", qop=").append(headerFieldsMap.get("qop"));
        buffer.append(", nc=").append(headerFieldsMap.get("nc"));
        buffer.append(", cnonce=\"").append(headerFieldsMap.get("cnonce"));
        buffer.append("\", algorithm=")
        .append(hashAlgorithm);

        // opaque is echoed back only when the challenge carried one.
        if ((headerFieldsMap.get("opaque") != null)) {
            buffer.append(", opaque=\"").append(headerFieldsMap.get("opaque")).append("\"");
        }

        return buffer.toString();
    }
}
