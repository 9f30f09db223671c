/*
 * Shows a grid of folders and images from a content source reached through the host, with a
 * breadcrumb row for the folder path and loading of further pages on scroll. The host activity
 * must implement WorkSelectFragmentLister. Attaching casts it into mListener, and every fetch,
 * selection query and progress-dialog call goes through it. Fetched content arrives in
 * GetContentsCallback lambdas that store the folders, files, has-next-page flag and page number in
 * fields, then rebuild the breadcrumbs and the list. Each rebuild creates a fresh adapter and grid
 * manager and reapplies the saved first position and offset, so loading a page keeps the user's
 * place. Selection state lives in the listener, and the adapter reports taps back through
 * onImageSelected and onAlbumSelected.
 */
package canon.easyphotoprinteditor.workstorage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import canon.easyphotoprinteditor.AsyncTask;
import canon.easyphotoprinteditor.EPPLog;
import canon.easyphotoprinteditor.imagepicker.AlbumInfo;
import canon.easyphotoprinteditor.imagepicker.ImageInfo;
import canon.easyphotoprinteditor.imagepicker.ImagePickerActivity;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

/**
 * 作業選択画面Fragment
 */
public class WorkSelectFragment extends Fragment implements WorkContentsListAdapter.WorkContentsListAdapterListener {
    /** パンくずリストのボタンの最大幅(dp) */
    private static final int MAXIMUM_WIDTH_OF_BUTTON = 200;
    /** 作業一覧リサイクラービュー */
    private RecyclerView mRecyclerView;
    /** フォルダ一覧 */
    private List<AlbumInfo> mFolderList;
    /** 画像ファイル一覧 */
    private List<ImageInfo> mFileList;
    /** コンテンツ一覧取得ページ数 */
    private int mCurrentCCSPage = 1;
    /** Fragmentリスナー */
    private WorkSelectFragmentLister mListener;
    /** mHasNextPage 次のページがあるかどうかのフラグ*/
    private boolean mHasNextPage = false;
    /** mLoading 読み込み中かどうかのフラグ */
    private boolean mLoading = false;
    /** mPositionIndex 先頭に表示されているアイテムの位置 */
    private int mPositionIndex = 0;
    /** mPositionOffset　先頭に表示されているアイテムの上端のずれ */
    private int mPositionOffset = 0;
    /** mDisplayWidth 画面解像度（横幅） */
    private int mDisplayWidth;
    /** mCurrentSelectIndex 単一選択時に選択中の画像の位置 */
    private int mCurrentSelectIndex;
    /** mScrollListener 次ページ読み込み用のスクロールリスナー */
    private RecyclerView.OnScrollListener mScrollListener;

    /**
     * Creates the fragment with an empty argument Bundle; no argument is read back anywhere in
     * this class.
     */
    @NonNull
    public static WorkSelectFragment newInstance() {
        WorkSelectFragment fragment = new WorkSelectFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Order matters here: preUpdateLayoutOfList must assign mRecyclerView and mDisplayWidth before
     * any fetch callback reaches updateFolderAndFileLayout, which uses both.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateActionBarLayout();

        preUpdateLayoutOfList();

        // 選択項目の枚数表示を更新、存在しない場合は表示を消す
        updateSelectedImageNumLabel();

        // フォルダ出力ボタンの表示切替
        updateExportFolderButton();

        // The first fetch runs from an AsyncTask background method with an empty parent id, a null
        // volume, page 1 and isReset true, which requests root-level content.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mListener.getContents("",
                                                        null,
                                                        1,
                                                        true,
                                                        (folderList , fileList, hasNextPage , isReset , isSucceeded , ccsPage) -> {
                                                            // isReset only produces a debug log here; the folder
                                                            // and file lists are replaced either way.
                                                            if(isReset){
                                                                EPPLog.d("WorkSelectFragment reset folder.");
                                                            }

                                                            // 変数に格納
                                                            mHasNextPage = hasNextPage;
                                                            // The page counter follows the callback only on
                                                            // success, so a failed fetch keeps the previous page
                                                            // number while mHasNextPage is still overwritten.
                                                            if(isSucceeded){
                                                                mCurrentCCSPage = ccsPage;
                                                            }

                                                            // The callback's lists become the fragment's state
                                                            // before both layouts are rebuilt from them.
                                                            mFolderList = folderList;
                                                            mFileList = fileList;

                                                            // パンくずリスト と　作業一覧　のレイアウト更新
                                                            updateBreadcrumbsLayout();
                                                            updateFolderAndFileLayout();

                                                            // The dialog is hidden whether or not the fetch
                                                            // succeeded.
                                                            mListener.hideProgressDialog();
                                                        }
                                                            );
                return null;
            }
        }.execute();
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.work_list, container, false);
    }

    /**
     * Both onAttach overloads delegate to onAttachListener, so mListener is assigned whichever
     * overload the framework calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        onAttachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        onAttachListener(context);
    }

    /**
     * Enforces the host contract: a context that does not implement WorkSelectFragmentLister makes
     * attaching fail with a RuntimeException naming the context and the interface, so later code
     * can rely on mListener being set.
     */
    private void onAttachListener(Context context){
        if (context instanceof WorkSelectFragmentLister) {
            mListener = (WorkSelectFragmentLister) context;
        } else {
            throw new RuntimeException(context.toString()
                                           + " must implement " + WorkSelectFragmentLister.class.toString());
        }
    }

    /**
     * When the function type is 3, image taps are ignored entirely: nothing is selected, reported
     * or redrawn.
     */
    @Override
    public void onImageSelected(@NonNull ImageInfo imageInfo, boolean isSelected ,int index) {
        if (mListener.getFunctionType() == 3) {
            return;
        }

        //写真選択のみのとき
        if(mListener.getMaxCount() == 1){
            // Single-selection mode: selecting a new image while one is already selected clears
            // the listener's selection first, then rebinds the old row so its selected look goes
            // away.
            if(isSelected && mListener.getNumOfSelectedImages() == 1){
                mListener.resetSelection();
                int size =  mListener.getAlbums().size();
                int previousPosition;
                if(size != 0){
                    // Maps the stored image index to an adapter position. With albums it adds the
                    // album count plus 2, otherwise 1. For example, 3 albums and previous index 4
                    // give 3+4+2=9, and no albums with index 4 gives 5.
                    previousPosition = size + this.mCurrentSelectIndex + 2;
                }else{
                    previousPosition = this.mCurrentSelectIndex + 1;
                }
                // findViewHolderForAdapterPosition returns null for a row that is not laid out;
                // that row is then not rebound here and is refreshed by the notifyDataSetChanged
                // below.
                WorkContentsListAdapter.WorkViewHolder holder = (WorkContentsListAdapter.WorkViewHolder) mRecyclerView.findViewHolderForAdapterPosition(previousPosition);
                if(holder != null){
                    Objects.requireNonNull(mRecyclerView.getAdapter()).onBindViewHolder(holder,previousPosition);
                }
            }

            if(isSelected){
                // Only a selection updates mCurrentSelectIndex; a deselection keeps the old index.
                this.mCurrentSelectIndex = index;
            }
        }

        // The listener hears of the change after any single-selection reset, so the count the
        // label reads next already includes the new image.
        mListener.onSelectionChanged(imageInfo, isSelected);
        // 選択項目の枚数表示を更新、存在しない場合は表示を消す
        updateSelectedImageNumLabel();

        // Redraws the whole list so every visible row is rebound with the new selection state, not
        // just the tapped one.
        Objects.requireNonNull(mRecyclerView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Ignored when canFolderSelect is false. Otherwise the scroll position and page are reset
     * before the listener fetches the album's contents, so the new folder opens at the top.
     */
    @Override
    public void onAlbumSelected(@NonNull AlbumInfo albumInfo) {

        // フォルダ選択判定チェック
        if (!mListener.canFolderSelect()) {
            return;
        }

        // スクロール位置を初期化
        mPositionIndex = 0;
        mPositionOffset = 0;
        // Paging restarts in the new folder; scrolling to the end increments from this value.
        mCurrentCCSPage = 1;

        // 選択したフォルダ名/volume IDでコンテンツ一覧を取得する
        mListener.onAlbumSelected(albumInfo, ((folderList, fileList, hasNextPage, isReset , isSucceeded, ccsPage) -> {
            // 選択中のフォルダ/ファイルを解除
            mListener.resetFolderSelecting();

            // The listener's folder selection is cleared before the new lists replace the old
            // ones.
            mFolderList = folderList;
            mFileList = fileList;

            // 変数に格納
            if(isSucceeded){
                mCurrentCCSPage = ccsPage;
            }
            // hasNextPage is stored even when the fetch failed, unlike the page number.
            mHasNextPage = hasNextPage;

            // 選択項目の枚数表示を更新、存在しない場合は表示を消す
            updateSelectedImageNumLabel();

            // パンくずリスト と　作業一覧　のレイアウト更新
            updateBreadcrumbsLayout();
            updateFolderAndFileLayout();

            // After the dialog is hidden, the listener is told the selection changed, with a null
            // image and false, because the folder selection was just reset.
            mListener.hideProgressDialog();

            // 選択状態の変更をActivityに通知する
            mListener.onSelectionChanged(null ,false);
        }));
    }

    /**
     * Linear scan comparing image ids with equals. An image counts as selected if any selected
     * entry has the same id, and an empty selection list gives false.
     */
    @Override
    public boolean isSelectedImageInfo(@NonNull ImageInfo imageInfo) {
        List<ImageInfo> selectImageInfoList = mListener.getSelectedImages();
        String imageId = imageInfo.getImageId();

        for (ImageInfo info: selectImageInfoList) {
            String id = info.getImageId();
            if (id.equals(imageId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * ActionBarのレイアウトの初期化
     */
    private void updateActionBarLayout(){
        // 画面タイトル名　/ サービス名設定
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        // Without a support action bar nothing is updated. With one, its custom view must contain
        // the title and right-button views.
        if(actionBar == null){
            return;
        }
        View cv = actionBar.getCustomView();
        TextView titleTextView = cv.findViewById(R.id.title_textView);
        titleTextView.setText(mListener.getSelectedServiceName());

        // 右ボタン表示状態設定
        Button rightButton = cv.findViewById(R.id.right_button);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(getString(R.string.OriginalStringIds_STR_0126));
        // The right button is enabled at full opacity only for function type 3. Otherwise it stays
        // visible but dimmed to 0.4 and disabled. No click listener is attached to it in this
        // class.
        if(mListener.getFunctionType() == 3){
            // 機能種別が3の場合ボタン有効
            rightButton.setAlpha(1f);
            rightButton.setEnabled(true);
        }else {
            // 上記以外の場合ボタン無効
            rightButton.setAlpha(0.4f);
            rightButton.setEnabled(false);
        }
    }

    /**
     * 一覧表示の初期化
     */
    private void preUpdateLayoutOfList() {
        // Returns before anything is assigned when there is no view yet.
        View v = getView();
        if(v == null){
            return;
        }
        // Width in pixels of the default display, read once here; the span lookup divides it by
        // 300 to get the number of image columns.
        Display display = ((WindowManager)requireContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        mDisplayWidth = point.x;
        // Runs only from onActivityCreated, so the divider decoration is added once for each
        // created view.
        mRecyclerView = v.findViewById(R.id.work_contents_list);

        // 区切り線を付け足す
         mRecyclerView.addItemDecoration(new CustomWorkDividerItemDecoration(requireActivity()));
    }

    /**
     * フォルダ名をタップした際に、フォルダの階層データを元にコンテンツ一覧を取得する
     *
     * @param folderIndex indexで指定されたフォルダ階層のコンテンツを取得
     */
    private void onBreadcrumbsSelected(int folderIndex) {
        // フォルダ選択判定チェック
        if (!mListener.canFolderSelect()) {
            // folderIndex is the tag of the tapped breadcrumb: -2 for the root button, or the
            // 0-based position in the folder list. The same canFolderSelect guard as for albums
            // applies.
            return;
        }

        // スクロール位置を初期化
        mPositionIndex = 0;
        mPositionOffset = 0;

        // Paging restarts for the chosen level, as on an album tap.
        mCurrentCCSPage = 1;
        // 選択したフォルダ名/volume IDでコンテンツ一覧を取得する
        mListener.onBreadcrumbsButtonSelected(folderIndex, (folderList, fileList, hasNextPage,isReset , isSucceeded , ccsPage) -> {
            // 選択中のフォルダ/ファイルを解除
            mListener.resetFolderSelecting();

            mFolderList = folderList;
            mFileList = fileList;
            // The lists and the has-next flag are stored before the layouts are rebuilt.
            mHasNextPage = hasNextPage;

            // 変数に格納
            if(isSucceeded){
                // Only a successful fetch moves the page counter. This path then also refreshes
                // the action bar, which the album path does not.
                mCurrentCCSPage = ccsPage;
            }

            // ActionBarのレイアウト更新
            updateActionBarLayout();
            // 選択項目の枚数表示を更新、存在しない場合は表示を消す
            updateSelectedImageNumLabel();

            // パンくずリスト と　作業一覧　のレイアウト更新
            updateBreadcrumbsLayout();
            updateFolderAndFileLayout();

            mListener.hideProgressDialog();
        });
    }

    /**
     * フォルダ階層を表すパンくずリストのレイアウトを作り直す。
     */
    private void updateBreadcrumbsLayout(){
        // The breadcrumb row is cleared and rebuilt in full on each call, so no old buttons or
        // listeners remain.
        View v = getView();
        if(v == null){
            return;
        }
        LinearLayout breadcrumbsLayout = v.findViewById(R.id.breadcrumbs_layout);
        breadcrumbsLayout.removeAllViews();
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.TextSize12ColorA);
        float scale = requireContext().getResources().getDisplayMetrics().density;
        // Converts the 200dp maximum to pixels; for example, a density of 2.0 gives 400 pixels.
        int widthPixels = (int)(scale * MAXIMUM_WIDTH_OF_BUTTON);
        List<Map<String, String>> lastFolderInfoList = mListener.getLastFolderInfoList();

        // ルートのボタン
        Button mainButton = new Button(ctw);
        mainButton.setTransformationMethod(null);
        String serviceName = getString(R.string.OriginalStringIds_STR_0120);

        // At the root only a plain, non-clickable root button is shown. Below the root, the button
        // is underlined and clickable.
        if (lastFolderInfoList.size() == 0) {
            // 選択フォルダなし：ルートのボタンのみを選択不可状態で表示
            mainButton.setText(serviceName);
        } else {
            // フォルダの階層下る：ルートのボタンを選択可能状態で表示
            // 下線付き
            mainButton.setPaintFlags(mainButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mainButton.setText(serviceName);
            // The listener parses the view's tag, which is set to -2 below, so tapping the root
            // requests folderIndex -2.
            mainButton.setOnClickListener(l -> onBreadcrumbsSelected(Integer.parseInt(l.getTag().toString())));
        }
        mainButton.setMinimumWidth(8);
        mainButton.setMinWidth(8);
        mainButton.setMaxWidth(widthPixels);
        mainButton.setPadding(16,8,16,8);
        mainButton.setBackground(new ColorDrawable(0xE4E0D8));
        // Set after the click listener is attached, but read only when the button is clicked, so
        // the listener sees -2.
        mainButton.setTag(-2);
        breadcrumbsLayout.addView(mainButton);
        if(lastFolderInfoList.size() != 0){
            // For each folder entry, adds a ">" separator followed by a button for that folder.
            for (int i = 0; lastFolderInfoList.size() > i; i++) {
                // 区切り文字の追加
                TextView separatorLavel = new TextView(ctw);
                separatorLavel.setText(">");
                separatorLavel.setMinimumWidth(8);
                separatorLavel.setBackground(new ColorDrawable(0xE4E0D8));
                breadcrumbsLayout.addView(separatorLavel);
                // フォルダ名のボタン（最後の階層は選択不可）
                Button subButton = new Button(ctw);
                subButton.setTransformationMethod(null);
                // Each entry is a map; "name" is read here, while the paging fetch reads "entryId"
                // and "volume" from the last entry.
                String folderName = lastFolderInfoList.get(i).get("name");
                // The last entry is the current folder, so it gets no underline and no click
                // listener.
                if(lastFolderInfoList.size() -1 == i){
                    subButton.setText(folderName);
                }else{
                    // 下線付き
                    subButton.setPaintFlags(subButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    subButton.setText(folderName);
                    subButton.setOnClickListener(l -> onBreadcrumbsSelected(Integer.parseInt(l.getTag().toString())));
                }
                subButton.setMinimumWidth(8);
                subButton.setMinWidth(8);
                subButton.setMaxWidth(widthPixels);
                subButton.setPadding(16,8,16,8);
                // Long names stay on one line, cut with an ellipsis at the end within the maximum
                // width.
                subButton.setMaxLines(1);
                // …付き
                subButton.setEllipsize(TextUtils.TruncateAt.END);
                subButton.setBackground(new ColorDrawable(0xE4E0D8));
                // The tag is the entry's position, which the click listener passes to
                // onBreadcrumbsSelected.
                subButton.setTag(i);
                breadcrumbsLayout.addView(subButton);
            }
        }

        // パンくずリストを右端までスクロールする
        HorizontalScrollView sv = getView().findViewById(R.id.breadcrumbs_scrollView);
        // Posting defers the scroll until the new buttons have been laid out, so it reaches the
        // right edge of the new row rather than the old one.
        sv.post(()-> sv.fullScroll(View.FOCUS_RIGHT));
    }

    /**
     * WorkContentsListAdapter に登録した内容でコンテンツ一覧を更新する。
     */
    private void updateFolderAndFileLayout(){

        // RecyclerViewAdapterのインスタンスを生成
        // また、引数にフォルダ名一覧・選択画像情報を渡してあげる
        final WorkContentsListAdapter adapter = new WorkContentsListAdapter(requireContext(),this,mFolderList,mListener.getImages());

        // 12分割のグリッドで、種別3のアイテムは画面幅に応じた列数で表示
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(),12);
        // The grid has 12 spans. Image items take a share that depends on the screen width, and
        // every other item type takes the full row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(adapter.getItemViewType(position) == WorkContentsListAdapter.IMAGE_ITEM){
                    // Example: a width of 1080 gives 1080/300=3 columns, so each image takes
                    // 12/3=4 spans and three images fit per row.
                    return 12/(mDisplayWidth/300);
                }else{
                    return 12;
                }
            }
        });
        // The pending position is applied at the next layout. It restores the index and offset
        // saved before a page load, or 0 and 0 after a folder change.
        gridLayoutManager.scrollToPositionWithOffset(mPositionIndex, mPositionOffset);
        mRecyclerView.setLayoutManager(gridLayoutManager);


        // RecyclerViewAdapterをセット
        mRecyclerView.setAdapter(adapter);

        // Removes the previous paging listener so only one is attached; otherwise each rebuild
        // would add another and a single scroll could start several loads.
        if (mScrollListener != null) {
            mRecyclerView.removeOnScrollListener(mScrollListener);
        }
        mRecyclerView.addOnScrollListener(mScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                final int adapterSize = Objects.requireNonNull(recyclerView.getAdapter()).getItemCount();
                final int childCount = recyclerView.getChildCount();
                final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof GridLayoutManager) {
                    final int firstVisibleItemPosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                    // True when the last item is laid out. For example, 30 items with 6 attached
                    // children and first visible position 24 give 6+24=30.
                    if (adapterSize == childCount + firstVisibleItemPosition) {
                        // 一覧の最後のアイテムまで表示された場合、次のページを読み込む

                        if ((!mLoading) && mHasNextPage){
                            // 先頭に表示されているアイテムの位置を保存しておく
                            mPositionIndex= ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();

                            // 画面の一番上のズレを保存しておく
                            {
                                // The top offset of the first attached child is saved so the
                                // rebuilt list can return to the same pixel position.
                                View view = recyclerView.getChildAt(0);
                                // view が null の場合は処理しない
                                if (view != null) {
                                    mPositionOffset = view.getTop() - recyclerView.getPaddingTop();
                                }
                            }
                            // Set before the task starts, so further scroll events cannot start
                            // another load. It is cleared only in the completion callback.
                            mLoading = true;
                            mListener.showProgressDialog();
                            // 選択フォルダから、フォルダ一覧、ファイル一覧を取得する非同期タスクを開始する
                            new AsyncTask<Void, Void, Void>() {

                                // This task uses executeOnExecutor with THREAD_POOL_EXECUTOR,
                                // while the first load in onActivityCreated uses execute().
                                @Override
                                protected Void doInBackground(Void... params) {

                                    // At the root, an empty parent id and a null volume are sent;
                                    // inside a folder, the last breadcrumb entry supplies
                                    // "entryId" and "volume".
                                    String parentId = "";
                                    String volumeID = null;
                                    List<Map<String, String>> folderInfoList = mListener.getLastFolderInfoList();

                                    // ルート直下の場合は、パラメータなしで取得する
                                    // フォルダ下の場合は、最後のフォルダの情報で取得する
                                    if(folderInfoList.size() != 0){
                                        parentId = folderInfoList.get(folderInfoList.size() -1)
                                                .get("entryId");
                                        volumeID = folderInfoList.get(folderInfoList.size() -1)
                                                .get("volume");
                                    }
                                    // The counter is incremented before the request. This callback
                                    // does not read ccsPage or isSucceeded, so the counter keeps
                                    // the incremented value.
                                    mCurrentCCSPage++;
                                    // 次のページを取得する
                                    mListener.getContents(parentId,volumeID,mCurrentCCSPage,false,(folderList, fileList, hasNextPage, isReset, isSucceeded , ccsPage) -> {
                                        // 変数に格納
                                        mHasNextPage = hasNextPage;

                                        // The whole adapter is rebuilt from the callback's lists,
                                        // and the saved index and offset put the user back where
                                        // they were.
                                        mFolderList = folderList;
                                        mFileList = fileList;

                                        // パンくずリスト と　作業一覧　のレイアウト更新
                                        updateBreadcrumbsLayout();
                                        updateFolderAndFileLayout();

                                        mListener.hideProgressDialog();
                                        // Cleared last, after the rebuild, so the paging listener
                                        // can trigger again.
                                        mLoading = false;
                                    });
                                    return null;
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
        });
    }

    /**
     * 選択された写真の枚数を通知
     */
    private void updateSelectedImageNumLabel() {
        View v = getView();
        if(v == null) {
            return;
        }

        // For function type 3 the label is made INVISIBLE, which keeps its space in the layout,
        // and nothing else is done.
        if(mListener.getFunctionType() == 3){
            // 機能種別が3の場合枚数表示を透明にする
            TextView countLabel = v.findViewById(R.id.photoCount_textView);
            countLabel.setVisibility(View.INVISIBLE);
            return;
        }

        // In single-selection mode no count is shown.
        if(mListener.getMaxCount() == 1){
            // 画像選択のみ場合枚数表示不要
            TextView countLabel = v.findViewById(R.id.photoCount_textView);
            countLabel.setVisibility(View.INVISIBLE);
            return;
        }

        int numOfSelectedImages = mListener.getNumOfSelectedImages();
        // The selected count from the listener is formatted into a string resource.
        String numText = getString(R.string.OriginalStringIds_STR_0123, numOfSelectedImages);

        TextView countLabel = v.findViewById(R.id.photoCount_textView);
        countLabel.setVisibility(View.VISIBLE);
        countLabel.setText(numText);
    }

    private void updateExportFolderButton() {
        View v = getView();
        if(v == null) {
            return;
        }

        Button exportFolderButton = v.findViewById(R.id.exportFolder_Button);
        // The export button is shown only for function type 3; in all other cases it is made
        // invisible.
        if(mListener.getFunctionType() == 3){
            // 機能種別が3の場合ボタン表示
            exportFolderButton.setVisibility(View.VISIBLE);
            exportFolderButton.setOnClickListener(v1 -> {
                // Inflates the input_text layout into a new throwaway FrameLayout and sets the
                // dialog text. Both dialog buttons only write a debug log.
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.input_text, new FrameLayout(getActivity()));
                ((TextView) view.findViewById(R.id.dialog_textview)).setText(getString(R.string.OriginalStringIds_STR_0875));
                new AlertDialog.Builder(getActivity())
                        .setView(view)
                        .setPositiveButton(getString(R.string.OriginalStringIds_STR_0877), (dialog, which) -> EPPLog.d("ok button clicked."))
                        .setNeutralButton(getString(R.string.OriginalStringIds_STR_0878), (dialog, which) -> EPPLog.d("cancel button clicked."))
                        .show();

            });
        }else {
            // 上記以外の場合ボタン非表示
            exportFolderButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 作業選択Fragmentリスナー
     */
    public interface WorkSelectFragmentLister {

        boolean canFolderSelect();
        /**
         * page starts at 1. In this class isReset is true only on the first load and false for
         * pages loaded on scroll.
         */
        void getContents(String parentId, String volumeId, int page , boolean isReset , ImagePickerActivity.GetContentsCallback callback);
        @NonNull
        List<ImageInfo> getSelectedImages();
        @NonNull
        List<Map<String, String>> getLastFolderInfoList();
        @NonNull
        List<AlbumInfo> getAlbums();
        @NonNull
        List<ImageInfo.SelectImageInfo> getImages();
        /**
         * The value 3 switches off image selection and the count label, enables the right
         * action-bar button and shows the export button.
         */
        int getFunctionType();
        /**
         * A value of 1 switches image taps into single-selection mode and hides the count label.
         */
        int getMaxCount();
        int getNumOfSelectedImages();
        @NonNull
        String getSelectedServiceName();
        void resetSelection();
        void resetFolderSelecting();
        /**
         * folderIndex is -2 for the root button or the breadcrumb's 0-based position.
         */
        void onBreadcrumbsButtonSelected(int folderIndex, ImagePickerActivity.GetContentsCallback callback);
        void onSelectionChanged(ImageInfo imageInfo, boolean isSelected);
        void onAlbumSelected(@NonNull AlbumInfo albumInfo , ImagePickerActivity.GetContentsCallback callback);
        void showProgressDialog();
        void hideProgressDialog();
    }
}
