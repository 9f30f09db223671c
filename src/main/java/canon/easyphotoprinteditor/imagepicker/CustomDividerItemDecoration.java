/*
 * Draws a horizontal divider under each album-section row and each album row of the picker list,
 * and reserves space for dividers. getItemOffsets adds the divider's intrinsic height below every
 * child whose tag is not "image_item", while tagged image cells get mImageCellMargin, which is 0,
 * on all sides. onDraw then paints the drawable into that gap across the list width, inside its
 * padding.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

public class CustomDividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private final Drawable mDivider;
    private final int mImageCellMargin;

    public CustomDividerItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        // On API levels above UPSIDE_DOWN_CAKE the app's own custom_divider drawable is used;
        // otherwise it is the theme's listDivider. The TypedArray is recycled in both cases.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mDivider = context.getResources().getDrawable(R.drawable.custom_divider);
        } else {
            mDivider = styledAttributes.getDrawable(0);
        }
        styledAttributes.recycle();
        mImageCellMargin = 0;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawVertical(c, parent);
    }

    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
            Class<?> aClass = viewHolder.getClass();
            // The match is on the exact holder class, so header, image-section and image rows get
            // no line, even though space is still reserved below any untagged view.
            if (aClass == ContentsListAdapter.AlbumSectionViewHolder.class || aClass == ContentsListAdapter.AlbumViewHolder.class) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();
                // The line starts just below the child's bottom margin and is as tall as the
                // drawable's intrinsic height, which fills the gap getItemOffsets reserves.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        String viewTag = (String) view.getTag();
        if ("image_item".equals(viewTag)) {
            outRect.set(mImageCellMargin, mImageCellMargin, mImageCellMargin, mImageCellMargin);
        } else {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        }
    }
}
