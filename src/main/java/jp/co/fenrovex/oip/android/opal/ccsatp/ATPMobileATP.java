package jp.co.fenrovex.oip.android.opal.ccsatp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import jp.co.fenrovex.oip.android.opal.ccsatp.apo.http.APOConstants;
import jp.co.fenrovex.oip.android.opal.ccsatp.apo.http.APOHttpLibrary;
import jp.co.fenrovex.oip.android.opal.ccsatp.apo.http.APOHttpResponse;
import jp.co.fenrovex.oip.android.opal.ccsatp.cloud.connect.ATPCloudConstants;
import jp.co.fenrovex.oip.android.opal.ccsatp.cloud.data.ATPAccessToken;
import jp.co.fenrovex.oip.android.opal.ccsatp.cloud.data.ATPClientSecret;
import jp.co.fenrovex.oip.android.opal.ccsatp.cloud.data.ATPSubsetToken;
import jp.co.fenrovex.oip.android.opal.ccsatp.config.ATPConfig;
import jp.co.fenrovex.oip.android.opal.ccsatp.deviceregistration.ATPDeviceRegistrationRequest;
import jp.co.fenrovex.oip.android.opal.ccsatp.error.ATPException;
import jp.co.fenrovex.oip.android.opal.ccsatp.file.ATPFileConstants;
import jp.co.fenrovex.oip.android.opal.ccsatp.file.ATPPropertyFile;
import jp.co.fenrovex.oip.android.opal.ccsatp.token.ATPResultAccessToken;
import jp.co.fenrovex.oip.android.opal.ccsatp.util.FileUtil;
import jp.co.fenrovex.oip.android.opal.ccsatp.util.HttpResponseChecker;
import jp.co.fenrovex.oip.android.opal.ccsatp.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device registration and access tokens (OAuth client credentials).
 * <ul>
 * <li>registerDevice: POST {registration server}/oauth2/register, JSON body (application_id,
 * client_id made here, client_name, client_description, scope, default_scope), Digest
 * credentials of ATPConfig on a challenge; a 200 answer {"client_secret"} is kept with the
 * client id in the device credential file.</li>
 * <li>getAccessToken: a stored token of the same scope that has not expired is returned as is.
 * Otherwise POST {token server}/oauth2/token with Basic client_id:client_secret and the form body
 * grant_type=client_credentials&amp;scope=...; a 200 answer {"access_token", "token_type",
 * "expires_in", "scope"} is kept in the ATP info file. Without stored credentials it fails with
 * STATUS_NOT_REGISTERED and sends nothing.</li>
 * </ul>
 * I/O errors (unless final, see APOHttpLibrary.isRequestRetry) and 502/504 answers are retried.
 */
public class ATPMobileATP {

    /** Path of the registration request. */
    public static final String PATH_REGISTRATION = "/oauth2/register";
    /** Path of the token request. */
    public static final String PATH_TOKEN = "/oauth2/token";

    /** Status: no client credentials stored; the device must be registered. */
    public static final int STATUS_NOT_REGISTERED = 601;
    /** Status: the registration server answered other than 200. */
    public static final int STATUS_REGISTRATION_FAILED = 602;
    /** Status: the token server answered other than 200. */
    public static final int STATUS_TOKEN_FAILED = 603;
    /** Status: the request could not be sent or answered. */
    public static final int STATUS_CONNECTION_FAILED = 604;

    /** Key of the token's expiry time (ms since 1970) in the ATP info file. */
    private static final String KEY_EXPIRES_AT = "expires_at";

    private final ATPCAMSConnectSetting _setting;

    /**
     * @param setting servers, timeout and User-Agent
     */
    public ATPMobileATP(ATPCAMSConnectSetting setting) {
        _setting = setting;
    }

    /**
     * Gets an access token for the scopes with the stored client credentials.
     *
     * @param scopes scopes
     * @param context context
     * @param subsetToken not used; the only caller passes null
     * @param proxySetting proxy
     * @return the token, or the failure (result code not 0)
     */
    public ATPResultAccessToken getAccessToken(String[] scopes, Context context,
            ATPSubsetToken subsetToken, ATPProxySetting proxySetting) {
        try {
            FileUtil.init(context);
            String scope = TextUtils.join(" ", scopes);
            ATPPropertyFile infoFile = new ATPPropertyFile(ATPFileConstants.DIRECTORY_BASIC,
                    ATPFileConstants.FILE_NAME_MOBILE_ATP_INFO);
            Properties info = infoFile.loadProperties();
            ATPAccessToken token = new ATPAccessToken();
            if (scope.equals(info.getProperty(ATPAccessToken.KEY_SCOPE))
                    && System.currentTimeMillis()
                    < Long.parseLong(info.getProperty(KEY_EXPIRES_AT, "0"))) {
                info.setProperty(ATPAccessToken.KEY_EXPIRES, String.valueOf(
                        (Long.parseLong(info.getProperty(KEY_EXPIRES_AT))
                                - System.currentTimeMillis()) / 1000L));
                token.parse(new JSONObject((Map) info));
            } else {
                Properties credentials = credentialFile().loadProperties();
                String clientId = credentials.getProperty(ATPCloudConstants.HTTP_BODY_NAME_CLIENT_ID);
                String secret = credentials.getProperty(ATPClientSecret.KEY_CLIENT_SECRET);
                if (StringUtil.isEmpty(clientId) || StringUtil.isEmpty(secret)) {
                    throw new ATPException(STATUS_NOT_REGISTERED, "Device not registered.");
                }
                APOHttpLibrary http = newPost(proxySetting,
                        ATPCloudConstants.HTTP_HEADER_CONTENT_TYPE_URL_ENCODE);
                byte[] basic = (clientId + ":" + secret).getBytes(ATPCloudConstants.HTTP_RESPONSE_DEFAULT_CHARSET);
                http.addHttpHeader(ATPCloudConstants.HTTP_HEADER_NAME_AUTHROZATION,
                        ATPCloudConstants.HTTP_HEADER_AUTHORIZATION_BASIC + " "
                                + Base64.encodeToString(basic, Base64.NO_WRAP));
                http.setRequestBody(ATPCloudConstants.HTTP_BODY_NAME_GRANT_TYPE + "="
                        + ATPCloudConstants.HTTP_BODY_GRANT_TYPE_CLIENT_CREDENTIALS + "&"
                        + ATPCloudConstants.HTTP_BODY_NAME_SCOPE + "="
                        + URLEncoder.encode(scope, ATPCloudConstants.HTTP_RESPONSE_DEFAULT_CHARSET));
                token.parse(post(http, _setting.getTokenServerName() + PATH_TOKEN,
                        STATUS_TOKEN_FAILED));

                info.clear();
                info.setProperty(ATPAccessToken.KEY_ACCESS_TOKEN, token.getAccessToken());
                info.setProperty(ATPAccessToken.KEY_TOKEN_TYPE, token.getTokenType());
                info.setProperty(ATPAccessToken.KEY_EXPIRES, String.valueOf(token.getExpiresIn()));
                info.setProperty(ATPAccessToken.KEY_SCOPE, scope);
                info.setProperty(KEY_EXPIRES_AT, String.valueOf(
                        System.currentTimeMillis() + token.getExpiresIn() * 1000L));
                infoFile.storedProperties(info);
            }
            return new ATPResultAccessToken(0, 0, "", token.getAccessToken(),
                    token.getTokenType(), token.getExpiresIn(), token.getScope());
        } catch (ATPException e) {
            return new ATPResultAccessToken(e);
        } catch (UnsupportedEncodingException e) {
            return new ATPResultAccessToken(new ATPException(1001, e.getMessage(), e));
        }
    }

    /**
     * Registers this device under a new client id and stores the client credentials.
     *
     * @param request what to register
     * @param context context
     * @param proxySetting proxy
     * @return success (result code 0) or the failure
     */
    public ATPResult registerDevice(ATPDeviceRegistrationRequest request, Context context,
            ATPProxySetting proxySetting) {
        try {
            FileUtil.init(context);
            String clientId = UUID.randomUUID().toString();
            APOHttpLibrary http = newPost(proxySetting, ATPCloudConstants.HTTP_HEADER_CONTENT_TYPE_JSON);
            http.setUsername(ATPConfig.DigestName);
            http.setPassword(ATPConfig.DigestKey);
            http.setRequestBody(request.toJSON(clientId).toString());
            ATPClientSecret secret = new ATPClientSecret();
            secret.parse(post(http, _setting.getRegistrationServerName() + PATH_REGISTRATION,
                    STATUS_REGISTRATION_FAILED));

            Properties credentials = new Properties();
            credentials.setProperty(ATPCloudConstants.HTTP_BODY_NAME_CLIENT_ID, clientId);
            credentials.setProperty(ATPClientSecret.KEY_CLIENT_SECRET, secret.getClientSecret());
            credentialFile().storedProperties(credentials);
            return new ATPResult(0, 0, "");
        } catch (ATPException e) {
            return new ATPResult(e);
        } catch (JSONException e) {
            return new ATPResult(new ATPException(702, e.getMessage(), e));
        }
    }

    private static ATPPropertyFile credentialFile() throws ATPException {
        return new ATPPropertyFile(ATPFileConstants.DIRECTORY_CREDENTIALS,
                ATPFileConstants.FILE_NAME_DEVICE_CREDENTIAL);
    }

    private APOHttpLibrary newPost(ATPProxySetting proxySetting, String contentType) {
        APOHttpLibrary http = new APOHttpLibrary();
        http.setRequestMethod(APOConstants.REQUEST_METHOD_POST);
        http.setEnableOutput(true);
        http.setConnectionTimeout(_setting.getConTimeout());
        http.setReadTimeout(ATPCloudConstants.HTTP_REQUEST_SO_TIMEOUT);
        http.addHttpHeader(APOConstants.HEADER_FIELD_USER_AGENT, _setting.getUserAgent());
        http.addHttpHeader(ATPCloudConstants.HTTP_HEADER_NAME_CONTENT_TYPE, contentType);
        http.setProxyHost(proxySetting.getHost());
        http.setProxyPort(proxySetting.getPort());
        http.setProxyUsername(proxySetting.getUser());
        http.setProxyPassword(proxySetting.getPassword());
        return http;
    }

    /**
     * Sends the request and returns the JSON of a 200 answer.
     *
     * @param failedStatus status of the exception for an answer other than 200
     */
    private static JSONObject post(APOHttpLibrary http, String url, int failedStatus)
            throws ATPException {
        URL target;
        try {
            target = new URL(url);
        } catch (MalformedURLException e) {
            throw new ATPException(1001, e.getMessage(), e);
        }
        // APOHttpLibrary speaks https only.
        if (!ATPCloudConstants.URL_SCHEME_HTTPS.equals(target.getProtocol())) {
            throw new ATPException(1001, "Not an https URL: " + url);
        }
        for (int retry = 0; ; retry++) {
            try {
                APOHttpResponse response = http.connect(target);
                int status = response.getHttpStatusCode();
                if (status == APOConstants.HTTP_OK) {
                    return new JSONObject(readBody(response.getResponseBodyStream()));
                }
                if (!HttpResponseChecker.isStatusCode50X(status)
                        || retry >= ATPCloudConstants.HTTP_REQUEST_RETRY_COUNT) {
                    throw new ATPException(failedStatus, status, response.getHttpStatusMessage());
                }
            } catch (IOException e) {
                if (!APOHttpLibrary.isRequestRetry(e)
                        || retry >= ATPCloudConstants.HTTP_REQUEST_RETRY_COUNT) {
                    throw new ATPException(STATUS_CONNECTION_FAILED, e.getMessage(), e);
                }
            } catch (JSONException e) {
                throw new ATPException(702, e.getMessage(), e);
            } finally {
                http.cleanUpConnection();
            }
            try {
                Thread.sleep(ATPCloudConstants.HTTP_REQUEST_RETRY_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ATPException(STATUS_CONNECTION_FAILED, e);
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[APOConstants.READ_BUFFER_SIZE];
            int size;
            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
            return out.toString(ATPCloudConstants.HTTP_RESPONSE_DEFAULT_CHARSET);
        } finally {
            in.close();
        }
    }
}
