/*
 * Feeds a RecyclerView one mixed list: an optional header row, then an album section title with
 * one row per album, then an image section title with one row per image. getItemViewType and
 * getItemCount work out this layout from the sizes of the two lists and the isGooglePhotosService
 * flag. onCreateViewHolder inflates one layout per type, and onBindViewHolder maps each adapter
 * position back to a list index using the same offsets. The hosting fragment must implement
 * ContentsListAdapterListener: it supplies the header height, receives album, zoom and selection
 * events, and decides whether an image counts as selected, which the adapter copies into each
 * SelectImageInfo's isSelected flag.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;

public class ContentsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row types returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; the values only need to be distinct.
     */
    static final int HEADER_VIEW = 0;
    static final int ALBUM_SECTION = 1;
    static final int ALBUM_ITEM = 2;
    static final int IMAGE_SECTION = 3;
    static final int IMAGE_ITEM = 4;

    /**
     * Both lists are kept by reference, so any change the caller makes to them shows up in
     * getItemCount and binding.
     */
    private final List<AlbumInfo> mAlbumInfoList;
    private final List<ImageInfo.SelectImageInfo> mPhotoSelectImageInfoList;
    private final LayoutInflater mInflater;
    private final ContentsListAdapterListener mListener;
    /**
     * These three fields are set only by the six-argument constructor; with the four-argument one
     * the flag stays false, so there is no header row and no row shifting.
     */
    private String currentServiceID = "";
    private int maxCount = 0;
    private boolean isGooglePhotosService = false;

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View v, ContentsListAdapterListener listener) {
            super(v);
            RelativeLayout customTopLayout = v.findViewById(R.id.custom_top_layout);
            // The header height is read from the listener once, when the holder is built, and
            // fixed on the top layout.
            ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, listener.getHeaderHeight());
            customTopLayout.setLayoutParams(lp);
        }
    }

    public static class ImageSectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public ImageSectionViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.textView);
        }
    }

    public static class AlbumSectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public AlbumSectionViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.textView);
        }
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        public ImageView image;
        public TextView title;

        public AlbumViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.albumItem_layout);
            image = v.findViewById(R.id.albumicon);
            title = v.findViewById(R.id.albumname);
        }
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout layout;
        public ImageView image;
        public ImageView select;
        public ImageView zoom;
        public ImageView use;
        public ProgressBar progress;

        public ImageViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.imageitem_layout);
            image = v.findViewById(R.id.thumbnail);
            // Column rule on full screen width in pixels: 3 columns below 1200, 4 from 1200 to
            // 1499, 6 from 1500 up. For example, 1080 px gives 360 px cells and a 359 x 359
            // thumbnail.
            int columnCount = 3;
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            if (displayMetrics.widthPixels >= 1200) {
                if (displayMetrics.widthPixels >= 1500) {
                    columnCount = 6;
                } else {
                    columnCount = 4;
                }
            }
            int cellWidth = displayMetrics.widthPixels / columnCount;
            // one pixel less than the cell, leaving room for the decoration line
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cellWidth - 1, cellWidth - 1);
            image.setLayoutParams(layoutParams);
            select = v.findViewById(R.id.check);
            zoom = v.findViewById(R.id.zoom);
            use = v.findViewById(R.id.use_icon);
            progress = v.findViewById(R.id.thumbnail_progress);
        }
    }

    interface ContentsListAdapterListener {
        int getHeaderHeight();

        void onAlbumSelected(AlbumInfo albumInfo);
        void onZoomImage(ImageInfo imageInfo, int position);
        void onImageSelected(ImageInfo imageInfo, boolean isAdded);
        boolean isSelectedImageInfo(ImageInfo imageInfo);
    }

    public ContentsListAdapter(Context context, Fragment fragment, List<AlbumInfo> albumInfoList, List<ImageInfo.SelectImageInfo> imageInfoList) {
        mAlbumInfoList = albumInfoList;
        mPhotoSelectImageInfoList = imageInfoList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The fragment is cast to the listener here, so a fragment that does not implement
        // ContentsListAdapterListener throws ClassCastException at construction.
        mListener = (ContentsListAdapterListener) fragment;
    }

    public ContentsListAdapter(Context context, Fragment fragment, List<AlbumInfo> albumInfoList, List<ImageInfo.SelectImageInfo> imageInfoList, int maxCount, String serviceID) {
        mAlbumInfoList = albumInfoList;
        mPhotoSelectImageInfoList = imageInfoList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = (ContentsListAdapterListener) fragment;
        this.maxCount = maxCount;
        this.currentServiceID = serviceID;
        // The flag is true only on an exact match with the fixed ID; a null serviceID gives false
        // because equals is called on the literal.
        isGooglePhotosService = ("000x".equals(this.currentServiceID)) ? true : false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Both section types reuse the same album_item_section layout; only the holder class
        // differs, and the divider decoration relies on that class.
        switch (viewType) {
            case HEADER_VIEW:
                View headerView = mInflater.inflate(R.layout.custom_header_album_list, parent, false);
                return new HeaderViewHolder(headerView, mListener);
            case ALBUM_SECTION:
                View v = mInflater.inflate(R.layout.album_item_section, parent, false);
                return new AlbumSectionViewHolder(v);
            case ALBUM_ITEM:
                View albumView = mInflater.inflate(R.layout.album_item, parent, false);
                return new AlbumViewHolder(albumView);
            case IMAGE_SECTION:
                View sectionImageView = mInflater.inflate(R.layout.album_item_section, parent, false);
                return new ImageSectionViewHolder(sectionImageView);
            case IMAGE_ITEM:
                View imageView = mInflater.inflate(R.layout.image_item, parent, false);
                // Repeats the column rule in ImageViewHolder; the two must stay in step, or the
                // root cell and the thumbnail inside it get different sizes.
                int columnCount = 3;
                DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                if (displayMetrics.widthPixels >= 1200) {
                    if (displayMetrics.widthPixels >= 1500) {
                        columnCount = 6;
                    } else {
                        columnCount = 4;
                    }
                }
                int cellWidth = displayMetrics.widthPixels / columnCount;
                // The item root fills a whole square cell, and the thumbnail inside it is one
                // pixel smaller.
                ViewGroup.MarginLayoutParams layoutParams = new FrameLayout.LayoutParams(cellWidth, cellWidth);
                imageView.setLayoutParams(layoutParams);

                return new ImageViewHolder(imageView);
        }

        // getItemViewType returns only the five constants, so this blank holder is just a fallback
        // for any other type.
        return new RecyclerView.ViewHolder(new View(parent.getContext())) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Final copy so the click listeners below can reach the holder this row was bound to.
        final RecyclerView.ViewHolder viewHolderTemp = holder;
        ImageInfo.SelectImageInfo tmpImagePhotoPhotosSelectInfo;
        AlbumInfo tmpAlbumInfo;
        // HEADER_VIEW needs no binding and falls through to default.
        switch (getItemViewType(position)) {
            case ALBUM_SECTION:
                ((AlbumSectionViewHolder) holder).title.setText(mInflater.getContext().getString(R.string.OriginalStringIds_STR_0116));
                break;

            case ALBUM_ITEM:
                // With the header, position 0 is the header and 1 is the album section, so
                // position 2 maps to album 0; without it, position 1 maps to album 0.
                if (isGooglePhotosService) {
                    tmpAlbumInfo = mAlbumInfoList.get(position - 2);
                } else {
                    tmpAlbumInfo = mAlbumInfoList.get(position - 1);
                }
                ((AlbumViewHolder) holder).layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onAlbumSelected(tmpAlbumInfo);
                    }
                });
                ((AlbumViewHolder) holder).title.setText(tmpAlbumInfo.getAlbumName());
                // Only albums whose source is "local" load a thumbnail; every other source shows
                // the fixed service_local icon.
                if ("local".equals(tmpAlbumInfo.getSource())) {
                    ImageViewLazyLoader.load(tmpAlbumInfo.getThumbnaile(), ((AlbumViewHolder) holder).image, null);
                } else {
                    ((AlbumViewHolder) holder).image.setImageResource(R.drawable.service_local);
                }
                break;

            case IMAGE_SECTION:
                ((ImageSectionViewHolder) holder).title.setText(mInflater.getContext().getString(R.string.OriginalStringIds_STR_0117));
                break;

            case IMAGE_ITEM:
                // Counts the album rows plus their section title, or 0 when there are no albums,
                // matching getItemCount.
                int numberOfAlbum = 0;
                if ((mAlbumInfoList != null) && (mAlbumInfoList.size() != 0)) {
                    numberOfAlbum = mAlbumInfoList.size() + 1;
                }

                // The header shifts images by one more; without albums: header 0, section 1, first
                // image at 2.
                if (isGooglePhotosService) {
                    // Example with 3 albums and the header: numberOfAlbum is 4, the image section
                    // is at 5, and the first image at 6 gives 6 - 4 - 2 = 0. Without the header,
                    // the first image is at 5, and 5 - 4 - 1 = 0.
                    tmpImagePhotoPhotosSelectInfo = mPhotoSelectImageInfoList.get(position - numberOfAlbum - 2);
                } else {
                    tmpImagePhotoPhotosSelectInfo = mPhotoSelectImageInfoList.get(position - numberOfAlbum - 1);
                }
                if (isGooglePhotosService) {
                    if (!tmpImagePhotoPhotosSelectInfo.isSelected) {
                        if (position < maxCount) {
                            tmpImagePhotoPhotosSelectInfo.isSelected = true;
                        }
                    }
                }
                ((ImageViewHolder) holder).layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tmpImagePhotoPhotosSelectInfo.isSelected) {
                            ((ImageViewHolder) viewHolderTemp).select.setVisibility(View.INVISIBLE);
                            tmpImagePhotoPhotosSelectInfo.isSelected = false;
                            mListener.onImageSelected(tmpImagePhotoPhotosSelectInfo.mImageInfo, false);
                        } else {
                            mListener.onImageSelected(tmpImagePhotoPhotosSelectInfo.mImageInfo, true);
                            if (mListener.isSelectedImageInfo(tmpImagePhotoPhotosSelectInfo.mImageInfo)) {
                                ((ImageViewHolder) viewHolderTemp).select.setVisibility(View.VISIBLE);
                                tmpImagePhotoPhotosSelectInfo.isSelected = true;
                            } else {
                                ((ImageViewHolder) viewHolderTemp).select.setVisibility(View.INVISIBLE);
                                tmpImagePhotoPhotosSelectInfo.isSelected = false;
                            }
                        }
                    }
                });
                ((ImageViewHolder) holder).progress.setVisibility(View.VISIBLE);
                ImageViewLazyLoader.load(tmpImagePhotoPhotosSelectInfo.mImageInfo.getThumbnailImage(), ((ImageViewHolder) holder).image, ((ImageViewHolder) holder).progress);
                // The listener's answer overwrites isSelected on every bind, so the check mark
                // follows the fragment's selection state rather than any earlier value in the
                // field.
                if (mListener.isSelectedImageInfo(tmpImagePhotoPhotosSelectInfo.mImageInfo)) {
                    tmpImagePhotoPhotosSelectInfo.isSelected = true;
                } else {
                    tmpImagePhotoPhotosSelectInfo.isSelected = false;
                }
                // set tag
                ((ImageViewHolder) holder).image.setTag(position);
                if (tmpImagePhotoPhotosSelectInfo.isSelected) {
                    ((ImageViewHolder) holder).select.setVisibility(View.VISIBLE);
                } else {
                    ((ImageViewHolder) holder).select.setVisibility(View.INVISIBLE);
                }
                // isUsed is only read here; nothing in this adapter changes it.
                if (tmpImagePhotoPhotosSelectInfo.isUsed) {
                    ((ImageViewHolder) holder).use.setVisibility(View.VISIBLE);
                } else {
                    ((ImageViewHolder) holder).use.setVisibility(View.INVISIBLE);
                }
                ((ImageViewHolder) holder).zoom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the user clicks rather than when the row was
                        // bound, so it stays right after rows move; it can be NO_POSITION (-1) if
                        // the holder is no longer bound.
                        int position = viewHolderTemp.getAdapterPosition();
                        mListener.onZoomImage(tmpImagePhotoPhotosSelectInfo.mImageInfo, position);
                    }
                });
                break;
            default:
        }
    }

    /**
     * With albums: 0 album section, 1..n albums, n+1 image section, later rows images, all one row
     * later after the header when isGooglePhotosService is set. Without albums the header (when
     * isGooglePhotosService is set) comes before the image section.
     */
    @Override
    public int getItemViewType(int position) {
        if ((mAlbumInfoList != null) && (mAlbumInfoList.size() != 0)) {
            if (isGooglePhotosService) {
                if (position == 0) {
                    return HEADER_VIEW;
                }
                // After the header is removed, the album layout below applies unchanged. Example
                // with 2 albums: 0 header, 1 album section, 2–3 albums, 4 image section, 5 and
                // later images.
                position--;
            }
            if (position == 0) {
                return ALBUM_SECTION;
            } else if (position <= mAlbumInfoList.size()) {
                return ALBUM_ITEM;
            } else if (position == mAlbumInfoList.size() + 1) {
                return IMAGE_SECTION;
            }

            return IMAGE_ITEM;
        }

        // With no albums, the image list size is not checked here; any position past the section
        // title is an image, and getItemCount keeps positions in range.
        if (isGooglePhotosService) {
            if (position == 0) {
                return HEADER_VIEW;
            }
            else if (position == 1) {
                return IMAGE_SECTION;
            }
        }
        else if (position == 0) {
            return IMAGE_SECTION;
        }

        return IMAGE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Total = 1 for the header when the flag is set, plus albums + 1 when any exist, plus
        // images + 1 when any exist. Example: flag set, 3 albums, 10 images gives 1 + 4 + 11 = 16.
        // Null or empty lists add nothing, not even a section title, so with the flag set and both
        // lists empty the count is 1.
        int googleOffset = 0;
        int numberOfAlbum = 0;
        int numberOfImages = 0;

        if (isGooglePhotosService) {
            googleOffset = 1;
        }
        if ((mAlbumInfoList != null) && (mAlbumInfoList.size() != 0)) {
            //Album counter + Album section title
            numberOfAlbum = mAlbumInfoList.size() + 1;
        }
        if ((mPhotoSelectImageInfoList != null) && (mPhotoSelectImageInfoList.size() != 0)) {
            //Images counter + Image section title
            numberOfImages = mPhotoSelectImageInfoList.size() + 1;
        }
        return googleOffset + numberOfAlbum + numberOfImages;
    }
}
