/*
 * Decorates the work-storage RecyclerView in three ways. It draws the theme's list divider under
 * album section and album rows, and reserves room for that divider under every row not tagged as
 * an image cell. It also gives image cells horizontal margins sized so whole 104dp cells fit
 * across the screen. The constructor computes the margins once from display metrics, and onDraw
 * and getItemOffsets only read them.
 */
package canon.easyphotoprinteditor.workstorage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class CustomWorkDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Theme attribute read in the constructor; index 0 of the styled attributes is this list
     * divider.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private final Drawable mDivider;
    private final int mImageCellMargin;
    private int mImageBottomMargin;

    /**
     * Create a new ItemDecoration using the theme's list divider.
     *
     * @param context Caller's context.
     */
    public CustomWorkDividerItemDecoration(
            final Context context
    ) {
        // The TypedArray is recycled right after the drawable is taken, as obtainStyledAttributes
        // requires.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Number of 104dp image cells per row and the margin that spreads the remaining width around them
        final int rowImageCount = (int) (metrics.widthPixels / (104 * metrics.density));
        // Example: 1080 px width at density 3.0 gives 312 px cells and 3 per row. That leaves 1080
        // - 936 = 144 px, divided over 4 gaps is 36, halved to 18 px, because neighbouring cells
        // each supply half of a shared gap.
        mImageCellMargin = ((int) (metrics.widthPixels - (104 * metrics.density) * rowImageCount))
                / (rowImageCount + 1) / 2;
        mImageBottomMargin = 0;
        if (0 > 18 * metrics.density) {
            mImageBottomMargin = mImageCellMargin - (int) (18 * metrics.density);
        }
    }

    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        drawVertical(c, parent);
    }

    /**
     * Spans the parent's width inside its padding and paints one divider under each matching
     * child, starting below the child's bottom margin and as tall as the drawable's intrinsic
     * height.
     */
    private void drawVertical(final Canvas c, final RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            Class<?> clz = parent.getChildViewHolder(child).getClass();
            // Matched by exact holder class, so the image section holder and any subclass of these
            // holders get no divider.
            if (clz == WorkContentsListAdapter.AlbumSectionViewHolder.class ||
                    clz == WorkContentsListAdapter.AlbumViewHolder.class) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();

                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                               final RecyclerView.State state) {
        // Image cells get the computed side margins and no divider space. Rows without that tag
        // keep only the divider height at the bottom, so the divider drawn in onDraw has room.
        if ("image_item".equals(view.getTag())) {
            outRect.set(mImageCellMargin, mImageBottomMargin, mImageCellMargin, mImageBottomMargin);
            return;
        }

        outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    }
}
