/*
 * Binds a BitmapLoader result to an ImageView, showing a cached bitmap at once or else starting a
 * background LoadBitmapTask on AsyncTask.THREAD_POOL_EXECUTOR. The view holds a LoadingDrawable
 * that weakly points to its task. A later load on the same view uses it to find, keep or cancel
 * the earlier task by comparing cache keys, and the finished task uses it to check that it is
 * still the view's current task before setting its bitmap.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import canon.easyphotoprinteditor.AsyncTask;
import canon.easyphotoprinteditor.EPPLog;

import java.lang.ref.WeakReference;

public class ImageViewLazyLoader {
    /**
     * On a cache hit the progress bar is hidden at once; on a miss it is left to the task's
     * onPostExecute.
     */
    public static void load(BitmapLoader loader, ImageView imageView, ProgressBar progressBar) {
        Bitmap cachedBitmap = loader.getCachedBitmap();
        if (cachedBitmap != null) {
            imageView.setImageBitmap(cachedBitmap);
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            String key = loader.cacheKey();
            Context context = imageView.getContext();
            // A false result means a task for the same key is already running on this view, so
            // nothing new is started.
            if (cancelPreviousTask(key, imageView)) {
                LoadBitmapTask loadBitmapTask = new LoadBitmapTask(loader, imageView, progressBar);
                LoadingDrawable loadingDrawable = new LoadingDrawable(context.getResources(), null,
                        loadBitmapTask);
                imageView.setImageDrawable(loadingDrawable);
                try {
                    loadBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    EPPLog.e("ImageViewLazyLoader load bitmap Exception. Ignored.");
                }
            }
        }
    }

    /**
     * Returns true to start a new load when there is no previous task, the previous task has no
     * loader or a null key, or its key differs, in which case it is cancelled without
     * interrupting. For example, old key thumb_12 and new key thumb_15 cancels the old task, while
     * thumb_12 twice keeps it and returns false.
     */
    private static boolean cancelPreviousTask(final String key, final ImageView imageView) {
        LoadBitmapTask oldTask = getLoadBitmapTask(imageView);
        if (oldTask != null) {
            if (oldTask.mLoader != null) {
                String oldKey = oldTask.mLoader.cacheKey();
                if (oldKey == null)
                    return true;
                if (!oldKey.equals(key)) {
                    oldTask.cancel(false);
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
        return true;
    }

    private static LoadBitmapTask getLoadBitmapTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof LoadingDrawable) {
                final LoadingDrawable loadingDrawable = (LoadingDrawable) drawable;
                return loadingDrawable.getLoadBitmapTask();
            }
        }
        return null;
    }

    /**
     * Placeholder with no bitmap. Its weak reference lets the task be collected, after which
     * getLoadBitmapTask returns null and the view counts as idle.
     */
    static class LoadingDrawable extends BitmapDrawable {
        private final WeakReference<LoadBitmapTask> loadBitmapTaskReference;

        public LoadingDrawable(Resources res, Bitmap bitmap, LoadBitmapTask task) {
            super(res, bitmap);
            loadBitmapTaskReference = new WeakReference<>(task);

        }

        LoadBitmapTask getLoadBitmapTask() {
            return loadBitmapTaskReference.get();
        }
    }

    static class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap> {
        final BitmapLoader mLoader;
        private final WeakReference<ImageView> bmImageViewRef;
        private final ProgressBar mProgressBar;

        public LoadBitmapTask(BitmapLoader loader, ImageView imageView, ProgressBar progressBar) {
            bmImageViewRef = new WeakReference<>(imageView);
            mProgressBar = progressBar;
            mLoader = loader;
        }


        @Override
        protected Bitmap doInBackground(Void... arg0) {
            return mLoader.getBitmap();
        }

        @Override
        protected void onPostExecute(Bitmap value) {
            // The progress bar is hidden even when the task was cancelled or returned null.
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
            if (isCancelled()) {
                return;
            } else {
                if (bmImageViewRef != null) {
                    if (value != null) {
                        final ImageView imageView = bmImageViewRef.get();
                        if (imageView != null) {
                            Drawable drawable = imageView.getDrawable();
                            if (drawable instanceof LoadingDrawable) {
                                final LoadingDrawable loadingDrawable = (LoadingDrawable) drawable;
                                final LoadBitmapTask loadBitmapTask = loadingDrawable
                                        .getLoadBitmapTask();
                                // Sets the bitmap only when the view still shows this task's
                                // placeholder, so a view reused for another image is not
                                // overwritten by a stale result.
                                if (this == loadBitmapTask) {
                                    imageView.setImageBitmap(value);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
