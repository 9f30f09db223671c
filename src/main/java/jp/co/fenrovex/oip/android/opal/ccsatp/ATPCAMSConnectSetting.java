package jp.co.fenrovex.oip.android.opal.ccsatp;

import jp.co.fenrovex.oip.android.opal.ccsatp.cloud.connect.ATPCloudConstants;
import jp.co.fenrovex.oip.android.opal.ccsatp.config.ATPConfig;

/**
 * Connection settings of ATPMobileATP: the registration and token servers (https URLs without a
 * path), the connection timeout in milliseconds and the User-Agent. Values not set keep the
 * defaults of ATPConfig and ATPCloudConstants.
 */
public class ATPCAMSConnectSetting {

    /** Registration server. */
    private String _registrationServerName = ATPConfig.REGISTRATION_SERVER;
    /** Token server. */
    private String _tokenServerName = ATPConfig.TOKEN_SERVER;
    /** Connection timeout (ms). */
    private int _conTimeout = ATPCloudConstants.HTTP_REQUEST_CON_TIMEOUT;
    /** User-Agent. */
    private String _userAgent = ATPCloudConstants.HTTP_USERAGENT;

    public String getRegistrationServerName() {
        return _registrationServerName;
    }

    public void setRegistrationServerName(String registrationServerName) {
        _registrationServerName = registrationServerName;
    }

    public String getTokenServerName() {
        return _tokenServerName;
    }

    public void setTokenServerName(String tokenServerName) {
        _tokenServerName = tokenServerName;
    }

    public int getConTimeout() {
        return _conTimeout;
    }

    public void setConTimeout(int conTimeout) {
        _conTimeout = conTimeout;
    }

    public String getUserAgent() {
        return _userAgent;
    }

    public void setUserAgent(String userAgent) {
        _userAgent = userAgent;
    }
}
