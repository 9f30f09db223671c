/*
 * Exercises the editor's data jobs end to end through a WebUiConsole.Page. Each test starts the
 * application in start(), then sends "EPPDesktop <action> [json]" commands through call and checks
 * the answer text. ok() strips the "OK " prefix so the JSON payload can be parsed, and fails the
 * test on any other answer. Works are made by createWork in two steps, newWork for an id and
 * createWork to fill it from a theme, and that id is then reused for saving, rendering and
 * calendar updates. Image jobs read real JPEG files written to a TemporaryFolder, some GPS-tagged,
 * which the nested Media provider also serves under content URIs.
 */
package canon.easyphotoprinteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.exifinterface.media.ExifInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import webui.WebUiConsole;

/** The editor's template, work, image, calendar, collage and import jobs, driven as the web UI drives them. */
@RunWith(RobolectricTestRunner.class)
public class EditorDataJobsTest {
    /**
     * Each test gets a fresh folder, deleted afterwards; the JPEGs and the imported archive are
     * written here.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private WebUiConsole.Page page;

    @Before
    public void start() throws Exception {
        // The page's console output goes to an in-memory stream that nobody reads, so it is
        // discarded; autoflush is on.
        page = new WebUiConsole.Page(new PrintStream(new ByteArrayOutputStream(), true));
        // startApplication must answer OK before any other job is sent; the page is then handed to
        // EPPDesktopTest.awaitStartUp before the test body runs.
        assertTrue(call("startApplication", "").startsWith("OK"));
        EPPDesktopTest.awaitStartUp(page);
    }

    /**
     * The argument is turned into text with toString and wrapped as the only element of a JSON
     * array, so a JSONObject travels as its JSON string; for example call("getFrameList", "")
     * sends EPPDesktop getFrameList [""] and waits up to 30000 ms.
     */
    private String call(String action, Object arg) throws Exception {
        return page.call("EPPDesktop " + action + " " + new JSONArray().put(arg.toString()), 30000);
    }

    /** The message of an OK answer; fails on anything else. */
    private String ok(String action, Object arg) throws Exception {
        // The assertion message carries the action and the whole answer, so a failure shows the
        // ERROR text; substring(3) drops the three characters of "OK ", turning "OK {...}" into
        // "{...}".
        String answer = call(action, arg);
        assertTrue(action + ": " + answer, answer.startsWith("OK "));
        return answer.substring(3);
    }

    /**
     * Returns the parsed work JSON, which holds workId, workSettings and templates; orientation,
     * paper size and layout are fixed at Portrait, L and 0.
     */
    private JSONObject createWork(String themeId) throws Exception {
        String workId = new JSONObject(ok("newWork", "")).getString("workId");
        return new JSONObject(ok("createWork", new JSONObject().put("workId", workId).put("params", new JSONObject()
                .put("themeId", themeId).put("paperOrientation", "Portrait").put("paperSize", "L").put("layoutNo", 0))));
    }

    @Test
    public void templateListsShowThePresets() throws Exception {
        // The Calendar category is asked for; its first theme must be calendar-plain, and that
        // theme's second paper size entry must be A4.
        JSONArray themes = new JSONObject(ok("getTemplateList",
                new JSONObject().put("params", new JSONObject().put("categoryID", "Calendar")))).getJSONArray("themeList");
        assertEquals("calendar-plain", themes.getJSONObject(0).getString("themeId"));
        assertEquals("A4", themes.getJSONObject(0).getJSONArray("paperSizeList").getJSONObject(1).getString("value"));
        assertTrue(ok("getTemplateSelectionList", new JSONObject().put("categoryId", "Calendar")).contains("Plain calendar"));
        // Six pickup themes, two stamps and eight frame images in the first frame are the counts
        // the preset data must give.
        assertEquals(6, new JSONObject(ok("getPickupContentsList", "")).getJSONArray("themeList").length());
        // Marking poster-plain as a favourite must make it the first entry of the favourite list
        // read right after.
        ok("setFavorite", new JSONObject().put("params", new JSONObject().put("themeId", "poster-plain").put("favorite", true)));
        JSONArray favorites = new JSONObject(ok("getFavoriteList", "")).getJSONArray("themeList");
        assertEquals("poster-plain", favorites.getJSONObject(0).getString("themeId"));
        assertEquals(2, new JSONArray(ok("getStampList", "")).length());
        assertEquals(8, new JSONArray(ok("getFrameList", "")).getJSONObject(0).getJSONArray("frameImages").length());
    }

    @Test
    public void workIsCreatedSavedListedCopiedAndDeleted() throws Exception {
        JSONObject work = createWork("calendar-plain");
        String workId = work.getString("workId");
        assertEquals("Plain calendar", work.getJSONObject("workSettings").getJSONObject("commonSettings")
                .getJSONObject("projectSettings").getString("displayName"));
        // Print images come back inline as base64 PNG data URLs rather than as file paths.
        assertTrue(work.getJSONArray("templates").getJSONObject(0).getJSONArray("printImgList").getJSONObject(0)
                .getString("url").startsWith("data:image/png;base64,"));
        // saveWork takes the work as a JSON string in workData, not as a nested object.
        ok("saveWork", new JSONObject().put("workData", work.toString()));
        JSONArray saved = new JSONArray(ok("getSaveWorkList", ""));
        assertEquals(workId, saved.getJSONObject(0).getString("workId"));
        // The same request body is reused for getWork, loadWork, copyWork and deleteWork.
        JSONObject byId = new JSONObject().put("params", new JSONObject().put("workId", workId));
        assertEquals(workId, new JSONObject(ok("getWork", byId)).getString("workId"));
        assertEquals(workId, new JSONObject(ok("loadWork", byId)).getString("workId"));
        JSONObject copy = new JSONObject(ok("copyWork", byId));
        // The copy must be flagged unSaved and get a new id; only the original was saved, so
        // deleting it leaves the saved list as "[]".
        assertTrue(copy.getBoolean("unSaved") && !copy.getString("workId").equals(workId));
        ok("deleteWork", byId);
        assertEquals("[]", ok("getSaveWorkList", ""));
    }

    @Test
    public void unknownThemeIsRefused() throws Exception {
        String workId = new JSONObject(ok("newWork", "")).getString("workId");
        // call is used instead of ok because an ERROR answer is expected here; the answer must
        // also contain the code 10020102.
        String answer = call("createWork", new JSONObject().put("workId", workId).put("params", new JSONObject()
                .put("themeId", "no-such-theme").put("paperOrientation", "Portrait").put("paperSize", "L").put("layoutNo", 0)));
        assertTrue(answer, answer.startsWith("ERROR") && answer.contains("10020102"));
    }

    @Test
    public void templateImagesRenderingAndSplit() throws Exception {
        JSONObject work = createWork("card-plain");
        // The request reuses the first template's printImgList exactly as createWork returned it.
        JSONObject request = new JSONObject().put("workId", work.getString("workId"))
                .put("printImgList", work.getJSONArray("templates").getJSONObject(0).getJSONArray("printImgList"));
        assertTrue(new JSONArray(ok("getTemplateImages", request)).getJSONObject(0).getString("url")
                .startsWith("data:image/png;base64,"));
        // prepareRendering answers with a plain file path in url, which is read back as an image
        // 63 pixels wide.
        File decoded = new File(new JSONArray(ok("prepareRendering", request)).getJSONObject(0).getString("url"));
        assertEquals(63, ImageIO.read(decoded).getWidth());
        ok("finishRendering", "");
        // finishRendering must delete the rendered file made by prepareRendering.
        assertTrue(!decoded.exists());
        // A preset stamp asset is split with these parameters into four tiles, and the fourth tile
        // must be 40 pixels wide.
        JSONArray tiles = new JSONObject(ok("splitPNG", new JSONObject().put("width", 100).put("height", 100)
                .put("overlap", 4).put("path", "file:///android_asset/templates_preset/stamps/circle.png")
                .put("aspectflag", 1).put("oneBlockSize", 64).put("isPreview", false))).getJSONArray("splitImageDataList");
        assertEquals(4, tiles.length());
        assertEquals(40, ImageIO.read(new File(tiles.getJSONObject(3).getString("path"))).getWidth());
    }

    /** A JPEG of 40x30, tagged with the latitude and longitude given, if any. */
    private File jpeg(String name, double... latLong) throws Exception {
        // The image is left black; only its 40x30 size and any EXIF position matter to the tests.
        File file = tmp.newFile(name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // Tags are written only when exactly two values are given, so jpeg("b.jpg") yields an
        // untagged file.
        if (latLong.length == 2) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setLatLong(latLong[0], latLong[1]);
            // saveAttributes rewrites the file with the EXIF block, so file.length() afterwards
            // includes the tags; imagesAreRegistered compares originalFileSize against that
            // length.
            exif.saveAttributes();
        }
        return file;
    }

    /** MediaStore's part for the images the test puts at content://media/external/images/media/<n>. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric, not the test, creates the provider instance; the test must
         * fill this array before setupContentProvider, and index n answers the URI ending in /n.
         */
        static File[] files;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The last path segment is parsed as the index, so ".../media/1" opens files[1]; a
            // non-numeric segment throws NumberFormatException and an index past the array throws
            // ArrayIndexOutOfBoundsException.
            return ParcelFileDescriptor.open(files[Integer.parseInt(uri.getLastPathSegment())],
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The single row has one value, the file's modification time in seconds (milliseconds
            // divided by 1000, for example 1500 ms gives 1); MatrixCursor rejects a row whose
            // length differs from the projection, so callers must ask for exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{files[Integer.parseInt(uri.getLastPathSegment())].lastModified() / 1000});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void imagesAreRegistered() throws Exception {
        assertTrue(new JSONObject(ok("createImageId", "")).getString("imageId").length() > 0);
        String workId = new JSONObject(ok("newWork", "")).getString("workId");
        File withGps = jpeg("a.jpg", 35.5, 139.7);
        File plain = jpeg("b.jpg");
        // Local paths are registered in order, so entry 0 is the GPS-tagged file and entry 1 the
        // plain 40x30 one.
        JSONArray local = new JSONObject(ok("registImages", new JSONObject().put("workId", workId)
                .put("selectedImages", new JSONArray().put(withGps.getPath()).put(plain.getPath())))).getJSONArray("data");
        assertEquals(2, local.length());
        assertEquals(40, local.getJSONObject(1).getInt("width"));
        assertTrue(new File(local.getJSONObject(0).getString("path")).isFile());

        // A validated connection lets the images' places be looked up: the place holding the point, none at sea.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Both INTERNET and VALIDATED are added; the capabilities are then attached to whatever
        // network the shadow reports as active.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // Index 0 is the tagged file and index 1 the plain one, matching the two content URIs sent
        // below.
        Media.files = new File[]{withGps, plain};
        Robolectric.setupContentProvider(Media.class, "media");
        JSONArray photos = new JSONObject(ok("registImagesForPhotos", new JSONObject().put("workId", workId)
                .put("selectedImages", new JSONArray().put("content://media/external/images/media/0")
                        .put("content://media/external/images/media/1")))).getJSONArray("data");
        assertEquals(30, photos.getJSONObject(0).getInt("height"));
        assertEquals("Yokohama", photos.getJSONObject(0).getString("location"));
        // An untagged image gets the literal "Unknows"; the original file size must equal the
        // tagged file's length on disk.
        assertEquals("Unknows", photos.getJSONObject(1).getString("location"));
        assertEquals(withGps.length(), photos.getJSONObject(0).getLong("originalFileSize"));

        // The answer is an array of places in the same order as the paths; the middle file is
        // created and tagged inline.
        JSONArray places = new JSONArray(ok("getGeoLocation", new JSONObject().put("imagePathList", new JSONArray()
                .put(withGps.getPath()).put(jpeg("c.jpg", 48.85, 2.35).getPath()).put(plain.getPath()))));
        assertEquals("[\"Yokohama\",\"Paris\",\"Unknows\"]", places.toString());
    }

    @Test
    public void calendarAndDiscLabel() throws Exception {
        // A user holiday is added first, so the month detail read next already carries its name.
        ok("updateUserCalendar", new JSONObject().put("params",
                new JSONArray().put(new JSONObject().put("date", "2027-01-11").put("name", "Day off"))));
        JSONObject month = new JSONObject(ok("getCalendarDetail", new JSONObject().put("params", new JSONObject()
                .put("CalendarSettings", new JSONObject().put("year", 2027).put("month", 1)))))
                .getJSONArray("months").getJSONObject(0);
        assertEquals(31, month.getJSONArray("days").length());
        // The days array is zero-based, so index 10 is the eleventh day of the month, the one
        // named above.
        assertEquals("Day off", month.getJSONArray("days").getJSONObject(10).getString("holidayName"));
        JSONObject work = createWork("calendar-plain");
        // Moving the work's calendar to month 2 of a non-leap year must leave 28 days in its first
        // month.
        JSONObject updated = new JSONObject(ok("updateCalendarDetail", new JSONObject().put("params", new JSONObject()
                .put("workInfo", work).put("calendarSettingsInfo", new JSONObject().put("year", 2027).put("month", 2)))));
        assertEquals(28, updated.getJSONObject("workSettings").getJSONObject("detailSettings")
                .getJSONObject("calendarSettings").getJSONObject("calendarDetail").getJSONArray("months")
                .getJSONObject(0).getJSONArray("days").length());
        // The disc label unit sent as "0" must come back stored under
        // detailSettings.discLabelSettings.
        JSONObject disc = new JSONObject(ok("updateDisclabelDetail", new JSONObject().put("params", new JSONObject()
                .put("workId", work.getString("workId")).put("workInfo", work)
                .put("disclabelSettings", new JSONObject().put("unit", "0")))));
        assertEquals("0", disc.getJSONObject("workSettings").getJSONObject("detailSettings")
                .getJSONObject("discLabelSettings").getString("unit"));
    }

    @Test
    public void collageIsLaidOut() throws Exception {
        // Type, print area and images must be set before the layout is calculated; the second
        // image carries EXIF orientation 6, a 90-degree turn.
        ok("setCollageType", new JSONObject().put("collageType", 2));
        ok("initializeCollagePrint", new JSONObject().put("landscape", false).put("printWidth", 1000).put("printHeight", 1500));
        ok("addCollageImage", new JSONObject().put("imgId", 1).put("imgWidth", 400).put("imgHeight", 300).put("exifOrientation", 1));
        ok("addCollageImage", new JSONObject().put("imgId", 2).put("imgWidth", 400).put("imgHeight", 300).put("exifOrientation", 6));
        ok("calculateCollageLayoutWithCheckResult", new JSONObject().put("retryCnt", 0).put("activePageIndex", 0)
                .put("IsLayOutTwenty", 0).put("Islandscape", false));
        JSONObject second = new JSONObject(ok("getCollageLayout", new JSONObject().put("imgId", 2)));
        // The 400x300 image with orientation 6 must come back rotated 90 and laid out taller than
        // wide.
        assertEquals(90, second.getInt("rotate"));
        assertTrue(second.getInt("height") > second.getInt("width"));
        // Three images must be split as two on the first print and one on the second.
        assertEquals("[2,1]", new JSONObject(ok("getImageNumOnOnePrint", new JSONObject().put("imgNum", 3)))
                .getJSONArray("imgNums").toString());
        // After the counter reset the same layout request must fail, so call is used instead of
        // ok.
        ok("resetCollageCounter", "");
        assertTrue(call("calculateCollageLayoutWithCheckResult", new JSONObject().put("retryCnt", 0)
                .put("activePageIndex", 0).put("IsLayOutTwenty", 0).put("Islandscape", false)).startsWith("ERROR"));
    }

    @Test
    public void importedWorkIsConverted() throws Exception {
        // The archive holds print.xml, which names print.jpg and gives its size and resolution,
        // plus the image itself.
        File eppa = tmp.newFile("print.eppa");
        // try-with-resources closes the zip, writing its central directory before importWork reads
        // the file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(eppa))) {
            zip.putNextEntry(new ZipEntry("print.xml"));
            zip.write("<pa><info filename=\"print.jpg\" width=\"1000\" height=\"1500\" resolution=\"300\"/></pa>".getBytes());
            zip.putNextEntry(new ZipEntry("print.jpg"));
            zip.write(Files.readAllBytes(jpeg("print.jpg").toPath()));
        }
        // saveWork false leaves the import unsaved; the answer lists the new ids under imported.
        String workId = new JSONObject(ok("importWork", new JSONObject().put("params", new JSONObject()
                .put("selectedWorks", new JSONArray().put(eppa.getPath())).put("saveWork", false))))
                .getJSONArray("imported").getString(0);
        JSONObject status = new JSONObject(ok("needsConvertWork", new JSONObject().put("workId", workId)));
        // An imported work needs conversion until finishConvertWork is sent, and its workData is
        // what gets converted.
        assertTrue(status.getBoolean("needsPostConvert"));
        JSONObject workData = status.getJSONObject("workData");
        assertEquals("Portrait", workData.getJSONObject("workSettings").getJSONObject("commonSettings")
                .getJSONObject("projectSettings").getString("paperOrientation"));
        JSONArray paImages = workData.getJSONArray("templates").getJSONObject(0).getJSONArray("printImgList");
        // Imported images come back as JPEG data URLs, not PNG like the preset templates.
        assertTrue(new JSONArray(ok("getTemplateImages", new JSONObject().put("workId", workId).put("printImgList", paImages)))
                .getJSONObject(0).getString("url").startsWith("data:image/jpeg;base64,"));
        // Finishing with saveWork true must clear needsPostConvert and make the work readable
        // through getWork.
        ok("finishConvertWork", new JSONObject().put("workData", workData.toString()).put("saveWork", true));
        assertTrue(ok("needsConvertWork", new JSONObject().put("workId", workId)).contains("false"));
        assertEquals(workId, new JSONObject(ok("getWork", new JSONObject().put("params",
                new JSONObject().put("workId", workId)))).getString("workId"));
    }
}
