/*
 * Renders SVG by loading it into an offscreen WebView and drawing that view into a bitmap,
 * supplying the view-specific steps to SVGRenderer. prepareWebView must run before loadUrl,
 * executeJavascript or setLayout, since those use mWebView directly, and setLayout fixes the size
 * that createBitmap draws at. Page-finished events go to onPageLoaded and JavaScript results go to
 * executeJavascriptCallBack, both on the renderer. finish recycles the cached bitmap before
 * deferring to SVGRenderer, and cleanWebView tears the view down.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SVGRendererWebView extends SVGRenderer {

    private static final String TAG = SVGRendererWebView.class.getName();

    private WebView mWebView;
    /**
     * Holds the bitmap from the last createBitmap call so that finish can recycle it.
     */
    private Bitmap mBitmapCache = null;
    private WebViewClientImpl mClient;

    /**
     * Size set by setLayout; createBitmap returns null while either value is 0.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    private static final int CAPTURE_WEBVIEW_VIEW_ID = 1;

    public SVGRendererWebView(String svgID, String svgString, float resizedPaperWidth, float resizedPaperHeight, float orgPaperWidth, float orgPaperHeight, int scaleType, int rotateType, SVGRendererDelegate delegate) {
        super(svgID, svgString, resizedPaperWidth, resizedPaperHeight, orgPaperWidth, orgPaperHeight, scaleType, rotateType, delegate);
    }

    @Override
    public void prepareWebView(Activity activity) {
        // The view is built on the application context rather than the activity.
        mWebView = new CustomWebView(activity.getApplicationContext());
        WebSettings settings = mWebView.getSettings();
        // With wide viewport and overview mode off and an initial scale of 100, the page is shown
        // at 100 percent instead of being zoomed to fit.
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        // JavaScript is needed for executeJavascript, and file access permits file URLs.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        mWebView.setInitialScale(100);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setId(CAPTURE_WEBVIEW_VIEW_ID);

        mClient = new WebViewClientImpl(mWebView, this);
        mWebView.setWebViewClient(mClient);
    }

    @Override
    public void cleanWebView() {
        // The null check makes a second call harmless; both clients are detached before destroy.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    protected View getWebView() {
        return mWebView;
    }

    @Override
    protected void loadUrl(String fileURL) {
        mWebView.loadUrl(fileURL);
    }

    @Override
    protected void executeJavascript(String javascript){
        // evaluateJavascript delivers its result asynchronously; the value string is logged and
        // handed to executeJavascriptCallBack.
        mWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                SDKCustomLog.d(TAG, "evaluateJavascript onReceiveValue:" + value);
                if (mClient.renderer != null) {
                    mClient.renderer.executeJavascriptCallBack(value);
                }
            }
        });
    }

    @Override
    protected Bitmap createBitmap() {
        if (mWebView != null && mWidth != 0 && mHeight != 0) {
            try {
                // Each call allocates a new ARGB_8888 bitmap at 4 bytes per pixel, so 2048 x 2048
                // takes 16,777,216 bytes. Any exception while allocating or drawing is logged, and
                // null is returned.
                mBitmapCache = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(mBitmapCache);
                mWebView.draw(canvas);
                return mBitmapCache;
            } catch (Exception e) {
                SDKCustomLog.printStackTrace(e);
            }
        }

        return null;
    }

    @Override
    protected void setLayout(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Setting the bounds directly gives the view the size that draw in createBitmap renders
        // into.
        mWebView.layout(0, 0, mWidth, mHeight);
    }

    @Override
    protected void finish() {
        // Only the bitmap currently in mBitmapCache is recycled, once, before the base class
        // finishes.
        if (mBitmapCache != null && !mBitmapCache.isRecycled()) {
            mBitmapCache.recycle();
            mBitmapCache = null;
        }

        super.finish();
    }

    @Override
    protected int getViewId() {
        return CAPTURE_WEBVIEW_VIEW_ID;
    }

    private static class WebViewClientImpl extends WebViewClient {

        /**
         * Points back to the owning renderer; executeJavascript reaches the renderer through this
         * field.
         */
        final SVGRendererWebView renderer;

        public WebViewClientImpl(WebView webView, SVGRendererWebView webViewRenderer) {
            super();
            renderer = webViewRenderer;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            SDKCustomLog.d(TAG, "WebViewClientImpl#onPageStarted");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            StopWatchLogger.getInstance().lap("finish load html for band");
            SDKCustomLog.d(TAG, "WebViewClientImpl#onPageFinished");
            // renderer is final and comes from the constructor argument; the else branch only logs
            // if it was built with null.
            if (renderer != null) {
                renderer.onPageLoaded();
            } else {
                SDKCustomLog.d(TAG, "Renderer destroyed");
            }
        }
    }

    // Swallows all key events so the offscreen view never reacts to input.
    private static class CustomWebView extends WebView implements Cloneable {
        public CustomWebView(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Returning true reports every key event as handled, so none is passed on.
            return true;
        }
    }
}
