package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.function.MobileDeviceUtil;

/**
 * <p>
 * JpegのUtilClass
 * </p>
 * <p>Util class of Jpeg</p>
 */
public class JpegUtil {
    // ファイルパスで直接読み込めるURIのスキーム
    // URI scheme that can be read directly by path
    private static final String FILE_SCHEME = "file";

    private JpegUtil() {
    }

    /**
     * <p>
     * EXIF情報を取得(Scoped Storage対応)
     * </p>
     * <p>Get EXIF information(Scoped Storage supported)</p>
     *
     * @param resolver コンテントリゾルバ<br>Content resolver
     * @param uri      対象のURI<br>URI
     * @param mode     読み出しのモード "r" or "w"<br>Read mode "r" or "w"
     * @return EXIF情報<br>EXIF information
     */
    static ExifInterface getExifInterface(ContentResolver resolver, Uri uri, String mode) {
        // Only "r" and "w" are accepted; any other mode throws before any file is opened.
        if (!"r".equals(mode) && !"w".equals(mode)) {
            throw new IllegalArgumentException();
        }
        ExifInterface res = null;
        ParcelFileDescriptor fd = null;
        try {
            // A file URI is read by its path only while isOverAndroid10() is false. Every other
            // URI, and file URIs on newer systems, go through the content resolver.
            if (FILE_SCHEME.equals(uri.getScheme()) && !MobileDeviceUtil.isOverAndroid10()) {
                res = new ExifInterface(uri.getPath());
            } else {
                fd = resolver.openFileDescriptor(uri, mode);
                if (fd != null) {
                    FileDescriptor descriptor = fd.getFileDescriptor();
                    res = new ExifInterface(descriptor);
                }
            }
        } catch (IOException e) {
            Mes.e(e.toString());
        } finally {
            // The descriptor is closed on every path, including failure. The result is null when
            // opening or parsing throws IOException or when no descriptor is returned.
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    Mes.e(e.toString());
                }
            }
        }
        return res;
    }
}
