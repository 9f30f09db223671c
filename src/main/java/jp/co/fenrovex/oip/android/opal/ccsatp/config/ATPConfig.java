package jp.co.fenrovex.oip.android.opal.ccsatp.config;

import jp.co.fenrovex.oip.android.opal.ccsatp.CCBCredentialConfig;

/**
 * [INFO] Class for ATPConfig
 *
 */
public class ATPConfig {
    /**
     * Registration and token requests both go to the same host. Changing one does not move the
     * other.
     */
    public static final String REGISTRATION_SERVER = "https://127.0.0.1:18443";
    public static final String TOKEN_SERVER        = "https://127.0.0.1:18443";
    
    // User Name for ATP registration
    public static final String DigestName          = CCBCredentialConfig.CCB_SERVER_CONFIG_USERNAME;
    // Password for ATP registration
    public static final String DigestKey           = CCBCredentialConfig.CCB_SERVER_CONFIG_PASSWORD;
    // Realm for ATP registration
    public static final String Realm               = CCBCredentialConfig.CCB_SERVER_CONFIG_REALM;
    public static final int    CONFIG_LOGLEVEL     = -1;
    public static final boolean CONFIG_RELEASE     = true;
    
    // Singleton instance
    private static ATPConfig _instance             = null;
    
    // [INFO] ATPConfig Constructor
    private ATPConfig() {
        // do nothing.
    }
    
    /**
     * <br>[FUNCTION] getinstance</br>
     * <P>Get config.</P>
     * 
     * @return config
     */
    public static synchronized ATPConfig getinstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (null == _instance) {
            _instance = new ATPConfig();
        }
        return _instance;
    }
}
