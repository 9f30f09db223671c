package canon.sdk.rendering;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.camera.FileHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public class FileCopyCameraLauncherCallbackContext extends CallbackContext {
    public static final String TAG = FileCopyCameraLauncherCallbackContext.class.getName();

    final CallbackContext original;
    final CordovaInterface cordova;

    /**
     * The base class gets the wrapped callback's id and the given view, but the overridden state
     * methods read the wrapped object instead.
     */
    public FileCopyCameraLauncherCallbackContext(CallbackContext original, CordovaWebView view, CordovaInterface cordova) {
        super(original.getCallbackId(), view);
        this.original = original;
        this.cordova = cordova;
    }

    /**
     * Uses the extension of the path FileHelper resolves, e.g. photo.png gives png. If that path
     * is null or has no extension, it maps the ContentResolver MIME type instead, image/jpeg to
     * jpg, and may return null for an unknown type.
     */
    private String getExtensionFromContentUri(Uri uri) {
        String path = FileHelper.getRealPath(uri, this.cordova);

        String realName = null;
        if (path != null) {
            realName = MimeTypeMap.getFileExtensionFromUrl(path);
        }

        if (realName == null || realName.isEmpty()) {
            String contentType = cordova.getActivity().getContentResolver().getType(uri);
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        }

        return realName;
    }

    /**
     * A UUID name keeps repeated copies from overwriting each other, and a null extension becomes
     * the literal suffix image. If copy returns false or throws IOException, the content URI
     * string is returned unchanged.
     */
    private String copyContentToLocal(Uri contentUri) {
        SDKCustomLog.d(TAG, "Let's copy content:// to file://");

        try {
            AppCompatActivity activity = cordova.getActivity();
            String extension = getExtensionFromContentUri(contentUri);
            if (extension == null) {
                extension = "image";
            }

            File dstFile = new File(FileUtil.getCacheDir(activity), UUID.randomUUID().toString() + "." + extension);
            if (FileUtil.copy(contentUri, dstFile, activity)) {
                String filepath = "file://" + dstFile.getAbsolutePath();
                SDKCustomLog.d(TAG, "copy to " + filepath);
                return filepath;
            }

        } catch (IOException e) {
            SDKCustomLog.printStackTrace(e);
        }
        return contentUri.toString();
    }

    @Override
    public boolean isFinished() {
        return this.original.isFinished();
    }

    @Override
    public boolean isChangingThreads() {
        return original.isChangingThreads();
    }

    @Override
    public String getCallbackId() {
        return original.getCallbackId();
    }

    @Override
    public void sendPluginResult(PluginResult pluginResult) {
        original.sendPluginResult(pluginResult);
    }

    @Override
    public void success(JSONObject message) {
        original.success(message);

    }

    @Override
    public void success(String message) {
        Uri uri = Uri.parse(message);
        String scheme = uri.getScheme();

        if (scheme == null) {
            String newString = "file://" + message;
            original.success(newString);
        } else if (scheme.equals("content")) {
            String newString = copyContentToLocal(uri);
            original.success(newString);
        } else {
            original.success(message);
        }
    }

    @Override
    public void success(JSONArray message) {
        original.success(message);
    }

    @Override
    public void success(byte[] message) {
        original.success(message);
    }

    @Override
    public void success(int message) {
        original.success(message);
    }

    @Override
    public void success() {
        original.success();
    }

    @Override
    public void error(JSONObject message) {
        original.error(message);
    }

    @Override
    public void error(String message) {
        original.error(message);
    }

    @Override
    public void error(int message) {
        original.error(message);
    }
}
