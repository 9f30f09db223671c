package canon.easyphotoprinteditor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Manage preferences of this application.
 */
public class EppPreferences {

    /** app preference name. */
    private static final String PREF_NAME = "preference";

    /**
     * set preference.
     * @param key key.
     * @param value value.
     * @param context context.
     */
    public static void setPreferences(String key, String value, Context context) {
        // apply() writes to disk asynchronously. Reads through the same SharedPreferences see the
        // new value at once.
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * get preference.
     * if value not found, return empty string.
     * @param key key.
     * @param context context.
     */
    public static String getPreferences(String key, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key returns "", so a stored empty string looks the same as no value.
        return pref.getString(key, "");
    }
}
