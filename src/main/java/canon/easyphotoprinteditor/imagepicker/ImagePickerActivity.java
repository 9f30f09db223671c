/*
 * Runs the image and work-data picker screen. It first lists services, then albums and images
 * either from device storage through MediaStore or from cloud services through CloudConnect. The
 * user selects images up to a limit, and their content URIs or downloaded file paths go back to
 * the caller through setResult. Screens are fragments held one at a time under the content tag,
 * and they call back into this activity through the listener interfaces it implements, sharing
 * mAlbums, mImages, mSelectedImageList and the breadcrumb in mLastFolderInfoList. Listing and
 * downloading run in AsyncTask workers that report on the main thread; errors raised while the
 * activity is paused are held until onResume.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import canon.easyphotoprinteditor.AsyncTask;
import canon.easyphotoprinteditor.CloudConnect;
import canon.easyphotoprinteditor.DiscardConfirmDialogFragment;
import canon.easyphotoprinteditor.EPPLog;
import canon.easyphotoprinteditor.EppDataManager;
import canon.easyphotoprinteditor.EppPreferences;
import canon.easyphotoprinteditor.ReSelectImageDialogFragment;
import canon.easyphotoprinteditor.workstorage.StorageServiceSelectFragment;
import canon.easyphotoprinteditor.workstorage.WorkSelectFragment;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import jp.co.fenrovex.bsd.easyphotoprinteditor.EPPActivity;
import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

import okhttp3.OkHttpClient;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePickerActivity extends AppCompatActivity implements ServiceSelectFragment.ServiceSelectFragmentLister, StorageServiceSelectFragment.StorageServiceSelectFragmentLister, WorkSelectFragment.WorkSelectFragmentLister, AlbumSelectFragment.AlbumSelectFragmentLister, ZoomImageFragment.ZoomImageFragmentLister, ZoomImagePageFragment.ZoomImagePageFragmentListener {

    /**
     * Compared with mCurrentServiceID throughout to choose MediaStore queries instead of
     * CloudConnect calls. Apart from a null id, the local service is the only one whose breadcrumb
     * is loaded from and saved to preferences.
     */
    public static final String SERVICE_ID_LOCAL = "local";
    /**
     * Service id that takes the NetworkService and broadcast path in getCloudContents instead of
     * paged getCloudDataList calls. It also asks for discard confirmation before leaving a folder
     * or the picker, and counts two leading list rows instead of one when there are no albums.
     */
    public static final String SERVICE_ID_GOOGLE_PHOTO = "000x";

    /**
     * Values of functionType, read from the functionType extra. Type 1 starts on
     * ServiceSelectFragment and opens AlbumSelectFragment. Types 2 and 3 start on
     * StorageServiceSelectFragment and open WorkSelectFragment.
     */
    public static final int FUNCTION_TYPE_IMAGE_PICKER = 1;
    public static final int FUNCTION_TYPE_WORK_STORAGE_IMPORT = 2;
    public static final int FUNCTION_TYPE_WORK_STORAGE_EXPORT = 3;

    /**
     * Result codes passed to setResult. The AsyncTask workers also use OK, CANCEL and ERROR as
     * their own return values to tell onPostExecute which branch to take. BROKEN is returned only
     * when a chosen local image has no name or a non-positive size.
     */
    public static final int IMAGE_PICKER_RESULT_OK = 1;
    public static final int IMAGE_PICKER_RESULT_CANCEL = 2;
    public static final int IMAGE_PICKER_RESULT_BROKEN = 3;
    public static final int IMAGE_PICKER_RESULT_ERROR = 99;

    /**
     * The current service id is appended to this prefix to form the preference key, so the local
     * service uses lastFolderInfo.local and a null id gives lastFolderInfo.null through string
     * concatenation.
     */
    public static final String PREFERENCE_STR_LAST_FOLDER_INFO = "lastFolderInfo.";

    /**
     * Keys of the extras read from the launching intent in onCreate, each with the default given
     * there.
     */
    private static final String IS_RE_SELECT_IMAGE = "reSelectImage";
    private static final String INTENT_STR_IMPORT_TARGET = "target";
    private static final String INTENT_STR_ACTIVITY_LAYOUT_TYPE = "functionType";
    private static final String INTENT_STR_NEEDS_CHECK_MAX = "needCheckMax";
    private static final String INTENT_STR_MAX_COUNT = "maxCount";
    private static final String INTENT_STR_PHOTO_COUNT = "photoCount";
    private static final String INTENT_STR_SHOW_BULK_IMAGE_CHECK = "showBulkImageCheck";
    private static final String INTENT_STR_FROM_WORKEDIT = "fromWorkEdit";
    private static final String INTENT_STR_HAS_PERMISSION = "hasPermission";

    private static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
    private static final String MIME_TYPE_IMAGE_PNG = "image/png";
    private static final String MIME_TYPE_IMAGE_HEIF = "image/heif";
    private static final String MIME_TYPE_IMAGE_HEIC = "image/heic";

    /**
     * Each value fills one MIME_TYPE = ? placeholder in the MediaStore selections. The two-type
     * list is used before P, and the four-type list adds HEIF and HEIC from P on, so the number of
     * placeholders must match the list chosen.
     */
    private static final String[] SELECTION_MIMES = new String[]{
            MIME_TYPE_IMAGE_JPEG,
            MIME_TYPE_IMAGE_PNG
    };
    private static final String[] SELECTION_MIMES_P = new String[]{
            MIME_TYPE_IMAGE_JPEG,
            MIME_TYPE_IMAGE_PNG,
            MIME_TYPE_IMAGE_HEIF,
            MIME_TYPE_IMAGE_HEIC
    };
    private static final String VOLUME_NAME = "volume_name";
    private static final String RELATIVE_PATH = "relative_path";

    /**
     * apiResultReceiver starts this deep link to bring the running picker back to the front.
     * onNewIntent excludes it from the authorize-callback check, so it only releases the waiting
     * worker.
     */
    final String PICK_UP_PHOTO_COMPLETE_URL = "canonijeppeditor://pickupphotocomplete";

    /**
     * Negative sentinels passed to onBreadcrumbsButtonSelected in place of a breadcrumb index. -1
     * goes back to the service list, and -2 lists the top level of the current service with an
     * empty entry id.
     */
    private static final int IMAGE_SELECTION_BUTTON_TAG = -1;
    private static final int HOME_BUTTON_TAG = -2;

    /**
     * Static, so it is shared by every instance of this activity. onServiceSelected sets it, and
     * almost every branch between local and cloud handling reads it.
     */
    protected static String mCurrentServiceID;
    /**
     * Albums and images of the folder being shown. getContents clears both on page 1, and cloud
     * pages after the first are appended to them.
     */
    protected List<AlbumInfo> mAlbums;
    protected List<ImageInfo> mImages;

    private String mCurrentServiceName;
    private String target;
    private int functionType = FUNCTION_TYPE_IMAGE_PICKER;
    private boolean needCheckMax = true;
    private int photoCount = 0;
    private int maxCount = 1;
    /**
     * Bulk-image check mode passed in by the caller. setBulkImage overwrites it with 2 when bulk
     * mode is turned on and 3 when it is turned off.
     */
    private int nShowBulkImage = 0;
    private boolean fromWorkEdit = false;
    private boolean hasPermission = true;
    /**
     * While true, getMaxCount and getPhotoSlotCount both report 1, whatever counts the caller
     * passed.
     */
    private boolean isBulkImage = false;
    /**
     * Set when an authorize callback URI carries status, or code, equal to 200. onResume then
     * opens the album or work list and clears the flag.
     */
    private boolean isAuthorized = false;
    /**
     * Gate polled by waitInitialize. startNetworkService clears it and any onNewIntent sets it,
     * which releases a worker blocked in getData.
     */
    private boolean isPickerContent = false;
    /**
     * Set by onResume when the user comes back while a picker request is still polling with no
     * result. getCloudContents then treats a null list as success with empty results instead of an
     * error.
     */
    private boolean isGooglePickerResume = false;
    /**
     * True from startNetworkService until apiResultReceiver handles a result. onResume reads it to
     * decide whether to stop NetworkService.
     */
    private boolean isPollingGetGooglePicker = false;
    private boolean isReSelectImage = false;
    /**
     * Latest result map from apiResultReceiver, or null until one arrives. getData returns it to
     * the cloud worker, and backToServicesList checks it.
     */
    private Map mImageList;
    /**
     * Set by either receiver on an error broadcast. A failed getCloudContents without retry then
     * shows showMessageDialog for errorCodeGooglePhoto instead of going to onError, and clears the
     * flag.
     */
    private boolean isErrorGooglePhotoService = false;
    private int errorCodeGooglePhoto;

    /**
     * Breadcrumb from the top level down, one map per folder with the keys name, entryId and
     * volume. onAlbumSelected appends to it and onBreadcrumbsButtonSelected cuts it back.
     */
    private List<Map<String, String>> mLastFolderInfoList;

    /**
     * Images the user has checked, in selection order. done returns at most getMaxCount of them
     * from the front.
     */
    private List<ImageInfo> mSelectedImageList = new ArrayList<>();
    private View actionBarView = null;
    /**
     * Image shown in the zoom view. It is the target of onSelectImage, and its pending bitmap
     * download is canceled whenever it is replaced or the zoom closes.
     */
    private ImageInfo mCurrentLargeDisplayImage;
    /**
     * Index among the images of the page in the zoom pager, set through setCurrentPage.
     * getCurrentPage turns it back into a list adapter position.
     */
    private int mCurrentLargeImageIndex = 0;

    /**
     * Service list loaded in onCreate. It is read through getServiceList.
     */
    public List mServiceList = null;

    /**
     * Static flag kept by onResume and onPause. onError reads it to decide whether to act now or
     * defer until the next onResume.
     */
    private static boolean isResumed;

    /**
     * Handles the three local broadcasts registered in onCreate. An API result fills mImageList
     * and brings this activity forward, a custom-tab action opens the given URL, and an error
     * action records the error code.
     */
    private final BroadcastReceiver apiResultReceiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(final Context context, final Intent intent) {

            if ("canon.easyphotoprinteditor.ACTION_API_RESULT".equals(intent.getAction())) {
                // Cleared first, so a result without a paging map leaves mImageList null.
                // getCloudContents treats that as no data.
                mImageList = null;
                Serializable serializable = intent.getSerializableExtra("result_data");
                if (serializable instanceof Map) {
                    Map responseMap = (Map) serializable;
                    Map paging = (Map) responseMap.get("paging");
                    if (paging != null) {
                        if (paging != null) {
                            // A non-null nextToken becomes hasNextPage true. getCloudContents
                            // reads only that flag and never the token itself.
                            String nextToken = (String) paging.get("nextToken");
                            if (nextToken != null) {
                                responseMap.put("hasNextPage", true);
                            } else {
                                responseMap.put("hasNextPage", false);
                            }
                        }
                        // The children are copied into a new ArrayList and put back, so the value
                        // is an ArrayList, which is the type getCloudContents casts it to.
                        List<Map<String, String>> childrenList = new ArrayList<Map<String, String>>();
                        List<Map<String, String>> responseList = (List<Map<String,String>>)responseMap.get("children");
                        if (responseList != null) {
                            for (int i = 0; i < responseList.size(); i++) {
                                childrenList.add(responseList.get(i));
                            }
                            responseMap.put("children", childrenList);
                        }

                        mImageList = responseMap;
                    }
                }
                // Return to this picker through the completion URL.
                Intent activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PICK_UP_PHOTO_COMPLETE_URL));
                // CLEAR_TOP with SINGLE_TOP makes the existing instance receive the intent in
                // onNewIntent. That sets isPickerContent and releases the worker blocked in
                // getData.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(activityIntent);
                // Polling ends here, so a later onResume does not send STOP_SERVICE for this
                // request.
                isPollingGetGooglePicker = false;

            } else if ("canon.easyphotoprinteditor.ACTION_CUSTOM_TAB".equals(intent.getAction())) {
                // The URL carried by the broadcast goes to CloudConnect.showGoogleFilePicker
                // through openCustomTab.
                String customTabUri = intent.getStringExtra("url");
                openCustomTab(customTabUri);
            } else if ("canon.easyphotoprinteditor.ACTION_ERROR_DIALOG".equals(intent.getAction())) {
                isErrorGooglePhotoService = true;
                // -1 when the broadcast has no error_code. showMessageDialog maps any unknown
                // code, including -1, to the general message.
                errorCodeGooglePhoto = intent.getIntExtra("error_code", -1);
            }
        }
    };

    /**
     * Records the same error state as the ACTION_ERROR_DIALOG branch above, but for the separate
     * PICKER_ERROR broadcast.
     */
    private BroadcastReceiver pickerErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isErrorGooglePhotoService = true;
            errorCodeGooglePhoto = intent.getIntExtra("error_code", -1);
        }
    };

    /**
     * Time in milliseconds of the last tap accepted by canFolderSelect. Zero means the next tap is
     * accepted at once.
     */
    private long lastFolderSelectTime = 0;

    /**
     * Reads the launch extras, builds the action bar and the layout, then loads the service list
     * and adds the first content fragment.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EPPLog.i("ImagePickerActivity onCreate.");
        // A restore after the process was killed finishes at once, so none of the picker's field
        // state is rebuilt from the saved bundle.
        if (savedInstanceState != null) {
            EPPLog.i("ImagePickerActivity onCreate. restart from OS. finish");
            finish();
            return;
        }
        IntentFilter apiResultFilter = new IntentFilter();
        apiResultFilter.addAction("canon.easyphotoprinteditor.ACTION_API_RESULT");
        apiResultFilter.addAction("canon.easyphotoprinteditor.ACTION_CUSTOM_TAB");
        apiResultFilter.addAction("canon.easyphotoprinteditor.ACTION_ERROR_DIALOG");
        // onDestroy unregisters both receivers. That also covers the ACTION_VIEW path below, which
        // finishes right after registering them.
        LocalBroadcastManager.getInstance(this).registerReceiver(apiResultReceiver, apiResultFilter);

        LocalBroadcastManager.getInstance(this).registerReceiver(pickerErrorReceiver, new IntentFilter("canon.easyphotoprinteditor.PICKER_ERROR"));
        // An authorize callback that started a new instance: hand over to EPPActivity.
        Intent intent = getIntent();
        // A launch by an authorize callback reads status, or code when status is missing; 200 sets
        // isAuthorized on this instance. Whatever the status, this instance then forwards to
        // EPPActivity and finishes.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            EPPLog.i("authorize callback to onCreate. may be invalid launch sequesce. ");
            String status;
            Uri data = intent.getData();
            if (data != null) {
                status = data.getQueryParameter("status");
                if (status == null) {
                    status = data.getQueryParameter("code");
                }

                if ("200".equals(status)) {
                    isAuthorized = true;
                } else {
                    EPPLog.d("authorize callback status invalid. status=" + status);
                }
            }
            Intent newIntent = new Intent(this, EPPActivity.class);
            // CLEAR_TOP brings an existing EPPActivity to the top of the task and removes the
            // activities above it.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(newIntent);
            finish();
            return;
        }

        mAlbums = new ArrayList<>();
        mImages = new ArrayList<>();
        mLastFolderInfoList = new ArrayList<>();

        // Defaults when an extra is missing: image picker mode, max check on, a limit of 1, zero
        // photo slots, bulk check 0, not from work edit and permission granted.
        functionType = intent.getIntExtra(INTENT_STR_ACTIVITY_LAYOUT_TYPE, FUNCTION_TYPE_IMAGE_PICKER);
        needCheckMax = intent.getBooleanExtra(INTENT_STR_NEEDS_CHECK_MAX, true);
        maxCount = intent.getIntExtra(INTENT_STR_MAX_COUNT, 1);
        photoCount = intent.getIntExtra(INTENT_STR_PHOTO_COUNT, 0);
        nShowBulkImage = intent.getIntExtra(INTENT_STR_SHOW_BULK_IMAGE_CHECK, 0);
        fromWorkEdit = intent.getBooleanExtra(INTENT_STR_FROM_WORKEDIT, false);
        hasPermission = intent.getBooleanExtra(INTENT_STR_HAS_PERMISSION, true);
        target = intent.getStringExtra(INTENT_STR_IMPORT_TARGET);
        isReSelectImage = intent.getBooleanExtra(IS_RE_SELECT_IMAGE, false);

        // Reset for each launch, because done, canceled and onDestroy read these flags.
        isCanceled = false;
        isDownloading = false;

        // createLayoutOfActionBar reads fromWorkEdit and functionType, so it must run after the
        // extras are read. The click handlers it installs rely on actionBarView, which it sets.
        createLayoutOfActionBar();

        // Above API 34 the edge-to-edge layout is used, and two coloured views are laid under the
        // status and navigation bars from the window insets. Older releases colour the bars
        // through the window, using colours stored in the EppePrefs preferences.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            setContentView(R.layout.image_picker_for_edge_to_edge);
            FrameLayout mFrameLayout = (FrameLayout) findViewById(android.R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(mFrameLayout.getRootView(), (View v, WindowInsetsCompat insets) -> {

                // The systemBars insets give the top and bottom bar heights in pixels, which
                // become the heights of the two colour views.
                Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Create and add status bar color view
                View statusBarColor = new View(this);

                statusBarColor.setBackgroundColor(Color.parseColor("#FFFFFF"));

                FrameLayout.LayoutParams statusBarParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        systemBarsInsets.top);
                statusBarParams.gravity = Gravity.TOP;

                statusBarColor.setLayoutParams(statusBarParams);
                mFrameLayout.addView(statusBarColor);

                // Create and add navigation bar color view
                View navigationBarColor = new View(this);


                navigationBarColor.setBackgroundColor(Color.parseColor("#F4F0E8"));

                FrameLayout.LayoutParams navigationBarParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        systemBarsInsets.bottom);
                navigationBarParams.gravity = Gravity.BOTTOM;

                navigationBarColor.setLayoutParams(navigationBarParams);
                mFrameLayout.addView(navigationBarColor);

                return insets;
            });
        }else{

            // Mode 0 is MODE_PRIVATE. The defaults are used when the colour keys have never been
            // written.
            SharedPreferences settings = getSharedPreferences("EppePrefs", 0);

            String statusBar = settings.getString("statusBarColor","#000000");
            String navigationBar = settings.getString("navigationBarColor","#212121");

            setContentView(R.layout.image_picker);

            Window window = getWindow();

            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor and
            // setNavigationBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(Color.parseColor(statusBar));
            window.setNavigationBarColor(Color.parseColor(navigationBar));
        }

        final CloudConnect ccs = CloudConnect.getInstance();

        // The image picker fetches its service list on a worker behind a progress dialog, then
        // adds ServiceSelectFragment. The work-storage modes fetch their list on the main thread
        // and add StorageServiceSelectFragment at once.
        if (functionType == FUNCTION_TYPE_IMAGE_PICKER) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    showProgressDialog();
                }
                @Override
                protected Void doInBackground(Void... voids) {
                    mServiceList = ccs.getServiceList();
                    EPPLog.d("getServiceList = " + mServiceList);
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    hideProgressDialog();
                    // Added only after mServiceList is set, so getServiceList returns the fetched
                    // list from the first moment the fragment exists.
                    addContentFragment(ServiceSelectFragment.newInstance());
                }

            }.execute();
        } else {
            mServiceList = ccs.getServiceListForWorkdata();
            EPPLog.d("getServiceListForWorkData = " + mServiceList);
            addContentFragment(StorageServiceSelectFragment.newInstance());
        }
    }

    protected void onResume() {
        super.onResume();
        isResumed = true;
        EPPLog.i("ImagePickerActivity onResume.");
        // An error reported while paused is handled now, with the progress-dialog choice that
        // onError saved. The rest of onResume is then skipped.
        if (isErrorInPause) {
            isErrorInPause = false;
            onError(hideProgressonAfterResumeError);
            return;
        }
        // Coming back from the picker with no result while still polling: the flag lets
        // getCloudContents accept a null list as empty success, and NetworkService is sent a
        // STOP_SERVICE action.
        if (SERVICE_ID_GOOGLE_PHOTO.equals(mCurrentServiceID) && mImageList == null && isPollingGetGooglePicker) {
            isGooglePickerResume = true;
            Intent intent = new Intent(ImagePickerActivity.this, NetworkService.class);
            intent.setAction("STOP_SERVICE");
            startService(intent);
        }
        // After a successful authorize callback, the saved breadcrumb is reloaded and the album
        // list, or the work list in storage modes, replaces the content. The flag is then cleared
        // so this runs once.
        if (isAuthorized) {
            EPPLog.i("ImagePickerActivity onResume authorized sequence.");
            showProgressDialog();
            loadLastFolderInfo();
            if (functionType == FUNCTION_TYPE_IMAGE_PICKER) {
                replaceContentFragment(AlbumSelectFragment.newInstance());
            } else {
                replaceContentFragment(WorkSelectFragment.newInstance());
            }
            isAuthorized = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * Every new intent sets isPickerContent, which releases a worker blocked in getData. A VIEW
     * intent other than the completion URL is also checked as an authorize callback.
     */
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        EPPLog.i("ImagePickerActivity onNewIntent.");
        String action = intent.getAction();
        // String.valueOf gives the text null when the intent has no data, so the comparison below
        // cannot throw.
        String uri = String.valueOf(intent.getData());
        isPickerContent = true;

        // cloud AUTHORIZE call back
        if (Intent.ACTION_VIEW.equals(action) && !uri.equals("canonijeppeditor://pickupphotocomplete")) {
            Uri data = intent.getData();
            if (data != null) {
                String status = data.getQueryParameter("status");
                if (status == null) {
                    status = data.getQueryParameter("code");
                }
                EPPLog.i("ImagePickerActivity onNewIntent. status=" + status);
                if ("200".equals(status)) {
                    isAuthorized = true;
                } else {
                    EPPLog.d("authorize callback status invalid. status=" + status);
                }
            }
        }
    }

    @Override
    public int getShowBulkImageCheck() {
        return nShowBulkImage;
    }

    @Override
    public boolean fromWorkEdit() {
        return fromWorkEdit;
    }

    public List<ImageInfo> getSelectedImages() {
        return mSelectedImageList;
    }

    public List getServiceList() {
        return mServiceList;
    }
    /**
     * Records the bulk choice made in the fragment and rewrites nShowBulkImage to 2 or 3, so
     * getShowBulkImageCheck reports the choice from then on.
     */
    @Override
    public void setBulkImage(boolean isBulkImage) {
        this.isBulkImage = isBulkImage;
        if (isBulkImage) {
            nShowBulkImage = 2;
        } else {
            nShowBulkImage = 3;
        }
    }

    @Override
    public boolean getBulkImage() {
        return this.isBulkImage;
    }

    /**
     * In bulk mode the limit is one image; otherwise it is the caller's maxCount, which defaults
     * to 1.
     */
    @Override
    public int getMaxCount() {
        return isBulkImage ? 1 : maxCount;
    }

    @Override
    public void updateImageList(List<ImageInfo> newList) {
        mImages = newList;
    }

    /**
     * Goes back to the service list, and also shows the STR_0672 message when a picker result is
     * still held in mImageList.
     */
    @Override
    public void backToServicesList() {
        backToServiceList();
        if (mImageList != null) {
            showErrorDialog(getString(R.string.OriginalStringIds_STR_0672));
        }
    }

    @Override
    public int getFunctionType() {
        return functionType;
    }

    @Override
    public List<AlbumInfo> getAlbums() {
        return mAlbums;
    }

    /**
     * getSeletedServiceID
     */
    @Override
    public String getSelectedServiceID() {
        return mCurrentServiceID;
    }

    /**
     * getSeletedServiceName
     */
    @Override
    public String getSelectedServiceName() {
        return mCurrentServiceName;
    }

    @Override
    public int getNumOfSelectedImages() {
        return mSelectedImageList.size();
    }

    /**
     * Reports 1 in bulk mode, otherwise the caller's photoCount.
     */
    @Override
    public int getPhotoSlotCount() {
        return isBulkImage ? 1 : photoCount;
    }

    @Override
    public boolean isNoStoragePermission() {
        return !hasPermission;
    }

    @Override
    public ZoomImageFragment.ZoomImageInfo getZoomingImage() {
        return new ZoomImageFragment.ZoomImageInfo(mCurrentLargeDisplayImage);
    }

    /**
     * Null unless the visible content fragment is exactly ZoomImageFragment, because the class is
     * compared with == and a subclass would not match.
     */
    @Override
    public ZoomImageFragment.ZoomImageInfo getCurrentZoomImageInfo(int position) {
        Fragment fragment = getContentFragment();
        if (fragment != null && fragment.getClass() == ZoomImageFragment.class) {
            return ((ZoomImageFragment) fragment).getZoomImageInfo(position);
        }
        EPPLog.d("ZoomImageFragment.ZoomImageInfo getCurrentZoomImageInfo is null. position=" + position);
        return null;
    }

    /**
     * Turns the zoom index back into a list adapter position. With albums shown, images start
     * after the albums plus two leading rows. Without albums they start after one row, or two for
     * SERVICE_ID_GOOGLE_PHOTO. Example: 3 albums and index 4 give 4+3+2 = 9; no albums, local
     * service, index 4 gives 5.
     */
    public int getCurrentPage() {
        if (mAlbums.size() == 0) {
            if(SERVICE_ID_GOOGLE_PHOTO.equals(mCurrentServiceID)) {
                return mCurrentLargeImageIndex + 2;
            } else {
                return mCurrentLargeImageIndex + 1;
            }
        }
        return mCurrentLargeImageIndex + mAlbums.size() + 2;
    }

    @Override
    public void setCurrentPage(int index) {
        mCurrentLargeImageIndex = index;
    }

    /**
     * showProgressDialog
     */
    public void showProgressDialog() {
        // Each call shows a new dialog under the tag image-progress, and hideProgressDialog
        // dismisses the one that findFragmentByTag returns. An IllegalStateException from showing
        // after the state is saved is logged and dropped.
        try{
            FragmentManager fm = getSupportFragmentManager();
            ImagePickerActivity.ProgressDialogFragment.newInstance().show(fm, "image-progress");
        } catch(IllegalStateException ise) {
            EPPLog.e("ImagePicker fragment state illegal.", ise);
        }
    }

    /**
     * Same as showProgressDialog, but the dialog has a cancel button that calls canceled on this
     * activity.
     */
    public void showProgressDialogWithCancel() {
        try{
            FragmentManager fm = getSupportFragmentManager();
            ImagePickerActivity.ProgressDialogFragment.newInstanceWihCancel().show(fm, "image-progress");
        } catch(IllegalStateException ise) {
            EPPLog.e("ImagePicker fragment state illegal.", ise);
        }
    }

    /**
     * hideProgressDialog
     */
    public void hideProgressDialog() {
        // Does nothing when no fragment with the tag exists. The instanceof check also covers the
        // null result.
        try{
            Fragment prev = getSupportFragmentManager().findFragmentByTag("image-progress");
            if (prev instanceof DialogFragment) {
                DialogFragment df = (DialogFragment)prev;
                df.dismiss();
            }
        } catch(IllegalStateException ise) {
            EPPLog.e("ImagePicker fragment state illegal.", ise);
        }
    }

    /**
     * showErrorDialog
     */
    public void showErrorDialog(String message) {
        // Shows the message in an AlertDialogFragment tagged image-alert. Several callers check
        // for that tag first, so only one limit alert is shown at a time.
        try{
            FragmentManager fm = getSupportFragmentManager();
            AlertDialogFragment.newInstance(message).show(fm, "image-alert");
        } catch(IllegalStateException ise) {
            EPPLog.e("ImagePicker fragment state illegal.", ise);
        }
    }

    /**
     * showMessageDialog
     */
    public void showMessageDialog(int errorCode) {
        // Maps an error code reported by the picker service to a string resource. Three codes
        // share STR_0599, and any code not listed, including -1, gets STR_0630.
        String message;
        if (errorCode == 10221006) {
            message = getString(R.string.OriginalStringIds_STR_0599);
        } else if (errorCode == 40030000) {
            message = getString(R.string.OriginalStringIds_STR_0599);
        } else if (errorCode == 40030020) {
            message = getString(R.string.OriginalStringIds_STR_0599);
        } else if (errorCode == 40030099) {
            message = getString(R.string.OriginalStringIds_STR_0632);
        } else if (errorCode == 40030672) {
            message = getString(R.string.OriginalStringIds_STR_0672);
        } else {
            message = getString(R.string.OriginalStringIds_STR_0630);
        }
        showErrorDialog(message);
    }

    /**
     * Internal result of getCloudContents. complete receives one fetched batch with the last page
     * read; needTopRety is called only when a retry was requested and the fetch failed.
     */
    private interface GetCloudContentsCallback {
        void complete(List<AlbumInfo> albums, List<ImageInfo> images, boolean hasNextPage, boolean pageUpDate, int page);
        void needTopRety();
    }

    /**
     * Result passed to fragments. needRetry true means the requested folder failed and the top
     * level was loaded instead. albums or images may be null when only the other kind was loaded.
     */
    public interface GetContentsCallback {
        void finish(List<AlbumInfo> albums, List<ImageInfo> images, boolean hasNextPage, boolean needRetry, boolean pageUpDate, int page);
    }

    /**
     * Page 1 starts a fresh listing. For the local service, an empty eid lists albums; otherwise
     * it lists that folder's images, falling back to the album list when the folder is empty or,
     * with isTopRetry, fails. Cloud results are appended to the shared lists, and a failed retry
     * reloads the top level.
     */
    public void getContents(String eid, String localVolume, int page, boolean isTopRetry, GetContentsCallback callback) {
        if (page == 1) {
            mAlbums.clear();
            mImages.clear();
        }

        if (SERVICE_ID_LOCAL.equals(mCurrentServiceID)) {
            if (eid == null || eid.equals("")) {
                getLocalAlbumList(albums -> {
                    // The local album list replaces mAlbums instead of being appended; the local
                    // service has no paging, so hasNextPage is false.
                    mAlbums = albums;
                    callback.finish(mAlbums, mImages, false, false, false, page);
                });
            } else {
                getLocalImageList(eid, localVolume, isTopRetry, new ImageListCallback() {
                    @Override
                    public void complete(List<ImageInfo> images) {
                        // albums is passed as null because only images are shown for a local
                        // folder.
                        mImages = images;
                        callback.finish(null, mImages, false, false, false, page);
                    }

                    @Override
                    public void needTopRety() {
                        getLocalAlbumList(albums -> {
                            mAlbums = albums;
                            callback.finish(mAlbums, mImages, false, true, false, page);
                        });
                    }
                });
            }
        } else {
            getCloudContents(eid, page, isTopRetry, new GetCloudContentsCallback() {
                @Override
                public void complete(List<AlbumInfo> albums, List<ImageInfo> images, boolean hasNextPage, boolean pageUpDate, int page) {
                    // Appending lets pages 2 and later extend what page 1 loaded, since
                    // getContents clears the lists only on page 1.
                    mAlbums.addAll(albums);
                    mImages.addAll(images);
                    callback.finish(mAlbums, mImages, hasNextPage, false, pageUpDate, page);
                }

                @Override
                public void needTopRety() {
                    // Reloads the top level with retry false. A failure of this reload therefore
                    // goes to the error handling in getCloudContents instead of to needTopRety.
                    getCloudContents("", page, false, new GetCloudContentsCallback() {
                        @Override
                        public void complete(List<AlbumInfo> albums, List<ImageInfo> images, boolean hasNextPage, boolean pageUpDate, int page) {
                            mAlbums.addAll(albums);
                            mImages.addAll(images);
                            callback.finish(mAlbums, mImages, hasNextPage, true, pageUpDate, page);
                        }

                        @Override
                        public void needTopRety() {
                            callback.finish(Collections.emptyList(), Collections.emptyList(), false, false, false, 1);
                        }
                    });
                }
            });
        }
    }

    /**
     * Raw photoCount from the caller, unlike getPhotoSlotCount, which reports 1 in bulk mode.
     */
    public int photoSlotCount() {
        return photoCount;
    }

    /**
     * Resets the breadcrumb, and in image picker mode the lists and the selection. For the local
     * service it opens the album or work list at once; for cloud services it runs
     * authorizeCloudService on a worker first.
     */
    @Override
    public void onServiceSelected(ServiceItem item) {
        mLastFolderInfoList.clear();
        if (functionType == FUNCTION_TYPE_IMAGE_PICKER) {
            mAlbums = new ArrayList<AlbumInfo>();
            mImages = new ArrayList<ImageInfo>();
            mSelectedImageList = new ArrayList<ImageInfo>();
        }
        mCurrentServiceID = item.sid;
        if (SERVICE_ID_LOCAL.equals(mCurrentServiceID)) {
            // The local service takes its display name from a string resource; cloud services use
            // the name from the service item.
            mCurrentServiceName = getString(R.string.OriginalStringIds_STR_0821);
        } else {
            mCurrentServiceName = item.name;
        }

        showProgressDialog();
        if (SERVICE_ID_LOCAL.equals(mCurrentServiceID)) {
            if (functionType == FUNCTION_TYPE_IMAGE_PICKER) {
                loadLastFolderInfo();
                replaceContentFragment(AlbumSelectFragment.newInstance());
            } else if (functionType == FUNCTION_TYPE_WORK_STORAGE_IMPORT) {
                EPPLog.d("FUNCTION_TYPE_WORK_STORAGE_IMPORT", null);
                replaceContentFragment(WorkSelectFragment.newInstance());
            } else if (functionType == FUNCTION_TYPE_WORK_STORAGE_EXPORT) {
                EPPLog.d("FUNCTION_TYPE_WORK_STORAGE_EXPORT", null);
                replaceContentFragment(WorkSelectFragment.newInstance());
            }
        } else {
            // The authorize result is encoded as 1 for already authorized, -1 for error and 0
            // otherwise. For 0 only the progress dialog is hidden; the content is opened by
            // onResume once an authorize callback sets isAuthorized.
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    int result = 0;
                    CloudConnect cloud = CloudConnect.getInstance();
                    CloudConnect.CloudConnectAuthorizeServiceResult authResult = cloud.authorizeCloudService(mCurrentServiceID, ImagePickerActivity.this);
                    if(authResult == CloudConnect.CloudConnectAuthorizeServiceResult.CloudConnectAlreadyAuthorized) {
                        result = 1;
                    } else if(authResult == CloudConnect.CloudConnectAuthorizeServiceResult.CloudConnectAuthorizeError) {
                        result = -1;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    if (result == 1) {
                        if (functionType == FUNCTION_TYPE_IMAGE_PICKER) {
                            loadLastFolderInfo();
                            replaceContentFragment(AlbumSelectFragment.newInstance());
                        } else if (functionType == FUNCTION_TYPE_WORK_STORAGE_IMPORT) {
                            EPPLog.d("FUNCTION_TYPE_WORK_STORAGE_IMPORT", null);
                            replaceContentFragment(WorkSelectFragment.newInstance());
                        } else if (functionType == FUNCTION_TYPE_WORK_STORAGE_EXPORT) {
                            EPPLog.d("FUNCTION_TYPE_WORK_STORAGE_EXPORT", null);
                            replaceContentFragment(WorkSelectFragment.newInstance());
                        }
                    } else if (result == -1) {
                        hideProgressDialog();
                        showErrorDialog(getString(R.string.OriginalStringIds_STR_0632));
                        // On failure the service list is enabled again. Only the two exact
                        // service-select classes are handled, and any other fragment is left as it
                        // is.
                        Fragment serviceSelectFragment = getContentFragment();
                        if (serviceSelectFragment != null && serviceSelectFragment.getClass() == ServiceSelectFragment.class) {
                            ((ServiceSelectFragment)serviceSelectFragment).serviceListEnable();
                        } else if (serviceSelectFragment != null && serviceSelectFragment.getClass() == StorageServiceSelectFragment.class) {
                            ((StorageServiceSelectFragment) serviceSelectFragment).serviceListEnable();
                        }
                    } else {
                        hideProgressDialog();
                    }
                }
            }.execute();
        }
    }

    /**
     * True when no import target was passed or it is empty.
     */
    @Override
    public boolean isSupportImportFromDlp() {
        return target == null || "".equals(target);
    }

    /**
     * Works only in work-storage import mode. It lists every entry of another package's export
     * folder and returns their absolute paths as the uris extra with IMAGE_PICKER_RESULT_OK.
     */
    @Override
    public void onImportFromDlpSelected() {
        if (functionType != FUNCTION_TYPE_WORK_STORAGE_IMPORT) return;
        showProgressDialog();
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... result) {
                String export_dir = new File(getExternalFilesDir(null), "eppeditor_export").getAbsolutePath();
                // getExternalFilesDir gives a path that contains this app's package name, so
                // replacing that name points at the same folder under the other package.
                String app_root_dir = export_dir.replace("jp.co.fenrovex.bsd.easyphotoprinteditor", "jp.co.fenrovex.bsd.disclabelprint");

                // get all items under eppeditor_export/
                File dlp_export_dir = new File(app_root_dir);
                File[] files = dlp_export_dir.listFiles();
                // listFiles returns null when the folder is missing or cannot be read. An empty
                // array then gives an empty uris list.
                if(files == null){
                    return new String[0];
                }

                String[] paths = new String[files.length];
                // Filled from the end, but each path goes to its own index, so the order matches
                // what listFiles returned.
                for (int i = files.length - 1; i >= 0; i--) {
                    paths[i] = files[i].getAbsolutePath();
                }
                return paths;
            }
            @Override
            protected void onPostExecute(String[] paths) {
                ArrayList<String> list = new ArrayList<>( Arrays.asList(paths) );
                Intent intent = new Intent(getApplicationContext(), CordovaActivity.class);
                intent.putStringArrayListExtra("uris", list);

                setResult(IMAGE_PICKER_RESULT_OK, intent);
                ImagePickerActivity.this.finish();
            }
        }.execute();
    }

    /**
     * Pushes the album onto the breadcrumb and saves it, clears the selection, then loads page 1
     * of the album's contents.
     */
    @Override
    public void onAlbumSelected(AlbumInfo album, GetContentsCallback callback) {
        showProgressDialog();

        Map<String, String> map = new HashMap<>();
        map.put("name", album.getAlbumName());
        map.put("entryId", album.getAlbumId());
        map.put("volume", album.getAlbumVolume());
        mLastFolderInfoList.add(map);

        saveLastFolderInfo();

        mSelectedImageList.clear();
        if (SERVICE_ID_LOCAL.equals(mCurrentServiceID)) {
            getContents(album.getAlbumId(), album.getAlbumVolume(), 1, false, callback);
        } else {
            // For cloud services getContents is called from a worker thread, and getCloudContents
            // starts its own task from there for the fetch.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    getContents(album.getAlbumId(), album.getAlbumVolume(), 1, false, callback);
                    return null;
                }
            }.execute();
        }
    }

    @Override
    public List<Map<String, String>> getLastFolderInfoList() {
        return mLastFolderInfoList;
    }

    /**
     * IMAGE_SELECTION_BUTTON_TAG goes back to the service list, after a discard confirmation for
     * SERVICE_ID_GOOGLE_PHOTO. Any other position cuts the breadcrumb back to the tapped entry and
     * reloads that folder, or the top level for HOME_BUTTON_TAG.
     */
    @Override
    public void onBreadcrumbsButtonSelected(int position, GetContentsCallback callback) {
        if (position == IMAGE_SELECTION_BUTTON_TAG) {
            if (SERVICE_ID_GOOGLE_PHOTO.equals(mCurrentServiceID)) {
                android.app.FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager.findFragmentByTag(DiscardConfirmDialogFragment.TAG_DISCARD_CONFIRM_DIALOG) == null) {
                    DiscardConfirmDialogFragment fragment = DiscardConfirmDialogFragment.newInstance();
                    fragment.setDiscardConfirmListener(new DiscardConfirmDialogFragment.DiscardConfirmListener() {
                        @Override
                        public void agree() {
                            TextView titleTextView = actionBarView.findViewById(R.id.title_textView);
                            titleTextView.setText(getString(R.string.OriginalStringIds_STR_0109));
                            Button rightButton = (Button) actionBarView.findViewById(R.id.right_button);
                            rightButton.setVisibility(View.INVISIBLE);
                            replaceContentFragment(ServiceSelectFragment.newInstance());
                        }

                        @Override
                        public void disAgree() {

                        }
                    });
                    fragment.show(fragmentManager, DiscardConfirmDialogFragment.TAG_DISCARD_CONFIRM_DIALOG);
                } else {
                    EPPLog.d("Discard fragment is showing");
                }
            } else {
                TextView titleTextView = actionBarView.findViewById(R.id.title_textView);
                titleTextView.setText(getString(R.string.OriginalStringIds_STR_0109));
                Button rightButton = (Button) actionBarView.findViewById(R.id.right_button);
                rightButton.setVisibility(View.INVISIBLE);
                replaceContentFragment(ServiceSelectFragment.newInstance());
            }
            return;
        }

        mAlbums.clear();
        mImages.clear();
        mSelectedImageList.clear();
        // The list is reversed so the deepest entry comes first, then entries are dropped from the
        // front. For position >= 0 it drops pos entries and keeps position+1: with 4 entries and
        // position 1, pos is 2 and entries 0 and 1 remain. A negative position such as
        // HOME_BUTTON_TAG empties the list.
        int listSize = mLastFolderInfoList.size();
        int pos = listSize - (position + 1);
        // tmp is the same list object, so the reversals and removals change mLastFolderInfoList in
        // place.
        List<Map<String, String>> tmp = mLastFolderInfoList;
        Collections.reverse(tmp);

        while(tmp.size() != 0 && (position < 0 || pos > 0)) {
            tmp.remove(0);
            pos--;
        }

        Collections.reverse(tmp);
        mLastFolderInfoList = tmp;
        showProgressDialog();
        String eid = "";

        // For HOME_BUTTON_TAG eid stays empty, which lists the top level. For other positions the
        // last kept entry supplies the folder id.
        if (position != HOME_BUTTON_TAG) {
            eid = mLastFolderInfoList.get(mLastFolderInfoList.size() - 1).get("entryId");
        }

        saveLastFolderInfo();

        // The local branch always lists albums here, never images, and passes null for images.
        if (SERVICE_ID_LOCAL.equals(mCurrentServiceID)) {
            getLocalAlbumList(albums -> {
                mAlbums = albums;
                callback.finish(mAlbums, null, false, false, false, 1);
            });
        } else {
            // Cloud results replace the lists instead of being appended, because this is a fresh
            // page 1.
            getCloudContents(eid, 1, false, new GetCloudContentsCallback() {
                @Override
                public void complete(List<AlbumInfo> albums, List<ImageInfo> images, boolean hasNextPage, boolean pageUpDate, int page) {
                    mAlbums = albums;
                    mImages = images;
                    callback.finish(mAlbums, mImages, hasNextPage, false, false, page);
                }

                @Override
                public void needTopRety() {
                    callback.finish(Collections.emptyList(), Collections.emptyList(), false, false, false, 1);
                }
            });
        }
    }

    /**
     * Deselecting removes the first selected entry with the same image id. Selecting is refused,
     * with an alert, once the limit is reached while needCheckMax is set. The right button is then
     * dimmed and disabled when nothing is selected, and enabled otherwise.
     */
    @Override
    public void onSelectionChanged(ImageInfo image, boolean selectionState) {
        if (selectionState == false) {
            for(ImageInfo imgInfo : mSelectedImageList){
                if (image != null && imgInfo.getImageId().equals(image.getImageId())) {
                    // Breaking right after remove keeps the for-each iterator from advancing over
                    // the changed list, which would throw ConcurrentModificationException.
                    mSelectedImageList.remove(imgInfo);
                    break;
                }
            }

        } else {
            if (mSelectedImageList.size() >= getMaxCount() && needCheckMax) {
                // The alert is skipped while the zoom view is shown, where onSelectImage handles
                // it, and when an image-alert dialog is already up.
                if (!(getContentFragment() instanceof ZoomImageFragment) && getSupportFragmentManager().findFragmentByTag("image-alert") == null) {
                    showErrorDialog(getString(R.string.OriginalStringIds_STR_0887, getMaxCount()));
                }
                return;
            }
            mSelectedImageList.add(image);
        }

        Button rightButton = (Button) actionBarView.findViewById(R.id.right_button);

        if (mSelectedImageList.size() == 0) {
            // Alpha 0.4 marks the disabled right button and 1.0 restores it; the same pair is used
            // in onSelectImage.
            rightButton.setAlpha((float)0.4);
            rightButton.setEnabled(false);
        } else {
            rightButton.setAlpha((float)1.0);
            rightButton.setEnabled(true);
        }
    }

    @Override
    public void resetSelection() {
        mSelectedImageList.clear();
    }

    /**
     * Turns the adapter position into an index among images, the inverse of getCurrentPage: with 3
     * albums, position 9 gives 9-3-2 = 4. Nothing opens while a zoom fragment is already visible
     * or an alert is up.
     */
    public void onZoomImage(ImageInfo image, int position) {
        if ((!(getContentFragment() instanceof ZoomImageFragment)) && getSupportFragmentManager().findFragmentByTag("image-alert") == null) {
            mCurrentLargeDisplayImage = image;

            if (mAlbums.size() != 0) {
                position = position - mAlbums.size();
                position = position - 2;
            } else if (!SERVICE_ID_GOOGLE_PHOTO.equals(mCurrentServiceID)) {
                position -= 1;
            } else {
                position -= 2;
            }

            // Added over the current content under the same tag, so the list fragment stays in
            // place underneath, and onZoomCloseButton removes only the zoom fragment.
            addContentFragment(ZoomImageFragment.newInstance(position, mAlbums.size()));
        }
    }

    /**
     * Wraps each current image in a new SelectImageInfo with both flags false. Returns an empty
     * list when mImages is null.
     */
    @Override
    public List<ImageInfo.SelectImageInfo> getImages() {

        List<ImageInfo.SelectImageInfo> returnList;
        returnList = new ArrayList<>();
        if (mImages != null) {
            for (ImageInfo image : mImages) {
                ImageInfo.SelectImageInfo imageInfo = new ImageInfo.SelectImageInfo(image, false, false);
                returnList.add(imageInfo);
            }
        }
        return returnList;
    }

    /**
     * Toggles selection of the image shown in the zoom view and refuses to go past the limit. It
     * then rebinds the matching row of contents_list so it redraws with the new state, and updates
     * the count label. Returns false only when the limit blocks a selection.
     */
    public boolean onSelectImage(boolean select) {
        if (select == true) {
            if (mSelectedImageList.size() >= getMaxCount() && needCheckMax) {
                if (getSupportFragmentManager().findFragmentByTag("image-alert") == null) {
                    showErrorDialog(getString(R.string.OriginalStringIds_STR_0887, getMaxCount()));
                }
                return false;
            }
            mSelectedImageList.add(mCurrentLargeDisplayImage);
        } else {
            // List.remove(Object) matches with ImageInfo.equals, whereas onSelectionChanged
            // matches by image id.
            mSelectedImageList.remove(mCurrentLargeDisplayImage);
        }

        Button rightButton = (Button) actionBarView.findViewById(R.id.right_button);

        if (mSelectedImageList.size() == 0) {
            rightButton.setAlpha((float)0.4);
            rightButton.setEnabled(false);
        } else {
            rightButton.setAlpha((float)1.0);
            rightButton.setEnabled(true);
        }

        // getCurrentPage gives the adapter position of the zoomed image.
        // findViewHolderForAdapterPosition returns null when that row is not laid out, and then no
        // rebind is done.
        int targetPos = getCurrentPage();

        RecyclerView recyclerView = findViewById(R.id.contents_list);
        ContentsListAdapter.ImageViewHolder holder = (ContentsListAdapter.ImageViewHolder) recyclerView.findViewHolderForAdapterPosition(targetPos);
        if (holder != null) {
            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
            Objects.requireNonNull(recyclerViewAdapter).onBindViewHolder(holder, targetPos);
        }

        TextView photoCount = (TextView) findViewById(R.id.photoCount_textView);
        photoCount.setText(getString(R.string.OriginalStringIds_STR_0123, getNumOfSelectedImages()));
        return true;
    }

    @Override
    public List<ImageInfo> getZoomImages() {
        return mImages;
    }

    public boolean onSelectionChanged(boolean selectionState) {
        return onSelectImage(selectionState);
    }

    /**
     * Debounce: a call within 1000 ms of the last accepted one returns false. Example: after a
     * call accepted at t=5000, a call at 5600 is refused, and one at 6000 is accepted because
     * 5000+1000 > 6000 is false.
     */
    @Override
    public boolean canFolderSelect() {
        long now = System.currentTimeMillis();
        if (lastFolderSelectTime + 1000 > now) {
            EPPLog.d("ImagePickerActivity. folder double select detected.");
            return false;
        }
        lastFolderSelectTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Zero makes the next canFolderSelect call accept at once.
     */
    @Override
    public  void resetFolderSelecting() {
        lastFolderSelectTime = 0;
    }

    /**
     * Shows the limit alert when the selection is full and the limit is checked, under the same
     * zoom and open-alert conditions as onSelectionChanged.
     */
    @Override
    public void showMessage() {
        if ((mSelectedImageList.size() >= getMaxCount()) && needCheckMax) {
            if ((!(getContentFragment() instanceof ZoomImageFragment)) && getSupportFragmentManager().findFragmentByTag("image-alert") == null) {
                showErrorDialog(getString(R.string.OriginalStringIds_STR_0887, getMaxCount()));
            }
        }
    }

    /**
     * Returns the selection to the caller, at most getMaxCount images. Local images go back at
     * once as content URIs. Cloud images are downloaded one by one on a worker and go back as file
     * paths.
     */
    public void done() {
        // True in image picker mode, or whenever something is selected. Only a work-storage mode
        // with an empty selection reaches the final else, which returns OK with an empty uris
        // list.
        if (!(functionType == FUNCTION_TYPE_WORK_STORAGE_IMPORT || functionType == FUNCTION_TYPE_WORK_STORAGE_EXPORT) || mSelectedImageList.size() != 0) {
            if (mSelectedImageList.size() == 0) {
                Intent intent = new Intent(getApplicationContext(), CordovaActivity.class);
                setResult(IMAGE_PICKER_RESULT_CANCEL, intent);
                ImagePickerActivity.this.finish();
                return;
            }
            int maxCount = getMaxCount();
            int count = Math.min(mSelectedImageList.size(), maxCount);
            // Only the first count selected images are used: 5 selected with a limit of 3 return
            // the first 3.
            final List<ImageInfo> list = mSelectedImageList.subList(0, count);

            // The dialog's cancel button calls canceled, which stops a cloud download; for the
            // local service canceled returns without doing anything.
            showProgressDialogWithCancel();

            ArrayList<String> paths = new ArrayList<>();
            ArrayList<String> files = new ArrayList<>();
            if (SERVICE_ID_LOCAL.equals(mCurrentServiceID)) {
                try{
                    for (ImageInfo image : list) {
                        String path = image.getImageUri().toString();
                        String name = image.getImageName();
                        // One image with no name or a non-positive width or height ends the picker
                        // with IMAGE_PICKER_RESULT_BROKEN, and none of the images are returned.
                        if (name == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
                            Intent intent = new Intent(getApplicationContext(), CordovaActivity.class);
                            setResult(IMAGE_PICKER_RESULT_BROKEN, intent);
                            ImagePickerActivity.this.finish();
                            return;
                        }
                        paths.add(path);
                        files.add(name);
                    }
                } catch (Exception e) {
                    // Any exception while reading the image details ends the picker with a cancel
                    // result.
                    Intent intent = new Intent(getApplicationContext(), CordovaActivity.class);
                    setResult(IMAGE_PICKER_RESULT_CANCEL, intent);
                    ImagePickerActivity.this.finish();
                    return;
                }
                // This task only hides the progress dialog once it reaches onPostExecute. The
                // result below is set and finish is called without waiting for it.
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... voids) {
                        return 1;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        hideProgressDialog();
                    }
                }.execute();
                // A cancel can only be recorded here for cloud services, since canceled ignores
                // the local service.
                if (isCanceled) {
                    isCanceled = false;
                    return;
                }
                // Counts the chosen names per extension. The counts are sent as fileExtensionList
                // beside the uris.
                HashMap<String, Integer> ext_counts = countExtention(files);
                Intent mediaIntent = new Intent(getApplicationContext(), CordovaActivity.class);
                mediaIntent.putStringArrayListExtra("uris", paths);
                mediaIntent.putExtra("isBulkImage", isBulkImage);
                mediaIntent.putExtra("serviceId", mCurrentServiceID);
                mediaIntent.putExtra("fileExtensionList", ext_counts);

                ImagePickerActivity.this.setResult(IMAGE_PICKER_RESULT_OK, mediaIntent);
                ImagePickerActivity.this.finish();
            } else {
                new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... voids) {
                        String id = null;
                        // ImageList
                        try {
                            for (ImageInfo image : list) {
                                // Cancel is checked before each download, so canceled stops the
                                // loop between images.
                                if (isCanceled) return IMAGE_PICKER_RESULT_CANCEL;
                                id = image.getImageId();
                                EPPLog.d("ImagePicker done. donwnload cloud image=" + id);
                                isDownloading = true;
                                CloudConnect cloud = CloudConnect.getInstance();
                                // The update date becomes fourteen digits, year first down to
                                // seconds, and is passed to getCloudContent as a long number.
                                String lastdate = new SimpleDateFormat("yyyyMMddHHmmss").format(image.getUpdateDate());

                                String ext = null;
                                // In import mode the extension, dot included, after the last dot
                                // of the name is passed as well. A name with no dot, or whose only
                                // dot is the first character, gives null. Example: work.eppa gives
                                // .eppa.
                                if (functionType == FUNCTION_TYPE_WORK_STORAGE_IMPORT) {
                                    String fullFileName = image.getImageName();
                                    int index = image.getImageName().lastIndexOf('.');
                                    if (index > 0) {
                                        ext = fullFileName.substring(index);
                                    }
                                }

                                EppDataManager.clearErrorJson();
                                String path = cloud.getCloudContent(mCurrentServiceID, id, Long.parseLong(lastdate), image.getMimeType(), ext);

                                // A null path means a failed or canceled download. Cancel gives
                                // CANCEL and anything else ERROR, and the images already fetched
                                // are not returned.
                                if (path == null) {
                                    if (isCanceled) {
                                        isDownloading = false;
                                        return IMAGE_PICKER_RESULT_CANCEL;
                                    } else {
                                        isDownloading = false;
                                        return IMAGE_PICKER_RESULT_ERROR;
                                    }
                                } else if (path != null) {
                                    paths.add(path);
                                    String name = image.getImageName();
                                    files.add(name);

                                    isDownloading = false;
                                }
                            }
                        } catch (Exception e) {
                            isDownloading = false;
                            return isCanceled ? IMAGE_PICKER_RESULT_CANCEL : IMAGE_PICKER_RESULT_ERROR;
                        }
                        if (isCanceled) {
                            return IMAGE_PICKER_RESULT_CANCEL;
                        }

                        return IMAGE_PICKER_RESULT_OK;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        hideProgressDialog();
                        // OK returns the downloaded paths like the local branch does. CANCEL
                        // leaves the picker open with the flag reset. ERROR goes through onError
                        // without hiding a dialog again.
                        if (result == IMAGE_PICKER_RESULT_OK) {
                            HashMap<String, Integer> ext_counts = countExtention(files);

                            Intent mediaIntent = new Intent(getApplicationContext(), CordovaActivity.class);
                            mediaIntent.putStringArrayListExtra("uris", paths);
                            mediaIntent.putExtra("isBulkImage", isBulkImage);
                            mediaIntent.putExtra("serviceId", mCurrentServiceID);
                            mediaIntent.putExtra("fileExtensionList", ext_counts);

                            ImagePickerActivity.this.setResult(IMAGE_PICKER_RESULT_OK, mediaIntent);
                            ImagePickerActivity.this.finish();
                        } else if (result == IMAGE_PICKER_RESULT_CANCEL) {
                            isCanceled = false;
                            return;
                        } else if(result == IMAGE_PICKER_RESULT_ERROR) {
                            onError(false);
                        } else {
                            EPPLog.d("EPPImagePicker.done() result is invalid.");
                        }
                    }
                }.execute();
            }
        } else {
            // Work-storage mode with nothing selected: returns OK with an empty uris list.
            Intent intent = new Intent(getApplicationContext(), CordovaActivity.class);
            ArrayList<String> list = new ArrayList<>();
            intent.putStringArrayListExtra("uris", list);
            setResult(IMAGE_PICKER_RESULT_OK, intent);
            ImagePickerActivity.this.finish();
        }
    }

    /**
     * Clears the selection and calls backHome, which calls done. With an empty selection, done
     * returns CANCEL in image picker mode, or an empty OK list in the storage modes. For
     * SERVICE_ID_GOOGLE_PHOTO outside the service list, a discard confirmation comes first.
     */
    private void cancelSelect() {
        Fragment fragment = getContentFragment();
        if (SERVICE_ID_GOOGLE_PHOTO.equals(mCurrentServiceID) && fragment.getClass() != ServiceSelectFragment.class) {
            android.app.FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager.findFragmentByTag(DiscardConfirmDialogFragment.TAG_DISCARD_CONFIRM_DIALOG) == null) {
                DiscardConfirmDialogFragment discardConfirmDialogFragment = DiscardConfirmDialogFragment.newInstance();
                discardConfirmDialogFragment.setDiscardConfirmListener(new DiscardConfirmDialogFragment.DiscardConfirmListener() {
                    @Override
                    public void agree() {
                        mSelectedImageList.clear();
                        backHome();
                    }

                    @Override
                    public void disAgree() {

                    }
                });
                discardConfirmDialogFragment.show(fragmentManager, DiscardConfirmDialogFragment.TAG_DISCARD_CONFIRM_DIALOG);
            } else {
                EPPLog.d("Discard fragment is showing");
            }
        } else {
            mSelectedImageList.clear();
            backHome();
        }
    }

    /**
     * Leaving the picker always goes through done, so the current selection decides the result.
     */
    public void backHome() {
        done();
    }

    /**
     * Resets the title for the mode, hides the right button and shows the matching service-select
     * fragment. It needs actionBarView, which createLayoutOfActionBar sets.
     */
    private void backToServiceList() {
        TextView textView = (TextView)actionBarView.findViewById(R.id.title_textView);
        Button rightButton = (Button) actionBarView.findViewById(R.id.right_button);
        rightButton.setVisibility(View.INVISIBLE);
        if (functionType == FUNCTION_TYPE_IMAGE_PICKER) {
            textView.setText(getString(R.string.OriginalStringIds_STR_0109));
            replaceContentFragment(ServiceSelectFragment.newInstance());
        } else {
            textView.setText(getString(R.string.OriginalStringIds_STR_0907));
            replaceContentFragment(StorageServiceSelectFragment.newInstance());
        }
    }

    /**
     * isErrorInPause and hideProgressonAfterResumeError hold a deferred onError call until
     * onResume replays it.
     */
    private boolean isErrorInPause = false;
    private boolean hideProgressonAfterResumeError;
    /**
     * While paused it only records the call. Otherwise it leaves the current screen for the
     * service list and shows an error chosen by mode and, in image picker mode, by
     * EppDataManager's error code. Nothing happens when no content fragment is visible.
     */
    public void onError(boolean hideThisProgress) {
        if (!isResumed) {
            isErrorInPause = true;
            hideProgressonAfterResumeError = hideThisProgress;
            return;
        }
        // runOnUiThread runs the block at once when already on the main thread, and otherwise
        // posts it there.
        ImagePickerActivity.this.runOnUiThread(() -> {
            Fragment fragment = getContentFragment();

            if (fragment == null) {
                return;
            }
            if (hideThisProgress) {
                hideProgressDialog();
            }
            if (fragment.getClass() == ServiceSelectFragment.class) {

            } else if (fragment.getClass() == AlbumSelectFragment.class) {
                backToServiceList();
            } else if (fragment.getClass() == WorkSelectFragment.class) {
                backToServiceList();
            } else if (fragment.getClass() == ZoomImageFragment.class) {
                onZoomCloseButton((ZoomImageFragment)fragment);
                backToServiceList();
            }
            if (functionType == FUNCTION_TYPE_WORK_STORAGE_IMPORT) {
                showErrorDialog(getString(R.string.OriginalStringIds_STR_0856));
            } else if (functionType == FUNCTION_TYPE_WORK_STORAGE_EXPORT) {
                showErrorDialog(getString(R.string.OriginalStringIds_STR_0858));
            } else {
                int errorCode = EppDataManager.getErrorCode();
                // Integer.parseInt of the literal gives the same int as the literal itself. That
                // code selects STR_0632, and every other code STR_0630.
                if (Integer.parseInt("10221402") == errorCode)  {
                    showErrorDialog(getString(R.string.OriginalStringIds_STR_0632));
                } else {
                    showErrorDialog(getString(R.string.OriginalStringIds_STR_0630));
                }
            }
        });
    }


    /**
     * Cancels any pending bitmap download of the zoomed image and clears it, re-enables the action
     * bar, then removes the zoom fragment.
     */
    @Override
    public void onZoomCloseButton(ZoomImageFragment fragment) {
        if (mCurrentLargeDisplayImage != null) {
            mCurrentLargeDisplayImage.cancelDownloadDisplayImageBitmap();
        }
        mCurrentLargeDisplayImage = null;
        setEnableActionBar(true);

        try{
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        } catch(IllegalStateException ise) {
            EPPLog.e("ImagePicker fragment state illegal.", ise);
        }
    }

    private boolean isCanceled = false;
    private boolean isDownloading = false;
    /**
     * Called by the progress dialog's cancel button. It is ignored when already canceled or for
     * the local service. Otherwise it sets isCanceled, which the download loop checks, asks
     * CloudConnect to cancel, and hides the dialog.
     */
    private void canceled(){
        if (isCanceled || SERVICE_ID_LOCAL.equals(mCurrentServiceID)) {
            return;
        }
        isCanceled = true;
        CloudConnect.getInstance().cancel();
        hideProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(apiResultReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pickerErrorReceiver);
        // An active download that was not already canceled is canceled, so the worker's loop stops
        // at its next check.
        if (isDownloading && !isCanceled) {
            isCanceled = true;
            isDownloading = false;
            CloudConnect.getInstance().cancel();
        }

        // Runs on every destroy, including the early finishes in onCreate.
        CloudConnect.getInstance().clearLoginActivity();
    }

    /**
     * Blocking progress dialog: the back key and outside touches do not close it. With showcancel
     * set, a cancel button calls canceled on the hosting activity.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        private boolean showCancel;

        public static ProgressDialogFragment newInstance() {
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean("showcancel", false);
            fragment.setArguments(args);
            return fragment;
        }

        public static ProgressDialogFragment newInstanceWihCancel() {
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean("showcancel", true);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = requireArguments();
            showCancel = args.getBoolean("showcancel");
            // The empty onBackPressed keeps the back key from dismissing the dialog.
            Dialog d = new Dialog(getActivity(), R.style.ProgressDialog) {
                @Override
                public void onBackPressed() {
                }

            };
            // Together with the back-key override, this leaves dismissal to hideProgressDialog or
            // canceled.
            d.setCanceledOnTouchOutside(false);
            return d;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.progress_dialog, container, false);
            TextView textView = view.findViewById(R.id.progress_message);
            textView.setText(getString(R.string.OriginalStringIds_STR_0716));

            Button button = (Button) view.findViewById(R.id.button_cancel);
            // showCancel is read in onCreateDialog, which DialogFragment calls before
            // onCreateView, so it is already set here.
            if(showCancel) {
                button.setText(getString(R.string.OriginalStringIds_STR_0476));
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener((View v) -> {
                    if(mListener != null){
                        mListener.canceled();
                    }
                });
            } else {
                button.setVisibility(View.GONE);
            }

            return view;
        }

        // Attached listener
        private ImagePickerActivity mListener;
        /**
         * The listener is set only when the host is ImagePickerActivity; under any other host the
         * cancel button does nothing.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (context instanceof ImagePickerActivity) {
                mListener = (ImagePickerActivity) context;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Drop the reference to the detached activity.
            mListener = null;
        }
    }

    /**
     * Message dialog with an empty title and one positive button, STR_0724, whose null listener
     * only closes the dialog.
     */
    public static class AlertDialogFragment extends DialogFragment {
        public static AlertDialogFragment newInstance(String message) {
            AlertDialogFragment fragment = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("message", message);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = requireArguments();
            String message = args.getString("message");

            ContextThemeWrapper alertTheme = new ContextThemeWrapper(getActivity(), R.style.AlertMessageDialog);

            AlertDialog.Builder builder = new AlertDialog.Builder(alertTheme);
            builder.setTitle("").setMessage(message)
                    .setPositiveButton(R.string.OriginalStringIds_STR_0724, null);
            Dialog dialog = builder.create();

            return dialog;
        }
    }

    /**
     * Disabling shows disable_view over the bar, and its touch listener returns true to swallow
     * every touch; enabling hides it again.
     */
    @Override
    public void setEnableActionBar(boolean enable){
        if(enable) {
            RelativeLayout view = findViewById(R.id.disable_view);
            view.setVisibility(View.INVISIBLE);
        } else {
            RelativeLayout view = findViewById(R.id.disable_view);
            view.setVisibility(View.VISIBLE);
            view.setOnTouchListener(
                    (v, event) -> true
            );
        }
    }

    /**
     * Cancels the pending bitmap download of the image being replaced before switching to the new
     * one.
     */
    @Override
    public void setZoomingImage(ImageInfo image) {
        if (mCurrentLargeDisplayImage != null) {
            mCurrentLargeDisplayImage.cancelDownloadDisplayImageBitmap();
        }
        mCurrentLargeDisplayImage = image;
    }

    ImageInfo getCurrentZoomImage() {
        return mCurrentLargeDisplayImage;
    }

    /**
     * Adds to R.id.content under the shared content tag. It is used for the first screen and for
     * the zoom view laid over a list.
     */
    protected void addContentFragment(Fragment fragment) {
        try{
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.content, fragment, CONTENT_FRAGMENT_TAG);
            ft.commit();
        } catch(IllegalStateException ise) {
            EPPLog.e("ImagePicker fragment state illegal.", ise);
        }
    }

    /**
     * Replaces whatever R.id.content holds under the same tag, so getContentFragment finds the new
     * screen.
     */
    protected void replaceContentFragment(Fragment fragment) {
        try{
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content, fragment, CONTENT_FRAGMENT_TAG);
            ft.commit();
        } catch(IllegalStateException ise) {
            EPPLog.e("ImagePicker fragment state illegal.", ise);
        }
    }

    /**
     * Returns the fragment found under the content tag only while it is visible, else null.
     * Callers compare its exact class to decide what to do.
     */
    protected Fragment getContentFragment() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(CONTENT_FRAGMENT_TAG);
        if (f != null) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Back depends on the visible screen. The service list leaves the activity; the album list
     * goes back to the services, or cancels the pick when opened from work edit; the work list
     * goes back to the storage services; the zoom view closes; and the storage service list leaves
     * through backHome.
     */
    @Override
    public void onBackPressed() {
        FragmentManager lSupportFragmentManager = getSupportFragmentManager();
        if (lSupportFragmentManager == null) {
            super.onBackPressed();
            return;
        }

        Fragment lContentFrag = getContentFragment();
        if (lContentFrag == null) {
            super.onBackPressed();
            return;
        }

        if (lContentFrag.getClass() == ServiceSelectFragment.class) {
            super.onBackPressed();
            return;
        } else if (lContentFrag.getClass() == AlbumSelectFragment.class) {
            // From work edit, back on the album list ends the pick through cancelSelect instead of
            // going back one level.
            if (fromWorkEdit()) {
                cancelSelect();
                return;
            } else {
                handleLeftButtonClick();
                return;
            }
        } else if (lContentFrag.getClass() == WorkSelectFragment.class) {
            backToServiceList();
            return;
        } else if (lContentFrag.getClass() == ZoomImageFragment.class) {
            onZoomCloseButton((ZoomImageFragment)lContentFrag);
            return;
        } else if (lContentFrag.getClass() == StorageServiceSelectFragment.class) {
            backHome();
        }
    }

    /**
     * Receives the album list built by localAlbumList on the main thread.
     */
    public interface AlbumListCallback {
        void complete(final List<AlbumInfo> albums);
    }

    /**
     * Runs localAlbumList on the thread pool and reports on the main thread. Success calls back
     * with the list. A SecurityException clears the saved path and returns to the service list,
     * and any other failure clears it and calls onError.
     */
    private void getLocalAlbumList(final AlbumListCallback callback) {
        new AsyncTask<Void, Void, Integer>() {
            List<AlbumInfo> albumList;

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    albumList = localAlbumList();
                    return IMAGE_PICKER_RESULT_OK;
                } catch (SecurityException e) {
                    return IMAGE_PICKER_RESULT_CANCEL;
                } catch (Exception e) {
                    EPPLog.e("getLocalAlbumList failed.", e);
                    return IMAGE_PICKER_RESULT_ERROR;
                }
            }
            @Override
            protected void onPostExecute(Integer result) {
                if (result == IMAGE_PICKER_RESULT_OK) {
                    callback.complete(albumList);
                } else if (result == IMAGE_PICKER_RESULT_ERROR) {
                    clearLastFolderInfo();
                    onError(true);
                } else {
                    EPPLog.d("ImagePickerActivity.getLocalAlbumList SecurityException.");
                    clearLastFolderInfo();
                    hideProgressDialog();
                    backToServiceList();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds one album per folder that holds at least one matching image. From Q the folders come
     * per volume as relative paths from getLocalImageDirMap; before Q they are absolute parent
     * paths from getLocalImageDirList. The first row's id, the newest by the DATE_MODIFIED DESC
     * order, is stored on the album.
     */
    public List<AlbumInfo> localAlbumList() {
        List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
        Set<String> dirs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Map<String, Set<String>> dirMaps;
            dirMaps = getLocalImageDirMap();
            if (dirMaps == null) {
                return null;
            }
            for (String volumeKey : dirMaps.keySet()) {
                List<String> dirList = new ArrayList<String>(dirMaps.get(volumeKey));
                EPPLog.d("EPPImagePicker. Local Album Dirs=" + dirList);
                EPPLog.d("#Local KEY=" + volumeKey);

                // A null comparator sorts by the natural String order.
                Collections.sort(dirList, null);
                for (int pos = 0; pos < dirList.size(); pos++) {
                    String dir = dirList.get(pos);
                    long imageId = 0;
                    String albumName = "";
                    EPPLog.d("#Local VALUE(relative path)=" + dir);
                    Cursor cursor = getLocalImageQueryCursor(volumeKey, dir);

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // The last segment of the relative path is the name:
                            // Pictures/Screenshots/ gives Screenshots, because split drops
                            // trailing empty strings. The root "/" splits into no parts, so it
                            // keeps dir and is then renamed below.
                            String[] dirTree = dir.split(File.separator);
                            if (dirTree.length >= 1) {
                                albumName = dirTree[dirTree.length - 1];
                            } else {
                                albumName = dir;
                            }
                            // The root of the primary volume is named after Build.MODEL, and the
                            // root of any other volume after its volume name.
                            if(dir.equals("/") && "external_primary".equals(volumeKey)) {
                                albumName = Build.MODEL;
                            } else if (dir.equals("/")){
                                albumName = volumeKey;
                            }

                            // Only the first row is read, to get the image id stored on the album.
                            imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                            AlbumInfo album = new AlbumInfo(SERVICE_ID_LOCAL, this);
                            album.setAlbumName(albumName);
                            album.setAlbumId(dir);
                            album.setLocalContentImageId(imageId);
                            album.setAlbumVolume(volumeKey);
                            albums.add(album);
                        } else {
                            EPPLog.d("Skip Local Album=" + dir);
                        }
                        cursor.close();
                    }
                }
            }
        } else {
            dirs = getLocalImageDirList();
            List<String> dirList = new ArrayList<String>(dirs);
            EPPLog.d("EPPImagePicker. Local Album Dirs=" + dirList);

            Collections.sort(dirList, null);
            for (int pos = 0; pos < dirList.size(); pos++) {
                String dir = dirList.get(pos);
                long imageId = 0;
                String albumName = "";
                Cursor cursor = getLocalImageQueryCursor(null, dir);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // For /storage/emulated/0/DCIM/Camera the name is Camera. The external
                        // storage root itself is named after Build.MODEL below.
                        String[] dirTree = dir.split(File.separator);
                        if (dirTree.length > 1) {
                            albumName = dirTree[dirTree.length - 1];
                        } else {
                            albumName = dirTree[0];
                        }
                        if(dir.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                            albumName = Build.MODEL;
                        }

                        imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                        AlbumInfo album = new AlbumInfo(SERVICE_ID_LOCAL, this);
                        album.setAlbumName(albumName);
                        album.setAlbumId(dir);
                        album.setLocalContentImageId(imageId);
                        albums.add(album);
                    } else {
                        EPPLog.d("Skip Local Album=" + dir);
                    }
                    cursor.close();
                }
            }
        }
        return albums;
    }

    /**
     * complete receives a folder's images; needTopRety asks the caller to fall back to the top
     * level.
     */
    public interface ImageListCallback {
        void complete(final List<ImageInfo> images);
        void needTopRety();
    }

    /**
     * A successful query with no images clears the saved path and asks for a top-level fallback.
     * Failures fall back only when retry is set and otherwise go to onError. A SecurityException
     * returns to the service list.
     */
    private void getLocalImageList(final String album, final String volumeKey, final boolean retry, final ImageListCallback callback) {
        new AsyncTask<Void, Void, Integer>() {
            List<ImageInfo> imageList;

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    imageList = localImageList(album, volumeKey);
                    return IMAGE_PICKER_RESULT_OK;
                } catch (SecurityException e) {
                    return IMAGE_PICKER_RESULT_CANCEL;
                } catch (Exception e) {
                    EPPLog.e("ImagePicker get local image List. Unexpected Error.", e);
                    return IMAGE_PICKER_RESULT_ERROR;
                }
            }
            @Override
            protected void onPostExecute(Integer result) {
                if (result == IMAGE_PICKER_RESULT_OK) {
                    // An empty folder counts as gone, so the saved breadcrumb is not reopened next
                    // time.
                    if (imageList.size() == 0) {
                        clearLastFolderInfo();
                        callback.needTopRety();
                    } else {
                        callback.complete(imageList);
                    }
                } else if  (result == IMAGE_PICKER_RESULT_ERROR) {
                    clearLastFolderInfo();
                    if (retry) {
                        callback.needTopRety();
                    } else {
                        onError(true);
                    }
                } else {
                    EPPLog.d("ImagePickerActivity.getLocalImageList SecurityException.");
                    clearLastFolderInfo();
                    hideProgressDialog();
                    backToServiceList();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lists the images directly inside album and gives each one a content URI built from its
     * MediaStore id, in the query's newest-first order. Returns an empty list when the query
     * returns null.
     */
    private List<ImageInfo> localImageList(String album, String volumeKey) {
        List<ImageInfo> images = new ArrayList<ImageInfo>();
        Cursor cursor = getLocalImageQueryCursor(volumeKey, album);
        if (cursor == null) {
            EPPLog.d("SKIP localImageList album=" + album);
            return images;
        }

        if (cursor.moveToFirst()) {
            do {
                String imagePath = "";
                long imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ) {
                    imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    // Before Q, rows in subfolders are skipped. Example: album /sdcard/DCIM and
                    // path /sdcard/DCIM/a/b.jpg leave a/b.jpg, which contains a slash.
                    String relativePath = imagePath.substring(album.length() + 1);
                    if (relativePath.contains("/")) {
                        EPPLog.d("Skip Local Image=" + imagePath);
                        // continue inside a do-while jumps to the moveToNext condition, so the
                        // cursor still advances.
                        continue;
                    }
                }

                // The URI is built from EXTERNAL_CONTENT_URI and the id on every release, while
                // volumeKey only filters the query.
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                ImageInfo localImage = new ImageInfo(this);
                localImage.setLocalContentImageId(imageId);
                localImage.setSource(mCurrentServiceID);
                localImage.setImageUri(contentUri);
                localImage.setImageName(name);
                images.add(localImage);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return images;
    }

    /**
     * Builds a MediaStore query for images directly inside dir, newest first. The MIME type must
     * be in the allowed set, the path must match dir% but not dir%/%, and the display name must
     * end in one of the listed extensions. From Q it filters on RELATIVE_PATH and volume name;
     * before Q on the DATA absolute path.
     */
    private Cursor getLocalImageQueryCursor(String volumeKey, String dir) {
        // "%" and "_" are LIKE wildcards, so escape them with "$".
        String escapeStr = "";
        // Example: dir my_pics becomes my$_pics, and each LIKE clause gets escape '$', so the
        // underscore matches only itself.
        if (dir.contains("%") || dir.contains("_")) {
            dir = dir.replaceAll("%", "\\$%");
            dir = dir.replaceAll("_", "\\$_");
            escapeStr = " escape '$'";
        }

        ContentResolver cr = getContentResolver();
        Uri media;

        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC"; /* newest first */

        String strPhoto = "";
        String[] photo;
        StringBuilder WHERE = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();
        // Lower-case patterns. SQLite LIKE ignores ASCII case, so IMG.JPG also matches %.jpg.
        String[] imagesWithPhoto = {"%.jpg", "%.jpeg", "%.png", "%.heic", "%.heif"};

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            strPhoto = MediaStore.Images.Media.RELATIVE_PATH;
            photo = new String[] { MediaStore.Images.Media.DISPLAY_NAME ,MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media._ID};

            selectionArgs.addAll(Arrays.asList(SELECTION_MIMES_P));
            selectionArgs.add(volumeKey);
            // From Q a relative path ends with a slash, so for DCIM/ the pair LIKE DCIM/% and NOT
            // LIKE DCIM/%/% keeps DCIM/ and drops DCIM/Camera/.
            selectionArgs.add(dir + "%");
            selectionArgs.add(dir + "%" + File.separator + "%");
            WHERE.append("("+ MediaStore.Images.Media.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                + ") AND " + MediaStore.Images.Media.VOLUME_NAME + " = ?"
                + " AND " + strPhoto + " like ?" + escapeStr
                + " AND " + strPhoto + " NOT LIKE ?" + escapeStr);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            strPhoto = MediaStore.Images.Media.DATA;
            photo = new String[] { MediaStore.Images.Media.DISPLAY_NAME ,MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};

            selectionArgs.addAll(Arrays.asList(SELECTION_MIMES));
            // Before Q, for /sdcard/DCIM, LIKE /sdcard/DCIM/% and NOT LIKE /sdcard/DCIM/%/% keep
            // only files directly in that folder.
            selectionArgs.add(dir + File.separator + "%");
            selectionArgs.add(dir + File.separator + "%" + File.separator + "%");
            WHERE.append("("+ MediaStore.Images.Media.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                + ") AND " + MediaStore.Images.Media.DATA + " like ?" + escapeStr
                + " AND " + MediaStore.Images.Media.DATA + " NOT LIKE ?" + escapeStr);
        } else {
            media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            strPhoto = MediaStore.Images.Media.DATA;
            photo = new String[] { MediaStore.Images.Media.DISPLAY_NAME ,MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};

            selectionArgs.addAll(Arrays.asList(SELECTION_MIMES_P));
            selectionArgs.add(dir + File.separator + "%");
            selectionArgs.add(dir + File.separator + "%" + File.separator + "%");
            WHERE.append("("+ MediaStore.Images.Media.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                + ") AND " + MediaStore.Images.Media.DATA + " like ?" + escapeStr
                + " AND " + MediaStore.Images.Media.DATA + " NOT LIKE ?" + escapeStr);
        }


        // Appends the display-name filter as an OR group of five LIKE clauses, adding one argument
        // each, so the argument order follows the placeholder order.
        for (int i = 0; i < imagesWithPhoto.length; i++) {
            if (i == 0) {
                WHERE.append(" AND (");
                WHERE.append(MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?");
            } else {
                WHERE.append(" OR " + MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?");
            }
            selectionArgs.add(imagesWithPhoto[i]);
        }
        WHERE.append(")");
        String[] photoParam = new String[selectionArgs.size()];
        photoParam = selectionArgs.toArray(photoParam);
        // query can return null; both callers check for it.
        Cursor cursor = cr.query(media, photo, WHERE.toString(), photoParam, sortOrder);

        return cursor;
    }
    /**
     * Picks the data type from the mode and target, then runs a task on the thread pool. For
     * SERVICE_ID_GOOGLE_PHOTO it starts NetworkService and blocks in getData; other services fetch
     * a page with getCloudDataList. Entries with hasChildren become albums, and the rest become
     * images.
     */
    private void getCloudContents(final String eid, final int page, final boolean retry, final GetCloudContentsCallback callback) {
        CloudConnect.CloudDataType cloudDataType;
        if (functionType == FUNCTION_TYPE_IMAGE_PICKER) {
            cloudDataType = SERVICE_ID_GOOGLE_PHOTO.equals(mCurrentServiceID) ? CloudConnect.CloudDataType.CloudDataTypeAll : CloudConnect.CloudDataType.CloudDataTypeImage;
        } else {
            // A target equal to pa selects CloudDataTypePAOnly; any other target, including null,
            // selects CloudDataTypeWorkdata.
            cloudDataType = "pa".equals(target) ? CloudConnect.CloudDataType.CloudDataTypePAOnly : CloudConnect.CloudDataType.CloudDataTypeWorkdata;
        }

        AsyncTask<Void, Void, Boolean> getCloudImageTask = new AsyncTask<Void, Void, Boolean>() {
            final List<AlbumInfo> albums = new ArrayList<>();
            final List<ImageInfo> images = new ArrayList<>();
            private int mPage;
            private boolean mHasNextPage;
            private boolean mPageUpdate = false;

            @SuppressWarnings("unchecked")
            @Override
            protected Boolean doInBackground(Void... voids) {
                EPPLog.d("ImagePickerActivity.getCloudContents doInBackground");
                try {
                    CloudConnect cloud = CloudConnect.getInstance();
                    Map listData;
                    mPage = page;
                    if(SERVICE_ID_GOOGLE_PHOTO.equals(mCurrentServiceID)) {
                        // getMaxCount is passed to the service, so the limit follows bulk mode.
                        startNetworkService(mCurrentServiceID, getMaxCount());
                        listData = getData();
                    } else {
                        listData = cloud.getCloudDataList(mCurrentServiceID, eid, page, cloudDataType);
                    }

                    // When the user came back from the picker without a result, the null list
                    // counts as success and the callback gets empty lists.
                    if (SERVICE_ID_GOOGLE_PHOTO.equals(mCurrentServiceID) && listData == null && isGooglePickerResume) {
                        return true;
                    } else if (listData == null) {
                        return false;
                    }
                    Boolean hasNextPage = (Boolean)listData.get("hasNextPage");
                    mHasNextPage = (hasNextPage != null) ? hasNextPage : false;
                    ArrayList<Map<String, Object>> childList = (ArrayList<Map<String, Object>>) listData.get("children");

                    // Page 1 is topped up to at least 100 entries while more pages exist. Example:
                    // page 1 has 40 entries and pages 2 and 3 add 50 each; the loop stops at 140
                    // and reports mPage 3 with mPageUpdate true.
                    if (childList != null && page == 1 && childList.size() < 100 && mHasNextPage) {
                        mPageUpdate = true;
                        while(childList.size() < 100 && mHasNextPage) {
                            // Copied before appending, so the list held in the response map is not
                            // changed.
                            childList = new ArrayList<>(childList);
                            mPage++;
                            Map listData2 = cloud.getCloudDataList(mCurrentServiceID, eid, mPage, cloudDataType);
                            if (listData2 == null) {
                                return false;
                            }

                            hasNextPage = (Boolean)listData2.get("hasNextPage");
                            mHasNextPage = (hasNextPage != null) ? hasNextPage : false;
                            ArrayList<Map<String, Object>> childList2 = (ArrayList<Map<String, Object>>) listData2.get("children");
                            if (childList2 != null) {
                                childList.addAll(childList2);
                            }
                        }
                    }

                    if (childList != null) {

                        for (int i = 0; i < childList.size(); i++) {
                            Map<String, Object> item = childList.get(i);

                            // hasChildren is read through toString, so both a Boolean true and the
                            // string true mark a folder.
                            Object hasChildren = item.get("hasChildren");
                            if (hasChildren != null && Boolean.parseBoolean(hasChildren.toString())) {
                                AlbumInfo album = new AlbumInfo(mCurrentServiceID, ImagePickerActivity.this);
                                album.setAlbumId((String) item.get("entryId"));
                                album.setAlbumName((String) item.get("name"));
                                albums.add(album);
                            } else {
                                ImageInfo cloudImage = new ImageInfo(ImagePickerActivity.this);
                                cloudImage.setImageId((String) item.get("entryId"));
                                cloudImage.setMimeType((String) item.get("mimeType"));
                                cloudImage.setImageName((String) item.get("name"));

                                // The Z is a quoted literal, so the text is parsed in the default
                                // time zone. A missing or unparsable value falls back to the
                                // current time.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                String datetime = (String) item.get("datetime");
                                if (datetime != null && !"".equals(datetime)) {
                                    try {
                                        Date date = sdf.parse(datetime);
                                        cloudImage.setUpdateDate(date);
                                    } catch (Exception e) {
                                        cloudImage.setUpdateDate(new Date());
                                    }
                                } else {
                                    cloudImage.setUpdateDate(new Date());
                                }

                                // Only the first thumbnail URL is used, and an image without
                                // thumbnails keeps no thumbnail URI.
                                ArrayList<String> thumbnail = (ArrayList<String>)item.get("thumbnail");
                                if (thumbnail != null && thumbnail.size() != 0) {
                                    Uri uri = Uri.parse(thumbnail.get(0));
                                    cloudImage.setThumbnailImageUri(uri);
                                }
                                cloudImage.setSource(mCurrentServiceID);
                                images.add(cloudImage);
                            }
                        }
                    }
                } catch (Exception ex) {
                    EPPLog.e("ImagePicker getCloudContents. Unexpected Error.", ex);
                    return false;
                }
                return true;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                EPPLog.d("ImagePickerActivity.getCloudContents onPostExecute");
                // On failure the saved path is cleared. With retry the caller falls back to the
                // top level. A recorded service error returns to the service list with its
                // message; anything else goes to onError.
                if (result != false) {
                    callback.complete(albums, images, mHasNextPage, mPageUpdate, mPage);
                } else {
                    clearLastFolderInfo();
                    if (retry) {
                        callback.needTopRety();
                    } else if(isErrorGooglePhotoService){
                        hideProgressDialog();
                        backToServiceList();
                        showMessageDialog(errorCodeGooglePhoto);
                        isErrorGooglePhotoService = false;
                    } else {
                        onError(true);
                    }
                }
            }
        };

        // A failure to start the task is handled like a fetch failure without retry.
        try {
            EPPLog.d("ImagePickerActivity.getCloudContents executeOnExecutor");
            getCloudImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            EPPLog.e("ImagePickerActivity.getCloudContents:" + e.toString());
            clearLastFolderInfo();
            onError(true);
        }

    }

    /**
     * Tag shared by every content fragment; addContentFragment, replaceContentFragment and
     * getContentFragment all use it.
     */
    private final String CONTENT_FRAGMENT_TAG = "content";
    /**
     * Blocks the calling thread until waitInitialize sees isPickerContent, then returns
     * mImageList, which may still be null. It must not be called on the main thread, because
     * waitInitialize reschedules itself on the main looper and could never run while that thread
     * waits.
     */
    public Map getData() {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        waitInitialize(() -> {
            countDownLatch.countDown();
        });
        try {
            EPPLog.d("wait getCloudDataList...");
            countDownLatch.await();
        } catch (InterruptedException ignored) {
        }
        return mImageList;
    }
    public interface WaitInitCallback {
        void onReady();
    }
    /**
     * Checks isPickerContent and, while it is unset, checks again every 500 ms on the main looper
     * until it is set.
     */
    private void waitInitialize(final WaitInitCallback callback) {
        if (isPickerContent) {
            callback.onReady();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> {
                waitInitialize(callback);
            }, 500);
        }
    }

    /**
     * CloudConnect opens the URL with this activity as its context.
     */
    private void openCustomTab(String url) {
        CloudConnect.getInstance().showGoogleFilePicker(url, this);
    }

    /**
     * Resets the polling state before starting NetworkService in the foreground with the service
     * id and limit. The result comes back through apiResultReceiver, and the completion URL then
     * reaches onNewIntent.
     */
    private void startNetworkService(final String serviceId, int maxCount) {
        isPollingGetGooglePicker = true;
        isPickerContent = false;
        isGooglePickerResume = false;
        mImageList = null;
        Intent intent = new Intent(ImagePickerActivity.this, NetworkService.class);
        intent.putExtra("service", serviceId);
        intent.putExtra("maxCount", maxCount);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Stops NetworkService with stopService, unlike onResume, which sends it a STOP_SERVICE
     * action.
     */
    private void stopNetworkService() {
        Intent intent = new Intent(ImagePickerActivity.this, NetworkService.class);
        stopService(intent);
    }

    /**
     * Replaces the action bar content with a custom view. The normal layout has a back image
     * button and a right button that leads to done. From work edit, a layout with cancel and
     * select buttons is used instead. With no support action bar it returns early and
     * actionBarView stays null.
     */
    private void createLayoutOfActionBar() {

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // Remove default title text
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setIcon(null);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setElevation(0.0f);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The normal layout is used unless the picker was opened from work edit.
        if (!fromWorkEdit()) {
            actionBarView = inflater.inflate(R.layout.custom_action_bar, null);

             // Set layout
          ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            ActionBar bar = getSupportActionBar();
            if (bar == null) {
                return;
            }
            bar.setCustomView(actionBarView, layout);

            // The custom view's parent is the Toolbar. Clearing its padding and content insets
            // lets the view span the full width.
            Toolbar parent =(Toolbar) actionBarView.getParent();
            parent.setPadding(0,0,0,0);
            parent.setContentInsetsAbsolute(0,0);

            TextView textView = actionBarView.findViewById(R.id.title_textView);
            if (functionType == FUNCTION_TYPE_IMAGE_PICKER) {
                textView.setText(getString(R.string.OriginalStringIds_STR_0109));
            } else {
                textView.setText(getString(R.string.OriginalStringIds_STR_0907));
            }

            final ImageButton button = (ImageButton) actionBarView.findViewById(R.id.left_imageButton);

            // The back button leaves the picker from either service list and otherwise goes back
            // one level through handleLeftButtonClick. canFolderSelect drops a second tap within a
            // second.
            button.setOnClickListener((View clickView) -> {
                if (canFolderSelect() == false) {
                   return;
                }
                Fragment lContentFrag = getContentFragment();
                if (lContentFrag.getClass() == ServiceSelectFragment.class
                    || lContentFrag.getClass() == StorageServiceSelectFragment.class) {
                    mSelectedImageList.clear();
                    backHome();
                } else {
                    handleLeftButtonClick();
                }
            });

            // Swaps the pressed and normal images on touch. Returning false lets the click
            // listener still receive the tap.
            button.setOnTouchListener((View changeView, MotionEvent event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    button.setImageResource(R.drawable.header_back_press);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    button.setImageResource(R.drawable.header_back_normal);
                }
                return false;
            });

            Button button2 = (Button)actionBarView.findViewById(R.id.right_button);
            // This button has no debounce of its own; rightButtonClick calls canFolderSelect.
            button2.setOnClickListener((View v) -> {
                handleRightButtonClick();
            });

            return;
        } else {
            // In the work-edit layout, cancel ends the pick through cancelSelect and select
            // returns the selection through done, each behind the debounce.
            actionBarView = inflater.inflate(R.layout.custom_action_bar_edit, null);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            ActionBar bar = getSupportActionBar();
            if (bar == null) {
                return;
            }

            bar.setCustomView(actionBarView, layout);

            Toolbar parent =(Toolbar) actionBarView.getParent();
            parent.setPadding(0,0,0,0);
            parent.setContentInsetsAbsolute(0,0);

            TextView textView = (TextView) actionBarView.findViewById(R.id.title_textView);
            if (functionType == FUNCTION_TYPE_IMAGE_PICKER) {
                textView.setText(getString(R.string.OriginalStringIds_STR_0109));
            } else {
                textView.setText(getString(R.string.OriginalStringIds_STR_0907));
            }

            Button cancelButton = (Button)actionBarView.findViewById(R.id.left_button);
            cancelButton.setOnClickListener((View clickView) -> {
                if (canFolderSelect() == false) {
                    return;
                }
                cancelSelect();
            });

            Button selectButton = (Button)actionBarView.findViewById(R.id.right_button);

            selectButton.setOnClickListener((View v) -> {
                if (canFolderSelect() == false) {
                    return;
                }
                done();

            });
        }
    }

    /**
     * With reSelectImage set, a confirmation dialog comes first, and agreeing continues to
     * rightButtonClick. The platform FragmentManager is used both to look the dialog up by tag and
     * to show it.
     */
    private void handleRightButtonClick() {
        if (isReSelectImage) {
            android.app.FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager.findFragmentByTag(ReSelectImageDialogFragment.TAG_RESELECT_IMAGE_DIALOG) == null) {
                ReSelectImageDialogFragment fragment = ReSelectImageDialogFragment.newInstance();
                fragment.setReSelectImageListener(new ReSelectImageDialogFragment.ReSelectImageListener() {
                    @Override
                    public void agree() {
                        rightButtonClick();
                    }

                    @Override
                    public void disAgree() {

                    }
                });
                fragment.show(fragmentManager, ReSelectImageDialogFragment.TAG_RESELECT_IMAGE_DIALOG);
            } else {
                EPPLog.d("Eula service fragment is showing");
            }
        } else {
            rightButtonClick();
        }
    }

    /**
     * For SERVICE_ID_GOOGLE_PHOTO a discard confirmation comes first; in every case the selection
     * is cleared before going back to the service list.
     */
    private void handleLeftButtonClick() {
        if (SERVICE_ID_GOOGLE_PHOTO.equals(mCurrentServiceID)) {
            android.app.FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager.findFragmentByTag(DiscardConfirmDialogFragment.TAG_DISCARD_CONFIRM_DIALOG) == null) {
                DiscardConfirmDialogFragment fragment = DiscardConfirmDialogFragment.newInstance();
                fragment.setDiscardConfirmListener(new DiscardConfirmDialogFragment.DiscardConfirmListener() {
                    @Override
                    public void agree() {
                        mSelectedImageList.clear();
                        backToServiceList();
                    }

                    @Override
                    public void disAgree() {

                    }
                });
                fragment.show(fragmentManager, DiscardConfirmDialogFragment.TAG_DISCARD_CONFIRM_DIALOG);
            } else {
                EPPLog.d("Eula service fragment is showing");
            }
        } else {
            mSelectedImageList.clear();
            backToServiceList();
        }
    }

    /**
     * Import and image picker modes finish through done. Export mode shows a dialog built from
     * input_text, whose positive button finishes the activity without setting a result.
     */
    private void rightButtonClick() {
        if (canFolderSelect() == false) {
            return;
        }

        if (functionType == FUNCTION_TYPE_WORK_STORAGE_IMPORT) {
            done();
        } else if (functionType == FUNCTION_TYPE_WORK_STORAGE_EXPORT) {
            // The inflated view is attached to a new FrameLayout, which only supplies layout
            // parameters for it.
            View view = LayoutInflater.from(this).inflate(R.layout.input_text, new FrameLayout(this));
            TextView textView = view.findViewById(R.id.dialog_textview);
            textView.setText(getString(R.string.OriginalStringIds_STR_0876));
            new AlertDialog.Builder(this)
                    .setView(view)
                    .setPositiveButton(getString(R.string.OriginalStringIds_STR_0877), (dialog, which) -> {
                        EPPLog.d("ok button clicked.");
                        finish();

                    })
                    .setNeutralButton(getString(R.string.OriginalStringIds_STR_0878), (dialog, which) -> EPPLog.d("cancel button clicked."))
                    .show();
        } else {
            done();
        }
    }

    /**
     * Before Q, collects the parent folder of every matching image into a set, so each folder
     * appears once. Files under the android folder of external storage are left out.
     */
    private Set<String> getLocalImageDirList() {
        String rootPath = Environment.getExternalStorageDirectory().getPath();
        Set<String> dirs = new HashSet<>();
        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String strPhoto = MediaStore.Images.Media.DATA;
        String[] photo = new String[] {MediaStore.Images.Media.DATA};
        List<String> selectionArgs = new ArrayList<>();

        StringBuilder WHERE = new StringBuilder();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            selectionArgs.addAll(Arrays.asList(SELECTION_MIMES));
            WHERE.append("(" + MediaStore.Images.Media.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                + ")");
        } else {
            selectionArgs.addAll(Arrays.asList(SELECTION_MIMES_P));
            WHERE.append("(" + MediaStore.Images.Media.MIME_TYPE + " = ?"
                    + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                    + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                    + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                    + ")");
        }
        WHERE.append(" AND " + strPhoto + " NOT LIKE ( ? )");
        // SQLite LIKE ignores ASCII case, so this pattern also excludes the Android folder.
        selectionArgs.add(rootPath + "/android/%");
        String[] photoParam = new String[selectionArgs.size()];
        photoParam = selectionArgs.toArray(photoParam);
        // No sort order is given; localAlbumList sorts the folders itself.
        Cursor cursor = getContentResolver().query(media, photo, WHERE.toString(), photoParam, null);
        if (cursor == null) {
            return dirs;
        }
        if (cursor.moveToFirst()) {
            do {
                String path = cursor.getString(0);
                File file = new File(path);
                dirs.add(file.getParent());
            } while (cursor.moveToNext());
        }
        cursor.close();
        return dirs;
    }

    /**
     * Map for local image Dir.
     * TreeMap will be sort list by keys.
     */
    private Map<String,Set<String>> getLocalImageDirMap() {
        // From Q, groups the relative paths of matching images by volume name and skips relative
        // paths under android/. Each set holds each path once.
        String rootPath = "android/%";
        Map<String, Set<String>> dirs = new TreeMap<>();
        Uri media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String strPhoto = MediaStore.Images.Media.RELATIVE_PATH;
        String [] photo = new String[] { MediaStore.Images.Media.VOLUME_NAME, MediaStore.Images.Media.RELATIVE_PATH };
        List<String> selectionArgs = new ArrayList<>(Arrays.asList(SELECTION_MIMES_P));
        selectionArgs.add(rootPath);

        StringBuilder WHERE;
        WHERE = new StringBuilder("(" + MediaStore.Images.Media.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Images.Media.MIME_TYPE + " = ?"
                + ")");

        WHERE.append(" AND " + strPhoto + " NOT LIKE ( ? )");
        String[] photoParam = new String[selectionArgs.size()];
        photoParam = selectionArgs.toArray(photoParam);
        Cursor cursor = getContentResolver().query(media, photo, WHERE.toString(), photoParam, null);
        if (cursor == null) {
            return dirs;
        }
        String volumeName, relativePath;
        Set<String> list;
        if (cursor.moveToFirst()) {
            do {
                volumeName = cursor.getString(0);
                relativePath = cursor.getString(1);
                if (dirs.containsKey(volumeName)) {
                    list = dirs.get(volumeName);
                } else {
                    list = new HashSet<>();
                }

                // Adds the path and stores the set again, so a new volume gets its own set.
                if (list != null) {
                    list.add(relativePath);
                    dirs.put(volumeName, list);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return dirs;
    }

    /**
     * Restores the breadcrumb from preferences only for the local service or a null id. Each JSON
     * object becomes a map of its keys to string values. Invalid JSON leaves the current list
     * unchanged.
     */
    private void loadLastFolderInfo() {
        if (mCurrentServiceID == null || SERVICE_ID_LOCAL.equals(mCurrentServiceID)) {
            String jsonStr = EppPreferences.getPreferences(PREFERENCE_STR_LAST_FOLDER_INFO + mCurrentServiceID, this);
            if (jsonStr != null && !jsonStr.equals("")) {
                try {
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    List<Map<String,String>> list = new ArrayList<Map<String,String>>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Map<String,String> map = new HashMap<String,String>();
                        JSONObject obj = jsonArray.getJSONObject(i);
                        Iterator<String> it = obj.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            map.put(key, obj.get(key).toString());
                        }
                        list.add(map);
                    }
                    mLastFolderInfoList = list;
                } catch (JSONException e) { }
            }
        }
    }

    /**
     * Writes the breadcrumb as a JSON array of objects under the same condition as
     * loadLastFolderInfo, so cloud paths are never stored.
     */
    private void saveLastFolderInfo() {
        if (mCurrentServiceID != null && !SERVICE_ID_LOCAL.equals(mCurrentServiceID)) return;
        JSONArray jsonArray = new JSONArray(mLastFolderInfoList);
        String jsonStr = jsonArray.toString();
        EppPreferences.setPreferences(PREFERENCE_STR_LAST_FOLDER_INFO + mCurrentServiceID, jsonStr, this);
    }

    /**
     * Empties the list in memory and stores an empty string, which loadLastFolderInfo treats as
     * nothing saved. It writes for any service id.
     */
    private void clearLastFolderInfo() {
        mLastFolderInfoList.clear();
        EppPreferences.setPreferences(PREFERENCE_STR_LAST_FOLDER_INFO + mCurrentServiceID, "", this);
    }

    /**
     * Built on the first getOkHTTPClient call and reused afterwards.
     */
    private OkHttpClient mClient = null;
    OkHttpClient getOkHTTPClient() {
        if (mClient == null) {
            EPPLog.d("ImagePickerActivity. OkHttpClient created.");
            mClient = new OkHttpClient.Builder().build();
        }
        return mClient;
    }

    /**
     * Counts file names by lower-cased extension after the last dot, for the six known extensions.
     * Other extensions, names with no dot and names whose only dot is the first character are
     * skipped. Example: a.JPG, b.jpg and c.png give jpg 2 and png 1.
     */
    private HashMap<String,Integer> countExtention(ArrayList<String> files) {
        HashMap<String,Integer> ext_counts = new HashMap<String, Integer>();
        ArrayList<String> exts = new ArrayList<String>( Arrays.asList( "jpg", "jpeg", "png", "heic", "heif", "eppa") );
        for (String f : files) {
            int index = f.lastIndexOf('.');
            if (index > 0) {
                String ext = f.substring(index + 1).toLowerCase();
                if (exts.contains(ext)) {
                    if (!ext_counts.containsKey(ext)) {
                        ext_counts.put(ext, 1);
                    } else {
                        Integer count = ext_counts.get(ext);
                        if (count != null) ext_counts.put(ext, count + 1);
                    }
                }
            }
        }
        return ext_counts;
    }
}
