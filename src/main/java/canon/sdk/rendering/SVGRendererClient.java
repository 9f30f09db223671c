/*
 * Turns an SVG document described in a JSON object into an image file and reports the result to a
 * Cordova CallbackContext. rendering parses the parameters on the calling thread and shrinks the
 * paper size with getOutputImageSizeLimit. It then starts a new thread that picks a BMP or JPEG
 * delegate and runs an SVGRendererWebView, whose RendererListener answers the callback.
 * StopWatchLogger and PerformanceLogger are started in rendering and stopped in the listener, so
 * both ends of a run touch them. Static helpers query the GL texture size limit through a
 * throwaway EGL context, and prepare or empty working directories on background threads.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Pair;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class SVGRendererClient {
    private static final String TAG = SVGRendererClient.class.getName();

    private static float ramSize = 0.0f;
    /**
     * Last loaded texture limit; it is 0 until loadTextureSize runs, and needsToLoadTextureSize
     * and getMaxTextureSize read it.
     */
    private static float maxTextureSize = 0.0f;

    /**
     * Shrinks a paper size in two steps while keeping width/height: first to a pixel budget that
     * depends on device RAM, then to an edge cap chosen by aspect. Sizes already within both
     * limits come back unchanged.
     */
    public Pair<Float,Float> getOutputImageSizeLimit(float width, float height) {
        int maxPixels;
        float ratio;
        // The budget is 90,000,000 pixels at or above the RAM threshold and 37,000,000 below it.
        if (CgapUtil.getRAMSize() >= 1.6106127E9f)  maxPixels = 90000000;
        else maxPixels = 37000000;

        ratio = width / height;
        // Scaling applies when the area reaches or exceeds the budget, equal area included. The
        // new height is sqrt(budget / ratio), so width*height lands on the budget. Example: 10000
        // x 10000 with a budget of 37,000,000 gives ratio 1 and about 6083 x 6083.
        if (!((float)maxPixels > width * height)) {
            height = (float)Math.sqrt(maxPixels / ratio);
            width = height * ratio;
        }

        // Shapes with ratio 0.5 or more are capped on width at 9600, and taller ones on height at
        // 19200; each cap derives the other side from ratio. Example: 20000 x 2000 is under
        // 90,000,000 pixels but becomes 9600 x 960, and 1000 x 30000 (ratio about 0.033) becomes
        // 640 x 19200.
        if (ratio >= 0.5f) {
            if (width >= 9600f) {
                width = 9600f;
                height = width / ratio;
            }
        } else {
            if (height >= 19200f) {
                height = 19200f;
                width = height * ratio;
            }
        }

        return new Pair<Float,Float>(width, height);
    }

    /**
     * Starts a render and returns without waiting; the outcome comes later through callbackContext
     * from RendererListener. A missing or mistyped key throws JSONException here on the calling
     * thread, before any thread starts.
     */
    public void rendering(final JSONObject params, final CallbackContext callbackContext, final Activity activity) throws JSONException, IOException, CAPException {
        SDKCustomLog.d(TAG, params.toString());

        // The stopwatch begun here is lapped on the worker thread and stopped inside
        // RendererListener, so it spans the whole asynchronous run.
        StopWatchLogger.getInstance().start("rendering");
        final String svgID = params.getString("id");
        final String svgString = params.getString("original");
        final float orgPaperWidth = (float)params.getDouble("paperWidth");
        final float orgPaperHeight = (float)params.getDouble("paperHeight");
        final int scaleType = params.getInt("scaleType");
        final int rotateType = params.getInt("rotateType");
        final String imgType = params.getString("type");
        PerformanceLogger.getInstance().start("rendering paperWidth:" + (int)orgPaperWidth +
                " paperHeight:" + (int)orgPaperHeight + " scaleType:" +
                scaleType + " rotateType:" + rotateType + " start");

        final Pair<Float, Float> outputImageSizeLimit = getOutputImageSizeLimit(orgPaperWidth, orgPaperHeight);

        final float resizedPapaerWidth = outputImageSizeLimit.first;
        final float resizedPaperHeight = outputImageSizeLimit.second;

        PerformanceLogger.getInstance().lap("outputImageSizeLimit " + (int)resizedPapaerWidth + " x " + (int)resizedPaperHeight);

        // Delegate choice, renderer creation and render run on a fresh thread, one per call.
        new Thread() {
            @Override
            public void run() {
                StopWatchLogger.getInstance().lap("parsed params");

                SVGRendererDelegate delegate;
                // Only the exact string "bmp" selects the BMP delegate; every other type, whatever
                // its spelling, gets the JPEG delegate.
                if (imgType.equals("bmp")) {
                    delegate = new LibBMPSVGRendererDelegate(activity);
                } else {
                    delegate = new LibJPEGSVGRendererDelegate(activity);
                }

                // The renderer gets the limited size to draw at, with the original paper size
                // alongside it.
                final SVGRenderer renderer = new SVGRendererWebView(svgID, svgString, resizedPapaerWidth, resizedPaperHeight, orgPaperWidth, orgPaperHeight, scaleType, rotateType, delegate);
                // The listener is attached before render starts, so it is in place for the first
                // outcome.
                renderer.addListener(new RendererListener(renderer, callbackContext));
                renderer.render(activity);
            }
        }.start();
    }

    /**
     * Bridges renderer events to one Cordova callback; each handler detaches itself from the
     * renderer and closes both loggers.
     */
    private static class RendererListener implements SVGRenderer.SVGRendererListener {
        private final SVGRenderer renderer;
        private final CallbackContext callbackContext;

        RendererListener(SVGRenderer renderer, CallbackContext callbackContext) {
            this.renderer = renderer;
            this.callbackContext = callbackContext;
        }

        @Override
        public void onSuccess(String path) {
            StopWatchLogger.getInstance().lap("start save");
            renderer.removeListener(this);
            try {
                JSONObject result = new JSONObject();
                // On success the caller receives a JSON object whose only key is path.
                result.put("path", path);
                SDKCustomLog.d(TAG, "result path: " + path);
                callbackContext.success(result);
                StopWatchLogger.getInstance().stop("finish with Success");
                PerformanceLogger.getInstance().stop("rendering end");
            } catch (JSONException e) {
                callbackContext.success("failed to create json");
                StopWatchLogger.getInstance().stop("failed to create json");
                PerformanceLogger.getInstance().stop("rendering error");
            }
            // The stopwatch report is produced after either branch.
            StopWatchLogger.getInstance().report();
        }

        @Override
        public void onFailure(String error) {
            // Only the exact message "Rendering cancelled." becomes a structured error with result
            // "false" and code 1008. Any other message goes to the caller as a bare string, and so
            // does this one if building the object fails.
            if (error.equals("Rendering cancelled.")) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("result", "false");
                    result.put("code", 1008);
                    result.put("message", "Rendering cancelled.");
                    callbackContext.error(result);
                } catch (JSONException e) {
                    callbackContext.error(error);
                }
            } else {
                callbackContext.error(error);
            }
            // Here the listener is removed after the caller is answered, the reverse of the order
            // in onSuccess.
            renderer.removeListener(this);
            StopWatchLogger.getInstance().stop("finish with Failure");
            StopWatchLogger.getInstance().report();
            PerformanceLogger.getInstance().stop("rendering error");
        }
    }

    /**
     * True while the stored limit is below 2048, which includes the initial 0. Because
     * loadTextureSize caps at 2048, a device reporting less keeps this true, and every
     * getMaxTextureSize call queries EGL again.
     */
    public static boolean needsToLoadTextureSize() {
        return maxTextureSize < 2048f;
    }

    /**
     * Loads lazily: the first call, or any call while the limit stays below 2048, runs the EGL
     * query on the calling thread.
     */
    public static float getMaxTextureSize() {
        if (needsToLoadTextureSize()) {
            loadTextureSize();
        }
        return maxTextureSize;    
    }

    // Queries GL_MAX_TEXTURE_SIZE through a temporary offscreen EGL context, capped at 2048.
    public static void loadTextureSize() {
        // eglInitialize writes the major version at index 0 and the minor version at index 1.
        int[] version = new int[2];
        // Asks for an RGB config that can back an OpenGL ES 2 context and pbuffer surfaces; only
        // the first match is kept.
        int[] configAttribs = {
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                EGL14.EGL_LEVEL, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        int[] numConfigs = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        // A 64 x 64 pbuffer is enough, since the surface exists only so the context can be made
        // current.
        int[] surfaceAttribs = {
                EGL14.EGL_WIDTH, 64,
                EGL14.EGL_HEIGHT, 64,
                EGL14.EGL_NONE
        };
        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        int[] maxSize = new int[1];
        EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGL14.eglInitialize(dpy, version, 0, version, 1);
        EGL14.eglChooseConfig(dpy, configAttribs, 0, configs, 0, configs.length,
                numConfigs, 0);
        EGLConfig config = configs[0];
        EGLSurface surf = EGL14.eglCreatePbufferSurface(dpy, config, surfaceAttribs, 0);
        EGLContext ctx = EGL14.eglCreateContext(dpy, config, EGL14.EGL_NO_CONTEXT,
                contextAttribs, 0);
        EGL14.eglMakeCurrent(dpy, surf, surf, ctx);
        // glGetIntegerv reads from the current context, so the make-current call above must come
        // first.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        // The context is unbound before the surface and context are destroyed and the display is
        // terminated.
        EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(dpy, surf);
        EGL14.eglDestroyContext(dpy, ctx);
        EGL14.eglTerminate(dpy);
        int result = maxSize[0];
        // Values above 2048 are clamped, so a device reporting 4096 stores 2048, while one
        // reporting 1024 stores 1024.
        if (result >= 2048) {
            result = 2048;
        }
        maxTextureSize = result;
    }

    /**
     * Prepares working directories on a background thread, which it returns. Failures are only
     * logged; the caller gets no signal.
     */
    public static Thread cleanDirectories(final Activity activity) {
        // Order matters: each directory is created before it is emptied, and PerformanceLogger is
        // initialized only after the log directory exists and has been cleared.
        Thread cleaner = new Thread() {
            @Override
            public void run() {
                try {
                    if (activity != null) {
                        ImageManager.createImageDir(activity);

                        ImageManager.cleanUnusedImages(activity);

                        FileUtil.createDirIfNotExist(FileUtil.getRendererDir(activity), activity);
                        FileUtil.cleanDir(FileUtil.getRendererDir(activity));

                        FileUtil.createDirIfNotExist(FileUtil.getLogDir(activity), activity);
                        FileUtil.cleanDir(FileUtil.getLogDir(activity));

                        PerformanceLogger.getInstance().initialize(activity);
                    } else {
                        SDKCustomLog.d(TAG, "Failed to prepara mage dir: Cannot get activity");
                    }
                } catch (IOException e) {
                    SDKCustomLog.d(TAG, "Failed to prepara mage dir: " + e.getMessage());
                } catch (CAPException e) {
                    SDKCustomLog.d(TAG, "Failed to prepara mage dir" + e.getMessage());
                }
            }
        };
        // The thread is already running when it is returned, so a caller can join it to wait for
        // the directories.
        cleaner.start();
        return cleaner;
    }

    /**
     * On a new thread, deletes images according to status through ImageManager and empties the
     * renderer directory. Unlike cleanDirectories it returns nothing, so callers cannot wait for
     * it, and failures or a null activity are only logged.
     */
    public static void cleanUp(final Activity activity, final int status) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (activity != null) {
                        ImageManager.cleanUp(activity, status);
                        FileUtil.cleanDir(FileUtil.getRendererDir(activity));
                    } else {
                        SDKCustomLog.d(TAG, "Failed to prepara mage dir: Cannot get activity");
                    }
                } catch (IOException e) {
                    SDKCustomLog.d(TAG, "Failed to prepara mage dir: " + e.getMessage());
                } catch (CAPException e) {
                    SDKCustomLog.d(TAG, "Failed to prepara mage dir" + e.getMessage());
                }
            }
        }.start();
    }

}
