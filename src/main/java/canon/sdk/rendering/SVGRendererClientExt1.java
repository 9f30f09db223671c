/*
 * Converts SVG text from a JSON request into an image file through an SVGRendererWebView, choosing
 * a BMP or JPEG delegate on a worker thread. It delivers the file path or error text to an
 * SVGRendererCallback. rendering parses and size-limits on the calling thread, and the listener
 * stops the stopwatch and performance loggers when the render ends. The static texture-size and
 * directory helpers behave as in SVGRendererClient, except that cleanDirectories here returns
 * nothing. A static mDstPath is exposed through getDastPath.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same pipeline as SVGRendererClient, but it reports to an SVGRendererCallback instead of Cordova.
 */
public class SVGRendererClientExt1 {
    private static final String TAG = SVGRendererClientExt1.class.getName();

    /**
     * Shared across all instances; getDastPath reads it, and this class leaves it null.
     */
    protected static String mDstPath = null;

    private static float ramSize = 0.0f;
    /**
     * Cached GL texture limit, 0 until loadTextureSize stores a value.
     */
    private static float maxTextureSize = 0.0f;

    /**
     * Keeps aspect while shrinking: first to a RAM-dependent pixel budget, then to 9600 wide or
     * 19200 tall, depending on whether width/height is at least 0.5.
     */
    public Pair<Float,Float> getOutputImageSizeLimit(float width, float height) {
        int maxPixels;
        float ratio;
        if (CgapUtil.getRAMSize() >= 1.6106127E9f)  maxPixels = 90000000;
        else maxPixels = 37000000;

        ratio = width / height;
        // Scaling happens when the area is at or above the budget, and height becomes sqrt(budget
        // / ratio). Example: 8000 x 15000 on a low-RAM device, with budget 37,000,000 and ratio
        // about 0.533, gives height about 8329 and width about 4442.
        if (!((float)maxPixels > width * height)) {
            height = (float)Math.sqrt(maxPixels / ratio);
            width = height * ratio;
        }

        // Example for the caps: 12000 x 6000 on a high-RAM device stays under 90,000,000 pixels
        // with ratio 2, so width becomes 9600 and height 4800.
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
     * Returns once the worker thread is started. JSONException for absent keys is thrown
     * synchronously, while render results and errors arrive later on svgRendererCallback.
     */
    public void rendering(final JSONObject params, final SVGRendererCallback svgRendererCallback, final Activity activity) throws JSONException, IOException, CAPException {
        SDKCustomLog.d(TAG, params.toString());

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

        // One new thread per call builds the delegate and the renderer and starts rendering.
        new Thread() {
            @Override
            public void run() {
                StopWatchLogger.getInstance().lap("parsed params");

                SVGRendererDelegate delegate;
                // "bmp" must match exactly; any other type falls through to the JPEG delegate.
                if (imgType.equals("bmp")) {
                    delegate = new LibBMPSVGRendererDelegate(activity);
                } else {
                    delegate = new LibJPEGSVGRendererDelegate(activity);
                }

                final SVGRenderer renderer = new SVGRendererWebView(svgID, svgString, resizedPapaerWidth, resizedPaperHeight, orgPaperWidth, orgPaperHeight, scaleType, rotateType, delegate);
                // The listener is in place before render starts.
                renderer.addListener(new RendererListener(renderer, svgRendererCallback));
                renderer.render(activity);
            }
        }.start();
    }

    /**
     * Forwards renderer outcomes to the SVGRendererCallback, detaching itself and closing the
     * loggers whether the callback returns or throws.
     */
    private static class RendererListener implements SVGRenderer.SVGRendererListener {
        private final SVGRenderer renderer;
        private SVGRendererCallback mSVGRendererCallback;

        RendererListener(SVGRenderer renderer, SVGRendererCallback svgRendererCallback) {
            this.renderer = renderer;
            mSVGRendererCallback = svgRendererCallback;
        }

        @Override
        public void onSuccess(String path) {
            StopWatchLogger.getInstance().lap("start save");
            renderer.removeListener(this);
            try {
                SDKCustomLog.d(TAG, "result path: " + path);
                mSVGRendererCallback.onSuccess(path);
                StopWatchLogger.getInstance().stop("finish with Success");
                PerformanceLogger.getInstance().stop("rendering end");
            } catch (Exception e) {
                StopWatchLogger.getInstance().stop("failed to create json");
                PerformanceLogger.getInstance().stop("rendering error");
            }
            StopWatchLogger.getInstance().report();
        }

        @Override
        public void onFailure(String error) {
            // Every failure reaches the callback, whose job handler waits for the page to end.
            try {
                // An exception thrown by the callback is discarded so that listener removal and
                // logger shutdown below still happen.
                mSVGRendererCallback.onFailure(error);
            } catch (Exception e) { }

            renderer.removeListener(this);
            StopWatchLogger.getInstance().stop("finish with Failure");
            StopWatchLogger.getInstance().report();
            PerformanceLogger.getInstance().stop("rendering error");
        }
    }

    /**
     * Stays true for any stored limit under 2048, so a device whose limit is lower queries EGL on
     * every getMaxTextureSize call.
     */
    public static boolean needsToLoadTextureSize() {
        return maxTextureSize < 2048f;
    }

    /**
     * When needed, runs the EGL query synchronously on the caller's thread, then returns the
     * cached float.
     */
    public static float getMaxTextureSize() {
        if (needsToLoadTextureSize()) {
            loadTextureSize();
        }
        return maxTextureSize;    
    }

    // Queries GL_MAX_TEXTURE_SIZE through a temporary offscreen EGL context, capped at 2048.
    public static void loadTextureSize() {
        // eglInitialize fills this with the major and minor version at indices 0 and 1.
        int[] version = new int[2];
        int[] configAttribs = {
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                EGL14.EGL_LEVEL, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        int[] numConfigs = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        // The small pbuffer only gives the context a surface to become current on.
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
        // Needs the context made current just above; afterwards the context is unbound and
        // everything is released.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(dpy, surf);
        EGL14.eglDestroyContext(dpy, ctx);
        EGL14.eglTerminate(dpy);
        int result = maxSize[0];
        // Clamping means a reported 8192 stores 2048; smaller reports are stored as they are.
        if (result >= 2048) {
            result = 2048;
        }
        maxTextureSize = result;
    }

    /**
     * On a background thread, creates and empties the image, renderer and log directories, then
     * initializes PerformanceLogger. No Thread is returned, and any IOException, CAPException or
     * null activity is only logged.
     */
    public static void cleanDirectories(final Activity activity) {
        new Thread() {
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
        }.start();
    }

    /**
     * Fire-and-forget: on a new thread, ImageManager removes images for the given status and then
     * the renderer directory is emptied; errors are only logged.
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

    /**
     * Returns the static mDstPath as currently set, which may be null.
     */
    public static String getDastPath() {
        return mDstPath;
    }
}
