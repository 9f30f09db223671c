package canon.easyphotoprinteditor.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import canon.easyphotoprinteditor.DiscardConfirmDialogFragment;
import canon.easyphotoprinteditor.EppPreferences;
import jp.co.fenrovex.bsd.easyphotoprinteditor.R;
import server.StandInServer;
import webui.WebUiConsole;

/** The picker's cloud jobs against the server stand-in: terms, sign-in, albums, picking session, downloads. */
@RunWith(RobolectricTestRunner.class)
public class CloudPickerTest {
    private WebUiConsole.Page page;
    private Activity activity;

    @Before
    public void start() throws Exception {
        StandInServer.start();
        page = new WebUiConsole.Page(new PrintStream(OutputStream.nullOutputStream()));
        activity = page.activity.get();
        EppPreferences.setPreferences("eulaUpdateMode", "true", activity);
        EppPreferences.setPreferences("lastBoot", "1", activity);
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        assertTrue(page.call("EPPDesktop startApplication [\"{}\"]", 60000).contains("\"networkInitialized\":true"));
        // Signed out of every service, whatever an earlier test did.
        logout(page);
    }

    /** Logs out of every service, returning each sign-out tab when its page is done; gives the pages' URLs. */
    public static List<String> logout(WebUiConsole.Page page) throws Exception {
        String id = page.exec("EPPDesktop logoutCloudService [\"{}\"]");
        ShadowActivity activity = shadowOf(page.activity.get());
        List<String> pages = new ArrayList<>();
        String answer = null;
        for (long end = System.currentTimeMillis() + 30000; answer == null && System.currentTimeMillis() < end; ) {
            Intent tab = activity.getNextStartedActivity();
            if (tab != null) {
                activity.getNextStartedActivityForResult();     // the same tab, started for a result
                pages.add(browse(tab.getDataString()));
                activity.receiveResult(tab, Activity.RESULT_CANCELED, null);
            }
            answer = page.await(id, 100);
        }
        assertEquals("OK {}", answer);
        return pages;
    }

    private <T> T await(Supplier<T> what) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            page.step();
            T value = what.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out");
    }

    /** The browser: opens url and follows its redirects; returns the page it ends at (or the app's callback URL). */
    public static String browse(String url) throws Exception {
        while (url.startsWith("http")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 302) {
                assertEquals(url, 200, connection.getResponseCode());
                break;
            }
            url = connection.getHeaderField("Location");
        }
        return url;
    }

    /** Starts the picker the web UI asks for and returns it with the callback id. */
    private ActivityController<ImagePickerActivity> picker(String action, String message, String[] id) throws Exception {
        id[0] = page.exec("EPPDesktop " + action + " " + new JSONArray().put(message));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ImagePickerActivity.class, intent).setup();
    }

    /** Taps a cloud service on the service list and agrees to the services' terms; returns how many are listed. */
    private int openCloudService(ImagePickerActivity picker, int position) throws Exception {
        ServiceSelectFragment services = (ServiceSelectFragment) await(() ->
                picker.getSupportFragmentManager().findFragmentByTag("content"));
        AbsListView cloud = await(() -> services.getView().findViewById(R.id.cloud_service_list));
        cloud.performItemClick(null, position, position);
        await(() -> (DialogFragment) picker.getFragmentManager().findFragmentByTag(EPPEulaServiceDialogFragment.TAG_EULA_SERVICE_DIALOG))
                .getDialog().findViewById(R.id.eulaServiceDialogButtonAgree).performClick();
        assertEquals("true", EppPreferences.getPreferences("isAgreedEulaService", picker));
        return cloud.getAdapter().getCount();
    }

    @Test
    public void cloudAlbumImagesAreDownloadedForTheWebUi() throws Exception {
        String[] id = new String[1];
        ActivityController<ImagePickerActivity> controller = picker("showImagePicker", "{\"photoCount\":2,\"maxCount\":2}", id);
        ImagePickerActivity picker = controller.get();
        assertEquals(2, openCloudService(picker, 0));
        signedIn(controller, await(() -> opened(picker)));

        RecyclerView list = await(() -> (RecyclerView) picker.findViewById(R.id.contents_list));
        click(list, R.id.albumItem_layout, "Holiday");
        click(list, R.id.imageitem_layout, null);
        picker.findViewById(R.id.right_button).performClick();
        await(picker::isFinishing);
        JSONArray files = new JSONObject(result(controller, id[0]).substring(3)).getJSONArray("selected");
        assertEquals(2, files.length());
        assertTrue(new File(files.getString(0)).length() > 0);
    }

    @Test
    public void pickingSessionPhotosAreDownloadedForTheWebUi() throws Exception {
        String[] id = new String[1];
        ActivityController<ImagePickerActivity> controller = picker("showImagePicker", "{\"photoCount\":1,\"maxCount\":1}", id);
        ImagePickerActivity picker = controller.get();
        pick(controller);
        picker.findViewById(R.id.right_button).performClick();
        await(picker::isFinishing);
        JSONArray files = new JSONObject(result(controller, id[0]).substring(3)).getJSONArray("selected");
        assertEquals(1, files.length());
        assertTrue(files.getString(0).contains("park.jpg"));
    }

    /** Signs in to the picking-session service and picks its photos in the browser; the picker then holds them. */
    private void pick(ActivityController<ImagePickerActivity> controller) throws Exception {
        ImagePickerActivity picker = controller.get();
        openCloudService(picker, 1);
        // The guide to the picking session comes next.
        await(() -> guideOk(picker)).performClick();
        signedIn(controller, await(() -> opened(picker)));

        // The picking session runs in NetworkService; the browser shows the service's picker, where the user picks.
        Intent session = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Robolectric.buildService(NetworkService.class, session).create().startCommand(0, 1);
        browse(await(() -> opened(picker)).getDataString());
        Intent complete = await(() -> opened(picker));
        assertEquals("canonijeppeditor://pickupphotocomplete", complete.getDataString());
        controller.newIntent(complete);
        await(() -> picker.findViewById(R.id.right_button).isEnabled());
    }

    @Test
    public void leavingThePickedPhotosAsksToDiscardThem() throws Exception {
        ActivityController<ImagePickerActivity> controller = picker("showImagePicker", "{\"photoCount\":1,\"maxCount\":1}", new String[1]);
        ImagePickerActivity picker = controller.get();
        pick(controller);
        picker.onBackPressed();
        discard(picker, R.id.dialogButtonDisagree);
        assertTrue(picker.getContentFragment() instanceof AlbumSelectFragment);
        assertEquals(1, picker.getNumOfSelectedImages());
        picker.onBackPressed();
        discard(picker, R.id.dialogButtonAgree);
        await(() -> picker.getContentFragment() instanceof ServiceSelectFragment);
        assertEquals(0, picker.getNumOfSelectedImages());
        assertEquals(picker.getString(R.string.OriginalStringIds_STR_0109),
                ((TextView) picker.findViewById(R.id.title_textView)).getText().toString());
        // The list's icons load in the background; the test ends once they are in.
        AbsListView cloud = picker.findViewById(R.id.cloud_service_list);
        await(() -> cloud.getChildCount() == 2
                && ((ImageView) cloud.getChildAt(1).findViewById(R.id.serviceicon)).getDrawable() != null);
    }

    /** Presses a button of the discard confirmation, which must be showing. */
    private void discard(ImagePickerActivity picker, int button) throws Exception {
        DialogFragment dialog = await(() -> (DialogFragment) picker.getFragmentManager()
                .findFragmentByTag(DiscardConfirmDialogFragment.TAG_DISCARD_CONFIRM_DIALOG));
        dialog.getDialog().findViewById(button).performClick();
        page.step();
        assertTrue(dialog.isRemoving() || !dialog.isAdded());
    }

    /** The next page or screen the app opened with a URL. */
    private static Intent opened(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getData() != null ? intent : opened(activity);
    }

    private static View guideOk(ImagePickerActivity picker) {
        android.app.Fragment guide = picker.getFragmentManager()
                .findFragmentByTag(EPPGooglePhotoServiceDialogFragment.TAG_GOOGLE_PHOTO_SERVICE_DIALOG);
        return guide == null ? null : ((DialogFragment) guide).getDialog().findViewById(R.id.googlePhotoServiceDialogButtonOk);
    }

    @Test
    public void workStorageImportsAWorkFromTheCloud() throws Exception {
        String[] id = new String[1];
        ActivityController<ImagePickerActivity> controller = works("showImportDialog", "{\"params\":{\"maxCount\":1}}", id);
        ImagePickerActivity picker = controller.get();
        click(picker.findViewById(R.id.work_contents_list), R.id.work_layout, null);
        picker.findViewById(R.id.right_button).performClick();
        await(picker::isFinishing);
        JSONArray files = new JSONObject(result(controller, id[0]).substring(3)).getJSONArray("selected");
        assertEquals(1, files.length());
        assertTrue(files.getString(0).endsWith(".eppa") && new File(files.getString(0)).length() > 0);
    }

    /** Opens work storage on its first cloud service, agreeing to the terms and signing in, and checks the works listed. */
    private ActivityController<ImagePickerActivity> works(String action, String message, String[] id) throws Exception {
        ActivityController<ImagePickerActivity> controller = picker(action, message, id);
        ImagePickerActivity picker = controller.get();
        AbsListView services = await(() -> (AbsListView) picker.findViewById(R.id.cloud_service_list));
        services.performItemClick(null, 0, 0);
        await(() -> (DialogFragment) picker.getFragmentManager().findFragmentByTag("eulaservicedialog"))
                .getDialog().findViewById(R.id.eulaServiceDialogButtonAgree).performClick();
        signedIn(controller, await(() -> opened(picker)));
        RecyclerView works = await(() -> (RecyclerView) picker.findViewById(R.id.work_contents_list));
        // The service holds an album folder of photos and a work: the folder and the work are listed.
        await(() -> works.findViewById(R.id.work_textView));
        assertEquals("Holiday", ((TextView) works.findViewById(R.id.albumname)).getText().toString());
        assertEquals("poster.eppa", ((TextView) works.findViewById(R.id.work_textView)).getText().toString());
        return controller;
    }

    @Test
    public void workStorageExportOpensTheCloudWorkList() throws Exception {
        String[] id = new String[1];
        ActivityController<ImagePickerActivity> controller = works("showExportDialog", "{}", id);
        ImagePickerActivity picker = controller.get();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.exportFolder_Button).getVisibility());
        // Works are not picked for export.
        click(picker.findViewById(R.id.work_contents_list), R.id.work_layout, null);
        assertEquals(0, picker.getNumOfSelectedImages());
        Button export = picker.findViewById(R.id.right_button);
        assertEquals(picker.getString(R.string.OriginalStringIds_STR_0126), export.getText().toString());
        export.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(picker::isFinishing);
        assertEquals("OK {}", result(controller, id[0]));
    }

    /** The browser ends at the app's callback page, which comes back to the picker through CloudAuthReceiveActivity. */
    private void signedIn(ActivityController<ImagePickerActivity> controller, Intent browser) throws Exception {
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(browse(browser.getDataString())));
        Activity receiver = Robolectric.buildActivity(CloudAuthReceiveActivity.class, callback).setup().get();
        // The browser covered the picker until then.
        controller.pause().newIntent(shadowOf(receiver).getNextStartedActivity()).resume();
    }

    /** Clicks every row with the given view id (or only the one showing text) once the list shows such rows. */
    private void click(RecyclerView list, int rowId, String text) throws Exception {
        await(() -> list.findViewById(rowId));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(rowId);
            if (row != null && (text == null || text.equals(((TextView) row.findViewById(R.id.albumname)).getText().toString()))) {
                row.performClick();
                page.step();
            }
        }
    }

    /** Hands the picker's result to the app, as Android does when it finishes, and returns the web UI's answer. */
    private String result(ActivityController<ImagePickerActivity> controller, String id) throws Exception {
        ShadowActivity picker = shadowOf(controller.get());
        shadowOf(activity).receiveResult(controller.getIntent(), picker.getResultCode(), picker.getResultIntent());
        return page.await(id, 30000);
    }
}
