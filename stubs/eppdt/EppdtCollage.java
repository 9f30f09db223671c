/*
 * Stand-in for the collage part of the native library eppdt-lib (not to be had), behind the static
 * collage natives of ShadowEppDataManager: images are shared out over prints (the collage type is the
 * number of images on one print, 0 meaning 4; the twenty-image layout puts up to 20 on one), and each
 * print gets a plain grid in which every image keeps its aspect ratio, centred in its cell.
 */
package eppdt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class EppdtCollage {
    private static int type;
    private static int printWidth;
    private static int printHeight;
    // image id -> {width, height, exif orientation}, in the order added
    private static final Map<Integer, int[]> images = new LinkedHashMap<>();
    private static final Map<Integer, JSONObject> layouts = new HashMap<>();

    private EppdtCollage() {
    }

    static synchronized boolean reset() {
        images.clear();
        layouts.clear();
        return true;
    }

    /** Back to the state before any collage call (between tests). */
    static synchronized void clear() {
        reset();
        type = 0;
        printWidth = 0;
        printHeight = 0;
    }

    static synchronized boolean setType(int collageType) {
        if (collageType < 0 || collageType > 20) {
            return false;
        }
        type = collageType;
        return true;
    }

    static synchronized boolean initialize(boolean landscape, int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        printWidth = landscape ? Math.max(width, height) : Math.min(width, height);
        printHeight = landscape ? Math.min(width, height) : Math.max(width, height);
        layouts.clear();
        return true;
    }

    static synchronized boolean add(int imageId, int width, int height, int exifOrientation) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        boolean turned = exifOrientation >= 5 && exifOrientation <= 8;
        images.put(imageId, new int[]{turned ? height : width, turned ? width : height, exifOrientation});
        return true;
    }

    private static int perPrint(boolean twenty) {
        return twenty ? 20 : type > 0 ? type : 4;
    }

    /** How many of imageCount images go on each print, shared out evenly. */
    static synchronized JSONArray imagesPerPrint(int imageCount) {
        return counts(imageCount, perPrint(false));
    }

    private static JSONArray counts(int imageCount, int perPrint) {
        JSONArray counts = new JSONArray();
        int prints = (Math.max(imageCount, 0) + perPrint - 1) / perPrint;
        for (int i = 0; i < prints; i++) {
            counts.put(imageCount / prints + (i < imageCount % prints ? 1 : 0));
        }
        return counts;
    }

    /** Lays out every image added; retryCount picks the next-best grid on each retry. */
    static synchronized boolean calculate(int retryCount, int activePageIndex, boolean twenty, boolean landscape) {
        if (images.isEmpty() || printWidth <= 0) {
            return false;
        }
        int width = landscape ? Math.max(printWidth, printHeight) : Math.min(printWidth, printHeight);
        int height = landscape ? Math.min(printWidth, printHeight) : Math.max(printWidth, printHeight);
        JSONArray counts = counts(images.size(), perPrint(twenty));
        if (activePageIndex < 0 || activePageIndex >= counts.length()) {
            return false;
        }
        List<Integer> ids = new ArrayList<>(images.keySet());
        int gap = Math.min(width, height) / 50;
        try {
            int next = 0;
            for (int page = 0; page < counts.length(); page++) {
                List<Integer> onPage = ids.subList(next, next + counts.getInt(page));
                next += onPage.size();
                int cols = columns(onPage, width, height, retryCount);
                int rows = (onPage.size() + cols - 1) / cols;
                int cellW = (width - gap * (cols + 1)) / cols;
                int cellH = (height - gap * (rows + 1)) / rows;
                if (cellW <= 0 || cellH <= 0) {
                    return false;
                }
                for (int i = 0; i < onPage.size(); i++) {
                    int[] image = images.get(onPage.get(i));
                    double scale = Math.min((double) cellW / image[0], (double) cellH / image[1]);
                    int w = (int) (image[0] * scale);
                    int h = (int) (image[1] * scale);
                    int x = gap + (i % cols) * (cellW + gap) + (cellW - w) / 2;
                    int y = gap + (i / cols) * (cellH + gap) + (cellH - h) / 2;
                    layouts.put(onPage.get(i), new JSONObject().put("imgId", onPage.get(i)).put("page", page)
                            .put("x", x).put("y", y).put("width", w).put("height", h)
                            .put("rotate", rotation(image[2])));
                }
            }
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    /** The column counts ranked by how close the cell's shape is to the images' mean shape. */
    private static int columns(List<Integer> ids, int width, int height, int retryCount) {
        double aspect = 0;
        for (int id : ids) {
            aspect += (double) images.get(id)[0] / images.get(id)[1] / ids.size();
        }
        List<double[]> ranked = new ArrayList<>();
        for (int cols = 1; cols <= ids.size(); cols++) {
            int rows = (ids.size() + cols - 1) / cols;
            double cell = ((double) width / cols) / ((double) height / rows);
            ranked.add(new double[]{Math.abs(Math.log(cell / aspect)), cols});
        }
        ranked.sort((a, b) -> Double.compare(a[0], b[0]));
        return (int) ranked.get(Math.floorMod(retryCount, ranked.size()))[1];
    }

    private static int rotation(int exifOrientation) {
        switch (exifOrientation) {
            case 3: case 4: return 180;
            case 5: case 6: return 90;
            case 7: case 8: return 270;
            default: return 0;
        }
    }

    static synchronized JSONObject layout(int imageId) {
        JSONObject layout = layouts.get(imageId);
        try {
            return layout == null ? null : new JSONObject(layout.toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
