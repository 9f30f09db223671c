/*
 * One pager page that shows a single zoomed image. It fetches its ZoomImageInfo from the host by
 * position in onCreate, then loads the bitmap through LoadZoomBitmapTask with a progress bar. The
 * adapter's call to loadZoomImage may arrive before or after the view exists. Before,
 * mCanLoadImage defers the load to onCreateView. After, it loads at once unless the image view is
 * already tagged "loaded". Tapping the image toggles selection through the activity-level select
 * mark, in the same way the parent fragment's mark button does.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import canon.easyphotoprinteditor.AsyncTask;
import canon.easyphotoprinteditor.EPPLog;

import java.lang.ref.WeakReference;
import java.util.Objects;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

public class ZoomImagePageFragment extends Fragment {

    private ZoomImagePageFragmentListener mListener;
    private ZoomImageFragment.ZoomImageInfo mZooImageInfo;

    /**
     * Set when the adapter asks for a load before the view exists; onCreateView then starts the
     * load.
     */
    private boolean mCanLoadImage = false;

    public static ZoomImagePageFragment newInstance(int position) {
        Bundle args = new Bundle();
        args.putInt(ARG_STR_POSITION, position);
        ZoomImagePageFragment fragment = new ZoomImagePageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private static final String ARG_STR_POSITION = "position";

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        onAttachListener(activity);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        onAttachListener(context);
    }

    /**
     * Both onAttach overloads route here; a host without the interface fails at attach time.
     */
    private void onAttachListener(@NonNull Context context) {
        if (context instanceof ZoomImagePageFragmentListener) {
            mListener = (ZoomImagePageFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement " + ZoomImagePageFragmentListener.class.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that tap handlers, which check for null, do nothing after detach.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are always set by newInstance; a fragment created without them fails here.
        int position = Objects.requireNonNull(getArguments()).getInt(ARG_STR_POSITION);

        // If the listener is missing, mZooImageInfo stays null and no image is ever loaded for
        // this page.
        if (mListener != null) {
            mZooImageInfo = mListener.getCurrentZoomImageInfo(position);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.zoom_image_page, container, false);
        ImageView bmImage = view.findViewById(R.id.imageView);
        bmImage.setOnClickListener(v -> {
            if (mListener != null) {
                // The mark belongs to the parent layout and is found through the activity; its tag
                // holds the drawable id shown, and untagged counts as off.
                ImageView selectMark = requireActivity().findViewById(R.id.select_mark);
                Object objTag = selectMark.getTag();
                if (objTag == null) {
                    objTag = R.drawable.ic_selected44_off_mark_normal;
                }
                int resId = (int) objTag;

                if (resId == R.drawable.ic_selected44_on_mark_normal) {
                    selectMark.setImageResource(R.drawable.ic_selected44_off_mark_normal);
                    selectMark.setTag(R.drawable.ic_selected44_off_mark_normal);
                    selectMark.setVisibility(View.VISIBLE);
                    mListener.onSelectImage(false);
                } else {
                    // Selection turns on only if the host accepts it; otherwise the mark is
                    // redrawn off.
                    if (mListener.onSelectImage(true)) {
                        selectMark.setImageResource(R.drawable.ic_selected44_on_mark_normal);
                        selectMark.setTag(R.drawable.ic_selected44_on_mark_normal);
                        selectMark.setVisibility(View.VISIBLE);
                    } else {
                        selectMark.setImageResource(R.drawable.ic_selected44_off_mark_normal);
                        selectMark.setTag(R.drawable.ic_selected44_off_mark_normal);
                        selectMark.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Covers a load request that arrived before the view was inflated.
        if (mCanLoadImage && mZooImageInfo != null) {
            if (mZooImageInfo.useSoftawareRender) {
                bmImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            ProgressBar progressBar = view.findViewById(R.id.zoom_progressBar);
            loadZoomImage(mZooImageInfo.imageLoader, bmImage, progressBar);
        }
        return view;
    }

    /**
     * Called by the adapter when this page becomes primary; it may run repeatedly for the same
     * page.
     */
    public void loadZoomImage() {
        View view = getView();

        // No view yet: remember the request so onCreateView can perform it.
        if (view == null) {
            mCanLoadImage = true;
            return;
        }

        if (mZooImageInfo == null) {
            return;
        }
        ImageView imageView = getView().findViewById(R.id.imageView);
        Object objTag = imageView.getTag();
        // Skips reloading a bitmap already shown. Failed loads leave no tag, so they are retried
        // on the next request.
        if ("loaded".equals(objTag)) {
            return;
        }
        if (mZooImageInfo.useSoftawareRender) {
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        ProgressBar progressBar = view.findViewById(R.id.zoom_progressBar);
        loadZoomImage(mZooImageInfo.imageLoader, imageView, progressBar);
    }

    /**
     * Any exception from starting the task is logged and swallowed; the progress bar then stays as
     * the layout left it.
     */
    private void loadZoomImage(BitmapLoader bitmapLoader, ImageView imageView, ProgressBar progressBar) {
        LoadZoomBitmapTask loadZoomBitmapTask = new LoadZoomBitmapTask(bitmapLoader, imageView, progressBar);
        try {
            loadZoomBitmapTask.execute();
        } catch (Exception e) {
            EPPLog.e("ImageViewLazyLoader load bitmap Exception. Ignored.");
        }
    }

    /**
     * onSelectImage(true) returns whether the host accepted the selection.
     */
    public interface ZoomImagePageFragmentListener {
        ZoomImageFragment.ZoomImageInfo getCurrentZoomImageInfo(int position);
        boolean onSelectImage(boolean selected);
    }

    /*package*/
    static class LoadZoomBitmapTask extends AsyncTask<Void, Void, Bitmap> {

        /**
         * Held weakly so a pending task does not keep a destroyed page's view in memory.
         */
        private final WeakReference<ImageView> bmImageViewRef;
        private final ProgressBar mProgressBar;
        final BitmapLoader mLoader;

        public LoadZoomBitmapTask(BitmapLoader loader, ImageView imageView, ProgressBar progressBar) {
            bmImageViewRef = new WeakReference<>(imageView);
            mProgressBar = progressBar;
            mLoader = loader;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // If the view is already gone, the bitmap is not loaded at all.
            if (bmImageViewRef.get() == null) {
                return null;
            }
            return mLoader.getBitmap();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = bmImageViewRef.get();
            // Results for a collected view are dropped. A null bitmap still hides the progress bar
            // and clears the image, but leaves no "loaded" tag, so a later request loads again.
            if (imageView != null) {
                if (bitmap != null) {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                    imageView.setImageBitmap(bitmap);
                    imageView.setTag("loaded");
                } else {
                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                    imageView.setImageBitmap(null);
                }
            }
        }
    }
}
