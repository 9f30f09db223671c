package jp.co.fenrovex.oip.android.opal.ccsatp;

/**
 * Proxy Parameter Information Class
 */
public class ATPProxySetting {

    /** 1 Proxy Server IP or URL */
    private String _host;
    /** 1 Proxy Server Port */
    private int _port;
    /** 1 Set user name */
    private String _user;
    /** 1 Set password */
    private String _password;

    /**
     * 1 get Proxy Server IP or URL
     * @return host
     */
    public String getHost() {
        return _host;
    }

    /**
     * 1 set Proxy Server IP or URL
     * @param host
     */
    public void setHost(String host) {
        _host = host;
    }

    /**
     * 1 get Proxy Server Port
     * @return port
     */
    public int getPort() {
        return _port;
    }

    /**
     * 1 Set Proxy Server Port
     * @param port
     */
    public void setPort(int port) {
        // The port is not range-checked. With the no-argument constructor it stays 0 and the other
        // fields stay null.
        _port = port;
    }

    /**
     * 1 get using user name
     * @return user
     */
    public String getUser() {
        return _user;
    }

    /**
     * 1 Set using user name
     * @param user
     */
    public void setUser(String user) {
        _user = user;
    }

    /**
     * 1 get using password
     * @return password
     */
    public String getPassword() {
        return _password;
    }

    /**
     * 1 Set using password
     * @param password
     */
    public void setPassword(String password) {
        _password = password;
    }

    /**
     * 1 [Constructor]
     */
    public ATPProxySetting() {

    }

    /**
     * 1 [Constructor]
     * @param host
     * @param port
     * @param user
     * @param password
     */
    public ATPProxySetting(String host, int port, String user, String password) {
        // No validation here: null strings and any port value are stored as given.
        _host = host;
        _port = port;
        _user = user;
        _password = password;
    }

    /**
     * 1 Get the authentication setting status of the proxy server.
     * @return boolean
     * true: With authentication, false: Without authentication
     */
    public boolean enableAuthentication() {
        // Authentication counts as enabled only when both user and password are non-null and
        // non-empty. An empty string is treated like null, so a user name without a password gives
        // false.
        if (null == _user
            || 0 >= _user.length()
            || null == _password
            || 0 >= _password.length()) {
            // 1 If user information is not set.
            return false;
        }
        return true;
    }

}
