/*
 * Drives the picker and work-storage screens end to end under Robolectric. Each test sends an
 * EPPDesktop action through the console page, takes the intent the editor started for a result,
 * and builds ImagePickerActivity from that same intent. It then taps through the screen's
 * fragments and hands the picker's result code and intent back to the editor, so the console
 * yields the callback text the web UI would get. Local images come from a MediaStore provider
 * registered before each test and filled by image(). open() sets picker and started, which the
 * row, alert and answer helpers all read, so it must run first. Waiting is done by polling with
 * page.step(), which lets posted work on the main looper run.
 */
package canon.easyphotoprinteditor.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import canon.easyphotoprinteditor.EPPDesktopTest;
import canon.easyphotoprinteditor.ReSelectImageDialogFragment;
import canon.easyphotoprinteditor.workstorage.StorageServiceSelectFragment;
import jp.co.fenrovex.bsd.easyphotoprinteditor.R;
import mediastore.MediaStoreProvider;
import webui.WebUiConsole;

/** The picker and work storage screens, opened through the bridge as the web UI opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class ImagePickerActivityTest {
    /**
     * Console page whose activity is the editor hosting the bridge; exec, await and step all go
     * through it.
     */
    private WebUiConsole.Page page;
    private Activity editor;
    /**
     * The intent the editor launched for a result, kept so answer() can return the result against
     * that same request.
     */
    private Intent started;
    private ImagePickerActivity picker;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the picker's media queries are allowed without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Registering the provider under MediaStore.AUTHORITY makes the content resolver's inserts
        // and the picker's queries reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        page = new WebUiConsole.Page(new PrintStream(OutputStream.nullOutputStream()));
        editor = page.activity.get();
    }

    /**
     * Writes a blank 40 x 30 image into the app's external Pictures folder and inserts a
     * MediaStore row whose DATA points at it. A name ending in png gives PNG and image/png; any
     * other name is written as JPEG. folder is stored as RELATIVE_PATH and modified as
     * DATE_MODIFIED.
     */
    private void image(String folder, String name, long modified) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), name.endsWith("png") ? "png" : "jpg", file);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        row.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith("png") ? "image/png" : "image/jpeg");
        row.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        editor.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** Runs an action whose answer comes when the screen it opens returns; opens that screen. */
    private String open(String action, String message) throws Exception {
        // exec returns the callback id at once; the answer only arrives after the picker finishes
        // and its result is handed back.
        String id = page.exec("EPPDesktop " + action + " " + new JSONArray().put(message));
        started = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Robolectric records started activities without launching them, so the picker is built
        // here from the captured intent; setup() takes it through create, start and resume.
        picker = Robolectric.buildActivity(ImagePickerActivity.class, started).setup().get();
        // The screen's service list comes from AsyncTask's serial executor, behind the start-up task (whose
        // servers are unreachable here).
        EPPDesktopTest.awaitStartUp(page);
        return id;
    }

    private void until(BooleanSupplier done) throws Exception {
        // Checks a 10 second deadline before each step, so a condition that never holds fails with
        // "timed out" instead of hanging the run.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            page.step();
        }
    }

    private Fragment content() {
        return picker.getContentFragment();
    }

    private RecyclerView rows() {
        return picker.findViewById(R.id.contents_list);
    }

    private void click(int row, int id) throws Exception {
        // RecyclerView binds rows lazily, so this waits until a view holder exists for that
        // adapter position before clicking its child view, then steps so the click's handlers run.
        until(() -> rows().findViewHolderForAdapterPosition(row) != null);
        rows().findViewHolderForAdapterPosition(row).itemView.findViewById(id).performClick();
        page.step();
    }

    /** Hands the finished screen's result back to the editor and returns the editor's answer. */
    private String answer(String id) throws Exception {
        // Waits for the picker to finish, then delivers its result code and intent against
        // started, because Robolectric does not pass results back on its own. It then waits up to
        // 5 s for the callback.
        until(picker::isFinishing);
        shadowOf(editor).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return page.await(id, 5000);
    }

    private DialogFragment alert() {
        // The support-library alert the picker shows when a tap is refused; the tests check its
        // "message" argument.
        return (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("image-alert");
    }

    /** Puts images in two folders and opens the picker on its service list. */
    private String services(String message) throws Exception {
        // Three images in DCIM/Camera and one in Pictures/Trip, so the local service shows two
        // albums and Camera holds three images.
        image("DCIM/Camera/", "a.jpg", 3);
        image("DCIM/Camera/", "b.jpg", 2);
        image("DCIM/Camera/", "c.png", 1);
        image("Pictures/Trip/", "d.png", 1);
        String id = open("showImagePicker", message);
        until(() -> content() instanceof ServiceSelectFragment);
        return id;
    }

    /** From the service list through the local service to the first album's images. */
    private void album() throws Exception {
        AbsListView local = picker.findViewById(R.id.local_service_list);
        // Exactly one local service is expected, labelled with string STR_0113.
        assertEquals(1, local.getCount());
        assertEquals(picker.getString(R.string.OriginalStringIds_STR_0113), local.getItemAtPosition(0).toString());
        local.performItemClick(null, 0, 0);
        // Album section, Camera, Trip.
        until(() -> content() instanceof AlbumSelectFragment && rows().getAdapter() != null
                && rows().getAdapter().getItemCount() == 3);
        // Camera is listed before Trip, so adapter position 1 (after the section row at 0) opens
        // Camera.
        assertEquals("Camera", picker.getAlbums().get(0).getAlbumName());
        assertEquals("Trip", picker.getAlbums().get(1).getAlbumName());
        click(1, R.id.albumItem_layout);
        // Image section, a, b, c.
        until(() -> rows().getAdapter().getItemCount() == 4);
    }

    @Test
    public void picksTwoLocalImages() throws Exception {
        // maxCount 2: row 1 selects a.jpg, and the zoom pager's item 1 selects b.jpg. With two
        // selected, tapping row 3 (c.png) raises the limit alert naming 2, and the answer lists
        // only rows 1 and 2.
        String id = services("{\"maxCount\":2,\"photoCount\":2}");
        album();
        click(1, R.id.imageitem_layout);
        click(1, R.id.zoom);
        assertTrue(content() instanceof ZoomImageFragment);
        ((ViewPager) picker.findViewById(R.id.pager)).setCurrentItem(1);
        page.step();
        picker.findViewById(R.id.select_mark).performClick();
        assertEquals(R.drawable.ic_selected44_on_mark_normal, picker.findViewById(R.id.select_mark).getTag());
        picker.findViewById(R.id.close_button).performClick();
        page.step();
        click(3, R.id.imageitem_layout);
        assertEquals(picker.getString(R.string.OriginalStringIds_STR_0887, 2), alert().requireArguments().getString("message"));
        alert().dismiss();
        picker.findViewById(R.id.right_button).performClick();
        assertEquals("OK {\"isBulkImage\":false,\"selected\":[\"content:\\/\\/media\\/external\\/images\\/media\\/1\","
                + "\"content:\\/\\/media\\/external\\/images\\/media\\/2\"]}", answer(id));
    }

    @Test
    public void bulkChoiceAndReSelectConfirmation() throws Exception {
        // showBulkImageCheck starts the bulk box checked, and checkReSelect adds the confirmation
        // that must be agreed to before the picker returns.
        String id = services("{\"maxCount\":3,\"showBulkImageCheck\":2,\"checkReSelect\":true}");
        assertTrue(((CheckBox) picker.findViewById(R.id.bulkImage_checkBox)).isChecked());
        assertEquals(picker.getString(R.string.OriginalStringIds_STR_0936),
                ((TextView) picker.findViewById(R.id.textView_for_checkBox)).getText().toString());
        album();
        click(1, R.id.imageitem_layout);
        click(2, R.id.imageitem_layout);
        // A bulk choice takes one image.
        assertEquals(picker.getString(R.string.OriginalStringIds_STR_0887, 1), alert().requireArguments().getString("message"));
        alert().dismiss();
        picker.findViewById(R.id.right_button).performClick();
        page.step();
        // This confirmation is a framework android.app DialogFragment found through
        // getFragmentManager, unlike the support-library alert above.
        android.app.DialogFragment confirm = (android.app.DialogFragment) picker.getFragmentManager()
                .findFragmentByTag(ReSelectImageDialogFragment.TAG_RESELECT_IMAGE_DIALOG);
        confirm.getDialog().findViewById(R.id.dialogButtonAgree).performClick();
        assertEquals("OK {\"isBulkImage\":true,\"selected\":[\"content:\\/\\/media\\/external\\/images\\/media\\/1\"]}", answer(id));
    }

    @Test
    public void backLeavesWithNoImages() throws Exception {
        String id = services("{}");
        album();
        // The first back press returns from the album list to the service list; the second leaves
        // the picker with an empty answer.
        picker.onBackPressed();
        until(() -> content() instanceof ServiceSelectFragment);
        picker.onBackPressed();
        assertEquals("OK []", answer(id));
    }

    @Test
    public void anUnreadableImageIsReportedBroken() throws Exception {
        String id = services("{}");
        // The MediaStore row stays but its file is gone, so a.jpg is still listed and selectable
        // while reading it fails. The answer must be an ERROR containing 7330.
        assertTrue(new File(picker.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "a.jpg").delete());
        album();
        click(1, R.id.imageitem_layout);
        picker.findViewById(R.id.right_button).performClick();
        String error = answer(id);
        assertTrue(error, error.startsWith("ERROR") && error.contains("7330"));
    }

    @Test
    public void importListsTheDiscLabelWorks() throws Exception {
        // Builds the export folder of the sibling package by swapping the package name in this
        // app's eppeditor_export path, and puts one work there for the import list to find.
        File dlp = new File(new File(editor.getExternalFilesDir(null), "eppeditor_export").getPath()
                .replace("jp.co.fenrovex.bsd.easyphotoprinteditor", "jp.co.fenrovex.bsd.disclabelprint"));
        assertTrue(dlp.mkdirs() && new File(dlp, "w1.eppa").createNewFile());
        String id = open("showImportDialog", "{\"params\":{}}");
        until(() -> content() instanceof StorageServiceSelectFragment);
        AbsListView list = picker.findViewById(R.id.cloud_service_list);
        // No cloud service here: the error row, the header and the import row.
        assertEquals(3, list.getCount());
        // Position 2 is the import row. JSON escapes each slash, so the expected path has every /
        // written as \/.
        list.performItemClick(null, 2, 2);
        assertEquals("OK {\"selected\":[\"" + new File(dlp, "w1.eppa").getPath().replace("/", "\\/") + "\"]}", answer(id));
    }

    @Test
    public void exportOpensTheWorkStorageList() throws Exception {
        String id = open("showExportDialog", "{}");
        until(() -> content() instanceof StorageServiceSelectFragment);
        assertEquals(picker.getString(R.string.OriginalStringIds_STR_0907),
                ((TextView) picker.findViewById(R.id.title_textView)).getText().toString());
        picker.onBackPressed();
        // Backing out of the export list answers with an empty selected array, not a bare empty
        // list.
        assertEquals("OK {\"selected\":[]}", answer(id));
    }
}
