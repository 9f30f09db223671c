/*
 * Holds one page of SVG results together with its offset, count and total count, and serialises
 * them to a JSON object.
 */
package canon.sdk.rendering;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaginatedSVGList {

    public static final int MAX_COUNT = 50;

    public final SVG[] items;

    public final int offset;

    public final int count;

    public final int totalCount;

    public PaginatedSVGList(SVG[] items, int offset, int count, int totalCount) {

        // The array is cloned, so later changes to the caller's array do not change items.
        this.items = items.clone();
        this.offset = offset;
        this.count = count;
        this.totalCount = totalCount;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (SVG svg : items) {
            // Each SVG adds its own JSON object, kept in the order of items.
            array.put(svg.toJSONObject());
        }
        json.put("items", array);
        json.put("offset", this.offset);
        json.put("count", this.count);
        json.put("totalCount", this.totalCount);
        return json;
    }

}
