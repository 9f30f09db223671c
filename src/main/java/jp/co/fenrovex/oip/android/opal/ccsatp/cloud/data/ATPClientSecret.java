package jp.co.fenrovex.oip.android.opal.ccsatp.cloud.data;

import jp.co.fenrovex.oip.android.opal.ccsatp.error.ATPException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * [INFO] Class for ATPClientSecret
 *
 */
public class ATPClientSecret implements ATPICamsObject {
    
    // [INFO] Key Value List
    public static final String KEY_CLIENT_SECRET = "client_secret";
    
    // [INFO] Response List
    private String clientSecret;
    
    // [INFO] ATPClientSecret Constructor
    public ATPClientSecret() {
        clear();
    }

    // [INFO] Getter method
    public String getClientSecret() {
        return clientSecret;
    }

    // [INFO] Setter method
    public void setClietnSecret(String clientSecret) {
        // Unlike parse, this accepts null, which equals then treats as unequal to everything.
        this.clientSecret = clientSecret;
    }

    /**
     * <br>[FUNCTION] parse</br>
     * <P>Parse value from ATP.</P>
     * <UL>
     * <LI>Parse from json data to each variable.</LI>
     * </UL>
     * 
     * @param jsonObject json object
     * @throws ATPException exception
     */
    @Override
    public void parse(JSONObject jsonObject) throws ATPException {
        // Clearing before the null check means a failed parse leaves "" rather than the previously
        // parsed secret.
        clear();
        if (null == jsonObject) {
            throw new ATPException(702, "JSONObject is null.");
        }
        try {
            clientSecret = jsonObject.getString(KEY_CLIENT_SECRET);
        } catch (JSONException e) {
            throw new ATPException(702, e.getMessage(), e);
        }
    }

    @Override
    public int hashCode() {
        // A null secret hashes to 0, and only the secret is hashed, matching equals.
        return clientSecret == null ? 0 : clientSecret.hashCode();
    }

    /**
     * <br>[FUNCTION] equals</br>
     * <P>Compare values.</P>
     * <UL>
     * <LI>Compare ClientSecret values.</LI>
     * </UL>
     * 
     * @param o object
     * @return boolean ClientSecret check
     */
    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }
        try {
            // [INFO] Compare ClientSecret value
            ATPClientSecret other = (ATPClientSecret) o;
            // A non-ATPClientSecret argument, or a null secret set through the setter, throws here
            // and ends as false via the catch.
            return clientSecret.equals(other.getClientSecret());
        } catch (Exception e) {
            // [ERROR] no operation.
        }
        return false;
    }

    /**
     * <br>[FUNCTION] clear</br>
     * <P>Clear values.</P>
     * <UL>
     * <LI>Set ClientSecret to its initial value.</LI>
     * </UL>
     * 
     */
    private void clear() {
        this.clientSecret = "";
    }
}
