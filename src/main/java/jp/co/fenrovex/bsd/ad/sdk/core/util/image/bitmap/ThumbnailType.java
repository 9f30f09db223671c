package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileDefine;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;

/**
 * Thumbnail type
 */
public class ThumbnailType {

    /**
     * Whether to fit and display the thumbnail
     */
    public static final int SCALE_TYPE_CENTER_INSIDE = 0;

    /**
     * Whether to expand and display the thumbnail by cropping
     */
    public static final int SCALE_TYPE_CENTER_CROP = 3;

    /**
     * Has no members and source retention, so it marks which ints should be SCALE_TYPE_ values but
     * nothing checks this at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScaleType {

    }

    /**
     * Get the scale type of the thumbnail
     * @param resolver Content resolver to read the media file
     * @param contentUri URI of the media file to be judged
     * @return Scale type of the thumbnail {@link ScaleType}
     */
    public static int getThumbnailScaleType(ContentResolver resolver, Uri contentUri) {
        // If the argument is invalid, return 'ScaleType.SCALE_TYPE_CENTER_CROP'
        if (resolver == null || contentUri == null) {

            return SCALE_TYPE_CENTER_CROP;
        }

        // In case of an invalid file
        String finalPath = getPath(resolver, contentUri);
        // Any URI that does not resolve to a path gets crop, for example an unsupported scheme, no
        // DATA column or an empty value.
        if (finalPath == null) {

            return SCALE_TYPE_CENTER_CROP;
        }

        // In case of a file in the work directory, 'ScaleType.SCALE_TYPE_CENTER_INSIDE'
        if (finalPath.contains(FileDefine.WORK_DIR)) {

            // This is a substring match, so WORK_DIR anywhere in the path counts, not only as a
            // prefix.
            return SCALE_TYPE_CENTER_INSIDE;
        }

        // In the case of being difficult to get MIME, "ScaleType.SCALE_TYPE_CENTER_CROP"
        String mime = HandlingFile.getMime(resolver, contentUri);
        if (mime == null) {

            return SCALE_TYPE_CENTER_CROP;
        }

        // In case of not an image file, "ScaleType.SCALE_TYPE_CENTER_INSIDE"
        if (!mime.matches("image/..*")) {

            // The pattern needs at least one character after "image/", so a bare "image/" is
            // treated as not an image.
            return SCALE_TYPE_CENTER_INSIDE;
        }

        // In other cases, "ScaleType.SCALE_TYPE_CENTER_CROP"
        return SCALE_TYPE_CENTER_CROP;
    }

    /**
     * Determine the file path to which the URI is pointing.
     */
    private static String getPath(ContentResolver cr, Uri myUri) {
        // In case of an invalid argument
        if (cr == null || myUri == null) {
            Mes.e("");

            return null;
        }

        // In case of an invalid Uri
        if (myUri == Uri.EMPTY) {
            Mes.e("");

            return null;
        }
        String finalPath;
        String scheme = myUri.getScheme();
        // Only the file and content schemes resolve to a path; no scheme or any other scheme gives
        // null.
        if (scheme == null) {
            return null;
        } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            finalPath = myUri.getPath().replace("file://", "");
        } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            Cursor cursor = cr.query(myUri, null, null, null, null);
            String filePath = null;
            // Only the first row is read; a null cursor, no rows or no DATA column leave filePath
            // null, and that null is returned.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (idx >= 0) {
                    filePath = cursor.getString(idx);
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // The column may hold an empty string
            if ("".equals(filePath)) {
                return null;
            }

            finalPath = filePath;
        } else {
            return null;
        }

        return finalPath;
    }
}
