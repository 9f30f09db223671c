/*
 * Converts an SVG string into print data by drawing it band by band in a web view and capturing
 * each band as a bitmap. init shrinks embedded images, has the delegate split the SVG into html
 * pages, starts post processing and splits each page into bands; then, on the UI thread, the web
 * view is prepared and the first band is loaded. Subclasses report a finished page load or script
 * run through onPageLoaded or executeJavascriptCallBack, which schedule tryCaptureAsync; each
 * accepted capture is handed to the delegate and next advances band, then page, until
 * finishPostProcess yields the path sent to listeners. The indexes mCurrentIndex and
 * mCurrentBandIndex and the static cancel flag drive this sequence, and finish resets them on
 * success and failure.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * レンダリングサービス</p>
 * ユーザー定義の html文字列へのプレプロセッサ
 * とポストプロセッサを使用して、SVG文字列を印刷データに変換する。
 * この実装では、固有のhtml文字列を処理できません。
 * 作成したい場合、固有のhtmlテンプレートの場合、新しいサブクラスをこれで実現するべきです。
 * </p>プロセッサの流れ:<br>
 * <ul>
 * <li>1. 前処理</li>
 * <li>2. 後処理の初期化</li>
 * <li>3. 固められたhtml文字列の生成</li>
 * <li>4. reflow範囲とラスターイメージを取得</li>
 * <li>5. 後処理を起動</li>
 * <li>6. 後処理の終了化、結果を取得</li>
 * </ul>
 * html文字列をレンダリングするSVGを定義し、フレーム<br>
 */
abstract class SVGRenderer {
  /**
   * レンダリングのリスナー
   */
  public interface SVGRendererListener {
    /**
     * 成功</p>
     * 処理結果を受け取る。
     *
     * @param svg 処理結果
     */
    public abstract void onSuccess(String svg);

    /**
     * エラー</p>
     * エラーの説明を受け取った。
     *
     * @param reason エラーの説明
     */
    public abstract void onFailure(String reason);
  }

  private static final String TAG = SVGRenderer.class.getName();
  private static final float MAX_MEMORY_2GB = 2147483648.0f;
  private static final float MAX_MEMORY_4GB = 4294967296.0f;
  private static final float MAX_PIXELSIZE_2GB = 83886080.0f;
  private static final float MAX_PIXELSIZE_4GB = 167772160.0f;
  private static final float MAX_PIXELSIZE_8GB = 335544320.0f;
  /**
   * Static, so one cancel request reaches every renderer; it is checked before each image is
   * created in init and on each capture attempt, and finish clears it.
   */
  private static boolean sCancelRendering;
  /**
   * 入力された画像のレンダリング サイズの最大値を設定 (ピクセル)。<br>
   * 最大値を超えるサイズの画像 SVG 変換処理されます。(デフォルト: 90000000)
   */
  private static int sRenderingInputThresholdPixels;
  final String svgID;
  final String svgString;
  final float paperWidth;
  final float paperHeight;
  /**
   * The original page size is used only in init, where width times height gives the page area
   * passed to the image shrink step.
   */
  final float orgPaperWidth;
  final float orgPaperHeight;
  /**
   * scaleType and rotateType are passed unchanged to SVG.process when each page is split into
   * bands.
   */
  final int scaleType;
  final int rotateType;
  private static final int CAPTURE_POLLING_INTERVAL_MSEC = 100;
  private static final int ONPAGELOADED_DELAY_MSEC = 200;
  private static final int EXECUTEJAVASCRIPT_DELAY_MSEC = 50;
  /**
   * The count is incremented before the comparison with >, so one band gets 51 capture attempts:
   * after attempt 51 fails the count is 51, which exceeds 50 and ends rendering.
   */
  private static final int CAPTURE_RETRY_MAX = 50;
  /**
   * Reset to zero whenever a page load or script run finishes, so every band starts with a full
   * retry budget.
   */
  private int mCaptureRetryCount = 0;
  private ArrayList<SVGRendererListener> mListeners;
  private List<RenderingSVG> mRenderingSVGs;
  /**
   * -1 means no run is active; init sets it to 0 and finish sets it back to -1.
   */
  private int mCurrentIndex;
  /**
   * Reset to 0 at the start of every page; 0 triggers a full page load, higher values only move
   * the view box with a script.
   */
  private int mCurrentBandIndex; // 現在の処理中band index
  /**
   * A weak reference, so the renderer does not keep the activity alive; every asynchronous step
   * calls get() and fails with "Host activity destroyed" once it is gone.
   */
  private WeakReference<Activity> mActivityRef;
  private SVGRendererDelegate mDelegate;

  /**
   * コンストラクタ
   *
   * @param svgID          ユニークな SVG の識別子
   * @param svgString      SVG データ
   * @param paperWidth     ページ幅
   * @param paperHeight    ページ高さ
   * @param orgPaperWidth  元のページ幅
   * @param orgPaperHeight 元のページ高さ
   * @param scaleType      スケールの種類
   * @param rotateType     回転の種類
   * @param delegate       ユーザー定義の SVG 前処理、ページの計算と後処理<br>
   */
  public SVGRenderer(String svgID, String svgString, float paperWidth, float paperHeight, float orgPaperWidth, float orgPaperHeight, int scaleType,
                     int rotateType, SVGRendererDelegate delegate) {
    this.svgID = svgID;
    this.svgString = svgString;
    this.paperWidth = paperWidth;
    this.paperHeight = paperHeight;
    this.orgPaperWidth = orgPaperWidth;
    this.orgPaperHeight = orgPaperHeight;
    this.scaleType = scaleType;
    this.rotateType = rotateType;
    this.mListeners = new ArrayList<SVGRendererListener>();
    this.mCurrentIndex = -1;
    this.mCurrentBandIndex = 0;
    this.mDelegate = delegate;
  }

  /**
   * リスナーを追加する。
   *
   * @param listener リスナーを追加します。
   */
  public void addListener(SVGRendererListener listener) {
    this.mListeners.add(listener);
  }

  /**
   * リスナーを削除する。
   *
   * @param listener リスナーを削除します。
   */
  public void removeListener(SVGRendererListener listener) {
    this.mListeners.remove(listener);
  }

  /**
   * 指定されたサービスを開始します。<br>
   *
   * @param activity 一時的なビューが、これに追加されます。
   */
  public void render(final Activity activity) {
    // A rejected start is reported through the listeners' onFailure rather than by throwing.
    if (isConverting()) {
      this.notifyFailure("alreday rendering");
      return;
    }

    this.start(activity);
  }

  /**
   * リスナーの成功メッセージをブロードキャストする。
   *
   * @param url 処理結果
   */
  protected void notifySuccess(String url) {
    // A copy is iterated, because listeners remove themselves inside the callback.
    Iterator<SVGRendererListener> it = new ArrayList<SVGRendererListener>(this.mListeners).iterator();
    while (it.hasNext()) {
      SVGRendererListener listener = it.next();
      listener.onSuccess(url);
    }
  }

  /**
   * リスナーの障害メッセージをブロードキャストします。<br>
   *
   * @param reason 障害の説明
   */
  protected void notifyFailure(String reason) {
    Iterator<SVGRendererListener> it = new ArrayList<SVGRendererListener>(this.mListeners).iterator();
    while (it.hasNext()) {
      SVGRendererListener listener = it.next();
      listener.onFailure(reason);
    }
  }

  /**
   * 現在、処理中のSVGへの参照を返します。<br>
   */
  private RenderingSVG getCurrentSVG() {
    // Needs init to have built mRenderingSVGs and set mCurrentIndex within range; List.get throws
    // otherwise.
    return this.mRenderingSVGs.get(this.mCurrentIndex);
  }

  /**
   * 現在、処理中のSVGバンドへの参照を返します。<br>
   */
  private BandSVG getCurrentBandSVG() {
    // The band list comes from Arrays.asList in init, so this fails with an index error if
    // mCurrentBandIndex has moved past the last band.
    return this.mRenderingSVGs.get(this.mCurrentIndex).getBands().get(this.mCurrentBandIndex);
  }

  /**
   * 次のSVGに進みます
   */
  private void proceedNextSVG() {
    this.mCurrentIndex++;
  }

  /**
   * 次 Bandに進みます
   */
  private void proceedNextBand() {
    this.mCurrentBandIndex++;
  }

  /**
   * ソースの変換プロセスを開始します。<br>
   *
   * @param activity 一時的なビューが、これに追加されます。
   */
  private void start(final Activity activity) {
    StopWatchLogger.getInstance().lap("start render");

    // アクティビティへの弱参照を保持
    this.mActivityRef = new WeakReference<Activity>(activity);

    // 処理を初期化
    try {
      // init runs on the caller's thread; only the web view work below is posted to the UI thread.
      this.init(activity);
      // WebView 処理を実行  UI thread が有効な必要としています。
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The view must exist before convertSVG2ImageAsync sizes it and loads the first band.
          prepareWebView(activity);
          convertSVG2ImageAsync();
        }
      });
    } catch (CAPException e) {
      this.notifyFailure(e.getMessage());
      // When cancellation inside init already called finish, mActivityRef is null here, so finish
      // is not run a second time.
      if (this.mActivityRef != null) {
        this.finish();
      }
    } catch (IOException e) {
      this.notifyFailure(e.getMessage());
      // IOException comes from init before any cancel handling, so finish always runs here.
      this.finish();
    }
  }

  private void init(Activity activity) throws CAPException, IOException {
    float maxRam = CgapUtil.getRAMSize();
    // A threshold of 0, the value until setRenderingInputThresholdPixels is called, falls back to
    // 90000000 pixels.
    float maxImageSize = //
        sRenderingInputThresholdPixels != 0 ? sRenderingInputThresholdPixels //
            : 90000000f;
    // Original page area, e.g. 1000 x 1500 gives 1500000.
    float orgPaperSize = this.orgPaperWidth * this.orgPaperHeight;
    SVG.setRenderingParams(maxRam, Float.MAX_VALUE, 2000.0f, 50.0f);
    RenderingImage[] list = SVG.getShrinkImageList(this.svgString, maxImageSize, 20, 0.99f, orgPaperSize, 10000000f, activity);
    if (list != null) {
      for (int i = 0; i < list.length; i++) {
        // Cancel is checked before each image is created; finish runs here and the thrown
        // CAPException is reported by start.
        if (sCancelRendering) {
          PerformanceLogger.getInstance().lap("rendering cancel");
          SDKCustomLog.d(TAG, "Create cancelled");
          this.finish();
          throw new CAPException(CAPException.CAPResultCode.RENDERING_CANCEL.code, "Create cancelled");
        }
        list[i].create(activity);
      }
    }
    // Pages are processed from the first one.
    this.mCurrentIndex = 0;

    /*
     * SVGをページ別に事前処理した後、ページごとに SVG をバンドに分割します。<br>
     * 分割の前に後処理を初期化します。<br>
     */
    String[] htmls = this.mDelegate.preProcess(this.svgString);
    // The maximum texture size and the RAM size both bound the print size and the band split
    // below.
    float textureSize = SVGRendererClient.getMaxTextureSize();
    // printSize[0] is the print width and printSize[1] the height; both are truncated to int for
    // the post-process rectangle, e.g. 2480.7 becomes 2480.
    float[] printSize = SVG.getPrintSize(paperWidth, paperHeight, maxRam, textureSize);
    // Post processing must be started before any band is appended with postProcessForBlock in
    // tryCaptureAsync.
    this.mDelegate.initPostProcess(this.svgID, new Rect(0, 0, (int) printSize[0], (int) printSize[1]));
    // 新規素材のための空のリストを設定します。
    this.mRenderingSVGs = new ArrayList<RenderingSVG>();
    // Each html page becomes one RenderingSVG holding its own bands; every page shares the same
    // print size.
    for (int i = 0; i < htmls.length; i++) {
      String html = htmls[i];
      BandSVG[] ret = SVG.process(this.svgID, html, this.scaleType, this.rotateType, paperWidth, paperHeight, maxRam, textureSize, activity);
      SDKCustomLog.d(TAG, String.format(Locale.US, "ram size: %.4f, printSize: %.4fx%.4f", maxRam, printSize[0], printSize[1]));
      // Arrays.asList gives a fixed-size list backed by the returned array.
      List<BandSVG> bandList = Arrays.asList(ret);
      RenderingSVG svg = new RenderingSVG(this.svgID, printSize[0], printSize[1], html, bandList);
      this.mRenderingSVGs.add(svg);
    }
  }

  /**
   * 次のSVGバンドまたはSVGに進みます
   */
  private void next() {
    // next runs only after a band capture was accepted and appended.
    Activity activity = this.mActivityRef.get();
    if (activity == null) {
      // Clean up.
      this.notifyFailure("Host activity destroyed");
      this.finish();
      return;
    }

    // 次 band または SVGに進みます
    this.proceedNextBand();
    // The band index is advanced first; e.g. with 3 bands, after band 2 the index becomes 3, 3 < 3
    // is false, and the renderer moves to the next page.
    if (!this.hasNextBand(this.getCurrentSVG())) {
      this.proceedNextSVG();
      // convertSVG2ImageAsync resets the band index to 0 for the new page.
      if (this.hasNextSVG()) {
        this.convertSVG2ImageAsync();
      }
      else {
        // Finish post process.
        try {
          // true is passed to finishPostProcess once every page is done, and its returned path is
          // what listeners receive.
          String resultPath = this.mDelegate.finishPostProcess(true);
          // Post success comment.
          this.notifySuccess(resultPath);
          // Clean up.
          this.finish();
        } catch (CAPException e) {
          this.notifyFailure(e.getMessage());
          this.finish();
        }
      }
    }
    else {
      // Later bands of the same page reuse the loaded page and only move the view box.
      this.convertBand2ImageAsync(getCurrentBandSVG());
    }
  }

  /**
   * ページの読み込みが完了したと呼ばれる
   */
  protected void onPageLoaded() {
    PerformanceLogger.getInstance().lap("onPageLoaded");

    // 少し待ってからキャプチャを開始する
    this.mCaptureRetryCount = 0;
    // new Handler() binds to the calling thread's Looper, so this callback must arrive on a thread
    // that has one, such as the UI thread.
    Handler handler = new Handler();
    // First capture waits 200 ms after a full page load.
    handler.postDelayed(this.tryCaptureAsync, ONPAGELOADED_DELAY_MSEC);
  }

  /**
   * JavaScriptの実行が完了したと呼ばれる
   *
   * @param msg JavaScriptからのレスポンス
   */
  protected void executeJavascriptCallBack(String msg) {
    PerformanceLogger.getInstance().lap("executeJavascriptCallBack:" + msg);

    this.mCaptureRetryCount = 0;
    Handler handler = new Handler();
    // A script only changes attributes, so the first capture waits just 50 ms.
    handler.postDelayed(this.tryCaptureAsync, EXECUTEJAVASCRIPT_DELAY_MSEC);
  }

  /**
   * 作成されたデータを消去後の処理
   */
  protected void finish() {
    // 参照をクリア
    this.mActivityRef = null;
    // Resetting the index marks the run as over; clearing the static flag lets a later render
    // start uncancelled.
    this.mCurrentIndex = -1;
    sCancelRendering = false;

    // --- RenderingSVG のクリーン(ラスタイメージ)とBandSVGのクリーン (SVGパーツ)
    if (this.mRenderingSVGs != null) {
      // The list is still null when init failed before building it, so cleaning is skipped then.
      for (RenderingSVG renderingSvg : this.mRenderingSVGs) {
        renderingSvg.clean();
        for (BandSVG bandSvg : renderingSvg.getBands()) {
          bandSvg.clean();
        }
      }
    }

    // --- WebView のクリーン
    this.cleanWebView();
  }

  /**
   * 次のBandが存在するか判定する<br/>
   *
   * @return 存在する場合、true
   */
  private boolean hasNextBand(RenderingSVG svg) {
    // True while the current band index is still inside the page's band list.
    return this.mCurrentBandIndex < svg.getBands().size();
  }

  /**
   * 次のSVGが存在するか判定する<br/>
   *
   * @return 存在する場合、true
   */
  private boolean hasNextSVG() {
    // True while the page index is still inside the list built by init.
    return this.mCurrentIndex < mRenderingSVGs.size();
  }

  /**
   * 現在の SVG を最初のバンドから画像に変換します。<br/>
   */
  private void convertSVG2ImageAsync() {
    // 最初のBandから実行
    this.mCurrentBandIndex = 0;
    this.convertBand2ImageAsync(this.getCurrentBandSVG());
  }

  private void convertBand2ImageAsync(BandSVG bandSVG) {
    String pageUrl = null;
    final BandSVG band = bandSVG;
    Activity activity = this.mActivityRef.get();
    if (activity == null) {
      this.notifyFailure("Host activity destroyed");
      this.finish();
      return;
    }

    // Band 0 prepares the band and loads its URL, and completion arrives via onPageLoaded; other
    // bands run a script, and completion arrives via executeJavascriptCallBack.
    if (this.mCurrentBandIndex == 0) {
      try {
        PerformanceLogger.getInstance().lap("band.prepare start");
        // A prepare failure ends the whole run, not just this band.
        band.prepare(activity);
        PerformanceLogger.getInstance().lap("band.prepare end");
      } catch (IOException e) {
        this.notifyFailure("Failed to prepare band svg:" + band.identifier);
        this.finish();
        return;
      }

      pageUrl = band.getURL().toString();

      // WebView の大きさを設定
      Rect frame = band.frame;
      // The view is widened by parityLineWidth so the parity line column is drawn to the right of
      // the band content.
      this.setLayout(frame.width + band.parityLineWidth, frame.height);

      // SVGをリロード
      SDKCustomLog.d(TAG, "band " + bandSVG);
      SDKCustomLog.d(TAG, band.getURL().toString());
      StopWatchLogger.getInstance().lap("start load html for band " + this.mCurrentBandIndex);
      PerformanceLogger.getInstance().lap("loadUrl band:" + this.mCurrentBandIndex);
      this.loadUrl(pageUrl);
    }
    else {
      // 描画位置を設定
      Rect frame = band.frame;
      // e.g. frame x=0, y=1000, width=800, height=1000 and a parity width of 4 give "0 1000 804
      // 1000".
      String newViewBox = String.format(Locale.US, "%d %d %d %d", frame.x, frame.y, frame.width + band.parityLineWidth, frame.height);
      // Even bands get a red line and odd bands a blue one, so isValidMarker can tell whether the
      // captured image already shows this band and not the previous one.
      String newColor = this.mCurrentBandIndex % 2 == 0 ? "fill:rgb(255,0,0);" : "fill:rgb(0,0,255);";

      StringBuilder sb = new StringBuilder();
      /*
       * 注意: StringBuilderで JavaScriptを書くときは一行に一つの文！<br> @formatter:off
       * (function() {
       *   var splitSvgViewBoxElement = document.getElementById("splitSvgViewBox");
       *   var viewBox = splitSvgViewBoxElement.attributes.getNamedItem("viewBox");
       *   viewBox.nodeValue = newViewBox;
       *   var paritylineElement = document.getElementById("parityline");
       *   var paritylineX = paritylineElement.attributes.getNamedItem("x");
       *   paritylineX.nodeValue = newX;
       *   var paritylineY = paritylineElement.attributes.getNamedItem("y");
       *   paritylineY.nodeValue = newY;
       *   var paritylineStyle = paritylineElement.attributes.getNamedItem("style");
       *   paritylineStyle.nodeValue = newColor;
       *   return "success";
       * })()
       * @formatter:on
       */

      // --- init
      String newX = String.format(Locale.US, "%d", frame.x + frame.width + 1);
      // The parity line starts one pixel past the band content, e.g. 0 + 800 + 1 = 801, at the
      // band's top.
      String newY = String.format(Locale.US, "%d", frame.y);
      sb.append("(function(){");
      // --- viewBox
      sb.append("var splitSvgViewBoxElement = document.getElementById(\"splitSvgViewBox\");");
      sb.append("var viewBox = splitSvgViewBoxElement.attributes.getNamedItem(\"viewBox\");");
      sb.append("viewBox.nodeValue = \"").append(newViewBox).append("\";");
      // --- Parity-line
      sb.append("var paritylineElement = document.getElementById(\"parityline\");");
      // --- Parity-line X
      sb.append("var paritylineX = paritylineElement.attributes.getNamedItem(\"x\");");
      sb.append("paritylineX.nodeValue = \"").append(newX).append("\";");
      // --- Parity-line Y
      sb.append("var paritylineY = paritylineElement.attributes.getNamedItem(\"y\");");
      sb.append("paritylineY.nodeValue = \"").append(newY).append("\";");
      // --- Parity-line style
      sb.append("var paritylineStyle = paritylineElement.attributes.getNamedItem(\"style\");");
      sb.append("paritylineStyle.nodeValue = \"").append(newColor).append("\";");
      // --- return
      sb.append("return \"success\";})()");

      // --- コマンド実行
      StopWatchLogger.getInstance().lap("start executeJavascript " + this.mCurrentBandIndex);
      PerformanceLogger.getInstance().lap("executeJavascript band:" + this.mCurrentBandIndex);
      // The script returns "success", which reaches executeJavascriptCallBack as its message.
      this.executeJavascript(sb.toString());
    }
  }

  /**
   * 100 ミリ秒間隔、最大ポール 50 回で.<br>
   */
  private final Runnable tryCaptureAsync = new Runnable() {
    @Override
    public void run() {
      Activity activity = mActivityRef.get();
      if (activity == null) {
        // Clean up.
        notifyFailure("Host activity destroyed");
        finish();
        return;
      }

      // Cancellation is checked before every capture attempt, including retries.
      if (sCancelRendering) {
        PerformanceLogger.getInstance().lap("rendering cancel");
        SDKCustomLog.d(TAG, "Capture cancelled");
        cleanWebView();
        notifyFailure("Rendering cancelled.");
        finish();
        return;
      }

      StopWatchLogger.getInstance().lap("start capture for band " + mCurrentBandIndex + ": " + (mCaptureRetryCount + 1) + " times");
      Bitmap image = capture();
      StopWatchLogger.getInstance().lap("finish capture for band " + mCurrentBandIndex + ": " + (mCaptureRetryCount + 1) + " times");
      // null means createBitmap returned nothing or the parity check rejected the image.
      if (image == null) {
        mCaptureRetryCount++;
        SDKCustomLog.d(TAG, "Failed to capture " + (mCaptureRetryCount + 1) + " times");
        if (mCaptureRetryCount > CAPTURE_RETRY_MAX) {
          notifyFailure("Failed to rendering: exceeds retry max.");
          finish();
        }
        else {
          SDKCustomLog.d(TAG, "Retry capture");
          StopWatchLogger.getInstance().lap("retry capture for band " + mCurrentBandIndex + ": " + (mCaptureRetryCount + 1) + " times");
          Handler handler = new Handler();
          // Posts this same Runnable again, so retries keep going until a capture passes or the
          // retry limit is hit.
          handler.postDelayed(this, CAPTURE_POLLING_INTERVAL_MSEC);
        }
      }
      else {
        BandSVG currentBandSVG = getCurrentBandSVG();
        Rect rect = currentBandSVG.frame;
        try {
          // Converts the bitmap using the frame's actual size and hands the result to the delegate
          // with the page and band indexes.
          long pixel = SVG.bitmapToPixels(image, rect.actualWidth, rect.actualHeight);
          mDelegate.postProcessForBlock(mCurrentIndex, mCurrentBandIndex, rect, pixel);
        } catch (CAPException e) {
          notifyFailure("Failed to append band." + e.name);
          finish();
          return;
        }
        // Only an appended band advances the sequence.
        next();
      }
    }
  };

  /**
   * ラスターデータを作成。 イメージ キャプチャを実行します。<br>
   *
   * @return ラスター イメージ
   */
  private Bitmap capture() {
    BandSVG band = this.getCurrentBandSVG();
    Bitmap image = null;

    // The logged size includes the parity column, matching the size set in setLayout.
    String msg = "capture band:" + this.mCurrentBandIndex + " size:(" + (band.frame.width + band.parityLineWidth) + "," + band.frame.height
        + ") retry:" + this.mCaptureRetryCount;
    PerformanceLogger.getInstance().lap(msg + " start");

    // --- キャプチャー
    image = this.createBitmap();
    if (image == null) {
      PerformanceLogger.getInstance().lap(msg + " end retry");
      return null;
    }

    // --- キャプチャー画像の整合性チェック
    if (band.parityLineWidth == 0) {
      // A band with no parity line has nothing to check, so any bitmap is accepted.
      PerformanceLogger.getInstance().lap(msg + " end success");
      return image;
    }
    if (this.isValidCapture(image, band.parityLineWidth)) {
      PerformanceLogger.getInstance().lap(msg + " end success");
      return image;
    }

    PerformanceLogger.getInstance().lap(msg + " end retry");
    return null;
  }

  /**
   * 画像の整合性を検証します。
   *
   * @param image          ラスター イメージ
   * @param parityLineWidth パリティ ライン幅
   * @return キャプチャーできた場合はそのまま true
   */
  private boolean isValidCapture(Bitmap image, int parityLineWidth) {
    // x is the middle of the parity column at the right edge; width 804 and parity 4 give 802, and
    // parity 3 gives 804 - 1 = 803 through integer division.
    int x = image.getWidth() - parityLineWidth / 2;
    boolean result = true;
    result = result && this.isValidMarker(image, x, 0);
    // Rows are checked by height: 1 row checks only row 0, 3 rows check rows 0 and 1, 10 rows
    // check rows 0, 5 and 8.
    if (result && image.getHeight() > 2) {
      result = result && this.isValidMarker(image, x, image.getHeight() / 2);
    }
    if (result && image.getHeight() > 3) {
      result = result && this.isValidMarker(image, x, image.getHeight() - 2);
    }
    return result;
  }

  /**
   * 単色コントロールを行う。
   *
   * @param image ラスター イメージ
   * @param x     x。
   * @param y     y。
   * @return 一致する場合は true
   */
  private boolean isValidMarker(Bitmap image, int x, int y) {
    int pixel = image.getPixel(x, y);
    int a = Color.alpha(pixel);
    int r = Color.red(pixel);
    int g = Color.green(pixel);
    int b = Color.blue(pixel);
    boolean isEven = this.mCurrentBandIndex % 2 == 0;
    // Even bands need opaque pure red and odd bands opaque pure blue, matching the colour the
    // script sets; any other value fails.
    boolean result = isEven ? a == 255 && r == 255 && g == 0 && b == 0 : a == 255 && r == 0 && g == 0 && b == 255;
    SDKCustomLog.d(TAG, "Validate pixel of (" + x + ", " + y + "): " + this.pixelString(pixel) + " --> " + (result ? "OK" : "NG"));
    return result;
  }

  /**
   * Formats a pixel for the log, e.g. " argb=255,255,0,0".
   */
  private String pixelString(int pixel) {
    StringBuilder sb = new StringBuilder();
    sb.append(" argb=");
    sb.append(Color.alpha(pixel)).append(",");
    sb.append(Color.red(pixel)).append(",");
    sb.append(Color.green(pixel)).append(",");
    sb.append(Color.blue(pixel));
    return sb.toString();
  }

  /**
   * レンダリング パラメーターの最大サイズの SVG データ ピクセル数 (ピクセル)。
   */
  public static void setRenderingInputThresholdPixels(int maxRenderingSVGSize) {
    // 0 makes init use 90000000 pixels instead.
    sRenderingInputThresholdPixels = maxRenderingSVGSize;
  }

  /**
   * SVG レンダリングのキャンセルを設定します。<br>
   */
  public static void setCancelRendering(boolean cancelRendering) {
    // Static, so this affects every renderer; finish resets it to false.
    sCancelRendering = cancelRendering;
  }

  /**
   * WebView を破棄します。<br>
   */
  abstract void cleanWebView();

  /**
   * WebView の準備。<br>
   */
  abstract void prepareWebView(Activity activity);

  /**
   * 指定された URL を読み込みます。<br>
   */
  abstract void loadUrl(String url);

  /**
   * JavaScript を実行します。<br>
   */
  abstract void executeJavascript(String script);

  /**
   * 現在、処理中のHTMLファイルのビットマップを作成します。<br>
   * ウェブ ページの読み込み完了後に呼び出します。<br>
   *
   * @return ラスター イメージ
   */
  abstract Bitmap createBitmap();

  /**
   * WebView の現在の要素の大きさを設定します。<br>
   */
  abstract void setLayout(int width, int height);

  /**
   * レンダリング中かどうかを返します。<br>
   */
  private boolean isConverting() {
    return false;
  }

  /**
   * ビューのIDを取得します。<br>
   */
  abstract int getViewId();

  abstract View getWebView();
}
