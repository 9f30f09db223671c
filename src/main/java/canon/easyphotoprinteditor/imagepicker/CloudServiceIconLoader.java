/*
 * Gets a cloud service icon and shows it in the given ImageView. doInBackground first decodes the
 * PNG file at bitmapCacheFilePath. Only when that file is missing or can't be decoded does it
 * download the first URI and save the icon back to that file. getIconPath builds such file paths
 * inside a "cloudicons" folder of the app cache directory.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import canon.easyphotoprinteditor.AsyncTask;
import canon.easyphotoprinteditor.EPPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CloudServiceIconLoader extends AsyncTask<Uri, Void, Bitmap> {
    private final ImageView imageView;
    private final File bitmapCacheFilePath;

    public CloudServiceIconLoader(ImageView _imageView, File _bitmapCacheFilePath) {
        this.imageView = _imageView;
        this.bitmapCacheFilePath = _bitmapCacheFilePath;
    }

    /**
     * A failure to create the folder is only logged; the path is returned anyway, and the later
     * save will fail and be ignored.
     */
    public static File getIconPath(Context context, String iconPngFile){
        File folder = context.getCacheDir();
        folder = new File(folder, "cloudicons");
        if (!folder.exists()){
            boolean ret = folder.mkdirs();
            if (!ret) EPPLog.d("service icon cache folder create failed. ignore.");
        }
        File filePath = new File(folder, iconPngFile);
        return filePath;
    }

    @Override
    protected Bitmap doInBackground(Uri... uris) {
        try {
            // When the cached file can't be decoded, the download below runs and overwrites it.
            if (bitmapCacheFilePath.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(bitmapCacheFilePath.getAbsolutePath());
                if (bitmap != null) return bitmap;
            }
        }catch (Exception ex){
            EPPLog.e("CloudServiceIconLoader. save bitmap cache failed.", ex);
            // ignore and try to get from server.
        }
        try {
            URL url;
            // Only the first URI is used; any others passed to execute are ignored.
            url = new URL(uris[0].toString());
            final Request requestForImage = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            final Response responseForImage;

            OkHttpClient client = new OkHttpClient();
            responseForImage = client.newCall(requestForImage).execute();
            // On a non-success status, null is returned, and onPostExecute clears the image.
            if (!responseForImage.isSuccessful()) {
                responseForImage.close();
                return null;
            }

            ResponseBody body = responseForImage.body();
            if (body == null) return null;

            InputStream stream = body.byteStream();
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            // The response is closed right after decoding, which also releases the body stream.
            responseForImage.close();
            if (bitmap == null) return null;
            // save
            try {
                FileOutputStream out = new FileOutputStream(bitmapCacheFilePath);
                // PNG is lossless, so the quality value 100 has no effect; a failed save is only
                // logged, and the icon is still returned.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                EPPLog.e("CloudServiceIconLoader. save bitmap cache failed.", e);
                // ignore
            }
            return bitmap;
        } catch (Exception e) {
            EPPLog.e("CloudServiceIconLoader. get icon failed." , e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        // A null result clears the ImageView instead of keeping an earlier image.
        imageView.setImageBitmap(image);
    }
}
