/*
 * Tests drive the editor's bridge by sending "EPPDesktop <action> [message]" strings through a
 * WebUiConsole.Page and checking the text answers, which start with "OK " or "ERROR " followed by
 * the payload. Before every test a new page and activity are made, startApplication is called and
 * its background start-up work is awaited. Answers that carry JSON are parsed after substring(3)
 * drops the "OK " prefix. Dialogs are looked up by fragment tag after page.step(). Besides the
 * answers, tests check side effects: stored preferences, toasts, window flags, started intents,
 * analytics events and deleted folders.
 */
package canon.easyphotoprinteditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;
import webui.WebUiConsole;

/** The editor's plain jobs, through Cordova's bridge as the web UI calls them. */
@RunWith(RobolectricTestRunner.class)
public class EPPDesktopTest {
    /**
     * The page sends bridge messages through call, exec and await, and is stepped before UI state
     * is read; activity is the one it hosts.
     */
    private WebUiConsole.Page page;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // Console output goes to a stream that discards it, so the tests print nothing.
        page = new WebUiConsole.Page(new PrintStream(OutputStream.nullOutputStream()));
        activity = page.activity.get();
        // Only the OK prefix is checked here; the payload of this first start is tested in
        // versionLocaleAndStart.
        assertTrue(call("startApplication", "{}").startsWith("OK"));
        awaitStartUp(page);
    }

    /**
     * Start-up goes on in the background (locale, presets, notices, templates, the clean-up of unsaved work
     * folders). AsyncTask.execute runs tasks one after another, so a task queued behind it runs once it is over.
     */
    public static void awaitStartUp(WebUiConsole.Page page) throws Exception {
        // Steps once before queueing the marker task, so the start-up work is queued ahead of it.
        page.step();
        CountDownLatch done = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                done.countDown();
                return null;
            }
        }.execute();
        // Keeps stepping the page in 10 ms slices until the marker task has run; there is no upper
        // bound on the wait.
        while (!done.await(10, TimeUnit.MILLISECONDS)) {
            page.step();
        }
    }

    private String call(String action, String message) throws Exception {
        // The message is wrapped in a one-element JSON array; for example getPreferences with
        // {"key":"color"} sends EPPDesktop getPreferences ["{\"key\":\"color\"}"], and the call
        // waits with a limit of 20000.
        return page.call("EPPDesktop " + action + " " + new JSONArray().put(message), 20000);
    }

    private DialogFragment dialog(String tag) throws Exception {
        // Stepping first lets a dialog shown by the previous call be attached; the result is null
        // when no fragment has the tag.
        page.step();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void preferencesAreStoredAndReadBack() throws Exception {
        assertEquals("OK {}", call("setPreferences", "{\"key\":\"color\",\"value\":\"blue\"}"));
        assertEquals("OK blue", call("getPreferences", "{\"key\":\"color\"}"));
        // A key that was never set comes back as an empty string, not as a missing entry.
        JSONObject both = new JSONObject(call("getMultPreferences", "{\"keys\":[\"color\",\"unset\"]}").substring(3));
        assertEquals("blue", both.getString("color"));
        assertEquals("", both.getString("unset"));
        // A message without its key is answered with the unexpected-error code.
        String error = call("getPreferences", "{}");
        assertTrue(error, error.startsWith("ERROR") && error.contains("10010000"));
    }

    @Test
    public void versionLocaleAndStart() throws Exception {
        JSONObject version = new JSONObject(call("getVersion", "{}").substring(3));
        assertEquals("1.10.5", version.getString("version"));
        assertEquals("1100505", version.getString("versionCode"));
        JSONObject locale = new JSONObject(call("getLocale", "{}").substring(3));
        assertTrue(locale.has("locale") && locale.has("LANG") && locale.has("gengo"));
        // This is the second startApplication, after the one in start, so firstBoot is false.
        JSONObject started = new JSONObject(call("startApplication", "{}").substring(3));
        assertEquals(false, started.getBoolean("firstBoot"));
        assertTrue(started.has("networkInitialized") && started.has("inputImageRestrict"));
    }

    @Test
    public void eulaDialogStoresTheAgreement() throws Exception {
        assertEquals("OK {}", call("showConfirmPP", "{}"));
        DialogFragment pp = dialog("euladialog");
        assertEquals(activity.getString(R.string.OriginalStringIds_STR_1019),
                ((TextView) pp.getDialog().findViewById(R.id.eulaDialogTitle)).getText().toString());
        pp.dismiss();
        assertEquals("OK {}", call("showEulaDialog", "{}"));
        // Pressing Agree is what writes both preferences checked below.
        dialog("euladialog").getDialog().findViewById(R.id.eulaDialogButtonAgree).performClick();
        assertEquals("true", EppPreferences.getPreferences("isAgreedEula", activity));
        assertEquals(activity.getString(R.string.needAgreedEulaVersion),
                EppPreferences.getPreferences("lastAgreedEulaVersion", activity));
    }

    @Test
    public void alertAndConfirmDialogs() throws Exception {
        assertEquals("OK {}", call("showMessageAlert", "{\"params\":{\"data\":{\"message\":\"Saved\"}}}"));
        assertTrue(dialog("alertdialog").getDialog().isShowing());
        dialog("alertdialog").dismiss();
        // exec returns an id without waiting, because the answer only arrives once a button is
        // pressed; await collects it by that id.
        String id = page.exec("EPPDesktop showConfirmStandardDialog "
                + new JSONArray().put("{\"params\":{\"data\":{\"message\":\"Delete?\",\"buttons\":[\"No\",\"Yes\"]}}}"));
        AlertDialog confirm = (AlertDialog) dialog("alertdialog").getDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With buttons ["No","Yes"], the positive button answers result "1".
        assertEquals("OK { \"result\" : \"1\" }", page.await(id, 5000));
    }

    @Test
    public void aSharingAppNeedingANewerVersionAsksForTheUpdate() throws Exception {
        // The sharing app names the version it needs: 2.0 is newer than this 1.10.5.
        page.activity.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("canonijeppeditor://print?version=2.0")));
        assertEquals(activity.getString(R.string.OriginalStringIds_STR_0817),
                dialog("alertdialog").getArguments().getString("message"));
    }

    @Test
    public void plainJobsAnswerAsTheWebUiExpects() throws Exception {
        assertEquals("OK hello", call("showMessage", "hello"));
        // The toast is checked only after a step, once the call's UI work has run.
        page.step();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals("OK {}", call("log", "{\"level\":\"info\",\"message\":\"x\"}"));
        JSONObject hidden = new JSONObject(call("getHiddenInfo", "{}").substring(3));
        assertTrue(hidden.has("CPU") && hidden.has("RAM") && hidden.has("OS"));
        // The flag is given by its WindowManager constant name; the unknown name "X" below answers
        // ERROR with RESULT NOFLAG.
        assertEquals("OK {\"RESULT\":\"ADD\"}", call("addClearAndroidWindowFlag", "{\"action\":\"add\",\"flag\":\"FLAG_KEEP_SCREEN_ON\"}"));
        page.step();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("ERROR {\"RESULT\":\"NOFLAG\"}", call("addClearAndroidWindowFlag", "{\"action\":\"add\",\"flag\":\"X\"}"));
        assertTrue(call("loadResource", "{\"url\":\"/index.html\"}").contains("<html>"));
        // A missing resource still answers OK, with an empty payload.
        assertEquals("OK ", call("loadResource", "{\"url\":\"/missing.txt\"}"));
        new JSONObject(call("getFontList", "{}").substring(3)).getJSONArray("fontList");
        assertEquals("OK {\"invokeArg\":\"\"}", call("getInvokeArg", "{}"));
        assertEquals("true", new JSONObject(call("getSSID", "{}").substring(3)).getString("result"));
        assertEquals("OK {}", call("showManual", "{\"manualType\":\"manual_top\"}"));
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertTrue(manual.getDataString().startsWith(activity.getString(R.string.webManualUrl)));
    }

    @Test
    public void defaultFontSizeComesFromTheAsset() throws Exception {
        String size = call("getDefaultFontSize", "{\"paperSize\":\"A4\",\"paperOrientation\":\"Portrait\"}");
        assertEquals("OK {\"fontSize\":20.0}", size);
        // A paper size with no entry answers an empty object rather than an error.
        assertEquals("OK {}", call("getDefaultFontSize", "{\"paperSize\":\"none\",\"paperOrientation\":\"Portrait\"}"));
    }

    @Test
    public void firebaseEventsAreSentOnlyWhenCollectionIsAllowed() throws Exception {
        // Both preferences are set so that collection is allowed before the event is sent.
        call("setPreferences", "{\"key\":\"stopCollect\",\"value\":\"false\"}");
        call("setPreferences", "{\"key\":\"collectInforByFirebase\",\"value\":\"true\"}");
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        // The count is taken first, so the check below requires exactly one new event and reads it
        // at that index.
        int logged = analytics.loggedEvents.size();
        assertEquals("OK {}", call("sendFirebase", "{\"type\":\"screen\",\"screenName\":\"top\"}"));
        assertEquals(logged + 1, analytics.loggedEvents.size());
        assertEquals(FirebaseAnalytics.Event.SCREEN_VIEW, analytics.loggedEvents.get(logged).getKey());
        assertEquals("top", analytics.loggedEvents.get(logged).getValue().getString(FirebaseAnalytics.Param.SCREEN_NAME));
    }

    @Test
    public void printerDataCacheKeepsCapabilityAndSettings() throws Exception {
        assertEquals("OK {}", call("cacheCapability", "{\"printerId\":\"p1\",\"capability\":\"{\\\"a\\\":1}\"}"));
        JSONObject cached = new JSONObject(call("getCachedCapability", "{\"printerId\":\"p1\"}").substring(3));
        assertEquals("true", cached.getString("result"));
        assertEquals("OK {}", call("cacheAvailableSettingList", "{\"printerId\":\"p1\",\"availableSetting\":\"{}\"}"));
        assertEquals("true", new JSONObject(call("getCachedAvailableSettingList", "{\"printerId\":\"p1\"}").substring(3)).getString("result"));
        // Removing the cached data makes getCachedCapability answer result "false".
        assertEquals("OK {}", call("removeCachedPrintingData", "{\"printerId\":\"p1\"}"));
        assertEquals("false", new JSONObject(call("getCachedCapability", "{\"printerId\":\"p1\"}").substring(3)).getString("result"));
        // A printerId containing ".." is refused with an ERROR answer.
        assertTrue(call("cacheCapability", "{\"printerId\":\"../p1\",\"capability\":\"{}\"}").startsWith("ERROR"));
    }

    @Test
    public void terminateRemovesTheWorkingFolders() throws Exception {
        File temp = EppDataManager.getInstance().getTempDirectory();
        // The folder is made to exist first, so its absence afterwards can only come from
        // terminateApplication.
        assertTrue(temp.exists() || temp.mkdirs());
        page.exec("EPPDesktop terminateApplication " + new JSONArray().put("{}"));
        // exec does not wait for an answer, so the page is stepped before the folder is checked.
        page.step();
        assertFalse(temp.exists());
    }
}
