/*
 * Shows the chosen photo service's contents as a breadcrumb bar over a grid of folders and images,
 * and lets the user select images for the host activity. The host activity implements
 * AlbumSelectFragmentLister and does all loading and selection bookkeeping. onAttach stores it,
 * onActivityCreated asks it for page 1 of the last opened folder, and each GetContentsCallback
 * writes the returned lists into shared fields before rebuilding the breadcrumbs and the grid.
 * Album taps, breadcrumb taps and scrolling to the end of the list all go through the same
 * fetch-then-rebuild path. The "000x" service is treated apart: its files are filtered and
 * preselected on arrival, and it is never paged.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import canon.easyphotoprinteditor.AsyncTask;
import canon.easyphotoprinteditor.EPPLog;
import canon.easyphotoprinteditor.EppPreferences;
import canon.easyphotoprinteditor.imagepicker.ImagePickerActivity.GetContentsCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

/**
 * 画像をアルバム単位で表示する。
 */
public class AlbumSelectFragment extends Fragment implements ContentsListAdapter.ContentsListAdapterListener {
    /**
     * Upper bound for a breadcrumb button's width, in dp; updateBreadcrumbsLayout multiplies it by
     * the screen density, so on a density of 2.0 a button is at most 400 px wide.
     */
    private static final int MAXIMUM_WIDTH_OF_BUTTON = 200;

    /**
     * Set by onAttachListener before any lifecycle callback that uses it; almost every method
     * below dereferences it without a null check.
     */
    private AlbumSelectFragmentLister mListener = null;
    private RecyclerView mRecyclerView;
    private List<AlbumInfo> mFolderList;
    private List<ImageInfo> mFileList;
    private int mDisplayWidth;
    /**
     * One-based page number of the current folder's contents; it is reset to 1 whenever a new
     * folder is opened and raised by one for each extra page fetched on scroll.
     */
    private int mCurrentCCSPage = 1;
    private boolean mHasNextPage = false;
    /**
     * Guards paging so a second page request is not started while one is still in flight; set
     * before the task runs and cleared in its callback.
     */
    private boolean mLoading = false;
    /**
     * First visible adapter position and its pixel offset, saved before a page load so the rebuilt
     * grid can scroll back to the same spot; both are zeroed when another folder is opened.
     */
    private int mPositionIndex = 0;
    private int mPositionOffset = 0;
    /**
     * Last header height handed to the animator; -1 means none yet, so the first scroll event
     * always starts an animation.
     */
    int lastTargetHeight = -1;
    /**
     * Counts for the "000x" service: supported images kept, plus videos and other files skipped
     * (the last two are only counted when more than one image may be selected).
     */
    private int imageCount = 0;
    private int videoCount = 0;
    private int otherCount = 0;
    //トップ領域の高さ。更新されても保持したい。
    private int originalHeaderHeight =0;
    /**
     * Supported files kept from a "000x" result, capped at getMaxCount(); it replaces mFileList
     * and is passed to the host through updateImageList.
     */
    private List<ImageInfo> mFileListForGooglePhotos;


    /**
     * Contract the host activity must fulfil; onAttachListener throws if the context does not
     * implement it. Loading methods take a GetContentsCallback that this fragment uses to refresh
     * its fields and views.
     */
    public interface AlbumSelectFragmentLister {
        List<ImageInfo.SelectImageInfo> getImages();
        List<ImageInfo> getSelectedImages();
        int getNumOfSelectedImages();
        int getMaxCount();
        String getSelectedServiceID();
        String getSelectedServiceName();
        List<AlbumInfo> getAlbums();
        int getPhotoSlotCount();
        void onSelectionChanged(ImageInfo image, boolean added);
        void onZoomImage(ImageInfo image, int position);
        void onAlbumSelected(AlbumInfo album, GetContentsCallback callback);
        void backToServicesList();
        void showMessage();
        void showProgressDialog();
        void hideProgressDialog();
        void getContents(final String id, final String volume, final int page, boolean isGettingFolder, GetContentsCallback callback);
        List<Map<String, String>> getLastFolderInfoList();
        void onBreadcrumbsButtonSelected(int index, GetContentsCallback callback);
        boolean fromWorkEdit();
        boolean canFolderSelect();
        void updateImageList(List<ImageInfo> fileList);
        void resetFolderSelecting();
    }



    /**
     * The argument bundle is left empty; all state comes from the listener after attachment.
     */
    public static AlbumSelectFragment newInstance() {
        AlbumSelectFragment fragment = new AlbumSelectFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after the view exists, so the layout helpers below can find their child views; the
        // content request comes last so its callback has a built RecyclerView to fill.
        super.onActivityCreated(savedInstanceState);
        //update action bar
        updateActionBarLayout();
        //update layout
        preUpdateLayoutOfList();

        //update counter
        updateSelectedImageNumLabel();
        //update slot count
        updateLayoutOfSlotLabel();

        // The service ID picks one of three loading paths: "local" fetches directly, "000x"
        // fetches and filters files, and any other ID fetches folders from a background task.
        final String iSelectedServiceID = mListener.getSelectedServiceID();

        if (iSelectedServiceID.equals("local")) {

            // With no folder history, the empty entry ID and null volume ask the host for the
            // service's top level; otherwise the last entry of the history is reopened.
            String entryId = "";
            String volume = null;

            List<Map<String, String>> iLastFolderInfoList = mListener.getLastFolderInfoList();
            if (iLastFolderInfoList.size() != 0) {
                entryId = iLastFolderInfoList.get(iLastFolderInfoList.size() - 1).get("entryId");
                volume = iLastFolderInfoList.get(iLastFolderInfoList.size() - 1).get("volume");
            }

            // Stores paging state and the new lists, then redraws; update_page lets the host
            // override the page counter, for example when it restored a different page.
            GetContentsCallback callback = (folderList, fileList, has_next, reset_folder, update_page, current_page) -> {
                if (reset_folder) {
                    EPPLog.d("AlbumSelectFragment reset folder.");
                }
                mHasNextPage = has_next;
                if (update_page) {
                    mCurrentCCSPage = current_page;
                }

                mFolderList = folderList;
                mFileList = fileList;

                updateBreadcrumbsLayout();
                updateFolderAndFileLayout();
                mListener.hideProgressDialog();
            };

            // Page 1 with isGettingFolder true; paging later asks for further pages with false.
            mListener.getContents(entryId, volume, 1, true, callback);

        } else {
            // Non-local services are requested from a background task; the callbacks still touch
            // views, so they depend on the host delivering them on a thread that may update the
            // UI.
            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... params) {
                    String entryId = "";
                    String volume = null;
                    List<Map<String, String>> iLastFolderInfoList = mListener.getLastFolderInfoList();
                    if (iLastFolderInfoList.size() != 0) {
                        entryId = iLastFolderInfoList.get(iLastFolderInfoList.size() - 1).get("entryId");
                        volume = iLastFolderInfoList.get(iLastFolderInfoList.size() - 1).get("volume");
                    }
                    // For "000x" the fetch passes isGettingFolder false and its callback ignores
                    // has_next and the page values, which matches the scroll listener never paging
                    // this service.
                    if (iSelectedServiceID.equals("000x")) {
                        // Google Photos
                        mListener.getContents(entryId, volume, 1, false, (folderList, fileList, has_next, reset_folder, update_page, current_page) -> {
                            if (reset_folder) {
                                EPPLog.d("AlbumSelectFragment reset folder.");
                            }
                            mFolderList = folderList;
                            mFileList = fileList;
                            if ("000x".equals(iSelectedServiceID)) {
                                // Counters are reset before the empty check, so an empty result
                                // leaves imageCount at 0 and sends the user back to the service
                                // list.
                                videoCount = 0;
                                otherCount=0;
                                imageCount=0;
                                if(!fileList.isEmpty()) {
                                    mFileListForGooglePhotos = new ArrayList<>();
                                    for (ImageInfo imageinfo : fileList) {
                                        // Stops once the kept list reaches the host's limit; with
                                        // a limit of 3 and ten supported files, only the first
                                        // three are kept and selected, and later files are not
                                        // even counted as unsupported.
                                        if (mFileListForGooglePhotos.size() >= mListener.getMaxCount()) {
                                            break;
                                        }
                                        // Each supported file is both kept and immediately
                                        // reported as selected, so the host's selection matches
                                        // the kept list.
                                        if (isSupportImageType(imageinfo.mImageName, imageinfo.mMimeType)) {
                                            imageCount++;
                                            mFileListForGooglePhotos.add(imageinfo);
                                            mListener.onSelectionChanged(imageinfo, true);

                                        } else {
                                            //複数選択は、サポートされていない画像
                                            if (mListener.getMaxCount() > 1) {
                                                // Unsupported files are sorted by MIME type:
                                                // anything starting with "video/" counts as a video,
                                                // everything else as other; both counts feed the
                                                // error message in addGoogleMesageLayout.
                                                if (isVideoMimeType(imageinfo.mMimeType)) {
                                                    videoCount++;
                                                } else {
                                                    otherCount++;
                                                }
                                            }
                                        }
                                    }
                                    // The filtered list replaces the raw result, and the host's
                                    // image list is updated to match.
                                    mFileList = mFileListForGooglePhotos;
                                    mListener.updateImageList(mFileList);
                                }
                            }
                            // No usable image means nothing can be picked, so the fragment returns
                            // to the service list instead of showing an empty grid.
                            if (imageCount==0) {
                                mListener.backToServicesList();
                                mListener.hideProgressDialog();
                            }else {
                                addGoogleMesageLayout();
                                updateBreadcrumbsLayout();
                                updateFolderAndFileLayout();
                                mListener.hideProgressDialog();
                            }
                        });
                    }else{
                        // Same refresh as the local path, but run after a background start.
                        GetContentsCallback callback = (folderList, fileList, has_next, reset_folder, update_page, current_page) -> {
                            if (reset_folder) {
                                EPPLog.d("AlbumSelectFragment reset folder.");
                            }
                            mHasNextPage = has_next;
                            if (update_page) {
                                mCurrentCCSPage = current_page;
                            }

                            mFolderList = folderList;
                            mFileList = fileList;

                            updateBreadcrumbsLayout();
                            updateFolderAndFileLayout();
                            mListener.hideProgressDialog();
                        };
                        mListener.getContents(entryId, volume, 1, true, callback);

                    }
                    return null;
                }
            }.execute();
        }
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the list layout; the rest of the setup waits for onActivityCreated, when the
        // listener and view both exist.
        View view = inflater.inflate(R.layout.album_list, container, false);
        return view;
    }


    /**
     * Called when the fragment is attached to an activityc.
     * @param activity The [Activity] to which fragment has been attached.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        // Both onAttach overloads register the listener, so it is set whichever one the framework
        // calls.
        super.onAttach(activity);
        onAttachListener(activity);
    }

    /**
     * Called when the fragment is attached to a context.
     * @param context The [Context] to which fragment has been attached.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        onAttachListener(context);
    }

    /**
     * Set listener context.
     * @param context the context attach fragment.
     */
    private void onAttachListener(@NonNull Context context) {
        // A host that does not implement the listener fails at attach time with a RuntimeException
        // naming the interface.
        if (context instanceof AlbumSelectFragmentLister) {
            mListener = (AlbumSelectFragmentLister)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement " + AlbumSelectFragmentLister.class.toString());
        }
    }

    @Override
    public void onImageSelected(ImageInfo imageInfo, boolean newState) {
        // Forwards the tap to the host, then redraws the counter from the host's new count.
        mListener.onSelectionChanged(imageInfo, newState);
        updateSelectedImageNumLabel();
    }

    public void onZoomImage(ImageInfo imageInfo, int position) {
        mListener.onZoomImage(imageInfo, position);
    }

    public void onAlbumSelected(AlbumInfo album) {
        // Ignored while the host reports that folder selection is not allowed, so taps during a
        // pending change do nothing.
        if(!mListener.canFolderSelect()){
            return;
        }

        // On arrival the host's folder-selecting state is cleared, the lists and paging state are
        // replaced and the views rebuilt; the final onSelectionChanged with a null image and false
        // only tells the host to refresh, without naming a file.
        GetContentsCallback callback = (folderList, fileList, has_next, reset_folder, update_page, current_page) -> {
            mListener.resetFolderSelecting();
            mFolderList = folderList;
            mFileList = fileList;
            if (update_page) {
                mCurrentCCSPage = current_page;
            }
            mHasNextPage = has_next;
            //update counter
            updateSelectedImageNumLabel();
            //update breadcrumbs
            updateBreadcrumbsLayout();
            updateFolderAndFileLayout();
            mListener.hideProgressDialog();
            mListener.onSelectionChanged(null, false);
        };

        //リストの位置を戻す
        mPositionIndex = 0;
        mPositionOffset = 0;
        //ページを戻す
        mCurrentCCSPage = 1;
        // The list position and page are reset before the request, so the new folder opens at the
        // top on page 1.
        mListener.onAlbumSelected(album, callback);

    }

    /**
     * Linear scan of the host's selected list, matching by image ID; null entries and entries
     * without an ID never match, and the first match ends the loop.
     */
    public boolean isSelectedImageInfo(ImageInfo imageInfo) {
        boolean isSelected = false;
        List<ImageInfo> list = mListener.getSelectedImages();
        String imageId = imageInfo.getImageId();
        for (ImageInfo info : list) {
            if (info != null && info.getImageId() != null && info.getImageId().equals(imageId)) {
                isSelected = true;
                break;
            }
        }
        return isSelected;
    }

    /**
     * Get the height of header.
     * @return              The height of header.
     */
    @Override
    public int getHeaderHeight() {
        // Measured height of the top area; it reads 0 until the view has been laid out.
        return getView().findViewById(R.id.top_layout).getHeight();
    }

    /**
     * update action bar layout.
     */
    private void updateActionBarLayout() {
        // Reuses the action bar's custom view: the title becomes the service name, and the right
        // button is shown but dimmed to 40% and disabled.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                View view = actionBar.getCustomView();
                TextView title_textView = view.findViewById(R.id.title_textView);
                title_textView.setText(mListener.getSelectedServiceName());
                Button right = view.findViewById(R.id.right_button);
                right.setVisibility(View.VISIBLE);
                right.setAlpha(0.4f);
                right.setEnabled(false);
            }
        }
    }

    /**
     * preUpdate layout of list.
     */
    private void preUpdateLayoutOfList() {
        //get screen size
        WindowManager wm = (WindowManager) requireContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Screen width in pixels, kept for the span calculation in updateFolderAndFileLayout.
        mDisplayWidth = size.x;

        // set the recyclerview
        mRecyclerView = getView().findViewById(R.id.contents_list);

        //add divider
        mRecyclerView.addItemDecoration(
                new CustomDividerItemDecoration(requireActivity())
        );

        mListener.getSelectedServiceID();
    }

    /**
     * update Breadcrumbs Layout.
     */
    private void updateBreadcrumbsLayout() {
        // Called from fetch callbacks that may arrive after the view is gone, so it quits without
        // a view.
        View view = getView();
        if (view == null) {
            return;
        }

        LinearLayout linearLayout = view.findViewById(R.id.breadcrumbs_layout);
        // The bar is rebuilt from scratch from the host's folder history on every refresh.
        linearLayout.removeAllViews();
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.TextSize12ColorA);

        //add images folder
        // DP に変換
        float density = requireContext().getResources().getDisplayMetrics().density;
        int maxWidthButton = (int)(MAXIMUM_WIDTH_OF_BUTTON * density);

        //from work edit
        if(mListener.fromWorkEdit()) {
            // Extra leading button shown only when the picker was opened from work editing; its
            // tag -1 goes to the host with a null callback, so this fragment does not refresh
            // itself afterwards.
            Button not_change = new Button(ctw);
            not_change.setTransformationMethod(null);
            not_change.setPaintFlags(not_change.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            not_change.setText(getString(R.string.OriginalStringIds_STR_0474));
            not_change.setPadding(16, 8, 16, 8);
            not_change.setBackground(new ColorDrawable(0xe4e0d8));
            not_change.setTag(-1);
            not_change.setOnClickListener(v -> {
                if (!mListener.canFolderSelect()) return;

                // The index is read back from the view tag: -1 for this button, -2 for the top
                // button and 0 upward for folders.
                int index = Integer.parseInt(v.getTag().toString());

                mListener.onBreadcrumbsButtonSelected(index, null);
            });
            linearLayout.addView(not_change);
            TextView textView2  =  new TextView(getActivity());
            textView2.setText("|");
            textView2.setMinimumWidth(8);
            linearLayout.addView(textView2);
        }

        List<Map<String, String>> lastFolderInfoList = mListener.getLastFolderInfoList();

        Button topBtn = new Button(ctw);
        topBtn.setTransformationMethod(null);
        String text = getString(R.string.OriginalStringIds_STR_0120);
        // At the top level the top button is plain text; once inside a folder it is underlined and
        // returns to the top.
        if(lastFolderInfoList.size() == 0){
            topBtn.setText(text);
        } else {
            topBtn.setPaintFlags(topBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            topBtn.setText(text);

            topBtn.setOnClickListener(v -> {
                int index = Integer.parseInt(v.getTag().toString());
                onBreadcrumbsSelected(index);
            });
        }
        topBtn.setMinimumWidth(8);
        topBtn.setMinWidth(8);
        topBtn.setMaxWidth(maxWidthButton);
        topBtn.setPadding(16, 8, 16, 8);
        topBtn.setBackground(new ColorDrawable(0xe4e0d8));
        // Tag -2 marks the top level for onBreadcrumbsSelected and the host.
        topBtn.setTag(-2);
        linearLayout.addView(topBtn);

        // For a history of [A, B] the bar reads top > A > B; A keeps tag 0 and can be tapped,
        // while B is the open folder and is plain text.
        if(lastFolderInfoList.size() != 0) {
            for(int i = 0; lastFolderInfoList.size() > i; i++){
                TextView textView = new TextView(ctw);
                textView.setText(">");
                textView.setMinimumWidth(8);
                textView.setBackground(new ColorDrawable(0xe4e0d8));
                linearLayout.addView(textView);

                Button btnTag = new Button(ctw);
                btnTag.setTransformationMethod(null);
                String album_name = lastFolderInfoList.get(i).get("name");
                // The last entry is the current folder, so it gets no underline and no click
                // listener.
                if(lastFolderInfoList.size() - 1 == i) {
                    btnTag.setText(album_name);
                } else {
                    btnTag.setPaintFlags(btnTag.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    btnTag.setText(album_name);
                    btnTag.setOnClickListener(v -> {
                        int index = Integer.parseInt(v.getTag().toString());

                        onBreadcrumbsSelected(index);
                    });
                }
                btnTag.setMinimumWidth(8);
                btnTag.setMinWidth(8);
                btnTag.setMaxWidth(maxWidthButton);
                btnTag.setPadding(16, 8, 16, 8);
                btnTag.setMaxLines(1);
                btnTag.setEllipsize(TextUtils.TruncateAt.END);
                btnTag.setBackground(new ColorDrawable(0xe4e0d8));
                // The tag is the folder's index in the history, which the host uses to go back to
                // that level.
                btnTag.setTag(i);
                linearLayout.addView(btnTag);
            }
        }

        HorizontalScrollView scrollView = getView().findViewById(R.id.breadcrumbs_scrollView);
        // Scrolling is posted so it runs after the new buttons are laid out, keeping the current
        // folder in view at the right end.
        scrollView.post(() -> scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT));
    }

    public boolean isVideoMimeType(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        // Case-insensitive prefix check, so "VIDEO/MP4" counts as a video; null is never a video.
        String mimeLowerCase = mimeType.toLowerCase();
        return mimeLowerCase.startsWith("video/");
    }

    /**
     * Adjust image type. supported jpeg ,jpg and png and heic and heif.
     *
     * @return : TRUE Supported type.  FALSE Unsupported type.
     */
    private boolean isSupportImageType(String imageName, String mimeType) {
        // A name with an unsupported extension is rejected at once; a null or empty name, or one
        // with no dot, is decided by MIME type alone.
        if(imageName!=null && !imageName.isEmpty()) {
            int suffixIndex = imageName.lastIndexOf(".");
            if (suffixIndex != -1) {
                String suffix = imageName.substring(suffixIndex + 1).toLowerCase();
                // Suffixes are compared with endsWith after lowercasing, so "IMG.JPG" passes this
                // step.
                if (!suffix.endsWith("jpg") && !suffix.endsWith("jpeg") && !suffix.endsWith("png") && !suffix.endsWith("heic") && !suffix.endsWith("heif")) {
                    return false;
                }
            }
        }

        // Below Android P only JPEG and PNG types are accepted; from P on HEIF and HEIC are
        // accepted too, so "a.heic" typed image/heic is rejected on API 27.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return "image/jpeg".equals(mimeType) || "image/png".equals(mimeType);
        }
        return "image/jpeg".equals(mimeType) || "image/png".equals(mimeType) || "image/heif".equals(mimeType) || "image/heic".equals(mimeType);
    }

    public void showErrorDialog(String message) {
        // requireActivity and show can both throw IllegalStateException, for example when the
        // fragment is detached or the state has been saved; the dialog is then skipped and only
        // logged.
        try {
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
            ImagePickerActivity.AlertDialogFragment fragment = ImagePickerActivity.AlertDialogFragment.newInstance(message);
            fragment.show(fragmentManager, "image-alert");
        } catch (IllegalStateException e) {
            EPPLog.e("ImagePicker fragment state illegal.", e);
        }
    }

    /**
     * update  folder and file layout.
     */
    private void updateFolderAndFileLayout() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        ContentsListAdapter adapter;

        // Only the "000x" service passes the max count and service ID to the adapter.
        final String iSelectedServiceID = mListener.getSelectedServiceID();
        if ("000x".equals(iSelectedServiceID)) {
            adapter = new ContentsListAdapter(
                    context,
                    this,
                    mFolderList,
                    mListener.getImages(),
                    mListener.getMaxCount(),
                    iSelectedServiceID
            );

        } else {
            adapter = new ContentsListAdapter(
                    context,
                    this,
                    mFolderList,
                    mListener.getImages()
            );
        }

        // The grid has 12 columns' worth of spans; items of view type 4 split a row, all other
        // rows take the full width.
        final int spanCount = 12;
        GridLayoutManager gridLayoutManager= new GridLayoutManager(context, spanCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = adapter.getItemViewType(position);

                // image items share a row, other items take the full width
                if (type == 4) {
                    // Images per row follow screen width: 1080 px gives 1080/300 = 3, so each
                    // image takes 12/3 = 4 spans and three fit a row; 1500 px gives 5 and 12/5 = 2
                    // spans, so six fit.
                    return spanCount / (mDisplayWidth / 300);
                }
                return spanCount;
            }
        });

        // Restores the position saved before a page load, so the grid does not jump back to the
        // top when it is rebuilt; the values are 0 after a folder change.
        gridLayoutManager.scrollToPositionWithOffset(mPositionIndex, mPositionOffset);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(adapter);

        // Set scroll listener

        RelativeLayout headerView = getView().findViewById(R.id.top_layout);
        // The grid is rebuilt on every refresh, so old listeners are removed first to keep one
        // listener and one page request per scroll.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Running total of vertical scroll since this listener was added, used for collapsing
            // the header.
            int totalScrollOffset = 0;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Total item count and number of attached children drive the end-of-list check
                // below.
                final int totalItemCount = Objects.requireNonNull(recyclerView.getAdapter()).getItemCount();
                final int childCount = recyclerView.getChildCount();
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                //try to set origin header  height
                if(originalHeaderHeight ==0){
                    // The first measured nonzero header height is kept as the expanded height, so
                    // later collapsed heights do not overwrite it.
                    RelativeLayout iHeaderView = (RelativeLayout) getView().findViewById(R.id.top_layout);
                    originalHeaderHeight =iHeaderView.getHeight();
                }

                TextView photoMessageTextView = getView().findViewById(R.id.photo_message_textView);
                int paddingPx =  (int)dpToPx(context,16);
                // Collapsed height is one text line of the message plus 16 dp above and below;
                // with a 40 px line at density 2 that is 40 + 32 * 2 = 104 px.
                int targetHeight = getLineHeight(photoMessageTextView)+paddingPx*2;
                totalScrollOffset = totalScrollOffset + dy;
                // The header stays full while more than 2 px of it is left unscrolled: with a 300
                // px header, 290 px scrolled keeps 300, and 299 px scrolled collapses it.
                if(originalHeaderHeight - totalScrollOffset > 2){
                    targetHeight = originalHeaderHeight;
                }
                // Animates only when the target changes, so steady scrolling does not restart the
                // animation.
                if(targetHeight != lastTargetHeight){
                    animateHeaderHeight(headerView, headerView.getHeight(), targetHeight);
                    lastTargetHeight = targetHeight;
                }

                if (lm instanceof GridLayoutManager) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) lm;
                    final int lastVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();
                    // Treats the list as scrolled to its end when the first visible position plus
                    // attached children reaches the item count; for 40 items, position 28 plus 12
                    // children starts the next page.
                    if (totalItemCount == lastVisibleItem + childCount) {
                        // Paging needs no load in flight and a further page from the host, and
                        // never applies to the "000x" service.
                        if (!mLoading && mHasNextPage && !"000x".equals(iSelectedServiceID)) {

                            // The next page is requested from a pooled background thread, asking
                            // for the same folder the breadcrumbs show.
                            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {

                                    EPPLog.d("AlbumSelectFragment addOnScrollListener doInBackground");
                                    String entryId = "";
                                    String volume = null;

                                    List<Map<String, String>> lastFolderInfoList = mListener.getLastFolderInfoList();
                                    if (lastFolderInfoList.size() != 0) {
                                        entryId = lastFolderInfoList.get(lastFolderInfoList.size() - 1).get("entryId");
                                        volume = lastFolderInfoList.get(lastFolderInfoList.size() - 1).get("volume");
                                    }

                                    // The counter is raised before the request, so the host
                                    // receives the next one-based page number.
                                    mCurrentCCSPage += 1;

                                    EPPLog.d("AlbumSelectFragment addOnScrollListener getContents");
                                    // The callback replaces the lists with what the host returns,
                                    // rebuilds both views, hides progress and clears mLoading so
                                    // the next scroll to the end can page again.
                                    mListener.getContents(entryId, volume, mCurrentCCSPage, false, (folderList, fileList, has_next, reset_folder, update_page, current_page) -> {
                                        EPPLog.d("AlbumSelectFragment addOnScrollListener getContents finish");
                                        mHasNextPage = has_next;
                                        mFolderList = folderList;
                                        mFileList = fileList;

                                        updateBreadcrumbsLayout();
                                        updateFolderAndFileLayout();
                                        mListener.hideProgressDialog();
                                        mLoading = false;
                                    });

                                    return null;
                                }
                            };

                            // mLoading and the progress dialog are set before the task starts so
                            // further scroll events are blocked at once.
                            try {
                                mLoading = true;
                                mListener.showProgressDialog();
                                EPPLog.d("AlbumSelectFragment addOnScrollListener executeOnExecutor");
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                // Saves the first visible position and its top offset inside the
                                // padding so updateFolderAndFileLayout can restore it after the
                                // page arrives.
                                mPositionIndex = gridLayoutManager.findFirstVisibleItemPosition();
                                final View childView = recyclerView.getChildAt(0);
                                if (childView != null) {
                                    mPositionOffset = (childView.getTop() - recyclerView.getPaddingTop());
                                }
                            } catch (Exception e) {
                                EPPLog.e("AlbumSelectFragment addOnScrollListener:" + e.toString());
                                // If starting the task throws, the progress dialog is hidden and
                                // the guard cleared after 10 seconds so paging can be retried.
                                Handler h = new Handler(Looper.myLooper());
                                h.postDelayed(() -> {
                                    mListener.hideProgressDialog();
                                    mLoading = false;
                                }, 10000);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Multiplies by display density: 16 dp at density 2.75 gives 44.0 px.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }


    /**
     * Lays the text out at the view's current width and returns the height of the first line only,
     * used as the collapsed header height.
     */
    private int getLineHeight(TextView textView) {
        android.text.TextPaint textPaint = textView.getPaint();
        String text = textView.getText().toString();
        android.text.StaticLayout staticLayout = android.text.StaticLayout.Builder
                .obtain(text, 0, text.length(), textPaint, textView.getWidth())
                .build();
        return staticLayout.getLineBottom(0) - staticLayout.getLineTop(0);
    }

    /**
     * Steps the view's layout height from start to target over 200 ms, easing in and out, by
     * setting the height on every frame.
     */
    private void animateHeaderHeight(final View headerView, int startHeight, int targetHeight) {
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, targetHeight);
        animator.setDuration(200);

        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            ViewGroup.LayoutParams params = headerView.getLayoutParams();
            params.height = animatedValue;
            headerView.setLayoutParams(params);
        });
        animator.start();
    }

    /**
     * update selected image num label.
     */
    private void updateSelectedImageNumLabel() {
        // Shows the host's selected count; with no photo slots the label sits at the bottom of its
        // parent, otherwise it gets a 4 dp top margin instead.
        int num = mListener.getNumOfSelectedImages();
        View view = getView();
        if (view == null) {
            return;
        }
        TextView textView = view.findViewById(R.id.photoCount_textView);
        textView.setText(getString(R.string.OriginalStringIds_STR_0123, num));

        RelativeLayout.LayoutParams layoutRight = (RelativeLayout.LayoutParams) textView.getLayoutParams();


        if(mListener.getPhotoSlotCount() == 0) {
            layoutRight.setMargins(0, 0, 0, 0);
            layoutRight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            layoutRight.setMargins(0, (int)(4* getResources().getDisplayMetrics().density), 0, 0);
            layoutRight.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

    }

    /**
     * Reveals the top message area for the "000x" service; when videos or other files were
     * skipped, it shows both counts and an error dialog.
     */
    private void addGoogleMesageLayout(){
        String serviceID = mListener.getSelectedServiceID();
        View view =getView();
        if(view ==null){
            return;
        }
        RelativeLayout relativeLayout = view.findViewById(R.id.top_layout);
        RelativeLayout relativeSubLayout = view.findViewById(R.id.top_sub_layout);
        TextView googleMessage = view.findViewById(R.id.photo_message_textView);
        TextView googleErrorMessage = view.findViewById(R.id.photo_error_message_textView);
        TextView photoErrorTextView = view.findViewById(R.id.photo_error_textView);
        if("000x".equals(serviceID)){
            relativeLayout.setVisibility(View.VISIBLE);
            relativeSubLayout.setVisibility(View.VISIBLE);
            googleMessage.setVisibility(View.VISIBLE);
            // The skipped counts are only nonzero when more than one image may be selected, so
            // with single selection the error views are hidden.
            if(videoCount>0 || otherCount>0){
                photoErrorTextView.setText(R.string.OriginalStringIds_STR_1146);
                googleErrorMessage.setText(getString(R.string.OriginalStringIds_STR_1150, videoCount, otherCount));
                photoErrorTextView.setVisibility(View.VISIBLE);
                googleErrorMessage.setVisibility(View.VISIBLE);
                showErrorDialog(getString(R.string.OriginalStringIds_STR_0673));
            }else{
                photoErrorTextView.setVisibility(View.GONE);
                googleErrorMessage.setVisibility(View.GONE);
            }
        }
        // Refreshes the counter, whose position depends on the slot count.
        updateSelectedImageNumLabel();
    }

    /**
     * update layout of slot label.
     */
    private void updateLayoutOfSlotLabel() {
        // The slot label is shown when there are slots or the "Category" preference is
        // "ShuffleLayout", with wording chosen by that preference; INVISIBLE keeps its space in
        // the layout.
        int count = mListener.getPhotoSlotCount();
        View view = getView();
        if (view == null) {
            return;
        }
        TextView textView = view.findViewById(R.id.template_textView);
        if(count != 0 || "ShuffleLayout".equals(EppPreferences.getPreferences("Category", requireActivity()))) {
            textView.setVisibility(View.VISIBLE);
            if("ShuffleLayout".equals(EppPreferences.getPreferences("Category", requireActivity()))) {
                textView.setText(getString(R.string.OriginalStringIds_STR_1068, count));
            } else {
                textView.setText(getString(R.string.OriginalStringIds_STR_0124, count));
            }
        } else {
            textView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Goes back to the folder at the given breadcrumb index (-2 for the top level); like
     * onAlbumSelected it is ignored while folder selection is blocked, and it resets the list
     * position and page before the request.
     */
    private void onBreadcrumbsSelected(int index) {
        if(!mListener.canFolderSelect()){
            return;
        }

        // Also refreshes the action bar, then the counter, breadcrumbs and grid from the folder
        // the host returns.
        GetContentsCallback callback = (folderList, fileList, has_next, reset_folder, update_page, current_page) -> {
            mListener.resetFolderSelecting();
            mFolderList = folderList;
            mFileList = fileList;
            mHasNextPage = has_next;
            if (update_page) {
                mCurrentCCSPage = current_page;
            }
            //update actionbar
            updateActionBarLayout();
            //update counter
            updateSelectedImageNumLabel();
            //update breadcrumbs
            updateBreadcrumbsLayout();
            updateFolderAndFileLayout();
            mListener.hideProgressDialog();
        };
        //リストの位置を戻す
        mPositionIndex = 0;
        mPositionOffset = 0;
        //ページを戻す
        mCurrentCCSPage = 1;
        mListener.onBreadcrumbsButtonSelected(index, callback);
    }
}
