/*
 * Drives RenderingPlugin actions through a WebUiConsole.Page, the way the web UI does, and reads
 * each answer from what the page prints. exec sends an action line and returns its callback id.
 * reply then steps the page until a line starting with that id appears in the shared output
 * buffer. Helpers write sample images into the cache directory, decode data-URI answers and
 * require "OK " replies. The tests cover image creation and processing parameters, rendering an
 * SVG page to a print-size JPEG, cancelling a rendering, saving and loading SVGs, taking a camera
 * picture, reading the RAM size and init.
 */
package canon.sdk.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import webui.WebUiConsole;

/** RenderingPlugin's jobs through Cordova's bridge, as the web UI calls them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderingPluginTest {
    /**
     * Collects everything the page prints for the whole test and is never cleared, so reply finds
     * a callback by its id rather than by position.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Created fresh for each test by start, so no callbacks carry over between tests.
     */
    private WebUiConsole.Page page;

    @Before
    public void start() throws Exception {
        // Autoflush is on, so each printed callback is in out as soon as it is written and the
        // next reply poll can see it.
        page = new WebUiConsole.Page(new PrintStream(out, true, "UTF-8"));
    }

    /** Runs an action with one argument object and returns its callback: "STATUS message". */
    private String call(String action, Object arg) throws Exception {
        // The one argument is sent as a one-element JSON array, for example "RenderingPlugin
        // loadSVG [{"name":"work1.svg"}]".
        return reply(page.exec("RenderingPlugin " + action + " " + new JSONArray().put(arg)));
    }

    /**
     * Searches with a leading "\n" so a callback on the very first line also matches. The answer
     * starts after the id and its space, so with all = "\n7 OK 3" and id "7", at is 0 and the
     * answer starts at 0 + 1 + 2 = 3, giving "OK 3".
     */
    private String reply(String callbackId) throws Exception {
        // Allows up to 2000 page steps for pending plugin work to produce the callback before the
        // test fails.
        for (int i = 0; i < 2000; i++) {
            String all = "\n" + out.toString("UTF-8");
            int at = all.indexOf("\n" + callbackId + " ");
            if (at >= 0) {
                // The answer runs up to the next line beginning with "RenderingPlugin", or to the
                // end of the buffer, so an answer spread over several lines is kept whole.
                int end = all.indexOf("\nRenderingPlugin", at + 1);
                return all.substring(at + callbackId.length() + 2, end < 0 ? all.length() : end).trim();
            }
            page.step();
        }
        throw new AssertionError("no callback for " + callbackId);
    }

    /**
     * The assertion message is the whole reply, so an ERROR answer shows its code in the failure.
     * Everything after "OK " must parse as one JSON object.
     */
    private static JSONObject ok(String reply) throws Exception {
        assertTrue(reply, reply.startsWith("OK "));
        return new JSONObject(reply.substring(3));
    }

    /**
     * Decodes only the base64 text after the first comma, so it accepts both a bare data URI and a
     * reply such as "OK data:image/jpeg;base64,...".
     */
    private static Bitmap dataUri(String uri) {
        byte[] bytes = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private JSONObject image(String name, Bitmap.CompressFormat format, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(250, 120, 0));
        File file = new File(context.getCacheDir(), name);
        try (OutputStream o = new FileOutputStream(file)) {
            bitmap.compress(format, 95, o);
        }
        return new JSONObject().put("url", "file://" + file).put("shortSize", 100).put("imageSizeUpperLimit", 0);
    }

    /**
     * Builds the common argument shape for the set...Param actions: image id, processType and one
     * data value.
     */
    private static JSONObject param(String id, int processType, int data) throws Exception {
        return new JSONObject().put("print-image-id", id).put("processType", processType).put("data", data);
    }

    @Test
    public void createImageThenImageProcessing() throws Exception {
        // Passed on one after another, as the web UI does, so that they overlap on the plugin's threads.
        String pngCall = page.exec("RenderingPlugin createImage " + new JSONArray().put(image("b.png", Bitmap.CompressFormat.PNG, 40, 30)));
        String jpegCall = page.exec("RenderingPlugin createImage " + new JSONArray().put(image("a.jpg", Bitmap.CompressFormat.JPEG, 300, 200)));
        JSONObject png = ok(reply(pngCall));
        assertEquals(40, png.getInt("width"));
        assertTrue(png.getString("imageData").startsWith("data:image/png;base64,"));
        JSONObject jpeg = ok(reply(jpegCall));
        assertEquals(300, jpeg.getInt("width"));
        assertEquals(200, jpeg.getInt("height"));
        // The reported width and height stay at the source's 300×200, while the returned preview
        // is 150 wide.
        assertEquals(150, dataUri(jpeg.getString("imageData")).getWidth());

        // The id returned by createImage is the key that every later processing call uses.
        String id = jpeg.getString("id");
        ok(call("setAutoImageFixParam", new JSONObject().put("print-image-id", id).put("processType", 1)
                .put("autoRedEyeFlag", true).put("expWBFlag", false).put("crFlag", false).put("sceneManualSetting", 0)));
        ok(call("setAutoRedeyeRemovalParam", param(id, 1, 3)));
        ok(call("setSepiaTransParam", param(id, 1, 2)));
        ok(call("setArtFilterParam", param(id, 1, 5)));
        JSONObject ask = new JSONObject().put("print-image-id", id);
        JSONObject fix = ok(call("getAutoImageFixParam", ask));
        assertEquals("true", fix.getString("autoRedEyeFlag"));
        assertEquals("false", fix.getString("expWBFlag"));
        // Flags come back as the strings "true" and "false", not as JSON booleans. IsFuncOn reads
        // "true" once a fix has been set.
        assertEquals("true", fix.getString("IsFuncOn"));
        assertEquals(3, ok(call("getAutoRedeyeRemovalParam", ask)).getInt("level"));
        assertEquals(5, ok(call("getArtFilterParam", ask)).getInt("filterNo"));

        String exec = call("exec", ask);
        assertTrue(exec, exec.startsWith("OK data:image/jpeg;base64,"));
        // exec answers with a JPEG whose height matches shortSize 100.
        assertEquals(100, dataUri(exec).getHeight());
        // An id that createImage never returned gets error 1001.
        assertEquals("ERROR {\"code\":1001,\"message\":\"FAILED\"}", call("exec", new JSONObject().put("print-image-id", "none")));
    }

    @Test
    public void renderingPageWithCreatedImageWritesJpegOfPrintSize() throws Exception {
        // The ids of the created images are used directly as the SVG image hrefs.
        String jpeg = ok(call("createImage", image("a.jpg", Bitmap.CompressFormat.JPEG, 300, 200))).getString("id");
        String png = ok(call("createImage", image("b.png", Bitmap.CompressFormat.PNG, 40, 30))).getString("id");
        // Wider than one band: the stand-in WebView draws two bands, the second moved by script.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"2100\" height=\"60\">"
                + "<rect x=\"0\" y=\"0\" width=\"2100\" height=\"60\" fill=\"#00ff00\"/>"
                + "<rect x=\"2000\" y=\"0\" width=\"100\" height=\"60\" style=\"fill:rgb(0,0,255)\"/>"
                + "<image href=\"" + jpeg + "\" width=\"30\" height=\"20\"/><image href=\"" + png + "\" width=\"4\" height=\"3\"/></svg>";
        JSONObject result = ok(call("rendering", new JSONObject().put("id", "page1").put("original", svg)
                .put("paperWidth", 2100).put("paperHeight", 60).put("scaleType", 0).put("rotateType", 0).put("type", "jpeg")));

        BitmapFactory.Options options = new BitmapFactory.Options();
        // options receives the decoded MIME type, which proves the file is JPEG whatever its name.
        Bitmap printed = BitmapFactory.decodeFile(result.getString("path"), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(2100, printed.getWidth());
        assertEquals(60, printed.getHeight());
        // x=1995 lies just left of the blue rectangle that starts at x=2000, so it must still be
        // green. The loose thresholds allow for JPEG colour error.
        assertTrue(Color.green(printed.getPixel(1995, 30)) > 200 && Color.blue(printed.getPixel(1995, 30)) < 60);
        // x=2050 falls inside the blue rectangle (2000 to 2100), which lies past the first band.
        assertTrue(Color.blue(printed.getPixel(2050, 30)) > 200 && Color.green(printed.getPixel(2050, 30)) < 60);
    }

    @Test
    public void cancelRenderingFailsTheRendering() throws Exception {
        String rendering = page.exec("RenderingPlugin rendering " + new JSONArray().put(new JSONObject().put("id", "page2")
                .put("original", "<svg/>").put("paperWidth", 200).put("paperHeight", 100).put("scaleType", 0)
                .put("rotateType", 0).put("type", "jpeg")));
        // Waits up to 1000 steps until the first band's HTML file for page2 exists, so the cancel
        // arrives while the rendering is still running.
        File renderer = new File(context.getFilesDir(), "renderer");
        for (int i = 0; i < 1000 && !new File(renderer, "page2_band0.html").exists(); i++) {
            page.step();
        }
        // cancelRendering answers itself with "OK OK", and the pending rendering callback fails
        // with code 1008.
        assertEquals("OK OK", call("cancelRendering", new JSONObject()));
        assertEquals("ERROR {\"result\":\"false\",\"code\":1008,\"message\":\"Rendering cancelled.\"}", reply(rendering));
    }

    @Test
    public void savedSvgsAreSavedListedLoadedAndDeleted() throws Exception {
        JSONObject svg = new JSONObject().put("content", "<svg/>").put("name", "work1.svg").put("metaData", "{\"title\":\"a\"}")
                .put("imageIdList", new JSONArray().put("img1")).put("thumbnailPath", "/thumb.jpg");
        // The first save of a name answers 0 and a repeat save of the same name answers 1.
        assertEquals("OK 0", call("saveSVG", svg));
        assertEquals("OK 1", call("saveSVG", svg));
        // put changes svg in place, so this saves the same content under a second name.
        assertEquals("OK 0", call("saveSVG", svg.put("name", "work2.svg")));

        // With two saved SVGs, offset 1 and count 10 give a totalCount of 2 but only one item.
        JSONObject list = ok(call("getSavedSVGList", new JSONObject().put("offset", 1).put("count", 10)));
        assertEquals(2, list.getInt("totalCount"));
        assertEquals(1, list.getJSONArray("items").length());

        JSONObject loaded = ok(call("loadSVG", new JSONObject().put("name", "work1.svg")));
        assertEquals("<svg/>", loaded.getString("content"));
        // metaData was saved as a JSON string and comes back as an object.
        assertEquals("a", loaded.getJSONObject("metaData").getString("title"));
        assertEquals("img1", loaded.getJSONArray("imageIdList").getString(0));

        JSONObject work1 = new JSONObject().put("name", "work1.svg");
        assertEquals("OK 1", call("deleteSavedSVG", work1));
        assertEquals("ERROR svg doesn't exist", call("loadSVG", work1));
        assertEquals("ERROR svg doesn't exist", call("deleteSavedSVG", work1));
        // A name that climbs out of the directory with "../" is refused even though work2.svg
        // exists.
        assertTrue(call("loadSVG", new JSONObject().put("name", "../work2.svg")).startsWith("ERROR "));
    }

    @Test
    public void takePictureAnswersWithTheCameraFile() throws Exception {
        // The camera permission, plus an activity that accepts ACTION_IMAGE_CAPTURE in the default
        // category, lets the plugin's capture intent resolve.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("camera.app", "camera.app.Capture");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);

        String id = page.exec("RenderingPlugin takePicture [50,1,1,0,0,0,0,false,false,false]");
        ShadowActivity activity = shadowOf(page.activity.get());
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        // The capture request starts asynchronously, so the page is stepped until the activity
        // records a start-for-result.
        for (int i = 0; i < 1000 && started == null; i++) {
            page.step();
            started = activity.getNextStartedActivityForResult();
        }
        assertNotNull(started);
        // Writes a 64×48 JPEG to the EXTRA_OUTPUT URI the plugin supplied, then delivers
        // RESULT_OK.
        Uri photo = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream o = context.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        activity.receiveResult(started.intent, Activity.RESULT_OK, new Intent());

        String reply = reply(id);
        assertTrue(reply, reply.startsWith("OK file://"));
        // The file named in the reply decodes to 64 wide, matching the picture written above.
        Bitmap taken = BitmapFactory.decodeFile(Uri.parse(reply.substring(3)).getPath());
        assertEquals(64, taken.getWidth());
    }

    @Test
    public void getRAMSizeAnswersTheDeviceRam() throws Exception {
        String reply = reply(page.exec("RenderingPlugin getRAMSize"));
        // The reply is "OK " followed by a number, which must be positive.
        assertTrue(reply, Long.parseLong(reply.substring(3)) > 0);
    }

    @Test
    public void initIsAnswered() throws Exception {
        // An accepted action; the plugin set itself up when it was loaded.
        assertEquals("OK OK", reply(page.exec("RenderingPlugin init")));
    }
}
