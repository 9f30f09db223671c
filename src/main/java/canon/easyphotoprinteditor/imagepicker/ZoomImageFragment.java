/*
 * Shows a full-screen pager of the images the host supplies, starting at the position given in the
 * arguments, with a select mark and a close button over it. The host must implement
 * ZoomImageFragmentLister: onAttach stores it, and later steps read the zoom and selected lists
 * from it and report page changes, selection taps and closing back to it. The select mark's tag
 * holds the drawable id it currently shows, and that tag is the on/off state the tap handler
 * reads. ZoomImageInfo carries one image's loader and a software-render flag for the page
 * fragments.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

public class ZoomImageFragment extends Fragment {
    private static final String ARG_STR_POSITION = "position";
    private static final String ARG_STR_ALBUM_SIZE = "album_size";
    /**
     * Images wider or taller than this value get a software-rendered layer; see ZoomImageInfo.
     */
    private static final int MAX_GL_TEXTURE_SIZE = 2048;
    /**
     * Set in onAttach, which runs before onCreate, so onCreate and onCreateView can use it without
     * a null check.
     */
    private ZoomImageFragmentLister mListener;
    private ZoomImageFragmentStatePagerAdapter mAdapter;

    /**
     * Index into the listener's zoom list; it starts from the arguments and then follows the pager
     * as the user swipes.
     */
    int currentPage = 0;
    int mAlbumSize = 0;

    public static ZoomImageFragment newInstance(int position, int albumsize) {
        ZoomImageFragment fragment = new ZoomImageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STR_POSITION, position);
        args.putInt(ARG_STR_ALBUM_SIZE, albumsize);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments both fields stay 0 and the listener is not told a page.
        if (getArguments() != null) {
            currentPage = getArguments().getInt(ARG_STR_POSITION);
            mAlbumSize = getArguments().getInt(ARG_STR_ALBUM_SIZE);
            mListener.setCurrentPage(currentPage);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.zoom_image, container, false);
        // The adapter keeps this list reference, so its size sets the page count.
        List<ImageInfo> list = mListener.getZoomImages();

        FragmentManager manager = this.getChildFragmentManager();

        ViewPager vp = view.findViewById(R.id.pager);
        mAdapter = new ZoomImageFragmentStatePagerAdapter(manager, list);
        vp.setAdapter(mAdapter);
        // On each swipe, record the new page, publish its image as the zooming image, and redraw
        // the mark from the selected list. The tag is set along with the drawable so that later
        // taps see the right state.
        vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                mListener.setCurrentPage(currentPage);

                ImageInfo imageInfo = mListener.getZoomImages().get(currentPage);
                mListener.setZoomingImage(imageInfo);

                ImageView selectMark = view.findViewById(R.id.select_mark);
                if (isSelectedImageInfo(imageInfo)) {
                    selectMark.setImageResource(R.drawable.ic_selected44_on_mark_normal);
                    selectMark.setTag(R.drawable.ic_selected44_on_mark_normal);
                    selectMark.setVisibility(View.VISIBLE);
                } else {
                    selectMark.setImageResource(R.drawable.ic_selected44_off_mark_normal);
                    selectMark.setTag(R.drawable.ic_selected44_off_mark_normal);
                    selectMark.setVisibility(View.VISIBLE);
                }
            }
        });
        // The mark for the first page is set directly below, not through the page-change callback.
        vp.setCurrentItem(currentPage);

        boolean selectedMarkShow = false;
        // An index outside the list, for example on an empty list, throws here; the mark then
        // falls back to the off state.
        try {
            selectedMarkShow = isSelectedImageInfo(list.get(currentPage));
        } catch (Exception e) {
            // nothing
        }
        ImageView selectMark = view.findViewById(R.id.select_mark);
        if (selectedMarkShow) {
            selectMark.setImageResource(R.drawable.ic_selected44_on_mark_normal);
            selectMark.setTag(R.drawable.ic_selected44_on_mark_normal);
        } else {
            selectMark.setImageResource(R.drawable.ic_selected44_off_mark_normal);
            selectMark.setTag(R.drawable.ic_selected44_off_mark_normal);
        }
        selectMark.setVisibility(View.VISIBLE);
        // Toggles selection. Off goes to on only when onSelectionChanged(true) returns true. For
        // example, if the host refuses, the mark is redrawn as off. Going from on to off always
        // clears the mark, and the listener's return value is ignored.
        selectMark.setOnClickListener(view1 -> {
            if (mListener != null) {
                // The mark is looked up through the activity, not this fragment's view, so
                // page-image taps in ZoomImagePageFragment update the same view and tag.
                ImageView selectMarkonClick = requireActivity().findViewById(R.id.select_mark);
                Object objTag = selectMarkonClick.getTag();
                // An untagged mark counts as off, which keeps the int cast below from failing on
                // null.
                if (objTag == null) {
                    objTag = R.drawable.ic_selected44_off_mark_normal;
                }
                int resId = (int) objTag;

                if (resId == R.drawable.ic_selected44_on_mark_normal) {
                    selectMarkonClick.setImageResource(R.drawable.ic_selected44_off_mark_normal);
                    selectMarkonClick.setTag(R.drawable.ic_selected44_off_mark_normal);
                    selectMarkonClick.setVisibility(View.VISIBLE);
                    mListener.onSelectionChanged(false);
                } else {
                    if (mListener.onSelectionChanged(true)) {
                        selectMarkonClick.setImageResource(R.drawable.ic_selected44_on_mark_normal);
                        selectMarkonClick.setTag(R.drawable.ic_selected44_on_mark_normal);
                        selectMarkonClick.setVisibility(View.VISIBLE);
                    } else {
                        selectMarkonClick.setImageResource(R.drawable.ic_selected44_off_mark_normal);
                        selectMarkonClick.setTag(R.drawable.ic_selected44_off_mark_normal);
                        selectMarkonClick.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        TextView close = view.findViewById(R.id.close_button);
        close.setOnClickListener(view1 -> mListener.onZoomCloseButton(ZoomImageFragment.this));

        // The action bar is turned off while the zoom view is showing.
        mListener.setEnableActionBar(false);
        return view;
    }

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
     * Both onAttach overloads come here, so whichever one the platform calls, the listener is set;
     * a host that does not implement the interface fails at attach time.
     */
    private void onAttachListener(@NonNull Context context) {
        if (context instanceof ZoomImageFragmentLister) {
            mListener = (ZoomImageFragmentLister) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement " + ZoomImageFragmentLister.class.toString());
        }
    }

    /**
     * Returns whether an ImageInfo is selected or not.
     *
     * @param zoomImageInfo ImageInfo to find.
     * @return If the ImageInfo is selected, true; if not, false.
     */
    public boolean isSelectedImageInfo(ImageInfo zoomImageInfo) {
        List<ImageInfo> list = mListener.getSelectedImages();
        String zoomInfoImageId = zoomImageInfo.getImageId();

        // Matches by image id, not object identity, so a different ImageInfo instance with the
        // same id counts as selected.
        for (ImageInfo imageInfo : list) {
            if (imageInfo.getImageId().equals(zoomInfoImageId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only valid after onCreateView has built the adapter; before that mAdapter is null.
     */
    ZoomImageInfo getZoomImageInfo(int position) {
        return mAdapter.getZoomImageInfo(position);
    }

    /**
     * Contract the hosting context must fulfil. onSelectionChanged(true) returns whether the
     * selection was accepted.
     */
    public interface ZoomImageFragmentLister {
        List<ImageInfo> getSelectedImages();
        List<ImageInfo> getZoomImages();
        ZoomImageInfo getZoomingImage();
        void setZoomingImage(ImageInfo info);
        void onZoomCloseButton(ZoomImageFragment fragment);
        boolean onSelectionChanged(boolean selected);
        void setCurrentPage(int currentPage);
        void setEnableActionBar(boolean status);
    }

    /**
     * Per-image data a page needs: the display bitmap loader, the name and whether hardware
     * rendering should be avoided.
     */
    static class ZoomImageInfo {
        ImageInfo imageInfo;
        String imageName;
        BitmapLoader imageLoader;
        boolean useSoftawareRender = false;

        ZoomImageInfo(ImageInfo imageInfo) {
            imageName = imageInfo.getImageName();
            imageLoader = imageInfo.getDisplayImageBitmap();

            // Either side over the limit is enough. For example, 3000 by 1500 sets the flag, while
            // 2048 by 2048 does not.
            if ((imageInfo.getWidth() > MAX_GL_TEXTURE_SIZE) || (imageInfo.getHeight() > MAX_GL_TEXTURE_SIZE))  {
                useSoftawareRender = true;
            }

            this.imageInfo = imageInfo;
        }
    }
}
