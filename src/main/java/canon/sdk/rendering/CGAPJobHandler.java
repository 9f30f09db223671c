/*
 * Renders a JSON array of SVG page descriptions one page at a time and prints the results as a
 * single printer job, reporting progress to the Cordova caller as JSON plugin results that keep
 * the callback open. startPrint starts PrintWorkerThread, which renders each page through mClient;
 * the first successful page goes into mFiles and starts PrintingThread, which builds a CS or LF
 * job from the printer's image print settings and publishes it in mJob. Later pages are appended
 * to that job once mJob is set. The threads and renderer callbacks coordinate through shared
 * fields (mFiles, mJob, mIsRenderingReady, mIsCanceld) polled every 100 ms. Job status and sheet
 * events become JSON in LfPrintCallback or CsPrintCallback, and a cancel either stops the job or
 * sends a canceled status from setCanceledStatus.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PowerControllerSingleton;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileUtil;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.ImageData;
import jp.co.fenrovex.bsd.ad.sdk.core.util.image.ImageProcessor;
import jp.co.fenrovex.bsd.ad.sdk.cs.print.CsPrintJob;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.CsPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.print.LfPrintJob;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.IjLfPrinter;
import jp.co.fenrovex.bsd.ad.sdk.lf.printer.LfPrintSettings;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintCallback;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintFile;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJob;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintJobFactory;
import jp.co.fenrovex.bsd.ad.sdk.print.PrintProperties;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CGAPJobHandler {

    private static final String TAG = CGAPJobHandler.class.getSimpleName();

    private Activity mActivity = null;
    private Context mContext = null;
    private PrintProperties mProperties = null;
    /**
     * Renders one page per rendering call and reports through an SVGRendererCallback, whose
     * onSuccess may run on another thread; the worker waits on mIsRenderingReady for it.
     */
    private final SVGRendererClientExt1 mClient = new SVGRendererClientExt1();
    private CallbackContext mCallbackContext = null;
    /**
     * Receives the first rendered page and is handed to PrintProperties when the job is built.
     * After that first add the worker waits for mJob, so a non-empty list with a null mJob means
     * job creation is in progress.
     */
    private List<PrintFile> mFiles = new ArrayList<PrintFile>();
    /**
     * Set by PrintingThread to the number of JSON pages, not counting copies; the callbacks
     * multiply it by copies.
     */
    private int totalPage = 1;

    protected static String mDstPath = null;
    /**
     * Starts at 1 and is incremented for each page added, rendered or reused; in the shown code it
     * appears only in log output.
     */
    private int mRenderedPageNum;
    private IjPrinter mIjPrinter = null;
    /**
     * Null until PrintingThread has created a job and its callback; the worker's wait loop and
     * executeCancel both test it.
     */
    private PrintJob mJob = null;
    private PrintCallback mPrintCallback = null;
    private LfPrintJob mLfJob = null;
    /**
     * Serializes onSuccess bodies so the check of mJob, the add to mFiles or the job, and the
     * update of the previous-page fields happen together.
     */
    private final Object mPrintLockObject = new Object();
    /**
     * Set by cancelPrint, by a failed render and by exceptions in either thread; the worker's
     * loops and the LF job retry loop read it to stop.
     */
    private boolean mIsCanceld = false;
    /**
     * Guards setCanceledStatus so the canceled result is sent at most once, even when several
     * paths cancel.
     */
    private boolean mCanceledStatusSent = false;
    /**
     * False only while a rendering call is outstanding; onSuccess sets it back to true, and the
     * worker polls it before moving to the next page.
     */
    private boolean mIsRenderingReady = false;
    private JSONArray mSvgJsonArray;
    private int mAppId;
    private Callback mCallback;
    private String mJobName = null;
    /**
     * JSON of the last successfully rendered page with "id" removed, compared against
     * mCurrentJsonObjectStr to decide whether a page can reuse mPrevJpegUri.
     */
    private String mPrevJsonObjectStr = null;
    private String mCurrentJsonObjectStr = null;
    private Uri mPrevJpegUri = null;
    /**
     * Passed to the job callbacks, which fall back to the system locale when it is empty.
     */
    private String mLang = null;

    /**
     * finishedCallback runs just before any result whose isFinished is "true" is sent, from
     * setCanceledStatus or from either job callback.
     */
    public interface Callback {
        void finishedCallback();
    }

    /**
     * Only stores the arguments; nothing starts until startPrint. mRenderedPageNum starts at 1,
     * and mJob stays null until PrintingThread creates the job.
     */
    public CGAPJobHandler(Activity activity, CallbackContext callbackContext,
            IjPrinter printer, JSONArray json, int appId, Callback cb,
            String lang) {
        mActivity = activity;
        mCallbackContext = callbackContext;
        mIjPrinter = printer;
        mSvgJsonArray = json;
        mAppId = appId;
        mJob = null;
        mRenderedPageNum = 1;
        mCallback = cb;
        mLang = lang;
    }

    /**
     * With a job, stopping it is left to report the cancel through the job's callback; without a
     * job, no callback exists yet, so the canceled status is sent here directly.
     */
    private void executeCancel() {
        if (mJob != null) {
            mJob.stopPrint();
        } else {
            setCanceledStatus();
        }
    }

    /**
     * Copies each CS field from the printer's current image print settings, including copies, so
     * the job prints with the settings already chosen on the printer object. Color mode intent
     * comes from getPrintColorModeIntent here, not getColorModeIntent as in the LF path.
     */
    private void setCsPrintSettings(IjCsPrinter printer, CsPrintSettings csSettings) {
        csSettings.setMedia(printer.getImgPrintSettings().getMedia());

        csSettings.setSize(printer.getImgPrintSettings().getSize());
        csSettings.setDuplex(printer.getImgPrintSettings().getDuplex());
        csSettings.setBorder(printer.getImgPrintSettings().getBorder());
        csSettings.setColor(printer.getImgPrintSettings().getColor());
        csSettings.setQuality(printer.getImgPrintSettings().getQuality());
        csSettings.setInputBin(printer.getImgPrintSettings().getInputBin());
        csSettings.setPaperGap(printer.getImgPrintSettings().getPaperGap());
        csSettings.setLoadMediaType(printer.getImgPrintSettings().getLoadMediaType());
        csSettings.setMultiTrayType(printer.getImgPrintSettings().getMultiTrayType());
        csSettings.setMultiTrayPos(printer.getImgPrintSettings().getMultiTrayPos());
        csSettings.setCopies(printer.getImgPrintSettings().getCopies());

        csSettings.setImagecorrection(printer.getImgPrintSettings().getImagecorrection());
        csSettings.setSharpness(printer.getImgPrintSettings().getSharpness());
        csSettings.setPrintscaling(printer.getImgPrintSettings().getPrintscaling());
        csSettings.setBorderlessextension(printer.getImgPrintSettings()
                .getBorderlessextension());
        csSettings.setColorModeIntent(printer.getImgPrintSettings().getPrintColorModeIntent());
    }

    /**
     * Builds LF settings from the printer's image print settings, then derives a few values: the
     * recommended custom height for the chosen input bin, the job name and the through mode.
     */
    private void setLfPrintSettings(IjLfPrinter printer, LfPrintSettings lfSettings) {

        lfSettings.setSize(printer.getImgPrintSettings().getSize());
        lfSettings.setBorder(printer.getImgPrintSettings().getBorder());
        lfSettings.setColor(printer.getImgPrintSettings().getColor());
        lfSettings.setQuality(printer.getImgPrintSettings().getQuality());
        lfSettings.setInputBin(printer.getImgPrintSettings().getInputBin());
        lfSettings.setPrintPurpose(printer.getImgPrintSettings().getPrintPurpose());
        lfSettings.setColorModeIntent(printer.getImgPrintSettings().getColorModeIntent());

        lfSettings.setOrient(printer.getImgPrintSettings().getOrient());
        lfSettings.setRollFit(printer.getImgPrintSettings().getRollFit());
        lfSettings.setPaperSave(printer.getImgPrintSettings().getpaperSave());
        lfSettings.setPrefPrintSettingGrayScaleThrough(printer.getImgPrintSettings()
                .getGrayScaleThroughMode());
        lfSettings.setImageRotate(printer.getImgPrintSettings().getImageRotate());
        // The calced rotate is seeded with the same image rotate value as setImageRotate.
        lfSettings.setCalcedRotate(printer.getImgPrintSettings().getImageRotate());

        lfSettings.setFitPage(printer.getImgPrintSettings().getFitPage());
        lfSettings.setResolution(printer.getImgPrintSettings().getResolution());

        lfSettings.setCustomSize(printer.getImgPrintSettings().getCustomWidth(),
                printer.getImgPrintSettings().getCustomHeight());
        lfSettings.setPrintArea(printer.getImgPrintSettings().getPrintAreaLeft(),
                printer.getImgPrintSettings().getPrintAreaTop(),
                printer.getImgPrintSettings().getPrintAreaWidth(),
                printer.getImgPrintSettings().getPrintAreaHeight());

        lfSettings.setRollPaperWidth(printer.getImgPrintSettings().getRollPaperWidth());

        // Searches the capability list for the selected input bin; with no match the loop leaves
        // index equal to the length. Example: bin ids {3, 7} with input bin 7 give index 1, so
        // element [0] of the recommended custom height array for index 1 is used.
        int index = 0;
        for (index = 0; index < printer.getCapInputBinLength(); index++) {
            if (printer.getCapInputBinId(index) == lfSettings.getInputBin()) {
                break;
            }
        }
        // When no capability matches, the recommended custom height is left unset.
        if (index != printer.getCapInputBinLength()) {
            lfSettings.setCustomheightRecommented(
                    (int) printer.getCapPaperSizeCustomHeightRecommented(index)[0]);
        }
        // Only set when setJobName was called before PrintingThread builds the settings; the CS
        // path never uses the job name.
        if (mJobName != null) {
            lfSettings.setJobName(mJobName);
        }

        lfSettings.setCopies(printer.getImgPrintSettings().getCopies());

        // Size 81 with roll fit 1 is replaced by size 61438 with through mode off; every other
        // combination keeps its size and turns through mode on.
        if (lfSettings.getSize() == 81) {
            if (lfSettings.getRollFit() == 1) {
                lfSettings.setThroughMode(false);
                lfSettings.setSize(61438);
            } else {
                lfSettings.setThroughMode(true);
            }
        } else {
            lfSettings.setThroughMode(true);
        }
    }

    /**
     * Sends the same payload a job reports for status 5, with isFinished "true", after notifying
     * mCallback. Keeping the callback lets the JavaScript side go on receiving results. It is sent
     * once per request, even when the job creation and the rendering loop both cancel.
     */
    private void setCanceledStatus() {
        synchronized (this) {
            if (mCanceledStatusSent) {
                return;
            }
            mCanceledStatusSent = true;
        }
        JSONObject jsonObj = new JSONObject();
        // Uses the system locale rather than mLang, unlike the job callbacks, which prefer mLang
        // when it is non-empty.
        String lang = CgapUtil.getSystemLocale();
        try {
            jsonObj.put("lang", lang);
            jsonObj.put("result", "true");
            jsonObj.put("printerStatus", "");
            jsonObj.put("supportCode", "");
            jsonObj.put("jobStatusId", "5");
            jsonObj.put("jobStatus", "4000_043_job_status_canceled");
            jsonObj.put("isFinished", "true");
            if (mCallback != null) {
                mCallback.finishedCallback();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
        result.setKeepCallback(true);
        if (mCallbackContext != null) {
            mCallbackContext.sendPluginResult(result);
        }
    }

    /**
     * Affects LF jobs only, and only when called before PrintingThread runs setLfPrintSettings.
     */
    public void setJobName(String jobName) {
        mJobName = jobName;
    }

    /**
     * Start printing.
     */
    public void startPrint() {
        // A cancel that arrives before printing starts is reported at once, and no worker thread
        // is started.
        if (mIsCanceld) {
            setCanceledStatus();
            return;
        }
        new PrintWorkerThread().start();
    }

    /**
     * Always returns 0. The renderer flag is static, so it stops rendering through SVGRenderer,
     * not just for this handler; the worker resets it when it next starts. Without a job, the
     * canceled status is sent by whichever loop next sees mIsCanceld, or by startPrint if the
     * worker has not started.
     */
    public int cancelPrint() {
        SDKCustomLog.d(TAG, "cancelPrint");

        mIsCanceld = true;
        SVGRenderer.setCancelRendering(true);
        if (mJob != null) {
            mJob.stopPrint();
        }
        return 0;
    }

    /**
     * Renders the pages in order and feeds them to the job. Each page either reuses the previous
     * output or waits for its own render before the next page begins, so pages reach the job in
     * array order.
     */
    private class PrintWorkerThread extends Thread {
        @Override
        public void run() {
            SDKCustomLog.d(TAG, "<PrintWorkerThread> start!");
            Context context = mActivity.getApplicationContext();
            // Keeps the power lock for the whole rendering loop; the unlock after the catch runs
            // on normal exit, break or any Exception.
            PowerControllerSingleton.getInstance(context).lock();
            try {
                // Clears the static cancel flag, which a cancel of an earlier request may have
                // left set.
                SVGRenderer.setCancelRendering(false);
                // Resets the comparison state so the first page of this request is always
                // rendered, never reused from an earlier request.
                mCurrentJsonObjectStr = null;
                mPrevJsonObjectStr = null;
                mPrevJpegUri = null;

                for (int i = 0; i < mSvgJsonArray.length(); i++) {
                    // Starting each page as ready lets a reused page pass the render wait below at
                    // once; a rendered page clears this before its rendering call.
                    mIsRenderingReady = true;

                    JSONObject currentJsonObject;
                    // Round-trips through a string to get a separate copy, so removing "id" does
                    // not change mSvgJsonArray; the renderer still receives the original entry
                    // with its id.
                    currentJsonObject = new JSONObject(mSvgJsonArray.getJSONObject(i).toString());
                    // Without "id", two pages that differ only in id compare equal and share one
                    // rendered image.
                    currentJsonObject.remove("id");
                    mCurrentJsonObjectStr = currentJsonObject.toString();

                    // Pages whose JSON equals the previous successfully rendered page, ignoring
                    // "id", are not rendered again; the previous output URI is added as another
                    // page instead. Only the immediately preceding page is compared, so the
                    // sequence A, A, B, A renders A twice.
                    // Once the first page has been handed to PrintingThread, every later page,
                    // reused or rendered, is appended to its job, and PrintingThread creates that
                    // job only after the first page has rendered. This polls every 100 ms until
                    // mJob appears or the request is cancelled.
                    while (!mFiles.isEmpty() && mJob == null) {
                        Thread.sleep(100); // 0.1 sec
                        if (mIsCanceld) {
                            executeCancel();
                            break;
                        }
                    }
                    // Reached only when the wait above ended by cancel; executeCancel has already
                    // run there.
                    if (!mFiles.isEmpty() && mJob == null) {
                        break;
                    }
                    if (mCurrentJsonObjectStr.equals(mPrevJsonObjectStr)) {
                        // A reused page follows a rendered one, so the wait above has given it
                        // the job to be appended to.
                        SDKCustomLog.d(TAG, "<PrintWorkerThread> (rendering skip) : uri"
                                 + String.valueOf(mPrevJpegUri));
                        mRenderedPageNum++;
                        // Reuses the URI stored by onSuccess, which for CS media 35 or 45 is the
                        // trimmed output, so the reused page matches the earlier one.
                        mJob.addPrintPage(new PrintFile(mPrevJpegUri));
                    } else {
                        // Cleared before the call, so an onSuccess that runs before rendering
                        // returns still leaves it true afterwards.
                        mIsRenderingReady = false;
                        mClient.rendering(mSvgJsonArray.getJSONObject(i),
                                new SVGRendererCallback() {
                                    @Override
                                    public void onSuccess(String path) {
                                        // Holds mPrintLockObject so the check of mJob and the
                                        // addition of the page cannot interleave with another
                                        // onSuccess.
                                        synchronized (mPrintLockObject) {
                                            // Builds a file URI from the renderer's output path.
                                            Uri uri = Uri.parse("file://" + path);
                                            if (mIjPrinter instanceof IjCsPrinter) {
                                                IjCsPrinter csPrinter
                                                        = (IjCsPrinter) mIjPrinter;
                                                // For a CS printer whose media setting is 35 or 45,
                                                // the rendered image goes through
                                                // ImageProcessor.trim, and its output URI replaces
                                                // the file URI for both printing and later reuse.
                                                if (csPrinter.getImgPrintSettings().getMedia()
                                                        == 35
                                                        || csPrinter.getImgPrintSettings()
                                                                .getMedia()
                                                                == 45) {
                                                    File file = new File(path);
                                                    Context context
                                                            = mActivity.getApplicationContext();
                                                    FileUtil.initializeDefinition(context);
                                                    FileUtil.init_mkdir(context);
                                                    ImageData imageData = new ImageData(Uri.fromFile(file));
                                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                                    // Decodes only the image bounds, without allocating
                                                    // pixels, to get its width and height.
                                                    options.inJustDecodeBounds = true;
                                                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                                    // 0: portrait, 1: landscape
                                                    int paperOrientation = 0;
                                                    // Only a strictly wider image counts as landscape.
                                                    // Example: 2480x3508 stays 0, 3508x2480 gives 1, and
                                                    // a square image stays 0.
                                                    if (options.outWidth > options.outHeight)
                                                    {
                                                        paperOrientation = 1;
                                                    }
                                                    // The trimming rectangle covers the whole image,
                                                    // from (0, 0) to its full width and height.
                                                    RectF rc = new RectF(0, 0, options.outWidth, options.outHeight);
                                                    imageData.setReverse(true);
                                                    imageData.setTrimmingRect(rc);
                                                    imageData.setTrimmingEnabled(true);
                                                    imageData
                                                            .setTrimmingOrientation(paperOrientation);
                                                    ImageProcessor imageProcessor = new ImageProcessor(context.getContentResolver());
                                                    imageProcessor.trim(imageData);
                                                    uri = imageData.getOutputUri();
                                                }
                                            }
                                            // The first successful page goes into mFiles before
                                            // PrintingThread starts, because the thread builds
                                            // PrintProperties from mFiles.
                                            if (mJob == null) {
                                                SDKCustomLog.d(TAG, "<PrintWorkerThread> (mJob is null) : path" + path);
                                                mRenderedPageNum++;
                                                SDKCustomLog.d(TAG, "<PrintWorkerThread> (mJob is null) : RenderedPageNum" + mRenderedPageNum);
                                                mFiles.add(new PrintFile(uri));
                                                new PrintingThread().start();
                                            } else {
                                                SDKCustomLog.d(TAG, "<PrintWorkerThread> (mJob is not null) : path" + path);
                                                mRenderedPageNum++;
                                                SDKCustomLog.d(TAG, "<PrintWorkerThread> (mJob is not null) : RenderedPageNum" + mRenderedPageNum);
                                                mJob.addPrintPage(new PrintFile(uri));
                                            }

                                            // Set after the page is added, so the worker moves on
                                            // only once the job or mFiles holds this page. The
                                            // previous-page fields are updated only on success.
                                            mIsRenderingReady = true;
                                            mPrevJsonObjectStr = mCurrentJsonObjectStr;
                                            mPrevJpegUri = uri;
                                        }
                                    }

                                    @Override
                                    public void onFailure(String message) {
                                        // A failed page ends the request as cancelled, which also
                                        // ends the wait below.
                                        mIsCanceld = true;
                                        executeCancel();

                                        // Only this exact message adds a second result with result
                                        // "false" and code 2016, sent after executeCancel has run.
                                        if (message.equals("Failed to rendering: exceeds retry max.")) {
                                            JSONObject jsonObj = new JSONObject();
                                            try {
                                                jsonObj.put("result", "false");
                                                jsonObj.put("code", "2016");
                                                jsonObj.put("message", "Create job error");
                                                PluginResult result = new PluginResult(
                                                        PluginResult.Status.OK, jsonObj);
                                                result.setKeepCallback(true);
                                                mCallbackContext.sendPluginResult(result);
                                            } catch (JSONException e) {
                                                SDKCustomLog.printStackTrace(e);
                                            }
                                        }
                                    }

                                }, mActivity);
                    }
                    // Catches a cancel that arrived during the rendering call or the reuse step
                    // before waiting on the render.
                    if (mIsCanceld) {
                        executeCancel();
                        break;
                    }
                    // Polls every 100 ms until onSuccess marks the current page done, or a cancel
                    // or a failed page ends the request; onFailure or the stopped job reports it.
                    while (!mIsRenderingReady && !mIsCanceld) { // wait rendering
                        Thread.sleep(100); // 0.1 sec
                    }
                    // Still not ready means the wait ended by cancel or failure; that path has
                    // already reported the result, so the loop just stops.
                    if (!mIsRenderingReady) {
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a JSON error, an interrupted sleep or a page reused with
                // no job, ends the request as cancelled.
                mIsCanceld = true;
                executeCancel();
            }

            PowerControllerSingleton.getInstance(context).unlock();
        }
    }

    /**
     * Builds the job from the first rendered page in mFiles and starts it. The job is published in
     * mJob only after its callback exists, so the worker sees a job only when it is ready to take
     * pages.
     */
    private class PrintingThread extends Thread {
        @Override
        public void run() {
            SDKCustomLog.d(TAG, "<PrintingThread> Start");

            // Returns without setting mJob or sending a result; the worker's wait for mJob then
            // ends only when mIsCanceld is set.
            if (mIjPrinter == null) {
                return;
            }
            // contextを取得
            mContext = mActivity.getApplicationContext();

            // ジョブ生成オブジェクトを生成
            PrintJobFactory factory = new PrintJobFactory(mContext);

            // 印刷ページ数を選出
            totalPage = mSvgJsonArray.length();
            SDKCustomLog.d(TAG, "<PrintingThread> totalPage :" + totalPage);

            // プリントプロパティ生成
            mProperties = new PrintProperties(mFiles);
            // The total page count comes from the JSON array, so the job expects every page
            // although mFiles holds only the first.
            mProperties.setIsFastMode(true);
            mProperties.setTotalPage(totalPage);
            // プリンタ種別によって処理を分ける。
            if (!(mIjPrinter instanceof IjCsPrinter)) {
                try {
                    // Any printer that is not an IjCsPrinter is treated as LF; a failed cast is
                    // caught below and ends the request as cancelled.
                    IjLfPrinter lfPrinter = (IjLfPrinter) mIjPrinter;
                    // LFプリント設定の作成
                    LfPrintSettings lfSettings = new LfPrintSettings();
                    setLfPrintSettings(lfPrinter, lfSettings);

                    mLfJob = null;
                    // Retries job creation every second until it succeeds or a cancel is seen;
                    // after a cancel mLfJob can still be null when the loop exits.
                    while (mLfJob == null) {
                        // The two boolean arguments differ by path: LF passes roll fit == 1 as the
                        // first and true as the second, while CS passes false for both.
                        if (lfSettings.getRollFit() == 1) {
                            mLfJob = (LfPrintJob) factory.createPrintJob(mIjPrinter,
                                    lfSettings, mProperties, mAppId, true, true);
                       } else {
                            mLfJob = (LfPrintJob) factory.createPrintJob(mIjPrinter,
                                    lfSettings, mProperties, mAppId, false, true);
                        }
                       if (mLfJob == null) {
                            Thread.sleep(1000); // 1.0 sec
                       }
                        if (mIsCanceld) {
                            break;
                        }
                    }
                    // プリントコールバック生成
                    LfPrintCallback lfPrintCallback = new LfPrintCallback(mLfJob,
                            mCallbackContext, totalPage, mCallback, mLang);
                    // mJob is assigned only after the callback object is built, so the worker
                    // cannot append pages to a job whose callback is missing.
                    mJob = mLfJob;
                    mPrintCallback = lfPrintCallback;

                } catch (Exception e) {
                    // Any failure while building the LF settings, job or callback ends the request
                    // as cancelled, and nothing is started.
                    mIsCanceld = true;
                    executeCancel();
                    return;
                }
            } else {
                // CSプリント設定の作成
                IjCsPrinter csPrinter = (IjCsPrinter) mIjPrinter;
                CsPrintSettings csSettings = new CsPrintSettings();
                setCsPrintSettings(csPrinter, csSettings);
                try {
                    // CS job creation is tried once, with no retry loop; any exception cancels the
                    // request.
                    CsPrintJob csJob = (CsPrintJob) factory.createPrintJob(mIjPrinter,
                            csSettings, mProperties, mAppId, false, false);
                    // プリントコールバック生成
                    CsPrintCallback csPrintCallback = new CsPrintCallback(csJob,
                            mCallbackContext, totalPage, mCallback, mLang);
                    mJob = csJob;
                    mPrintCallback = csPrintCallback;
                } catch (Exception e) {
                    mIsCanceld = true;
                    executeCancel();
                    return;
                }
            }
            // The job starts after mJob is published, so the worker may append pages before or
            // after printing has begun.
            mJob.startPrint(mPrintCallback);
        }
    }

    /**
     * Turns LF job events into JSON results for the JavaScript side, tracking which sheet is
     * printing out of pages times copies.
     */
    private static class LfPrintCallback implements PrintCallback {

        private LfPrintJob mSubLfJob;
        private CallbackContext mSubCallbackContext_print;
        private int mSubTotalPage;
        private int mSubPrintingPage;
        private String mSubLang = "";

        private Callback mCallback = null;

        LfPrintCallback(LfPrintJob job, CallbackContext context, int pages, Callback cb,
                String lang) {
            mSubLfJob = job;
            mSubPrintingPage = 1;
            // Counts sheets including copies. Example: 3 pages with 2 copies give a total of 6.
            mSubTotalPage = pages * job.getPrintSettings().getCopies();
            mSubLang = lang;
            // コンテキストをクラスメンバに格納
            mSubCallbackContext_print = context;

            mCallback = cb;
       }

        /**
         * 状態変化時に呼び出されます。
         *
         * @param status 変更された状態です。
         */
        @Override
        public void onStatusUpdate(int status) {
            // Defaults are set first, so a status or error not listed below still sends a payload
            // with result "true" and isFinished "false" but no jobStatusId.
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("result", "true");
                jsonObj.put("jobId", mSubLfJob.getJobId());
                jsonObj.put("totalPage", mSubTotalPage);
                jsonObj.put("printingPage", mSubPrintingPage);
                jsonObj.put("isFinished", "false");
                jsonObj.put("printerStatusId", "");
                jsonObj.put("printerStatus", "");
                jsonObj.put("supportCode", "");

                SDKCustomLog.d(TAG, "jobStatus : " + status);
                // An empty language is replaced once by the system locale, and that value is kept
                // for later events.
                if (mSubLang.isEmpty()) {
                    mSubLang = CgapUtil.getSystemLocale();
                }
                jsonObj.put("lang", mSubLang);
                switch (status) {
                    case 1:
                        jsonObj.put("jobStatusId", "1");
                        jsonObj.put("jobStatus", "3010_26_PrinterStatus_Idle");
                        break;
                    case 2:
                        jsonObj.put("jobStatusId", "2");
                        jsonObj.put("jobStatus", "16_1_printing");
                        break;
                    case 3:
                        jsonObj.put("jobStatusId", "3");
                        jsonObj.put("jobStatus", "4000_042_job_status_finished");
                        jsonObj.put("isFinished", "true");
                        break;
                    case 4:
                        jsonObj.put("jobStatusId", "4");
                        jsonObj.put("jobStatus", "30_1_canceling");
                        break;
                    case 5:
                        jsonObj.put("jobStatusId", "5");
                        jsonObj.put("jobStatus", "4000_043_job_status_canceled");
                        jsonObj.put("isFinished", "true");
                        break;
                    // Statuses 6 and 7 both report jobStatusId "6", with the printer status taken
                    // from the job's error code.
                    case 6:
                    case 7:
                        int error = mSubLfJob.getErrorCode();
                        jsonObj.put("jobStatusId", "6");
                        jsonObj.put("supportCode", mSubLfJob.getSupportCode());
                        // Only errors 3, 5, 6 and 8 mark the job finished; for errors 1, 2, 4 and
                        // 7 the job is reported as failed but not finished.
                        switch (error) {
                            case 1:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "1");
                                jsonObj.put("printerStatus", "17_8_msg_busy");
                                break;
                            case 2:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "2");
                                jsonObj.put("printerStatus", "17_1_msg_paper_not_set");
                                break;
                            case 3:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "3");
                                jsonObj.put("printerStatus", "17_3_msg_jam");
                                jsonObj.put("isFinished", "true");
                                break;
                            case 4:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "4");
                                jsonObj.put("printerStatus", "17_2_msg_cover_open");
                                break;
                            case 5:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "5");
                                jsonObj.put("printerStatus", "70_15_printersettings_notsupport");
                                jsonObj.put("isFinished", "true");
                                break;
                            case 6:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "6");
                                jsonObj.put("printerStatus", "17_5_msg_cant_comm_print");
                                jsonObj.put("isFinished", "true");
                                break;
                            case 7:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "7");
                                jsonObj.put("printerStatus", "17_4_msg_chk_printer");
                                break;
                            case 8:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "8");
                                jsonObj.put("printerStatus", "4000_044_printer_status_unknown");
                                jsonObj.put("isFinished", "true");
                                break;
                            default:
                                // Both IllegalStateExceptions are caught below, so the payload
                                // built so far is still sent. Example: status 9 sends the defaults
                                // with lang and no jobStatus.
                                throw new IllegalStateException("Unknown error");
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unknown status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                // Notifies mCallback before the final result is sent, for finished, canceled and
                // the finishing errors alike.
                if (jsonObj.getString("isFinished").equals("true")) {
                    if (mCallback != null) {
                        mCallback.finishedCallback();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
            result.setKeepCallback(true);
            // Every status result keeps the callback open, including the finishing ones.
            mSubCallbackContext_print.sendPluginResult(result);
        }

        /**
         * 1枚印刷終了時に呼び出されます。
         */
        @Override
        public void onSheetPrinted(int sheet) {

            // printingPage names the sheet now being printed and is capped at the total. Example:
            // with a total of 6 it starts at 1, sheets 1 to 5 raise it to 6, and sheet 6 leaves it
            // at 6.
            SDKCustomLog.d(TAG, "onPagePrinted called : " + mSubPrintingPage);
            JSONObject jsonObj = new JSONObject();
            try {
                if (mSubPrintingPage < mSubTotalPage) {
                    mSubPrintingPage += 1;
                }
                jsonObj.put("result", "true");
                jsonObj.put("jobId", mSubLfJob.getJobId());
                jsonObj.put("totalPage", mSubTotalPage);
                jsonObj.put("printingPage", mSubPrintingPage);
                jsonObj.put("jobStatusId", "2");
                jsonObj.put("jobStatus", "16_1_printing");
                jsonObj.put("printerStatus", "");
                jsonObj.put("isFinished", "false");
                jsonObj.put("supportCode", "");
                if (mSubLang.isEmpty()) {
                    mSubLang = CgapUtil.getSystemLocale();
                }
                jsonObj.put("lang", mSubLang);
                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
                result.setKeepCallback(true);
                mSubCallbackContext_print.sendPluginResult(result);
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
            }
        }

    }
    /**
     * Does the same for CS jobs as LfPrintCallback does for LF jobs, with the same status and
     * error mapping and the same sheet counting.
     */
    private static class CsPrintCallback implements PrintCallback {

        private CsPrintJob mSubCsJob;
        private CallbackContext mSubCallbackContext_print;
        private int mSubTotalPage;
        private int mSubPrintingPage;
        private String mSubLang = "";

        private Callback mCallback = null;

        CsPrintCallback(CsPrintJob job, CallbackContext context, int pages, Callback cb,
                String lang) {
            mSubCsJob = job;
            mSubPrintingPage = 1;
            // Sheets including copies. Example: 4 pages with 3 copies give a total of 12.
            mSubTotalPage = pages * job.getPrintSettings().getCopies();
            mSubLang = lang;
            // コンテキストをクラスメンバに格納
            mSubCallbackContext_print = context;

            mCallback = cb;
       }

        /**
         * 状態変化時に呼び出されます。
         *
         * @param status 変更された状態です。
         */
        @Override
        public void onStatusUpdate(int status) {
            // As in the LF callback, an unlisted status or error still sends these defaults with
            // lang.
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("result", "true");
                jsonObj.put("jobId", mSubCsJob.getJobId());
                jsonObj.put("totalPage", mSubTotalPage);
                jsonObj.put("printingPage", mSubPrintingPage);
                jsonObj.put("isFinished", "false");
                jsonObj.put("printerStatusId", "");
                jsonObj.put("printerStatus", "");
                jsonObj.put("supportCode", "");

                SDKCustomLog.d(TAG, "jobStatus : " + status);
                if (mSubLang.isEmpty()) {
                    mSubLang = CgapUtil.getSystemLocale();
                }
                jsonObj.put("lang", mSubLang);
                switch (status) {
                    case 1:
                        jsonObj.put("jobStatusId", "1");
                        jsonObj.put("jobStatus", "3010_26_PrinterStatus_Idle");
                        break;
                    case 2:
                        jsonObj.put("jobStatusId", "2");
                        jsonObj.put("jobStatus", "16_1_printing");
                        break;
                    case 3:
                        jsonObj.put("jobStatusId", "3");
                        jsonObj.put("jobStatus", "4000_042_job_status_finished");
                        jsonObj.put("isFinished", "true");
                        break;
                    case 4:
                        jsonObj.put("jobStatusId", "4");
                        jsonObj.put("jobStatus", "30_1_canceling");
                        break;
                    case 5:
                        jsonObj.put("jobStatusId", "5");
                        jsonObj.put("jobStatus", "4000_043_job_status_canceled");
                        jsonObj.put("isFinished", "true");
                        break;
                    case 6:
                    case 7:
                        // Statuses 6 and 7 both report jobStatusId "6". Errors 3, 5, 6 and 8
                        // finish the job; errors 1, 2, 4 and 7 do not.
                        int error = mSubCsJob.getErrorCode();
                        jsonObj.put("jobStatusId", "6");
                        jsonObj.put("supportCode", mSubCsJob.getSupportCode());
                        switch (error) {
                            case 1:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "1");
                                jsonObj.put("printerStatus", "17_8_msg_busy");
                                break;
                            case 2:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "2");
                                jsonObj.put("printerStatus", "17_1_msg_paper_not_set");
                                break;
                            case 3:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "3");
                                jsonObj.put("printerStatus", "17_3_msg_jam");
                                jsonObj.put("isFinished", "true");
                                break;
                            case 4:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "4");
                                jsonObj.put("printerStatus", "17_2_msg_cover_open");
                                break;
                            case 5:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "5");
                                jsonObj.put("printerStatus", "70_15_printersettings_notsupport");
                                jsonObj.put("isFinished", "true");
                                break;
                            case 6:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "6");
                                jsonObj.put("printerStatus", "17_5_msg_cant_comm_print");
                                jsonObj.put("isFinished", "true");
                                break;
                            case 7:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "7");
                                jsonObj.put("printerStatus", "17_4_msg_chk_printer");
                                break;
                            case 8:
                                jsonObj.put("jobStatus", "17_6_msg_failed_print");
                                jsonObj.put("printerStatusId", "8");
                                jsonObj.put("printerStatus", "4000_044_printer_status_unknown");
                                jsonObj.put("isFinished", "true");
                                break;
                            default:
                                throw new IllegalStateException("Unknown error");
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unknown status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                // mCallback is notified before the finishing result is sent.
                if (jsonObj.getString("isFinished").equals("true")) {
                    if (mCallback != null) {
                        mCallback.finishedCallback();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
            result.setKeepCallback(true);
            mSubCallbackContext_print.sendPluginResult(result);
        }

        /**
         * 1枚印刷終了時に呼び出されます。
         */
        @Override
        public void onSheetPrinted(int sheet) {

            SDKCustomLog.d(TAG, "onPagePrinted called : " + mSubPrintingPage);
            JSONObject jsonObj = new JSONObject();
            try {
                // Raises printingPage by one per sheet, stopping at the total, so it never exceeds
                // totalPage in the payload.
                if (mSubPrintingPage < mSubTotalPage) {
                    mSubPrintingPage += 1;
                }
                jsonObj.put("result", "true");
                jsonObj.put("jobId", mSubCsJob.getJobId());
                jsonObj.put("totalPage", mSubTotalPage);
                jsonObj.put("printingPage", mSubPrintingPage);
                jsonObj.put("jobStatusId", "2");
                jsonObj.put("jobStatus", "16_1_printing");
                jsonObj.put("printerStatus", "");
                jsonObj.put("isFinished", "false");
                jsonObj.put("supportCode", "");
                if (mSubLang.isEmpty()) {
                    mSubLang = CgapUtil.getSystemLocale();
                }
                jsonObj.put("lang", mSubLang);
                PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObj);
                result.setKeepCallback(true);
                mSubCallbackContext_print.sendPluginResult(result);
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
            }
        }

    }
}
