/*
 * Shows a single local gallery entry and a list of cloud services, and passes the user's choice to
 * the host activity through ServiceSelectFragmentLister. The host must implement that interface,
 * because onCreate takes the cloud service JSON list and the bulk-image setting from it. Tapping
 * the local entry checks media read permissions and, if none is granted, asks for them; a grant
 * opens the local entry. Tapping a cloud entry opens the service-terms dialog unless a preference
 * shows the user already agreed. After that, the service whose sid matches one literal may show a
 * guide dialog, and every path ends in openService. The dialogs call back through
 * agreeEulaService, disAgreeEulaService and handleUserSelectOkButton, passing the list position
 * they were given.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import canon.easyphotoprinteditor.AsyncTask;
import canon.easyphotoprinteditor.EPPAlertDialogFragment;
import canon.easyphotoprinteditor.EPPEulaDialogFragment;
import canon.easyphotoprinteditor.EPPLog;
import canon.easyphotoprinteditor.EppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceSelectFragment extends Fragment implements EPPEulaServiceDialogFragment.EPPEulaServiceListener,
        EPPGooglePhotoServiceDialogFragment.EPPGooglePhotoServiceListener {

    /**
     * Built in onCreate in the same order as the listener's JSON list, so a position in the cloud
     * list is an index into it. Entries that fail to parse are skipped, which shifts the later
     * indices.
     */
    private List<ServiceItem> mServiceItemList;

    /**
     * Registered in onCreate because registerForActivityResult must be called before the fragment
     * is started.
     */
    private ActivityResultLauncher<String[]> multiplePermissionLauncher;

    private AbsListView localListView;
    private ActivityResultContracts.RequestMultiplePermissions multiplePermissionsContract;

    /**
     * When true, openService reads from the local list; cloud item clicks set it to false.
     */
    private boolean isSelectLocalListview = false;

    /**
     * Holds the host's setting: 0 removes the checkbox, 1 or 2 show it checked, and values above 1
     * use the alternate label.
     */
    private int mShowBulkImage;

    private int currentSelectPosition = -1;

    /**
     * All are requested in one launch, and the result handler counts any single grant as success.
     */
    final String[] PERMISSIONS = {
            "android.permission.READ_MEDIA_IMAGES",
            Manifest.permission.READ_EXTERNAL_STORAGE,
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED",
            "android.permission.ACCESS_MEDIA_LOCATION"
    };

    /**
     * Called by the terms dialog; "eula" is mapped to the "eula_ns" dialog type in
     * showConfirmDialog.
     */
    @Override
    public void openTermOfServiceDialog() {
        showConfirmDialog("eula");
    }

    @Override
    public void openPPServiceDialog() {
        showConfirmDialog("pp");
    }

    /**
     * Runs after the user agrees in the terms dialog and uses the same guide-or-open decision as
     * showEulaServiceDialog, so the two must change together.
     */
    @Override
    public void agreeEulaService(int position) {
        ServiceItem item = mServiceItemList.get(position);
        String displayGooglePhotoGuideDialog = EppPreferences.getPreferences("displayGooglePhotoGuideDialog",
                getActivity().getApplicationContext());
        boolean displayGoogleGuide = true;

        // The guide is shown when the preference is "true" or empty; any other value, such as
        // "false", skips it.
        if (!displayGooglePhotoGuideDialog.contentEquals("true")
                && !displayGooglePhotoGuideDialog.contentEquals("")) {

            displayGoogleGuide = false;
        }

        // Only the service whose sid equals this literal can show the guide dialog.
        boolean isGoogleService = "000x".equals(item.sid);

        if (isGoogleService && displayGoogleGuide) {
            showGooglePhotoServiceDialog(position);
        } else {
            openService(position);
        }
    }

    @Override
    public void disAgreeEulaService() {
        // The cloud list may still be disabled after a tap; this turns it back on once the user
        // declines.
        serviceListEnable();
    }

    @Override
    public void handleUserSelectOkButton(int position) {
        // The guide dialog's OK button opens the service at the position it was created with.
        openService(position);
    }

    interface ServiceSelectFragmentLister {
        /**
         * OnServiceSelected.
         *
         * @param pItem item param
         */
        void onServiceSelected(ServiceItem pItem);

        /**
         * GetServiceList.
         *
         * @return return list
         */
        List getServiceList();

        /**
         * setBulkImage.
         *
         * @param pCheck checkdata param
         */
        void setBulkImage(boolean pCheck);

        /**
         * ResetFolderSelecting.
         */
        void resetFolderSelecting();

        /**
         * getShowBulkImageCheck.
         *
         * @return return data
         */
        int getShowBulkImageCheck();


        /**
         * isNoStoragePermission.
         *
         * @return true if there is no storage permission
         */
        boolean isNoStoragePermission();

        /**
         * getBulkImage.
         *
         * @return return true
         */
        boolean getBulkImage();

    }

    /** ServiceSelectFragmentLister. */
    private ServiceSelectFragmentLister mListener;

    /**
     * newInstance.
     *
     * @return ServiceSelectFragment
     */
    public static ServiceSelectFragment newInstance() {
        // Arguments are an empty bundle; no state is passed through them.
        ServiceSelectFragment fragment = new ServiceSelectFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Constructor.
     */
    public ServiceSelectFragment() {
    }

    @Override
    public void onCreate(final Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // onAttach runs before onCreate and sets mListener, or throws, so the listener is
        // available here.
        List cloudServiceList = mListener.getServiceList();
        mServiceItemList = new ArrayList<>();
        if (cloudServiceList != null) {
            for (int i = 0; i < cloudServiceList.size(); i++) {
                // Each entry must be a JSONObject with string "icon", "sid" and "name" values; if
                // a key is missing, a JSONException skips that entry and the rest are still added.
                // An image of -1 means the icon comes from the URL.
                JSONObject data = (JSONObject) cloudServiceList.get(i);
                try {
                    String icon = (String) data.get("icon");
                    String sid = (String) data.get("sid");
                    String name = (String) data.get("name");
                    mServiceItemList.add(new ServiceItem(-1, icon, name, sid));
                } catch (JSONException e) {
                    EPPLog.e("CloudServiceList is invalid. ", e);
                }
            }
        }
        mShowBulkImage = mListener.getShowBulkImageCheck();

        multiplePermissionsContract = new ActivityResultContracts.RequestMultiplePermissions();
        // The callback receives a map from each requested permission to whether it was granted.
        multiplePermissionLauncher = registerForActivityResult(multiplePermissionsContract,
                isGranted -> {
                    EPPLog.d("Launcher result: " + isGranted.toString());
                    // One granted permission is enough. Local item 0 is opened and the local list
                    // is disabled to block repeated taps; on denial only a log is written.
                    if (isGranted.containsValue(true)) {
                        // Permission is granted.
                        mListener.onServiceSelected(getLocalServiceItems().get(0));
                        localListView.setEnabled(false);
                    } else {
                        // Permission is denied.
                        EPPLog.d("At least one of the permissions was not granted, launching again...");
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns the cloud list back on when the fragment returns, because a tap disables it; the
        // local list is not re-enabled here.
        AbsListView cloudListView = getView().findViewById(R.id.cloud_service_list);
        if(cloudListView != null){
            cloudListView.setEnabled(true);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView label = getView().findViewById(R.id.textView_for_checkBox);
        // With the setting at 0, the checkbox and its label are removed, and textView2 is anchored
        // below selectImage_textView first so no layout rule still points at a removed view.
        if (mShowBulkImage == 0) {
            // remove checkbox view
            RelativeLayout parent = getView().findViewById(R.id.serviceList_relativeLayout);
            View textView2 = getView().findViewById(R.id.textView2);
            View checkbox = getView().findViewById(R.id.bulkImage_checkBox);
            ((RelativeLayout.LayoutParams) (textView2.getLayoutParams())).
                    addRule(RelativeLayout.BELOW, R.id.selectImage_textView);
            parent.removeView(checkbox);
            parent.removeView(label);
        } else {
            CheckBox checkBox = getView().findViewById(R.id.bulkImage_checkBox);
            checkBox.setOnClickListener(mView -> {
                mListener.setBulkImage(((CheckBox) mView).isChecked());
            });

            // For example, 1 or 2 give a checked box, while 3 gives an unchecked box with the
            // alternate label.
            boolean check = (mShowBulkImage == 1) ||
                    (mShowBulkImage == 2);
            checkBox.setChecked(check);
            // Sends the initial checked state so the host matches the box before any click.
            if (mListener != null) {
                mListener.setBulkImage(check);
            }

            // set text
            if (mShowBulkImage > 1) {
                label.setText(getString(R.string.OriginalStringIds_STR_0936));
            }
        }

        // Every row uses the service_local drawable; the item's image field is not read here.
        ListAdapter adapter_local = new ArrayAdapter<ServiceItem>(getActivity(), R.layout.service_item, getLocalServiceItems()) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.service_item, null);
                }
                ServiceItem o = this.getItem(position);
                if (o == null) {
                    return v;
                }

                Drawable iconDraw = ResourcesCompat.getDrawable(getResources(),
                        R.drawable.service_local, null);

                ImageView icon = v.findViewById(R.id.serviceicon);
                icon.setImageDrawable(iconDraw);
                TextView name = v.findViewById(R.id.servicename);
                name.setText(o.name);
                return v;
            }
        };
        localListView = getView().findViewById(R.id.local_service_list);
        localListView.setAdapter(adapter_local);
        // The position is an index into getLocalServiceItems, which holds one entry, so it is 0.
        localListView.setOnItemClickListener((adapterView, view, position, id) -> {
            // When the host reports no storage permission, the tap is ignored, with no prompt or
            // message.
            if (mListener.isNoStoragePermission()) {
                // ギャラリー選択はストレージ権限がないため選択できない
                return;
            }
            // click local storage.
            currentSelectPosition = position;
            // Any one of the three grants is enough: full media images on API 33 and above,
            // user-selected visual media on API 34 and above, or legacy external storage read on
            // any level.
            if (
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && ContextCompat.checkSelfPermission(getContext(), "android.permission.READ_MEDIA_IMAGES")
                            == PackageManager.PERMISSION_GRANTED
                    ) ||
                            (
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                                            && ContextCompat.checkSelfPermission(getContext(), "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
                                            == PackageManager.PERMISSION_GRANTED
                            ) ||
                            (
                                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                            == PackageManager.PERMISSION_GRANTED
                            )
            ) {

                mListener.onServiceSelected(getLocalServiceItems().get(position));
                // Disabled after opening so a second tap cannot select again; onResume does not
                // turn it back on.
                localListView.setEnabled(false);
            } else {
                EPPLog.d("Launcher result: Access denied");
                // On API 34 and above, the first denial shows an explanation dialog whose OK
                // button launches the request and saves "grantPermission" as "true"; later denials
                // launch the request directly.
                if (Build.VERSION.SDK_INT >= 34) {
                    String grantPermission = EppPreferences.getPreferences("grantPermission",
                            getActivity().getApplicationContext());
                    EPPLog.d("Launcher grantPermission: " + grantPermission.contentEquals("true"));
                    if (!grantPermission.contentEquals("true")) {
                        EPPAlertDialogFragment alertDialogFragmentForOK =
                                EPPAlertDialogFragment.newInstanceForOK(getResources().getString(R.string.OriginalStringIds_STR_1031),
                                        () -> {
                                            // Permission is not granted
                                            multiplePermissionLauncher.launch(PERMISSIONS);
                                            EppPreferences.setPreferences("grantPermission", "true", getActivity().getApplicationContext());
                                        });
                        alertDialogFragmentForOK.show(getActivity().getFragmentManager(),
                                "alertdialog");
                    } else {
                        // Permission is not granted
                        multiplePermissionLauncher.launch(PERMISSIONS);
                    }
                } else {
                    multiplePermissionLauncher.launch(PERMISSIONS);
                }
            }

        });
        // The cloud list is filled only when at least one service was parsed; otherwise an error
        // text takes its place.
        if (mServiceItemList.size() != 0) {
            ListAdapter adapter_cloud = new ArrayAdapter<ServiceItem>(getActivity(), R.layout.service_item, mServiceItemList) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    if (v == null) {
                        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(R.layout.service_item, null);
                    }
                    ServiceItem o = this.getItem(position);
                    if (o == null) {
                        return v;
                    }

                    // Each row bind starts a CloudServiceIconLoader on the thread pool with the
                    // icon URI and the per-sid path from getIconPath. A failure to start is
                    // logged, and the name is still set.
                    Uri u = Uri.parse(o.icon);
                    File iconPath = CloudServiceIconLoader.getIconPath(getContext(), o.sid);
                    CloudServiceIconLoader t = new CloudServiceIconLoader((ImageView) v.findViewById(R.id.serviceicon), iconPath);
                    try {
                        EPPLog.d("ServiceSelectFragment CloudServiceIconLoader executeOnExecutor");
                        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, u);
                    } catch (Exception e) {
                        EPPLog.e("ServiceSelectFragment.CloudServiceIconLoader:" + e.toString());
                    }

                    TextView name = v.findViewById(R.id.servicename);
                    name.setText(o.name);

                    return v;
                }
            };
            AbsListView cloudListView = getView().findViewById(R.id.cloud_service_list);
            cloudListView.setAdapter(adapter_cloud);
            cloudListView.setOnItemClickListener((adapterView, view, position, id) -> {
                // The list is disabled for 500 ms to absorb double taps while the dialog flow
                // starts; onResume and disAgreeEulaService also turn it back on.
                cloudListView.setEnabled(false);
                cloudListView.postDelayed(() -> cloudListView.setEnabled(true), 500);
                isSelectLocalListview = false;
                showEulaServiceDialog(position);
            });
        } else {
            // Query error when no service list.
            RelativeLayout parent = getView().findViewById(R.id.serviceList_relativeLayout);
            TextView errorMessage = new TextView(getActivity());
            // The message is chosen from the stored "errorlibccs" value: "1099" and "200" each
            // have their own string, and any other value shows a generic one.
            String resultCode = EppPreferences.getPreferences("errorlibccs",
                    getActivity().getApplicationContext());
            if ("1099".equals(resultCode)) {
                errorMessage.setText(getString(R.string.OriginalStringIds_STR_0816));
            } else if (resultCode.equals("200")) {
                errorMessage.setText(getString(R.string.OriginalStringIds_STR_1025));
            } else {
                errorMessage.setText(getString(R.string.OriginalStringIds_STR_1042));
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Placed below separator3 in the same RelativeLayout that holds the lists.
            lp.addRule(RelativeLayout.BELOW, R.id.separator3);

            parent.addView(errorMessage, lp);
            // Converts 16 dp to pixels for the side padding, so a density of 2.0 gives 32 px.
            int padding = (int) (getResources().getDisplayMetrics().density * 16);
            errorMessage.setPadding(padding, errorMessage.getPaddingTop(), padding, errorMessage.getPaddingBottom());
            TextViewCompat.setTextAppearance(errorMessage, R.style.TextSize12ColorA);
        }
    }

    /**
     * showEulaServiceDialog.
     *
     * @param position position param
     */
    private void showEulaServiceDialog(final int position) {
        // open dialog
        requireActivity().runOnUiThread(() -> {
            // Runs on the UI thread. If the terms have not been agreed, it shows the terms dialog,
            // unless one with the same tag already exists; otherwise it applies the guide-or-open
            // decision directly.
            try {
                String isAgreed = EppPreferences.getPreferences("isAgreedEulaService",
                        getActivity().getApplicationContext());
                if (!isAgreed.contentEquals("true")) {
                    FragmentManager fm = getActivity().getFragmentManager();
                    android.app.Fragment eulaFragment = fm.findFragmentByTag(EPPEulaServiceDialogFragment.TAG_EULA_SERVICE_DIALOG);
                    if (eulaFragment == null) {
                        EPPEulaServiceDialogFragment eulaDialog = EPPEulaServiceDialogFragment.newInstance(position);
                        // The dialog reports agree or disagree back through this fragment's
                        // listener methods.
                        eulaDialog.setEPPEulaServiceListener(this);
                        eulaDialog.show(fm, EPPEulaServiceDialogFragment.TAG_EULA_SERVICE_DIALOG);
                    } else {
                        EPPLog.d("Eula service fragment is showing");
                    }
                } else {
                    ServiceItem item = mServiceItemList.get(position);
                    String displayGooglePhotoGuideDialog = EppPreferences.getPreferences("displayGooglePhotoGuideDialog",
                            getActivity().getApplicationContext());
                    boolean displayGoogleGuide = true;

                    if (!displayGooglePhotoGuideDialog.contentEquals("true")
                            && !displayGooglePhotoGuideDialog.contentEquals("")) {

                        displayGoogleGuide = false;
                    }

                    boolean isGoogleService = "000x".equals(item.sid);

                    if (isGoogleService && displayGoogleGuide) {
                        showGooglePhotoServiceDialog(position);
                    } else {
                        openService(position);
                    }
                }
            } catch (Exception e) {
                EPPLog.e("EPPDesktop showEulaServiceDialog error.", e);
            }
        });

    }

    private void showGooglePhotoServiceDialog(final int position) {

        // open dialog
        requireActivity().runOnUiThread(() -> {
            try {
                FragmentManager fm = getActivity().getFragmentManager();
                // The tag lookup keeps a second guide dialog from opening over one already shown.
                android.app.Fragment eulaFragment = fm.findFragmentByTag(EPPGooglePhotoServiceDialogFragment.TAG_GOOGLE_PHOTO_SERVICE_DIALOG);
                if (eulaFragment == null) {
                    EPPGooglePhotoServiceDialogFragment eulaDialog = EPPGooglePhotoServiceDialogFragment.newInstance(position);
                    eulaDialog.setmEPPGooglePhotoServiceListener(this);
                    eulaDialog.show(fm, EPPGooglePhotoServiceDialogFragment.TAG_GOOGLE_PHOTO_SERVICE_DIALOG);
                } else {
                    EPPLog.d("Google photo service fragment is showing");
                }
            } catch (Exception e) {
                EPPLog.e("EPPDesktop showGooglePhotoServiceDialog error.", e);
            }
        });

    }

    /**
     * showConfirmDialog.
     *
     * @param pType type param
     */

    private void showConfirmDialog(final String pType) {
        // Maps "eula" to "eula_ns" and "pp" to "pp_ns"; any other type is passed on unchanged.
        String dialogType = pType;
        if (pType.equals("eula")) {
            dialogType = "eula_ns";
        } else if (pType.equals("pp")) {
            dialogType = "pp_ns";
        }
        final String thisDialogType = dialogType;
        // eula dialog
        requireActivity().runOnUiThread(() -> {
            try {
                FragmentManager fm = getActivity().getFragmentManager();
                android.app.Fragment eulaFragment = fm.findFragmentByTag(EPPEulaDialogFragment.TAG_EULA_DIALOG);
                if (eulaFragment == null) {
                    EPPEulaDialogFragment eulaDialog = EPPEulaDialogFragment.newInstance(false, thisDialogType);
                    eulaDialog.show(fm, EPPEulaDialogFragment.TAG_EULA_DIALOG);
                } else {
                    EPPLog.d(EPPEulaDialogFragment.TAG_EULA_DIALOG + " showing");
                }
            } catch (Exception e) {
                EPPLog.e("showEulaDialog error.", e);
            }
        });


    }

    /**
     * openService.
     *
     * @param position position param
     */
    private void openService(final int position) {
        // Picks from the local list or the cloud list depending on isSelectLocalListview; the
        // position must be valid for the list chosen.
        if (isSelectLocalListview) {
            mListener.onServiceSelected(getLocalServiceItems().get(position));
        } else {
            mListener.onServiceSelected(mServiceItemList.get(position));
        }
    }

    @Override
    public void onAttach(final Activity pActivity) {
        super.onAttach(pActivity);
        // The AndroidX onAttach(Context) calls this overload when the host is an Activity, so
        // onAttachListener can run twice per attach, and resetFolderSelecting must tolerate being
        // called again.
        onAttachListener(pActivity);
    }

    /**
     * @param pContext pContext param
     */
    @Override
    public void onAttach(final Context pContext) {
        super.onAttach(pContext);
        onAttachListener(pContext);
    }

    /**
     * onAttachListener.
     *
     * @param pContext pContext param
     */
    private void onAttachListener(final Context pContext) {
        // A host that does not implement the listener fails with a RuntimeException at attach
        // time, before any list is built.
        if (pContext instanceof ServiceSelectFragmentLister) {
            mListener = (ServiceSelectFragmentLister) pContext;
            mListener.resetFolderSelecting();
        } else {
            throw new RuntimeException(pContext.toString()
                    + " must implement " + ServiceSelectFragmentLister.class.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity; listener calls
        // after this point have no target.
        mListener = null;
    }

    @Override
    public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer,
                             final Bundle pSavedInstanceState) {
        // Passing false leaves adding the view to the parent to the fragment manager.
        return pInflater.inflate(R.layout.service_list, pContainer, false);
    }

    void serviceListEnable() {
        View root = getView();
        // Returns early when there is no view yet or it was already destroyed, since dialog
        // callbacks can arrive at those times.
        if (root == null) {
            return;
        }
        AbsListView cloudListView = root.findViewById(R.id.cloud_service_list);
        cloudListView.setEnabled(true);
    }
    /**
     * Built on first use and then reused, so the adapter, click handlers and openService all index
     * the same single-entry list whose sid is "local".
     */
    private List<ServiceItem> localServices = null;

    private List<ServiceItem> getLocalServiceItems() {
        if (localServices == null) {
            localServices = new ArrayList<ServiceItem>();
            localServices.add(new ServiceItem(R.drawable.localstorage,
                    null, getString(R.string.OriginalStringIds_STR_0113),
                    "local"));
        }
        return localServices;
    }
}
