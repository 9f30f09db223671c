/*
 * Supplies the source image as a stream, plus the Uri and ContentResolver that the temporary-file
 * fallback copies from.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream getter strategy.
 */
interface StreamGetterStrategy {

    InputStream getInputStream() throws IOException;

    Uri getUri();

    ContentResolver getContentResolver();

}
