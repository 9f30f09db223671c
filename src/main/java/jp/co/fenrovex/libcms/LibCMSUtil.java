/*
 * Turns org.json trees into plain Java collections and parses CMS timestamps. convertToMap and
 * convertToList call each other recursively, so nested objects become LinkedHashMaps, arrays
 * become ArrayLists, and other values are stored as JSON returned them. convertDate falls back to
 * the current time whenever it cannot parse a value.
 */
package jp.co.fenrovex.libcms;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LibCMS内部で利用するユーティリティクラス
 */
public class LibCMSUtil {

    /**
     * パターン：yyyy-MM-dd' T'HH:mm:ssZZZZZのフォーマット指定子。
     */
    private static final String PATTERN_YYYY_MM_DD_T_HH_MM_SS_ZZZZZ =
            "yyyy-MM-dd' T'HH:mm:ssZZZZZ";

    /**
     * JSONObjectからMapにコンバートする。
     *
     * @param jsonobj JSONオブジェクト
     * @return 変換結果のMap
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> convertToMap(JSONObject jsonobj) {
        // LinkedHashMap keeps entries in the order that keys() yields them.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        try {
            Iterator<String> it = jsonobj.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object obj = jsonobj.get(key);
                if (obj instanceof JSONArray) {
                    List<Object> list = convertToList((JSONArray)obj);
                    result.put(key, list);
                } else if (obj instanceof JSONObject) {
                    Map<String, Object> map = convertToMap((JSONObject)obj);
                    result.put(key, map);
                } else {
                    // Scalars, including JSONObject.NULL (which is not a JSONObject), are stored
                    // unchanged.
                    result.put(key, obj);
                }
            }
        } catch (JSONException e) {
            // After a JSONException the map filled so far is still returned, holding the keys
            // converted before the error.
            LogUtil.e("JSON Parse Error", e);
        }
        return result;
    }

    /**
     * JSONArrayからListにコンバートする。
     *
     * @param jsonarr JSONArray
     * @return 変換結果のList
     */
    @SuppressWarnings("unchecked")
    static List<Object> convertToList(JSONArray jsonarr) {
        List<Object> result = new ArrayList<Object>();
        try {
            // Elements keep their index order in the resulting list.
            for (int i = 0; i < jsonarr.length(); ++i) {
                Object obj = jsonarr.get(i);
                if (obj instanceof JSONArray) {
                    List<Object> list = convertToList((JSONArray)obj);
                    result.add(list);
                } else if (obj instanceof JSONObject) {
                    Map<String, Object> map = convertToMap((JSONObject)obj);
                    result.add(map);
                } else {
                    result.add(obj);
                }
            }
        } catch (JSONException e) {
            LogUtil.e("JSON Parse Error", e);
        }
        return result;
    }

    /**
     * パターン：yyyy-MM-dd' T'HH:mm:ssZZZZZ形式をDateに変換する。
     *
     * @param value 変換元の文字列
     * @return 変換後のDate
     */
    static Date convertDate(String value) {
        if (value == null) {
            // A missing value counts as "now", so callers comparing update times see the entry as
            // just updated.
            return new Date();
        }

        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads; the quoted literal needs a space before the T.
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_YYYY_MM_DD_T_HH_MM_SS_ZZZZZ, Locale.JAPANESE);
        try {
            return sdf.parse(value);
        } catch (ParseException e) {
            LogUtil.e("convertDate Parse Error. value=" + value);
        }
        // An unparsable value is logged and also yields the current time.
        return new Date();
    }

}
