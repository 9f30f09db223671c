/*
 * Cordova plugin, built on CameraLauncher, that takes JavaScript actions for rendering, image
 * creation, saving, listing, loading and deleting SVGs, RAM size and image-processing parameters.
 * pluginInitialize loads the RAM and texture sizes and starts a thread that cleans directories.
 * execute accepts only the listed actions and queues each one on Cordova's thread pool. There each
 * action waits for that cleanup thread to finish, and then exec dispatches it by name. exec turns
 * every caught exception, and OutOfMemoryError, into a JSON error on the callback context, so a
 * failed action still answers JavaScript.
 */
package canon.sdk.rendering;

import canon.sdk.imageprocessing.IBWrapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.camera.CameraLauncher;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenderingPlugin extends CameraLauncher {
    /**
     * A single client instance is shared by every queued rendering action, and pooled actions can
     * run at the same time.
     */
    private final SVGRendererClient client = new SVGRendererClient();
    private final static String TAG = RenderingPlugin.class.getName();
    /** The start's cleanup, which deletes image files that no saved SVG uses. */
    private Thread cleaning;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // The RAM size loaded here is later read by the getRAMSize action and by the image
        // splitting in RenderingImage.
        CgapUtil.loadRAMSize();
        SVGRendererClient.loadTextureSize();
        // cleaning is assigned here, during plugin initialization and before the queued actions
        // below call join on it.
        cleaning = SVGRendererClient.cleanDirectories(this.cordova.getActivity()); // アプリ起動時にキャッシュ情報を削除する
    }

    /**
     * Executes the request on the thread pool.
     *
     * @param action the action to execute.
     * @param args JSON Arguments for the plugin.
     * @param callbackContext the callback id used when calling back into JavaScript.
     * @return true if the action is supported, false otherwise.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        boolean result = true;
        // An action missing from this list makes execute return false. exec has no final else
        // branch, so a name listed here but handled by no branch there would never get a callback.
        final List<String> actions = Arrays.asList(
                "rendering",
                "cancelRendering",
                "createImage",
                "takePicture",
                "saveSVG",
                "getSavedSVGList",
                "loadSVG",
                "deleteSavedSVG",
                "getRAMSize",
                "init",
                "exec",
                "setAutoImageFixParam",
                "setAutoRedeyeRemovalParam",
                "setSepiaTransParam",
                "setArtFilterParam",
                "getAutoImageFixParam",
                "getAutoRedeyeRemovalParam",
                "getArtFilterParam"
        );
        if (actions.contains(action)) {
            // execute returns true before the action runs. Results reach JavaScript only through
            // callbackContext, from a pool thread.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // An action waits for the start's cleanup, which would delete the files of an
                    // image it is making.
                    try {
                        // join returns at once after the cleanup thread has ended, so only actions
                        // queued early actually wait. On interruption the error is logged and the
                        // action runs anyway.
                        cleaning.join();
                    } catch (InterruptedException e) {
                        SDKCustomLog.printStackTrace(e);
                    }
                    exec(action,args,callbackContext);
                }
            });
        } else {
            result = false;
        }

        return result;
    }

    private void exec(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            if (action.equals("rendering")) {
                // The static cancel flag is cleared before each rendering, so a cancelRendering
                // sent for an earlier job does not stop this one.
                SVGRenderer.setCancelRendering(false);
                client.rendering(args.getJSONObject(0), callbackContext, cordova.getActivity());

            } else if (action.equals("cancelRendering")) {
                SVGRenderer.setCancelRendering(true);
                callbackContext.success();

            } else if (action.equals("createImage")) {
                ImageManager imageManager = new ImageManager();
                imageManager.createImage(args.getJSONObject(0), callbackContext, cordova.getActivity());

            } else if (action.equals("takePicture")) {
                // override file handling
                super.execute(action, args, new FileCopyCameraLauncherCallbackContext(callbackContext, null, this.cordova));

            } else if (action.equals("saveSVG")) {
                JSONObject obj = args.getJSONObject(0);

                // The JSON array is copied into a String[] for the native save, for example
                // ["a","b"] becomes {"a","b"}.
                JSONArray imageIdList = obj.getJSONArray("imageIdList");
                String[] imageIds = new String[imageIdList.length()];
                for (int i = 0; i < imageIdList.length(); i++) {
                    imageIds[i] = imageIdList.getString(i);
                }

                boolean overwritten = SVG.saveSVG(obj.getString("content"), obj.getString("name"),
                        obj.getString("metaData"), imageIds,
                        obj.getString("thumbnailPath"), this.cordova.getActivity());

                // The boolean returned by SVG.saveSVG is sent to JavaScript as the number 1 or 0.
                callbackContext.success(overwritten ? 1 : 0);

            } else if (action.equals("getSavedSVGList")) {
                JSONObject obj = args.getJSONObject(0);
                int offset = obj.getInt("offset");
                int count = obj.getInt("count");

                // offset and count are passed to the native list call without any checks here.
                callbackContext.success(SVG.getSVGList(this.cordova.getActivity(), offset, count).toJSON());

            } else if (action.equals("loadSVG")) {
                JSONObject obj = args.getJSONObject(0);
                String name = obj.getString("name");
                SVG svg = SVG.loadSVG(name, this.cordova.getActivity());

                // A null result from loadSVG is reported as an error string rather than an
                // exception.
                if (svg == null) {
                    callbackContext.error("svg doesn't exist");

                } else {
                    SDKCustomLog.d(TAG, "svg: " + svg.name);
                    SDKCustomLog.d(TAG, "json: " + svg.metaDataJsonStr);

                    callbackContext.success(svg.toJSONObject());
                }

            } else if (action.equals("deleteSavedSVG")) {
                JSONObject obj = args.getJSONObject(0);
                String name = obj.getString("name");
                // false from deleteSVG is reported as "svg doesn't exist", and true as success(1).
                boolean result = SVG.deleteSVG(name, this.cordova.getActivity());

                if (!result) {
                    callbackContext.error("svg doesn't exist");

                } else {
                    callbackContext.success(1);
                }

            } else if (action.equals("getRAMSize")) {
                // The cast drops the fraction of the float RAM size, for example 1536.7 becomes
                // 1536.
                callbackContext.success((int) CgapUtil.getRAMSize());

            } else if (action.equals("init")) {
                // Setup already ran in pluginInitialize, so init only reports success.
                callbackContext.success();

            } else if (action.equals("exec")) {
                // Each image-processing action builds a new IBWrapper on the activity and passes
                // the raw args and callback through unchanged.
                new IBWrapper(this.cordova.getActivity()).exec(args, callbackContext);

            } else if (action.equals("setAutoImageFixParam")) {
                new IBWrapper(this.cordova.getActivity()).ibhSetAutoImageFixParam(args, callbackContext);

            } else if (action.equals("setAutoRedeyeRemovalParam")) {
                new IBWrapper(this.cordova.getActivity()).ibhSetAutoRedeyeRemovalParam(args, callbackContext);

            } else if (action.equals("setSepiaTransParam")) {
                new IBWrapper(this.cordova.getActivity()).ibhSetSepiaTransParam(args, callbackContext);

            } else if (action.equals("setArtFilterParam")) {
                new IBWrapper(this.cordova.getActivity()).ibhSetArtFilterParam(args, callbackContext);

            } else if (action.equals("getAutoImageFixParam")) {
                new IBWrapper(this.cordova.getActivity()).ibhGetAutoImageFixParam(args, callbackContext);

            } else if (action.equals("getAutoRedeyeRemovalParam")) {
                new IBWrapper(this.cordova.getActivity()).ibhGetAutoRedeyeRemovalParam(args, callbackContext);

            } else if (action.equals("getArtFilterParam")) {
                new IBWrapper(this.cordova.getActivity()).ibhGetArtFilterParam(args, callbackContext);
            }
        } catch (InterruptedException e) {
            SDKCustomLog.printStackTrace(e);
            callbackContext.error(CAPException.toJSONObject(e));

        } catch (CAPException e) {
            SDKCustomLog.printStackTrace(e);
            callbackContext.error(CAPException.toJSONObject(e));
        } catch (IOException e) {
            SDKCustomLog.printStackTrace(e);
            callbackContext.error(CAPException.toJSONObject(e));
        } catch (JSONException e) {
            SDKCustomLog.printStackTrace(e);
            callbackContext.error(CAPException.toJSONObject(e));
        } catch (URISyntaxException e) {
            SDKCustomLog.printStackTrace(e);
            callbackContext.error(CAPException.toJSONObject(e));
        } catch (OutOfMemoryError e) {
            SDKCustomLog.printStackTrace(e);
            callbackContext.error(CAPException.toJSONObject(new CAPException(CAPException.CAPResultCode.NOMEMORY.code, "Out of meomory error.")));
        } catch (Exception e) {
            SDKCustomLog.printStackTrace(e);
            callbackContext.error(CAPException.toJSONObject(e));
        }
    }
}
