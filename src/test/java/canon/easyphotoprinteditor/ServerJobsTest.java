/*
 * Runs the editor's server-bound jobs against a local HTTP server that StandInServer.start()
 * launches anew before every test, sending commands through a WebUiConsole.Page and checking the
 * text answers. Each test calls boot first, which builds the page and sets preferences that mark a
 * later start, and then sends startApplication or other actions. Asynchronous work such as
 * template downloads, sign-in and dialogs is awaited by loops that call page.step() between checks
 * until a condition holds or a time limit passes. Server faults are queued with failNext before
 * boot so that start-up meets them.
 */
package canon.easyphotoprinteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import canon.easyphotoprinteditor.imagepicker.CloudPickerTest;
import server.StandInServer;
import webui.WebUiConsole;

/** The editor's jobs that reach the servers (played by the stand-in), through the bridge as the web UI calls them. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private StandInServer server;
    private WebUiConsole.Page page;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // A new server per test, so faults queued with failNext in one test do not reach another.
        server = StandInServer.start();
    }

    /** Boots the app as on a later start, whose startApplication waits for the start-up initialisation. */
    private void boot() throws Exception {
        // Console output is written to a null stream; the activity is kept for preferences,
        // fragments and the intents it starts.
        page = new WebUiConsole.Page(new PrintStream(OutputStream.nullOutputStream()));
        activity = page.activity.get();
        // Both preferences are written before any job runs, so the following startApplication sees
        // them.
        EppPreferences.setPreferences("eulaUpdateMode", "true", activity);
        EppPreferences.setPreferences("lastBoot", "1", activity);
    }

    private String call(String action, Object message) throws Exception {
        // Same wrapping as a one-element JSON array of the message's text, with a 60000 ms limit.
        return page.call("EPPDesktop " + action + " " + new JSONArray().put(message.toString()), 60000);
    }

    private String ok(String action, Object message) throws Exception {
        String answer = call(action, message);
        // The null check turns a missing answer into an assertion failure instead of a
        // NullPointerException.
        assertTrue(action + ": " + answer, answer != null && answer.startsWith("OK "));
        return answer.substring(3);
    }

    /**
     * The listed themes. While the category download rewrites the list's files, an answer can hold no list
     * ({@code {}}): that is not yet a list, and it is asked again.
     */
    private JSONArray themes() throws Exception {
        // Asks again every step for up to 30 seconds; once the deadline passes the answer is
        // returned as is, and getJSONArray then throws if there is still no themeList, so the test
        // fails instead of looping forever.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            JSONObject answer = new JSONObject(ok("getTemplateList", new JSONObject().put("params",
                    new JSONObject().put("categoryID", "PhotoLayout"))));
            if (answer.has("themeList") || System.currentTimeMillis() > end) {
                return answer.getJSONArray("themeList");
            }
            page.step();
        }
    }

    /**
     * Linear search by themeId; null means the theme is not listed, which the first test uses to
     * assert that a template is not there yet.
     */
    private JSONObject theme(String id) throws Exception {
        JSONArray themes = themes();
        for (int i = 0; i < themes.length(); i++) {
            if (themes.getJSONObject(i).getString("themeId").equals(id)) {
                return themes.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void startUpReachesTheServersAndAServerTemplateIsDownloadedAndUsed() throws Exception {
        boot();
        assertTrue(new JSONObject(ok("startApplication", "{}")).getBoolean("networkInitialized"));
        // The size of the template zips of the categories that changed.
        assertTrue(new JSONObject(ok("totalSizeDownloadContent", "{}")).getInt("totalSize") > 0);
        // The server's template must not be listed until its category content has been downloaded.
        assertEquals(null, theme("photolayout-sea"));
        // Sent with exec, so no answer is read; the result is observed by polling the theme list
        // below.
        page.exec("EPPDesktop downloadTemplateContent " + new JSONArray().put("{}"));
        long end = System.currentTimeMillis() + 30000;
        JSONObject sea;
        // Leaves on the first listing of the theme or after 30 seconds, and assertNotNull then
        // reports the timeout.
        while ((sea = theme("photolayout-sea")) == null && System.currentTimeMillis() < end) {
            page.step();
        }
        assertNotNull("the downloaded template is listed", sea);
        assertEquals("Seaside photo layout", sea.getString("displayName"));
        // After the category download the theme is listed with download false and a non-empty
        // thumbnail file on disk.
        assertFalse(sea.getBoolean("download"));
        assertTrue(Files.size(Paths.get(sea.getString("thumbnail"))) > 0);

        // Starting and at once cancelling the template download both answer {}, and afterwards the
        // theme's download flag reads true.
        assertEquals("{}", ok("downloadTemplate", new JSONObject().put("themeId", "photolayout-sea")));
        assertEquals("{}", ok("cancelDownloadTemplate", "{}"));
        assertTrue(theme("photolayout-sea").getBoolean("download"));
        String workId = new JSONObject(ok("newWork", "{}")).getString("workId");
        JSONObject work = new JSONObject(ok("createWork", new JSONObject().put("workId", workId).put("params",
                new JSONObject().put("themeId", "photolayout-sea").put("paperOrientation", "Portrait")
                        .put("paperSize", "L").put("layoutNo", 0))));
        assertEquals("Seaside photo layout", work.getJSONObject("workSettings").getJSONObject("commonSettings")
                .getJSONObject("projectSettings").getString("displayName"));
    }

    @Test
    public void noticesComeFromTheFeed() throws Exception {
        boot();
        ok("startApplication", "{}");
        // checkNotice reports unread before getNotice and read after it, so these three calls must
        // stay in this order.
        assertEquals("{\"read\":false}", ok("checkNotice", "{}"));
        JSONArray notices = new JSONObject(ok("getNotice", "{}")).getJSONArray("list");
        assertEquals(2, notices.length());
        assertEquals("New seaside templates", notices.getJSONObject(0).getString("title"));
        assertEquals("2026-12-10 09:00:00", notices.getJSONObject(1).getString("pubDate"));
        assertTrue(notices.getJSONObject(1).getString("description").contains("&ltb&gtunavailable"));
        assertEquals("{\"read\":true}", ok("checkNotice", "{}"));
    }

    @Test
    public void cloudServicesUserAndLogout() throws Exception {
        boot();
        ok("startApplication", "{}");
        // The first service has sid 0001 with an icon URL ending in its icon path; the second has
        // sid 000x; no user is signed in yet, so getUserId answers {}.
        JSONArray services = new JSONArray(ok("getCloudServiceList", "{}"));
        assertEquals("0001", services.getJSONObject(0).getString("sid"));
        assertTrue(services.getJSONObject(0).getString("icon").endsWith("/icons/0001/icon_l.png"));
        assertEquals("000x", services.getJSONObject(1).getString("sid"));
        assertEquals("{}", ok("getUserId", "{\"service\":\"0001\"}"));

        // Signing in: the app opens the service's authorize page in the browser, which ends at the app's callback.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        // authorizeCloudService runs on its own thread while this thread steps the page until the
        // future completes.
        Future<CloudConnect.CloudConnectAuthorizeServiceResult> result = Executors.newSingleThreadExecutor()
                .submit(() -> CloudConnect.getInstance().authorizeCloudService("0001", activity));
        while (!result.isDone()) {
            page.step();
        }
        assertEquals(CloudConnect.CloudConnectAuthorizeServiceResult.CloudConnectAuthorizeRequired, result.get());
        // One more step before the intent the activity started is read.
        page.step();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // CloudPickerTest.browse follows the authorize URL and must end at the app's callback URL
        // with status 200.
        assertEquals("canonijeppeditor://authcompleted?status=200", CloudPickerTest.browse(browser.getDataString()));

        // Once the callback has been reached, getUserId returns the signed-in account's email.
        assertEquals("{\"email\":\"taro@photo-cloud.example\"}", ok("getUserId", "{\"service\":\"0001\"}"));
        // Logging out: the service's sign-out page opens in a tab, whose return ends the logout.
        assertEquals(Collections.singletonList(StandInServer.BASE + "/ccs/signout/0001"), CloudPickerTest.logout(page));
        // After logout the user id is empty again.
        assertEquals("{}", ok("getUserId", "{\"service\":\"0001\"}"));
    }

    @Test
    public void appInformationAndRatingDialogComeFromTheVersionManagementJson() throws Exception {
        boot();
        JSONObject info = new JSONObject(ok("getInitAppInformation", "{}"));
        // Both sides are parsed into JSONObject and printed, so the app information must match the
        // JSON file read from disk.
        assertEquals(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/config/version-management.json")),
                StandardCharsets.UTF_8)).toString(), info.toString());
        page.exec("EPPDesktop showRatingDialog " + new JSONArray().put("{}"));
        DialogFragment rating = null;
        // Polls for up to 20 seconds until the fragment tagged rating_dialog exists, then checks
        // that its dialog is showing.
        for (long end = System.currentTimeMillis() + 20000; rating == null && System.currentTimeMillis() < end; ) {
            page.step();
            rating = (DialogFragment) activity.getFragmentManager().findFragmentByTag("rating_dialog");
        }
        assertNotNull(rating);
        assertTrue(rating.getDialog().isShowing());
    }

    @Test
    public void ratingDialogIsShownAgainAfterAnUpdate() throws Exception {
        boot();
        // It was last shown for 1.9.3, older than this 1.10.5.
        EppPreferences.setPreferences("displayRatingDialog", "1.9.3", activity);
        page.exec("EPPDesktop showRatingDialog " + new JSONArray().put("{}"));
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && activity.getFragmentManager().findFragmentByTag("rating_dialog") == null; ) {
            page.step();
        }
        assertNotNull(activity.getFragmentManager().findFragmentByTag("rating_dialog"));
        // Showing the dialog must store the app's current version as the version it was last shown
        // for.
        assertEquals("1.10.5", EppPreferences.getPreferences("displayRatingDialog", activity));
    }

    @Test
    public void serverErrorsAtStartAreRetriedOrLeftToReInitialisation() throws Exception {
        // The contents server fails once (not retried); the cloud server's 500 with a retry code is retried.
        server.failNext("/cms/contents", 500, "");
        server.failNext("/ccs/services", 500, "{\"code\":1001,\"message\":\"busy\"}");
        boot();
        // With the contents request failed, start-up reports networkInitialized false, yet the
        // cloud service list is still served after its retry.
        assertFalse(new JSONObject(ok("startApplication", "{}")).getBoolean("networkInitialized"));
        assertEquals("0001", new JSONArray(ok("getCloudServiceList", "{}")).getJSONObject(0).getString("sid"));
        // errorlibccs must be empty, so the retried cloud failure leaves no stored error.
        assertEquals("", EppPreferences.getPreferences("errorlibccs", activity));
        // The exact answer text, spacing included, is compared, so any change in its formatting
        // breaks this test.
        assertEquals("{ \"networkInitialized\" : true}", ok("reInitalizeNetwork", "{}"));
    }
}
