/*
 * Supplies the Uri where a decoded bitmap is written as JPEG, re-read for region cropping, then
 * deleted.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.net.Uri;

interface FilepathGetterStrategy {
    Uri getTemporaryFileUri();
}
