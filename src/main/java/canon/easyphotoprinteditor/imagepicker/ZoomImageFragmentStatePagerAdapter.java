/*
 * Feeds the zoom pager one ZoomImagePageFragment per list entry and builds ZoomImageInfo on demand
 * from the same list. When the pager changes its primary item, the adapter asks that page to load
 * its image. Pages are created lazily, so full images are loaded only for the page in view.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class ZoomImageFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    private final List<ImageInfo> mZoomImageInfoList;
    private Fragment fragment;

    public ZoomImageFragmentStatePagerAdapter(final FragmentManager fm,  List<ImageInfo> list) {
        super(fm);
        mZoomImageInfoList = list;
    }

    @NonNull
    @Override
    public Fragment getItem(final int position) {
        // Only the position is passed; the page fetches its ZoomImageInfo from its host in
        // onCreate.
        return ZoomImagePageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return mZoomImageInfoList.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Loads only when the primary page changes, not on every repeated call for the same page.
        if (fragment != object) {
            fragment = (Fragment) object;
            ((ZoomImagePageFragment) fragment).loadZoomImage();
        }
        super.setPrimaryItem(container, position, object);
    }

    ZoomImageFragment.ZoomImageInfo getZoomImageInfo(int position) {
        // A new ZoomImageInfo is built on each call, and its software-render flag is recomputed
        // from the image size.
        return new ZoomImageFragment.ZoomImageInfo(mZoomImageInfoList.get(position));
    }
}
