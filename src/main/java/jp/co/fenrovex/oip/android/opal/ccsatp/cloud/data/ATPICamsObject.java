package jp.co.fenrovex.oip.android.opal.ccsatp.cloud.data;

import jp.co.fenrovex.oip.android.opal.ccsatp.error.ATPException;

import org.json.JSONObject;

/**
 * [INFO] Class for ATPICamsObject list
 *
 */
public interface ATPICamsObject {
    /**
     * <br>[FUNCTION] Parse</br>
     * <P>Pasre json from ATP</P>
     * 
     * @param jsonObject Json data
     * @throws ATPException exception
     */
    public void parse(JSONObject jsonObject) throws ATPException;
}
