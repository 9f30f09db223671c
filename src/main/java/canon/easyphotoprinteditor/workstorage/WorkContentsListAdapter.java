/*
 * Supplies a RecyclerView with an album block and an image block, each led by a title row, and
 * reports album taps and image selection changes to a listener fragment. Positions are derived
 * from the two list sizes in getItemCount, getItemViewType and onBindViewHolder, which must agree.
 * A block whose list is null or empty has no title row either. Image selection is kept in each
 * SelectImageInfo but refreshed from the listener on every bind.
 */
package canon.easyphotoprinteditor.workstorage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import canon.easyphotoprinteditor.imagepicker.AlbumInfo;
import canon.easyphotoprinteditor.imagepicker.ImageInfo;

import java.util.List;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

public class WorkContentsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by the fragment passed to the constructor. The adapter re-reads
     * isSelectedImageInfo after reporting a selection, so the listener decides whether it took
     * effect.
     */
    interface WorkContentsListAdapterListener {
        void onAlbumSelected(AlbumInfo albumInfo);

        void onImageSelected(ImageInfo info, boolean checkFlag, int pos);

        boolean isSelectedImageInfo(ImageInfo info);
    }

    /**
     * Image rows in display order; list_index in onBindViewHolder indexes into it and is also the
     * pos reported to the listener.
     */
    private final List<ImageInfo.SelectImageInfo> mPhotoSelectImageInfoList;
    private final List<AlbumInfo> mAlbumInfoList;
    private final LayoutInflater mInflater;
    private final WorkContentsListAdapterListener mListener;

    // ALBUM TITLE(Fix), ALBUM LIST(Fix items), IMAGE TITLE(Fix), IMAGE LIST(Dynamic items)
    static final int ALBUM_SECTION = 0;
    static final int ALBUM_ITEM = 1;
    static final int IMAGE_SECTION = 2;
    static final int IMAGE_ITEM = 3;

    /**
     * Holder for the image title row. It uses the album title's layout but is a separate class, so
     * CustomWorkDividerItemDecoration, which matches album holder classes exactly, draws no
     * divider under it.
     */
    public static class WorkSectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public WorkSectionViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.textView);
        }
    }

    /**
     * Album title holder; the decoration draws a divider under it.
     */
    public static class AlbumSectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public AlbumSectionViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.textView);
        }
    }

    /**
     * Album row holder; the decoration draws a divider under each one.
     */
    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView title;
        public LinearLayout layout;

        public AlbumViewHolder(final View view) {
            super(view);
            layout = (LinearLayout) view.findViewById(R.id.albumItem_layout);
            image = (ImageView) view.findViewById(R.id.albumicon);
            title = (TextView) view.findViewById(R.id.albumname);
        }
    }

    public static class WorkViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public ImageView select;
        public TextView name;
        public RelativeLayout layout;

        public WorkViewHolder(View view) {
            super(view);
            layout = (RelativeLayout) view.findViewById(R.id.work_layout);
            image = (ImageView) view.findViewById(R.id.thumbnail);
            select = (ImageView) view.findViewById(R.id.check);
            name = (TextView) view.findViewById(R.id.work_textView);
        }
    }

    /**
     * targetFragment must implement WorkContentsListAdapterListener or the cast throws
     * ClassCastException. Both lists are stored by reference and a null list is treated as empty.
     */
    public WorkContentsListAdapter(final Context context,
                                   final Fragment targetFragment,
                                   final List<AlbumInfo> albumInfoList,
                                   final List<ImageInfo.SelectImageInfo> photoselectImageInfoList) {
        mAlbumInfoList = albumInfoList;
        mPhotoSelectImageInfoList  = photoselectImageInfoList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = (WorkContentsListAdapterListener) targetFragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                      final int viewType) {
        final RecyclerView.ViewHolder retviewholder;
        final View view;

        switch (viewType) {
            case ALBUM_SECTION:
                view = mInflater.inflate(R.layout.album_item_section, parent, false);
                retviewholder = new AlbumSectionViewHolder(view);
                break;
            case ALBUM_ITEM:
                view = mInflater.inflate(R.layout.album_item, parent, false);
                retviewholder = new WorkContentsListAdapter.AlbumViewHolder(view);
                break;
            case IMAGE_SECTION:
                view = mInflater.inflate(R.layout.album_item_section, parent, false);
                retviewholder = new WorkSectionViewHolder(view);
                break;
            case IMAGE_ITEM:
                view = mInflater.inflate(R.layout.work_item, parent, false);
                retviewholder = new WorkContentsListAdapter.WorkViewHolder(view);
                break;
            default:
                // If the view type information is invalid
                retviewholder = new RecyclerView.ViewHolder(new View(parent.getContext())) {};
                break;
        }
        return retviewholder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 final int position) {
        final int viewType = getItemViewType(position);

        switch (viewType) {
            case ALBUM_SECTION:
                final AlbumSectionViewHolder albumSectionholder = (AlbumSectionViewHolder) holder;
                albumSectionholder.title.setText(mInflater.getContext().getString(R.string.OriginalStringIds_STR_0116));
                break;
            case ALBUM_ITEM:
                // Album i sits at position i + 1, after the album title row.
                final AlbumInfo albumInfo = mAlbumInfoList.get(position - 1 /* ALBUM_SECTION */);
                final AlbumViewHolder albumItemholder = (AlbumViewHolder) holder;
                albumItemholder.layout.setOnClickListener(view -> {
                        mListener.onAlbumSelected(albumInfo);
                });
                albumItemholder.title.setText(albumInfo.getAlbumName());
                albumItemholder.image.setImageResource(R.drawable.service_local);
                break;
            case IMAGE_SECTION:
                final WorkSectionViewHolder imageSectionholder = (WorkSectionViewHolder) holder;
                imageSectionholder.title.setText(mInflater.getContext().getString(R.string.OriginalStringIds_STR_0117));
                break;
            case IMAGE_ITEM:
                // IMAGE_ITEM position start from album list size
                final int list_index = position
                        - (mAlbumInfoList == null || mAlbumInfoList.size() == 0 ?
                                0 /* NO ALBUM SECTION */ : mAlbumInfoList.size() + 1 /* ALBUM SECTION */)
                        - 1 /* IMAGE SECTION */;
                final ImageInfo.SelectImageInfo item = mPhotoSelectImageInfoList.get(list_index);
                final WorkViewHolder imageItemholder = (WorkViewHolder) holder;

                // Deselecting updates the flag and check mark at once. Selecting reports first,
                // then asks the listener whether the image is now selected and shows the check
                // only if so.
                imageItemholder.layout.setOnClickListener(view -> {
                        if (item.isSelected == true) {
                            imageItemholder.select.setVisibility(View.INVISIBLE);
                            item.isSelected = false;
                            mListener.onImageSelected(item.mImageInfo, false, list_index);
                        } else {
                            mListener.onImageSelected(item.mImageInfo, true, list_index);
                            if (mListener.isSelectedImageInfo(item.mImageInfo) == true) {
                                imageItemholder.select.setVisibility(View.VISIBLE);
                                item.isSelected = true;
                            } else {
                                imageItemholder.select.setVisibility(View.INVISIBLE);
                                item.isSelected = false;
                            }
                        }
                });

                imageItemholder.image.setImageDrawable(AppCompatResources.getDrawable(imageItemholder.image.getContext(), getThumbnailIcon()));
                imageItemholder.name.setText(item.mImageInfo.getImageName());

                // Reloaded from the listener on each bind because holders are recycled between
                // rows and the listener holds the selection.
                if (mListener.isSelectedImageInfo(item.mImageInfo) == true) {
                    item.isSelected = true;
                } else {
                    item.isSelected = false;
                }

                imageItemholder.image.setTag(Integer.valueOf(position));

                if (item.isSelected == true) {
                    imageItemholder.select.setVisibility(View.VISIBLE);
                } else {
                    imageItemholder.select.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every image row shows the same drawable resource as its thumbnail.
     */
    private int getThumbnailIcon() {
        return R.drawable.posterartist_data;
    }

    @Override
    public int getItemViewType(final int position) {
        // Mirrors getItemCount. With no albums the image title is row 0. Otherwise the album title
        // is 0, albums fill 1..size, and the image title follows at size + 1. Later positions are
        // image rows.
        if (mAlbumInfoList == null || mAlbumInfoList.size() == 0) {
            // Album Information is empty
            if (position == 0) {
                return IMAGE_SECTION;
            }
            return IMAGE_ITEM;

        } else if ( position == 0) {
            return ALBUM_SECTION;
        }
        else if (position <= mAlbumInfoList.size()) {
            return ALBUM_ITEM;
        }
        else if (position == mAlbumInfoList.size() + 1) {
            return IMAGE_SECTION;
        }
        return IMAGE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Each non-empty list adds its items plus one title row: 2 albums and 3 images give 3 + 4
        // = 7, and two empty lists give 0.
        int retCount = 0;
        if (mAlbumInfoList != null && mAlbumInfoList.size() != 0){
            retCount += mAlbumInfoList.size() + 1 /* ALBUM SECTION */;
        }
        if (mPhotoSelectImageInfoList != null && mPhotoSelectImageInfoList.size() != 0) {
            retCount += (mPhotoSelectImageInfoList.size() + 1 /* IMAGE SECTION */);
        }
        return retCount;
    }

}
