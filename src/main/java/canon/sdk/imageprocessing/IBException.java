/*
 * An exception that carries a JSON payload pairing a numeric code from 3000 to 3004 with a fixed
 * name string. The payload is built once in the constructor and read back through getJSONMessage.
 */
package canon.sdk.imageprocessing;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IBException extends Exception {
    public static final int INIT_ERROR = 3000;
    public static final int EXEC_ERROR = 3001;
    public static final int EXEC_FINAL_ERROR = 3002;
    public static final int UNKNOWN_ERROR = 3003;
    public static final int SET_PARAMETER_ERROR = 3004;

    public static final String INIT_ERROR_MESSAGE = "INIT_ERROR";
    public static final String EXEC_ERROR_MESSAGE = "EXEC_ERROR";
    public static final String EXEC_FINAL_ERROR_MESSAGE = "EXEC_FINAL_ERROR";
    public static final String UNKNOWN_ERROR_MESSAGE = "JSON_ERROR";
    public static final String SET_PARAMETER_ERROR_MESSAGE = "SET_PARAMETER_ERROR_MESSAGE";

    /**
     * Maps each code constant to its name text. UNKNOWN_ERROR maps to the text JSON_ERROR.
     */
    private static final HashMap<Integer, String> ERROR_MAP =
        new HashMap<Integer, String>() {
            {
                put(INIT_ERROR, INIT_ERROR_MESSAGE);
                put(EXEC_ERROR, EXEC_ERROR_MESSAGE);
                put(EXEC_FINAL_ERROR, EXEC_FINAL_ERROR_MESSAGE);
                put(UNKNOWN_ERROR, UNKNOWN_ERROR_MESSAGE);
                put(SET_PARAMETER_ERROR, SET_PARAMETER_ERROR_MESSAGE);
            }
        };

    private JSONObject message;

    /**
     * A number outside the map gets a null name, and org.json put with a null value removes the
     * key, so new IBException(42) yields only {"code":42}. If put throws, the payload becomes
     * null.
     */
    public IBException(int number) {
        message = new JSONObject();
        try {
            message.put("code", number);
            message.put("message", ERROR_MAP.get(number));
        } catch (JSONException e) {
            e.printStackTrace();
            message = null;
        }
    }

    /**
     * The superclass message is never set, so getMessage() returns null and this object is the
     * only carrier of the code.
     */
    public JSONObject getJSONMessage() {
        return message;
    }
}
