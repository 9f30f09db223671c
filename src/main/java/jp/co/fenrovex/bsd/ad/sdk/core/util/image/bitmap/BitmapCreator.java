package jp.co.fenrovex.bsd.ad.sdk.core.util.image.bitmap;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileDefine;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;
import jp.co.fenrovex.bsd.ad.sdk.core.util.misc.SyncController;

/**
 * The factory class to create Bitmap objects.
 */
public class BitmapCreator {
    /**
     * A3 at 300 dpi in pixels; the print paths pass this as the largest size they produce.
     */
    private static final int A3_300DPI_PIXEL_WIDTH = 3508;

    private static final int A3_300DPI_PIXEL_HEIGHT = 4961;

    private final StreamGetterStrategy mStreamGetterStrategy;
    
    /**
     * Builds a new temporary file name on every call, so each temporary JPEG gets its own path.
     * The field is read only when a create method runs, so a strategy set through setStrategy
     * applies to any later create call.
     */
    private FilepathGetterStrategy mFilepathGetterStrategy = new FilepathGetterStrategy() {
        @Override
        public Uri getTemporaryFileUri() {
            final String filepath = FileDefine.TEMP_PATH_DIR + "/"
                    + FileUtil.createTemporaryFileName();
            return Uri.fromFile(new File(filepath));
        }
    };
    
    /**
     * Replaces where temporary JPEG files are written; the field is read when a create method
     * runs.
     */
    void setStrategy(final FilepathGetterStrategy filepathGetterStrategy) {
        mFilepathGetterStrategy = filepathGetterStrategy;
    }

    /**
     * Every getInputStream call opens a fresh stream on the Uri, and the caller must close it.
     */
    public BitmapCreator(final ContentResolver cr, final Uri uri) {
        mStreamGetterStrategy = new StreamGetterStrategy() {
            @Override
            public InputStream getInputStream() throws IOException {
                return cr.openInputStream(uri);
            }

            @Override
            public ContentResolver getContentResolver() {
                return cr;
            }

            @Override
            public Uri getUri() {
                return uri;
            }
        };
    }

    /**
     * A null password means the content is not encrypted and the plain stream is returned.
     * Otherwise the stream is buffered and wrapped for decryption on each open.
     */
    public BitmapCreator(final ContentResolver cr, final Uri uri, final String password) {
        mStreamGetterStrategy = new StreamGetterStrategy() {
            @Override
            public InputStream getInputStream() throws IOException {
                final InputStream is = cr.openInputStream(uri);

                // if the password is NULL, the given file is not encrypted.
                // if the InputStream is NULL, we cannot create the CipherInputStream.
                if (password == null || is == null) {
                    return is;
                }
                return HandlingFile.getCipherInputStream(new BufferedInputStream(is), password);
            }

            @Override
            public ContentResolver getContentResolver() {
                return cr;
            }

            @Override
            public Uri getUri() {
                return uri;
            }
        };
    }

    /**
     * Returns a Bitmap that is suitable for printing.
     *
     * The Bitmap is created with the A3 300dpi size as its limit.
     */
    public Bitmap createPrintingBitmap() {
        // Print bitmaps run with HIGH priority in the same memory-heavy group as thumbnails.
        return createWithPrecedence(new CreateStrategy() {
            @Override
            public Bitmap create() {
                return PrintingBitmapCreator.create(A3_300DPI_PIXEL_WIDTH,
                        A3_300DPI_PIXEL_HEIGHT, mStreamGetterStrategy, mFilepathGetterStrategy);
            }
        });
    }

    /**
     * Returns a Bitmap that is suitable for trimmed printing.
     *
     * The Bitmap is created with the A3 300dpi size as its limit.
     */
    public Bitmap createTrimmedPrintingBitmap(final Rect boundsToDraw,
            final int rotate, final boolean reverse) {
        return createWithPrecedence(new CreateStrategy() {
            @Override
            public Bitmap create() {
                return TrimmedPrintingBitmapCreator.create(A3_300DPI_PIXEL_WIDTH,
                        A3_300DPI_PIXEL_HEIGHT, boundsToDraw, mStreamGetterStrategy, mFilepathGetterStrategy, rotate, reverse);
            }
        });
    }

    /**
     * Returns a Bitmap that is suitable for thumbnail display.
     *
     * @param scaleType the type of the scaling.
     * @param viewWidth the width of the View to be drawn.
     * @param viewHeight the height of the View to be drawn.
     */
    public Bitmap createThumbnailBitmap(final int scaleType, final int viewWidth, final int viewHeight) {
        // Thumbnails use NONE priority in the shared group, so print jobs in the same group take
        // precedence.
        return createWithNoPrecedence(new CreateStrategy() {
            @Override
            public Bitmap create() {
                return ThumbnailBitmapCreator.create(scaleType, viewWidth, viewHeight, mStreamGetterStrategy);
            }
        });
    }

    /**
     * Returns a Bitmap that is suitable for trimmed thumbnail display.
     *
     * @param viewWidth the width of the View to be drawn.
     * @param viewHeight the height of the View to be drawn.
     */
    public Bitmap createTrimmedThumbnailBitmap(final int viewWidth, final int viewHeight,
            final Rect boundsToDraw) {
        return createWithNoPrecedence(new CreateStrategy() {
            @Override
            public Bitmap create() {
                return TrimmedThumbnailBitmapCreator.create(A3_300DPI_PIXEL_WIDTH,
                        A3_300DPI_PIXEL_HEIGHT, viewWidth, viewHeight, boundsToDraw, mStreamGetterStrategy, mFilepathGetterStrategy);
            }
        });
    }

    public Bitmap createCenterInsideBitmap(final int viewWidth, final int viewHeight) {
        return createWithNoPrecedence(new CreateStrategy() {
            @Override
            public Bitmap create() {
                return ScaledBitmapCreator.create(0, viewWidth,
                        viewHeight, mStreamGetterStrategy);
            }
        });
    }

    public Bitmap createCenterCroppedBitmap(final int viewWidth, final int viewHeight) {
        return createWithNoPrecedence(new CreateStrategy() {
            @Override
            public Bitmap create() {
                return ScaledBitmapCreator.create(3, viewWidth,
                        viewHeight, mStreamGetterStrategy);
            }
        });
    }

    /**
     * Runs the creator as a task in the "group_using_lots_of_memory" group and blocks the calling
     * thread until the task sets isFinished. Polling every 50 ms can add up to 50 ms of delay
     * after the task ends. Returns whatever the creator returned, including null.
     */
    private Bitmap createWithPrecedence(final CreateStrategy strategy) {
        // One-element arrays let the anonymous task pass its result back, because captured locals
        // must be final.
        final boolean[] isFinished = { false };
        final Bitmap[] bitmapHolder = new Bitmap[1];

        SyncController.execute(SyncController.GROUP_WITH_MUCH_MEMORY,
                SyncController.Priority.HIGH, new SyncController.Task() {
                    @Override
                    public void onCalled() {
                        bitmapHolder[0] = strategy.create();
                        isFinished[0] = true;
                    }
                }
        );

        while (isFinished[0] == false) {
            Util.sleep(50);
        }

        return bitmapHolder[0];
    }

    /**
     * Same as createWithPrecedence but queued with NONE priority.
     */
    private Bitmap createWithNoPrecedence(final CreateStrategy strategy) {
        final boolean[] isFinished = { false };
        final Bitmap[] bitmapHolder = new Bitmap[1];

        SyncController.execute(SyncController.GROUP_WITH_MUCH_MEMORY,
                SyncController.Priority.NONE, new SyncController.Task() {
                    @Override
                    public void onCalled() {
                        bitmapHolder[0] = strategy.create();
                        isFinished[0] = true;
                    }
                }
        );

        while (isFinished[0] == false) {
            Util.sleep(50);
        }

        return bitmapHolder[0];
    }

    /**
     * Wraps one creator call so both queueing paths can run it.
     */
    private static interface CreateStrategy {
        Bitmap create();
    }
}
