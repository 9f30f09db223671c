package jp.co.fenrovex.oip.android.opal.ccsatp.cloud.data;

import jp.co.fenrovex.oip.android.opal.ccsatp.error.ATPException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * [INFO] Class for ATPAccessToken
 *
 */
public class ATPAccessToken implements ATPICamsObject {
    // [INFO] Key Value List
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_TOKEN_TYPE   = "token_type";
    public static final String KEY_EXPIRES      = "expires_in";
    public static final String KEY_SCOPE        = "scope";
    // [INFO] Response list
    private String _accessToken;
    private String _tokenType               = "";
    private int _expiresIn                  = 0;
    private String _scope                   = "";
    
    // [INFO] ATPAccessToken Constructor
    public ATPAccessToken() {
        // The access token field has no initializer, so this call makes it "" rather than null on
        // a new object.
        clear();
    }
    
    // [INFO] getAccessToken Method
    public String getAccessToken() {
        return _accessToken;
    }

    // [INFO] setAccessToken Method
    public void setAccessToken(String accessToken) {
        _accessToken = accessToken;
    }

    // [INFO] getTokenType Method
    public String getTokenType() {
        return _tokenType;
    }

    // [INFO] setTokenType Method
    public void setTokenType(String tokenType) {
        _tokenType = tokenType;
    }

    /**
     * <br>[FUNCTION] getExpiresIn</br>
     * <P>Get expire time</P> 
     * 
     * @return expire time
     */
    public int getExpiresIn() {
        return _expiresIn;
    }

    // [INFO] setExpiresIn Method
    public void setExpiresIn(int expiresIn) {
        _expiresIn = expiresIn;
    }

    // [INFO] getScope Method
    public String getScope() {
        return _scope;
    }

    // [INFO] setScope Method
    public void setScope(String scope) {
        _scope = scope;
    }

    /**
     * <br>[FUNCTION] Parse</br>
     * <P>Pasre json from ATP</P>
     * <UL>
     * <LI>Set each response value.</LI>
     * </UL>
     * 
     * @param jsonObject Json data
     * @throws ATPException exception
     */
    @Override
    public void parse(JSONObject jsonObject) throws ATPException {
        // Reset first so a failed parse never keeps values from an earlier call. A failure partway
        // leaves the keys read before it filled and the rest at defaults.
        clear();
        if (null == jsonObject) {
            // Fields are already reset here, so a null input leaves the object empty as well as
            // throwing code 702.
            throw new ATPException(702, "JSONObject is null.");
        }
        try {
            _accessToken    = jsonObject.getString(KEY_ACCESS_TOKEN);
            _tokenType      = jsonObject.getString(KEY_TOKEN_TYPE);
            // A non-numeric string such as "abc" throws NumberFormatException, which the catch
            // below does not turn into ATPException.
            _expiresIn      = Integer.parseInt(jsonObject.getString(KEY_EXPIRES));
            _scope          = jsonObject.getString(KEY_SCOPE);
        } catch (JSONException e) {
            throw new ATPException(702, e.getMessage(), e);
        }
    }
    
    /**
     * <br>[FUNCTION] clear</br>
     * <P>Clear values</P>
     * <UL>
     * <LI>Set initial values.</LI>
     * </UL>
     */
    private void clear() {
        _accessToken = "";
        _tokenType   = "";
        _expiresIn   = 0;
        _scope       = "";
    }
}
