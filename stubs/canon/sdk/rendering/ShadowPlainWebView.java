/*
 * Stand-in renderer for WebView, which draws nothing under Robolectric (used by SVGRendererWebView's band
 * capture): a Robolectric shadow registered in src/test/resources/robolectric.properties, in place of
 * Robolectric's own. Every page a loadUrl names is reported as loaded, as a device does (Cordova's splash
 * screen waits for that); the markup of a file page is read. evaluateJavascript applies the attribute
 * assignments of the script (getElementById, attributes.getNamedItem, nodeValue) and answers with the
 * string it returns. Drawing is the plainest form of what the markup says: a white background, then
 * every rect with plain numbers in the outer svg's viewBox coordinates, filled with its colour.
 */
package canon.sdk.rendering;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPlainWebView extends ShadowWebView {
    private static final Pattern TAG = Pattern.compile("<(svg|rect)\\b([^>]*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern STATEMENT = Pattern.compile("var (\\w+) = document\\.getElementById\\(\"([^\"]*)\"\\)"
            + "|var (\\w+) = (\\w+)\\.attributes\\.getNamedItem\\(\"([^\"]*)\"\\)"
            + "|(\\w+)\\.nodeValue = \"([^\"]*)\"|return \"([^\"]*)\"");
    private static final Pattern RGB = Pattern.compile("rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
    private static final Pattern FILL = Pattern.compile("fill\\s*:\\s*([^;]+)");

    private final List<Map<String, String>> elements = new ArrayList<>();

    @Resetter
    public static void reset() {
        ShadowWebView.reset();
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            performNoPageLoadClientCallbacks();
            super.loadUrl(url);
            return;
        }
        elements.clear();
        performSuccessfulPageLoadClientCallbacks();
        try {
            String markup = new String(Files.readAllBytes(Paths.get(Uri.parse(url).getPath())), StandardCharsets.UTF_8);
            Matcher tag = TAG.matcher(markup);
            while (tag.find()) {
                Map<String, String> element = new LinkedHashMap<>();
                element.put("", tag.group(1)); // the element's name
                Matcher a = ATTRIBUTE.matcher(tag.group(2));
                while (a.find()) {
                    element.put(a.group(1), a.group(2) != null ? a.group(2) : a.group(3));
                }
                elements.add(element);
            }
        } catch (IOException | RuntimeException e) {
            // not a readable file: nothing to draw
        }
        super.loadUrl(url);
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Map<String, Map<String, String>> vars = new HashMap<>();
        Map<String, String> attributeOf = new HashMap<>();
        String result = "null";
        Matcher m = STATEMENT.matcher(script);
        while (m.find()) {
            if (m.group(1) != null) {
                vars.put(m.group(1), byId(m.group(2)));
            } else if (m.group(3) != null) {
                vars.put(m.group(3), vars.get(m.group(4)));
                attributeOf.put(m.group(3), m.group(5));
            } else if (m.group(6) != null && vars.get(m.group(6)) != null) {
                vars.get(m.group(6)).put(attributeOf.get(m.group(6)), m.group(7));
            } else if (m.group(8) != null) {
                result = "\"" + m.group(8) + "\"";
            }
        }
        if (callback != null) {
            String value = result;
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        }
    }

    private Map<String, String> byId(String id) {
        for (Map<String, String> element : elements) {
            if (id.equals(element.get("id"))) {
                return element;
            }
        }
        return null;
    }

    @Override
    @Implementation
    protected void draw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        Map<String, String> root = elements.isEmpty() ? new HashMap<>() : elements.get(0);
        float width = number(root.get("width"), realView.getWidth());
        float height = number(root.get("height"), realView.getHeight());
        float[] box = {0, 0, width, height};
        String[] viewBox = root.getOrDefault("viewBox", "").trim().split("[\\s,]+");
        for (int i = 0; viewBox.length == 4 && i < 4; i++) {
            box[i] = number(viewBox[i], box[i]);
        }
        float sx = width / box[2];
        float sy = height / box[3];
        Paint paint = new Paint();
        for (Map<String, String> e : elements) {
            float x = number(e.get("x"), 0);
            float y = number(e.get("y"), 0);
            float w = number(e.get("width"), Float.NaN);
            float h = number(e.get("height"), Float.NaN);
            Integer color = color(e);
            if ("rect".equals(e.get("")) && !Float.isNaN(w) && !Float.isNaN(h) && color != null) {
                paint.setColor(color);
                canvas.drawRect((x - box[0]) * sx, (y - box[1]) * sy, (x + w - box[0]) * sx, (y + h - box[1]) * sy, paint);
            }
        }
    }

    private static float number(String value, float otherwise) {
        try {
            return value == null ? otherwise : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** The fill of the style, else of the attribute, else SVG's black; null for none or what isn't a plain colour. */
    private static Integer color(Map<String, String> e) {
        Matcher style = FILL.matcher(e.getOrDefault("style", ""));
        String fill = style.find() ? style.group(1).trim() : e.getOrDefault("fill", "black");
        Matcher rgb = RGB.matcher(fill);
        if (rgb.matches()) {
            return Color.rgb(Integer.parseInt(rgb.group(1)), Integer.parseInt(rgb.group(2)), Integer.parseInt(rgb.group(3)));
        }
        try {
            return Color.parseColor(fill);
        } catch (IllegalArgumentException e2) {
            return null;
        }
    }
}
