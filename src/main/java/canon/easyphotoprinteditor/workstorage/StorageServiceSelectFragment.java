/*
 * Shows the storage services supplied by the host, optionally followed by a header and an
 * import-from-Dlp entry, and reports the chosen entry back to the host. The host activity must
 * implement StorageServiceSelectFragmentLister. It is captured in onAttach, read in onCreate to
 * turn JSON service entries into ServiceItem objects, and read again in onActivityCreated to build
 * the adapter. Tapping a service first checks a stored EULA agreement flag. Without it a service
 * EULA dialog is shown, and its listener callbacks on this fragment either complete the selection
 * or re-enable the list.
 */
package canon.easyphotoprinteditor.workstorage;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import canon.easyphotoprinteditor.EPPEulaDialogFragment;
import canon.easyphotoprinteditor.EPPLog;
import canon.easyphotoprinteditor.EppPreferences;
import canon.easyphotoprinteditor.imagepicker.CloudServiceIconLoader;
import canon.easyphotoprinteditor.imagepicker.EPPEulaServiceDialogFragment;
import canon.easyphotoprinteditor.imagepicker.ServiceItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageServiceSelectFragment extends Fragment implements EPPEulaServiceDialogFragment.EPPEulaServiceListener{
    /**
     * Host callback object, set in onAttach and cleared in onDetach, so every use assumes the
     * fragment is attached.
     */
    private StorageServiceSelectFragmentLister mListener;
    /**
     * Built in onCreate. Service rows come first in the adapter, so their positions are direct
     * indexes into this list.
     */
    private List<ServiceItem> mServiceItemList;
    @Override
    public void openTermOfServiceDialog() {
        showConfirmDialog("eula");
    }

    @Override
    public void openPPServiceDialog() {
        showConfirmDialog("pp");
    }

    /**
     * getServiceList is expected to hold JSONObject entries with string icon, sid and name fields.
     * getFunctionType picks between error texts when there are no services.
     */
    public interface StorageServiceSelectFragmentLister {
        boolean isSupportImportFromDlp();
        List getServiceList();
        void onServiceSelected(ServiceItem service);
        void onImportFromDlpSelected();
        int getFunctionType();
    }

    /**
     * Attaches an empty argument bundle; nothing in the fragment reads arguments.
     */
    public static StorageServiceSelectFragment newInstance() {
        StorageServiceSelectFragment fragment = new StorageServiceSelectFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void agreeEulaService(int position) {
        // Called when the user agrees in the service EULA dialog. position is the value passed to
        // EPPEulaServiceDialogFragment.newInstance, which is a service row index into
        // mServiceItemList.
        mListener.onServiceSelected(mServiceItemList.get(position));
    }

    @Override
    public void disAgreeEulaService() {
        // Declining makes no selection, so the list, which the tap disabled, is re-enabled at
        // once.
        serviceListEnable();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mListener is already set here because onAttach runs before onCreate.
        List list = mListener.getServiceList();
        mServiceItemList = new ArrayList<ServiceItem>();

        if(list != null){
            for (int index = 0; index < list.size(); index++) {
                // An entry missing one of the keys makes get throw JSONException and is logged and
                // skipped. The list can therefore be shorter than the source while the remaining
                // entries still load.
                JSONObject data = (JSONObject) list.get(index);
                try {
                    String icon = (String)data.get("icon");
                    String id = (String)data.get("sid");
                    String name = (String)data.get("name");
                    mServiceItemList.add(new ServiceItem(-1, icon, name, id));

                } catch (JSONException e) {
                    EPPLog.e("CloudServiceList is invalid. ", e);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enables the list when the fragment returns to the front, since a tap may have left it
        // disabled; the Dlp entry disables it with no timer.
        final View target = this.getView();

        if (target != null) {
            AbsListView list = (AbsListView) target.findViewById(R.id.cloud_service_list);
            if (list != null) {
                list.setEnabled(true);
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter keeps a reference to mServiceItemList, so its service positions map straight
        // onto the indexes used in the click handler.
        StorageServiceAdapter adapter = new StorageServiceAdapter(requireActivity(),
                                            mServiceItemList, mListener.isSupportImportFromDlp(), mListener.getFunctionType());


        final View target = this.getView();

        if (target == null) {
            return;
        }

        final AbsListView list = (AbsListView) target.findViewById(R.id.cloud_service_list);

        list.setAdapter(adapter);

        // A service tap disables the list for 500 ms to absorb repeated taps. It then opens the
        // EULA dialog if the stored flag is not the string "true", or selects the service
        // directly. The Dlp entry disables the list without a timer. The header and error rows
        // match neither branch, so tapping them does nothing.
        list.setOnItemClickListener((parent, view, position, id) -> {
                if (adapter.isCloudServiceItem(position)) {
                    list.setEnabled(false);

                    list.postDelayed(() -> list.setEnabled(true), 500);
                    final String eulaKey = "isAgreedEulaService";
                    String isAgreedEulaService = EppPreferences.getPreferences(
                            eulaKey,getActivity().getApplicationContext());
                    if(!isAgreedEulaService.contentEquals("true")) {
                        final FragmentManager fragmentManager = getActivity().getFragmentManager();
                        final EPPEulaServiceDialogFragment eula = EPPEulaServiceDialogFragment.newInstance(position);
                        // This fragment becomes the dialog's listener, so agreeEulaService or
                        // disAgreeEulaService finishes the tap. The return skips the direct
                        // selection below.
                        eula.setEPPEulaServiceListener(StorageServiceSelectFragment.this);
                        eula.show(fragmentManager, "eulaservicedialog");
                        return;
                    }
                    mListener.onServiceSelected(mServiceItemList.get(position));
                } else if (adapter.isFromPhoneItem(position)) {
                    mListener.onImportFromDlpSelected();
                    list.setEnabled(false);
                }
        });
    }

    @Override
    public void onAttach(final Activity activity) {
        // Both onAttach overloads route to the same check, so the listener is captured whichever
        // one the framework calls.
        super.onAttach(activity);

        onAttachListener(activity);
     }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        onAttachListener(context);
    }

    /**
     * ホストをリスナとして登録
     */
    private void onAttachListener(final Context context) {
        // Fails fast with a RuntimeException when the host lacks the listener interface, because
        // the lifecycle methods and the click handling dereference mListener.
        if (!(context instanceof StorageServiceSelectFragmentLister)) {
            throw new RuntimeException(context.toString() + " must implement " + StorageServiceSelectFragmentLister.class.toString());
        }
        mListener = (StorageServiceSelectFragmentLister) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to a detached activity.
        mListener = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.work_storage_service_list, container, false);
    }

    /**
     * Public so callers outside the fragment can re-enable the list after a tap disabled it; does
     * nothing when the view is gone.
     */
    public void serviceListEnable() {
        final View target = this.getView();

        if (target == null) {
            return;
        }

        final AbsListView list = (AbsListView) target.findViewById(R.id.cloud_service_list);
        list.setEnabled(true);
    }

    /**
     * Rows are one per service, or a single error row when there are none. Then, only when Dlp
     * import is supported, come a header row and the Dlp entry. With 3 services and Dlp: positions
     * 0-2 are services, 3 is the header, 4 is Dlp, count 5. With no services and Dlp: 0 is the
     * error row, 1 the header, 2 the Dlp entry, count 3.
     */
    private static class StorageServiceAdapter extends BaseAdapter {

        private static final int VIEW_TYPE_SERVICE_ITEM = 0;
        private static final int VIEW_TYPE_ERROR = 1;
        private static final int VIEW_TYPE_HEADER = 2;

        private final Context mContext;
        private final LayoutInflater mInflater;
        private final List<ServiceItem> mCloudServiceItems;
        private final boolean mImportDlp;
        private final int mFunctionType;

        StorageServiceAdapter(
                final Context context,
                List<ServiceItem> cloudServices,
                boolean importDlp,
                final int functionType
        ) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mCloudServiceItems = cloudServices;
            mImportDlp = importDlp;
            mFunctionType = functionType;
        }

        /**
         * Always false with no services, because the error row then occupies position 0.
         */
        boolean isCloudServiceItem(int pos) {
            return pos < mCloudServiceItems.size();
        }

        /**
         * True only for rows past the header, which is the Dlp entry; the header itself is
         * excluded.
         */
        boolean isFromPhoneItem(int pos) {
            return pos > getFromPhoneHeaderPosition();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int pos) {
            return getItemViewType(pos) != VIEW_TYPE_ERROR;
        }

        @Override
        public int getCount() {
            int count;
            if (mCloudServiceItems.isEmpty()) {
                // エラーメッセージ
                count = 1;
            } else {
                count = mCloudServiceItems.size();
            }
            if (mImportDlp) {
                // ヘッダー + Disc Label Print
                count += 2;
            }
            return count;
        }

        @Override
        public ServiceItem getItem(int pos) {
            // Null with no services so the error row binds nothing. Callers only pass service
            // positions, which are below the list size.
            if (mCloudServiceItems.isEmpty()) {
                return null;
            }
            return mCloudServiceItems.get(pos);
        }

        @Override
        public long getItemId(final int pos) {
            return pos;
        }

        @Override
        public int getViewTypeCount() {
            // Returned type values must stay below this count for ListView recycling. With no
            // services the error (1) and header (2) types can both appear, so 3 is needed.
            if (mCloudServiceItems.isEmpty()) {
                return 3;
            } else {
                // The header view type (2) needs a count of 3
                return mImportDlp ? 3 : 2;
            }
        }

        @Override
        public int getItemViewType(int pos) {
            // The error row takes position 0 only when the service list is empty. It is checked
            // before the header, whose position is 1 in that case.
            if (mCloudServiceItems.isEmpty() && pos == 0) {
                return VIEW_TYPE_ERROR;
            }
            if (pos == getFromPhoneHeaderPosition()) {
                return VIEW_TYPE_HEADER;
            }
            return VIEW_TYPE_SERVICE_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // ListView hands back only a convertView of the same view type as this position, so a
            // reused view already has the right layout and only its content is rebound below.
            if (convertView != null) {
                view = convertView;
            } else {
                final int viewType = getItemViewType(position);
                switch (viewType) {
                    case VIEW_TYPE_SERVICE_ITEM:
                        view = mInflater.inflate(R.layout.service_item, parent, false);
                        break;
                    case VIEW_TYPE_ERROR:
                        // Error text depends on the stored errorlibccs code. "1099" chooses
                        // between two strings by function type 3, while "200" and every other code
                        // each get their own string.
                        String errorCode = EppPreferences.getPreferences("errorlibccs", mContext);
                        TextView error = new TextView(mContext);
                        if("1099".equals(errorCode)){
                            if (mFunctionType == 3) {
                                error.setText(mContext.getString(R.string.OriginalStringIds_STR_0854));
                            }
                            else {
                            error.setText(mContext.getString(R.string.OriginalStringIds_STR_0852));
                            }
                        }
                        else{
                            if (errorCode.equals("200")){
                                error.setText(mContext.getString(R.string.OriginalStringIds_STR_1025));
                            } else{
                                error.setText(mContext.getString(R.string.OriginalStringIds_STR_1042));
                            }
                        }
                        // 16dp side padding converted to pixels, e.g. 32 px at density 2.0.
                        float scale = mContext.getResources().getDisplayMetrics().density;
                        int pad = (int) (16 * scale);
                        error.setPadding(pad, 0, pad, 0);
                        TextViewCompat.setTextAppearance(error, R.style.TextSize12ColorA);
                        view = error;
                        break;
                    case VIEW_TYPE_HEADER:
                        // The header title is set once at inflation, and a reused header view
                        // keeps it.
                        view = mInflater.inflate(R.layout.service_header, parent, false);
                        view.setFocusable(true);
                        view.setClickable(true);
                        view.setDefaultFocusHighlightEnabled(false);
                        TextView title = (TextView) view.findViewById(R.id.title);
                        title.setText(mContext.getString(R.string.OriginalStringIds_STR_0112));
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }
            // Runs for fresh and reused views alike. Service positions load their icon and name,
            // and positions after the header get the Dlp icon and fixed label. The header and
            // error rows need nothing more.
            if (position < mCloudServiceItems.size()) {
                setUpServiceItemView(view, position);
            } else if (position > getFromPhoneHeaderPosition()) {
                ImageView icon = (ImageView) view.findViewById(R.id.serviceicon);
                icon.setImageResource(R.drawable.ic_dlp);
                TextView name = (TextView) view.findViewById(R.id.servicename);
                name.setText("(仮)★Disc Label Printから作品を取り込む");
            }
            return view;
        }

        private void setUpServiceItemView(View view, int pos) {
            ServiceItem item = getItem(pos);
            if (item == null) {
                return;
            }
            Uri url = Uri.parse(item.icon);
            // The icon file location is derived from the service id, and the loader receives the
            // target ImageView, that file and the remote icon URI.
            File out = CloudServiceIconLoader.getIconPath(mContext, item.sid);
            new CloudServiceIconLoader((ImageView) view.findViewById(R.id.serviceicon), out).execute(url);
            TextView name = (TextView) view.findViewById(R.id.servicename);
            name.setText(item.name);
        }

        /**
         * 1 with no services because the error row takes position 0; otherwise the header follows
         * the last service.
         */
        private int getFromPhoneHeaderPosition() {
            if (mCloudServiceItems.isEmpty()) {
                return 1;
            }

            return mCloudServiceItems.size();
        }
    }

    /**
     * Maps the listener's "eula" and "pp" requests to their "_ns" view types and passes any other
     * value through unchanged. It then shows one EPPEulaDialogFragment on the UI thread. The tag
     * lookup keeps a second dialog from stacking on one already showing, and an exception inside
     * the posted task is logged, not propagated.
     */
    private void showConfirmDialog(final String viewType) {
        final String newViewType;
        if ("eula".equals(viewType)) {
            newViewType = "eula_ns";
        } else if (viewType.equals("pp")) {
            newViewType = "pp_ns";
        } else {
            newViewType = viewType;
        }

        // 非同期でダイアログを表示
        requireActivity().runOnUiThread(() -> {
                try {
                    final FragmentManager fm = getActivity().getFragmentManager();
                    if (fm.findFragmentByTag(EPPEulaDialogFragment.TAG_EULA_DIALOG) == null) {
                        final EPPEulaDialogFragment finalEulaDialogFragment = EPPEulaDialogFragment.newInstance(
                                false, newViewType);
                        finalEulaDialogFragment.show(
                                fm,
                                EPPEulaDialogFragment.TAG_EULA_DIALOG);
                    } else {
                        EPPLog.d("EulaDialog is showing");
                    }

                } catch (Exception e) {
                    EPPLog.e("showEulaDialog error.", e);
                }
        });
    }
}
