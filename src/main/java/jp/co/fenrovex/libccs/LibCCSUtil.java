/*
 * Offers package helpers that derive a MIME type or OkHttp MediaType from a file name's last
 * extension, and that turn a JSONObject into nested LinkedHashMaps and ArrayLists.
 */
package jp.co.fenrovex.libccs;

import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LibCCSUtil
 * LibCCS共通Utility
 */
class LibCCSUtil {

    /**
     * MediaType
     * OkHttpで利用するMediaTypeをの取得
     *
     * @param fileName ファイル名もしくはファイルパス
     * @return MediaType
     */
    static MediaType getMediaType(String fileName) {
        // The string passed to MediaType.parse is either the MimeTypeMap result or the
        // application/octet-stream fallback from getMimeType.
        String mimeType = getMimeType(fileName);
        return MediaType.parse(mimeType);
    }

    /**
     * ファイル名からmime-typeを取得
     *
     * @param filePath ファイルパス
     * @return mime-type、拡張子なしまたは不明の場合は、application/octet-streamを返却
     */
    static String getMimeType(String filePath) {
        // For "docs/report.pdf" the extension is "pdf", which MimeTypeMap looks up; a name with no
        // dot, or an extension the map does not know, yields the fallback.
        String extension = getFileExtension(filePath);
        if (extension != null) {
            MimeTypeMap typeMap = MimeTypeMap.getSingleton();
            String mimeType = typeMap.getMimeTypeFromExtension(extension);
            if (mimeType != null) {
                return mimeType;
            }
        }
        return "application/octet-stream";
    }

    /**
     * ファイル名から拡張子を取得(.なし)
     *
     * @param fileName ファイル名（もしくはファイルパス）
     * @return 拡張子(拡張子がない場合はnull)
     */
    private static String getFileExtension(String fileName) {
        // lastIndexOf takes the final dot, so "archive.tar.gz" gives "gz".
        int index = fileName.lastIndexOf(".");
        // 拡張子なし
        if (index < 0) {
            return null;
        }

        // ファイル名と拡張子の分離
        String extension = fileName.substring(index + 1, fileName.length());

        return extension;
    }

    /**
     * convert json to map
     *
     * @param json JSONObject
     * @return Map
     */
    static Map<String, Object> convertToMap(JSONObject json) {
        // LinkedHashMap keeps keys in the order the JSONObject's iterator returns them.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Arrays and objects are converted recursively below; other values, including
                // JSONObject.NULL, are stored unchanged.
                Object value = json.get(key);

                // valueがArrayの場合
                // Listを要素に含むか判定し、含む場合は更にListを再帰呼び出しする
                if (value instanceof JSONArray) {
                    value = convertToList((JSONArray) value);
                }
                // valueがJSONObjectの場合
                // Mapを要素に含むか判定し、含む場合は更にMapを再帰呼び出しする
                else if (value instanceof JSONObject) {
                    value =  convertToMap((JSONObject) value);
                }

                // 要素をMapへ追加
                map.put(key, value);
            }
        } catch (JSONException e) {
            // On a JSONException the entries converted so far are returned rather than the
            // exception being thrown.
            LogUtil.e("JSON Parse Error", e);
        }
        return map;
    }

    /**
     * convert JSONArray to List
     *
     * @param array JSONArray
     * @return List
     */
    private static List<Object> convertToList(JSONArray array) {
        List<Object> list = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                // Each element is converted the same way as map values, so arrays nested inside
                // arrays become nested Lists.
                Object value = array.get(i);

                // valueがArrayの場合
                // Listを要素に含むか判定し、含む場合は更にListを再帰呼び出しする
                if (value instanceof JSONArray) {
                    value = convertToList((JSONArray) value);
                }
                // valueがJSONObjectの場合
                // Mapを要素に含むか判定し、含む場合は更にMapを再帰呼び出しする
                else if (value instanceof JSONObject) {
                    value =  convertToMap((JSONObject) value);
                }

                // 要素をListへ追加
                list.add(value);
            }
        } catch (JSONException e) {
            // 変換できた要素までを返却
        }
        // If reading an element throws, the list holds only the elements before it.
        return list;
    }
}
