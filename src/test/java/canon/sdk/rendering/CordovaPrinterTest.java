package canon.sdk.rendering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import printer.StandInPrinter;
import webui.WebUiConsole;

/** CordovaPrinter's jobs through Cordova's bridge, with the stand-in printer in build/netns.sh's namespace. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPrinterTest {
    /**
     * Print-setting fields shared by the setCurrent*Settings calls, all empty except copies "1".
     * Tests vary one field by plain string replace, so substrings such as "copies":"1" and
     * "inputbinid":"" must stay exactly as written or the replacement silently does nothing.
     */
    private static final String SETTINGS = "\"copies\":\"1\",\"duplex\":\"\",\"printQuality\":\"\",\"inputbinid\":\"\","
            + "\"papergap\":\"\",\"loadmedia\":\"\",\"multiTrayType\":\"\",\"multiTrayObjPos\":\"\",\"imageCorrection\":\"\","
            + "\"sharpness\":\"\",\"printScaling\":\"\",\"borderlessExtension\":\"\",\"printcolormodeIntent\":\"\","
            + "\"printPurpose\":\"\",\"paperOrient\":\"\",\"rollfit\":\"\",\"paperSave\":\"\",\"grayscaleThroughMode\":\"\","
            + "\"rotate\":\"\",\"fitPage\":\"\",\"renderingResolution\":\"\",\"papersizeCustomWidth\":\"\","
            + "\"papersizeCustomHeight\":\"\",\"spotColor\":\"\"";

    /**
     * Collects everything the page prints, so await()'s failure message can show the whole
     * exchange.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private WebUiConsole.Page page;
    private StandInPrinter printer;
    private File spool;

    @Before
    public void setUp() throws Exception {
        // Autoflush on, so text printed by worker threads is already in the buffer when a failure
        // reads it.
        page = new WebUiConsole.Page(new PrintStream(output, true, "UTF-8"));
        spool = Files.createTempDirectory("printer-jobs").toFile();
        // A null printer fails here with a clear message instead of a later NullPointerException.
        printer = WebUiConsole.startPrinter(spool);
        assertNotNull("the printing tests run inside build/netns.sh's namespace", printer);
    }

    @After
    public void tearDown() throws Exception {
        // A job's printing thread ends its printer session after the job has reported finished; the printer
        // stays until it has, or the session would time out into the next test's job, which one thread prints.
        threadsEnd("BjnpPrintWorker$PrintingThread");
        printer.close();
    }

    private static JSONObject json(String reply) throws Exception {
        assertNotNull("no reply", reply);
        // Replies start with a status word such as OK before the object; cutting at the first '{'
        // keeps just the JSON. A reply without a brace throws, since indexOf gives -1.
        return new JSONObject(reply.substring(reply.indexOf('{')));
    }

    /** Waits for the callback of id whose message contains text. */
    private JSONObject await(String id, String text) throws Exception {
        // One callback id can answer several times, as discovery results or job progress do. The
        // loop keeps reading until a reply contains text, and stops when page.await gives null.
        for (String reply; (reply = page.await(id, 60_000)) != null; ) {
            if (reply.contains(text)) {
                return json(reply);
            }
        }
        fail("no reply to " + id + " with " + text + " in\n" + output);
        return null;
    }

    private JSONObject call(String action, String args) throws Exception {
        // Wrapping args in brackets makes the one-element array the bridge expects; an empty args
        // string sends [].
        return json(page.call("CordovaPrinter " + action + " [" + args + "]", 60_000));
    }

    /** initSDK, then discovery until the stand-in printer at address is reported; returns its printerId. */
    private String discover(String address) throws Exception {
        assertEquals("true", call("initSDK", "").getString("result"));
        // Discovery reports through its callback id; the match is on the exact
        // "ipAddress":"address" text, so only the wanted printer ends the wait.
        String search = page.exec("CordovaPrinter startDiscovery [{\"time\":\"0\"}]");
        JSONObject found = await(search, "\"ipAddress\":\"" + address + "\"");
        // Discovery is stopped once the printer is found, before its id is used.
        assertEquals("true", call("stopDiscovery", "").getString("result"));
        return found.getString("printerId");
    }

    private String discover() throws Exception {
        return discover(System.getenv("EPP_PRINTER_ADDRESS"));
    }

    @Test
    public void discoveredPrinterIsRegisteredNamedAndRemoved() throws Exception {
        assertEquals("true", json(page.call("EPPDesktop getSSID [\"{}\"]", 60_000)).getString("wifi"));
        String id = discover();
        String printerArg = "{\"printerId\":\"" + id + "\"}";
        assertEquals("true", call("getCapability", printerArg).getString("result"));
        assertEquals("true", call("addPrinter", printerArg).getString("result"));
        // After one addPrinter, the registered list's first entry is this printer and the count is
        // 1; removePrinter brings the count back to 0.
        assertEquals(id, call("getRegisteredPrinterList", "").getJSONArray("printers").getJSONObject(0).getString("printerId"));
        assertEquals(1, call("getRegisteredPrinterNumber", "").getInt("number"));
        assertEquals("true", call("setDefaultPrinter", printerArg).getString("result"));
        assertEquals(id, call("getDefaultPrinter", "").getString("printerId"));
        call("setPrinterName", "{\"printerId\":\"" + id + "\",\"printerName\":\"Office\"}");
        assertEquals("Office", call("getPrinterName", printerArg).getString("printerName"));
        assertEquals(System.getenv("EPP_PRINTER_ADDRESS"), call("getIpAddress", printerArg).getString("IpAddress"));
        // The expected MAC is read from the local interface that owns the printer's address. %02X
        // on a byte prints it unsigned, so a byte of -85 becomes AB and the whole value reads like
        // 0A:1B:2C:3D:4E:5F.
        byte[] mac = NetworkInterface.getByInetAddress(InetAddress.getByName(System.getenv("EPP_PRINTER_ADDRESS"))).getHardwareAddress();
        assertEquals(String.format("%02X:%02X:%02X:%02X:%02X:%02X", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]),
                call("getMacAddress", printerArg).getString("MacAddress"));
        assertEquals("A15,1,1", call("getInternalInfo", printerArg).getString("internalInfo"));
        assertEquals("true", call("removePrinter", printerArg).getString("result"));
        assertEquals(0, call("getRegisteredPrinterNumber", "").getInt("number"));
    }

    @Test
    public void capabilityListsAndSettingsFollowThePrinter() throws Exception {
        String id = discover();
        String printerArg = "{\"printerId\":\"" + id + "\"}";
        JSONObject cap = call("getCapability", printerArg);
        assertEquals("[1,4]", cap.getJSONArray("sizeList").toString());
        assertEquals("[1,2]", cap.getJSONArray("mediaList").toString());
        assertEquals("[1,2,3]", cap.getJSONArray("borderlessExtensionList").toString());
        assertEquals("[1,4]", call("getAvailableSettingsList", printerArg)
                .getJSONObject("availableSettingsList").getJSONArray("papersize").toString());

        String photo = "{\"printerId\":\"" + id + "\",\"size\":\"1\",\"media\":\"2\",\"borderless\":\"2\",\"colorMode\":\"\"," + SETTINGS + "}";
        assertEquals("true", call("setCurrentImgSettings", photo).getString("result"));
        JSONObject current = call("getCurrentImgSettings", printerArg);
        assertEquals(1, current.getInt("size"));
        assertEquals(2, current.getInt("borderless"));
        assertEquals("", current.getString("colorMode"));
        assertEquals("true", call("checkImgSettings", printerArg).getString("result"));
        // plain paper (media 1) offers no borderless printing
        String plainBorderless = photo.replace("\"media\":\"2\"", "\"media\":\"1\"");
        // The refused call leaves the earlier accepted settings in place, so media is still 2.
        assertEquals("2007", call("setCurrentImgSettings", plainBorderless).getString("code"));
        assertEquals(2, call("getCurrentImgSettings", printerArg).getInt("media"));
        // A non-numeric copy count is refused with 2002.
        assertEquals("2002", call("setCurrentImgSettings", photo.replace("\"copies\":\"1\"", "\"copies\":\"one\"")).getString("code"));
        assertEquals("true", call("setCurrentImgSettings2Default", printerArg).getString("result"));
        // After the reset, size is 4 even though 1 was set before.
        assertEquals(4, call("getCurrentImgSettings", printerArg).getInt("size"));

        // Document settings take borderless 1 on media 2, where the image settings above used
        // borderless 2.
        assertEquals("true", call("setCurrentDocSettings", photo.replace("\"borderless\":\"2\"", "\"borderless\":\"1\"")).getString("result"));
        assertEquals(2, call("getCurrentDocSettings", printerArg).getInt("media"));
        // Empty copies pass the first check, but are no count.
        assertEquals("2002", call("setCurrentDocSettings", photo.replace("\"copies\":\"1\"", "\"copies\":\"\"")).getString("code"));
        assertEquals("true", call("checkDocSettings", printerArg).getString("result"));
        assertEquals("true", call("setCurrentDocSettings2Default", printerArg).getString("result"));
        // The document default differs from the image default: media 1 rather than 2.
        assertEquals(1, call("getCurrentDocSettings", printerArg).getInt("media"));
    }

    @Test
    public void imageJobReachesThePrinterWhole() throws Exception {
        String id = discover();
        String printerArg = "{\"printerId\":\"" + id + "\"}";
        call("getCapability", printerArg);
        call("addPrinter", printerArg);
        File jpeg = new File(spool, "photo.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String job = "{\"printerId\":\"" + id + "\",\"printImage\":\"" + jpeg + "\",\"applicationId\":1}";
        assertEquals("true", call("createImgJob", job).getString("result"));
        String print = page.exec("CordovaPrinter executePrint [{\"funcname\":\"executePrint\"}]");
        assertEquals("3", await(print, "\"isFinished\":\"true\"").getString("jobStatusId"));
        List<File> received = printer.jobFiles();
        assertEquals(1, received.size());
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), Files.readAllBytes(received.get(0).toPath()));

        // A second job is created, then cancelled and destroyed without printing, so jobFiles()
        // still shows one file.
        JSONObject doc = call("createDocJob", job);
        assertEquals("true", doc.getString("result"));
        assertEquals("true", call("cancelPrint", "{\"jobId\":" + doc.getInt("jobId") + "}").getString("result"));
        assertEquals("true", call("destroyJob", "{\"jobId\":" + doc.getInt("jobId") + ",\"printerId\":\"" + id + "\"}").getString("result"));
        assertEquals("true", call("getConflictList", printerArg).getString("result"));
        // An empty previewImage is the expected answer for this printer.
        assertEquals("", call("executePreview", printerArg).getString("previewImage"));
    }

    /** createImgJobExt1's argument: one green 200 x 100 SVG page to render as a JPEG. */
    private static String svgJob() throws Exception {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\">"
                + "<rect width=\"200\" height=\"100\" fill=\"#00ff00\"/></svg>";
        // Margins, scale type and rotate type are all 0, which the later test checks by finding
        // the received image still 200 x 100.
        JSONObject target = new JSONObject().put("contents", svg).put("width", 200).put("height", 100).put("scaleType", 0)
                .put("rotateType", 0).put("marginTop", 0).put("marginLeft", 0).put("marginBottom", 0).put("marginRight", 0);
        return new JSONObject().put("applicationId", 1).put("printImage", new JSONArray()
                .put(new JSONObject().put("imageType", "jpeg").put("renderingTarget", target))).toString();
    }

    /** discover, getCapability and addPrinter, which makes the printer the one executePrintExt2 prints on. */
    private void addPrinter() throws Exception {
        String printerArg = "{\"printerId\":\"" + discover() + "\"}";
        call("getCapability", printerArg);
        // Capability comes first, then addPrinter, the order used in every test that registers a
        // printer.
        assertEquals("true", call("addPrinter", printerArg).getString("result"));
    }

    /** The web UI's first RenderingPlugin call starts the plugin, which makes the renderer's folder. */
    private File startRenderer() throws Exception {
        // The folder is polled for up to 500 steps; the File is returned even if it never
        // appeared, and callers check what they need.
        File renderer = new File(RuntimeEnvironment.getApplication().getFilesDir(), "renderer");
        page.call("RenderingPlugin getRAMSize", 60_000);
        for (int i = 0; i < 500 && !renderer.isDirectory(); i++) {
            page.step();
        }
        return renderer;
    }

    /** Runs the job of createImgJobExt1 and waits for its final status; returns jobStatusId. */
    private String printExt2() throws Exception {
        call("createImgJobExt1", svgJob());
        // The job's callback reports several statuses; only the one with isFinished true gives the
        // final jobStatusId.
        return await(page.exec("CordovaPrinter executePrintExt2 [{}]"), "\"isFinished\":\"true\"").getString("jobStatusId");
    }

    /** Whether executePrintExt2's render worker ends within a few seconds. */
    private boolean workerEnds() throws Exception {
        return threadsEnd("$PrintWorkerThread");
    }

    /** Whether the threads of the class named ...suffix end within a few seconds. */
    private boolean threadsEnd(String suffix) throws Exception {
        // Checks the class name of each live thread, so a suffix such as
        // BjnpPrintWorker$PrintingThread matches that nested Thread subclass. It gives up after
        // 250 steps and returns false.
        for (int i = 0; i < 250; i++) {
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith(suffix))) {
                return true;
            }
            page.step();
        }
        return false;
    }

    @Test
    public void renderedPageReachesThePrinterAndGarbageIsCleanedUp() throws Exception {
        File renderer = startRenderer();
        addPrinter();
        assertEquals("3", printExt2());
        File[] rendered = renderer.listFiles();
        assertEquals(1, rendered.length);
        List<File> received = printer.jobFiles();
        assertEquals(1, received.size());
        assertArrayEquals(Files.readAllBytes(rendered[0].toPath()), Files.readAllBytes(received.get(0).toPath()));
        BufferedImage image = ImageIO.read(received.get(0));
        assertEquals(200, image.getWidth());
        assertEquals(100, image.getHeight());

        // Cleanup runs in the background, so the rendered file is polled for up to 500 steps
        // before checking that it is gone.
        assertEquals("true", call("cleanUpGarbage", "{\"cleanUpMode\":0}").getString("result"));
        for (int i = 0; i < 500 && rendered[0].exists(); i++) {
            page.step();
        }
        assertFalse(rendered[0].exists());
    }

    @Test
    public void failedOrCancelledRenderEndsTheWorkerAndTheNextJobPrints() throws Exception {
        addPrinter();
        // Before RenderingPlugin starts there is no renderer folder: the page fails and the job ends cancelled.
        assertEquals("5", printExt2());
        assertTrue(workerEnds());

        File renderer = startRenderer();
        call("createImgJobExt1", svgJob());
        String cancelled = page.exec("CordovaPrinter executePrintExt2 [{}]");
        // Waits for the renderer's first band file, so the cancel arrives while the render is
        // under way rather than before it starts.
        for (int i = 0; i < 1000 && renderer.list((dir, name) -> name.endsWith("_band0.html")).length == 0; i++) {
            page.step();
        }
        assertEquals("true", call("cancelPrintExt2", "{}").getString("result"));
        // A cancelled render also finishes with status 5, and its worker thread must still end.
        assertEquals("5", await(cancelled, "\"isFinished\":\"true\"").getString("jobStatusId"));
        assertTrue(workerEnds());

        assertEquals("3", printExt2());
        assertEquals(1, printer.jobFiles().size());
    }

    @Test
    public void largeFormatPrinterGivesPrintAreasPerInputBin() throws Exception {
        try (StandInPrinter largeFormat = new StandInPrinter(System.getenv("EPP_LF_PRINTER_ADDRESS"),
                new File("stubs/printer/lf-model.xml"), spool)) {
            String id = discover(System.getenv("EPP_LF_PRINTER_ADDRESS"));
            JSONObject cap = call("getCapability", "{\"printerId\":\"" + id + "\"}");
            // A4 less 3 mm margins at 600 dpi
            JSONObject a4 = cap.getJSONObject("printableArea2").getJSONObject("39").getJSONObject("border").getJSONObject("4");
            // (210 - 6) mm / 25.4 x 600 = 4818.9, kept as 4818; (297 - 6) mm / 25.4 x 600 = 6874.
            assertEquals(4818, a4.getInt("width"));
            assertEquals(6874, a4.getInt("height"));
            assertEquals("", cap.getString("sharpnessList"));
            // This model has no sharpness setting: the list is an empty string and the key is
            // absent.
            assertFalse(cap.has("sharpness"));
            String roll = "{\"printerId\":\"" + id + "\",\"size\":\"4\",\"media\":\"27\",\"borderless\":\"1\",\"colorMode\":\"1\","
                    + SETTINGS.replace("\"inputbinid\":\"\"", "\"inputbinid\":\"39\"") + "}";
            assertEquals("true", call("setCurrentImgSettings", roll).getString("result"));
            // The input bin sent as a string is read back as the number 39.
            assertEquals(39, call("getCurrentImgSettings", "{\"printerId\":\"" + id + "\"}").getInt("inputbinid"));
            // Refused settings are not applied.
            assertEquals("2002", call("setCurrentImgSettings", roll.replace("\"copies\":\"1\"", "\"copies\":\"200\"")).getString("code"));
            // copies stays at the last accepted value, 1.
            assertEquals(1, call("getCurrentImgSettings", "{\"printerId\":\"" + id + "\"}").getInt("copies"));
            // The 24 in roll loaded in bin 39, and a roll-fit page of a 3:2 image on it
            assertEquals(60960, call("getRollWidthList", "{\"printerId\":\"" + id + "\"}").getJSONObject("printableArea")
                    .getJSONObject("39").getLong("width"));
            JSONObject fit = call("getPrintableAreaForRollFit2", "{\"printerId\":\"" + id
                    + "\",\"width\":\"3000\",\"height\":\"2000\",\"rollWidth\":\"60960\"}").getJSONObject("printableArea");
            assertEquals(60960, fit.getLong("width"));
            // Fitting a 3000 x 2000 image to the roll width gives 60960 x 2000 / 3000 = 40640.
            assertEquals(40640, fit.getLong("height"));
            // A bin the printer lacks
            assertEquals("2002", call("setCurrentImgSettings", roll.replace("\"inputbinid\":\"39\"", "\"inputbinid\":\"40\"")).getString("code"));
        }
    }

    @Test
    public void sharedPrinterIsAddedOnce() throws Exception {
        assertEquals("true", call("initSDK", "").getString("result"));
        // Before initialisation the shared printer is needed; initializeSharingPrinter and its
        // wait register it, after which it is no longer needed.
        assertTrue(json(page.call("EPPDesktop needsAddSharingPrinter [\"{}\"]", 60_000)).getBoolean("isNeedAddSharingPrinter"));
        assertEquals("OK {}", page.call("EPPDesktop initializeSharingPrinter [\"{}\"]", 60_000));
        assertEquals("OK {}", page.call("EPPDesktop waitInitializeSharingPrinter [\"{}\"]", 60_000));
        assertFalse(json(page.call("EPPDesktop needsAddSharingPrinter [\"{}\"]", 60_000)).getBoolean("isNeedAddSharingPrinter"));
        JSONObject shared = call("getRegisteredPrinterList", "").getJSONArray("printers").getJSONObject(0);
        assertEquals("IJ Stand-in CS", shared.getString("printerModelName"));
        assertEquals("A15,1,1", call("getInternalInfo", "{\"printerId\":\"" + shared.getString("printerId") + "\"}").getString("internalInfo"));
    }

    @Test
    public void anEmptyLanguageTakesTheDevicesOne() throws Exception {
        // The default locale is restored in finally so later tests in the same JVM keep the
        // original.
        Locale before = Locale.getDefault();
        try {
            // Taiwan's default locale carries the Hant script.
            Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
            // An empty lang makes the SDK follow the device locale. The capability reports zh_TW:
            // language and region, without the script.
            assertEquals("true", call("setLanguage", "{\"lang\":\"\"}").getString("result"));
            assertEquals("zh_TW", call("getCapability", "{\"printerId\":\"" + discover() + "\"}").getString("lang"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void unknownLanguageIsRefused() throws Exception {
        // ja_JP is accepted and xx_XX refused with 2002; the version must be three dot-separated
        // numbers.
        assertEquals("true", call("setLanguage", "{\"lang\":\"ja_JP\"}").getString("result"));
        assertEquals("2002", call("setLanguage", "{\"lang\":\"xx_XX\"}").getString("code"));
        assertTrue(call("getVersion", "").getString("version").matches("\\d+\\.\\d+\\.\\d+"));
    }
}
