/*
 * Produces an opaque bitmap for printing. It reads the image's real dimensions, builds mutable
 * decoding options limited by maxw and maxh with two-step cropping enabled, and decodes the stream
 * while flattening transparency. If that yields null, it closes the stream and retries through
 * OpaqueBitmapDecoder's temporary-file path with the same options. OutOfMemoryError and
 * IOException end in null. The stream is closed in every case.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * Creating a Bitmap for printing.
 */
class PrintingBitmapCreator {

    static Bitmap create(int maxw,
                         int maxh,
                         StreamGetterStrategy streamGetterStrategy,
                         FilepathGetterStrategy filepathStrategy) {
        BitmapFactory.Options options =
                BitmapOptionsCreator.getActualBitmapOptions(streamGetterStrategy);
        // A null options object means the dimensions could not be read, so decoding is not
        // attempted.
        if(options == null) {
            return null;
        }
        options = BitmapOptionsCreator.getOptionsForDecodingMutableBitmap(maxw, maxh,
                options.outWidth, options.outHeight, true);

        InputStream stream = null;
        Bitmap bitmap = null;
        try {
            stream = streamGetterStrategy.getInputStream();
            bitmap = OpaqueBitmapDecoder.decode(stream, options);

            if (bitmap == null) {
                stream.close();
                // Cleared after closing so the finally block does not close it a second time.
                stream = null;
                bitmap = OpaqueBitmapDecoder.decodeViaTemporaryFile(
                        streamGetterStrategy.getContentResolver(),
                        streamGetterStrategy.getUri(), filepathStrategy, options);
            }
        } catch(OutOfMemoryError | IOException e) {
            Mes.e(Log.getStackTraceString(e));
            bitmap = null;
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                    Mes.e(e.toString());
                }
            }
        }

        return bitmap;
    }

}
