/*
 * Compile-time constants for rendering, image creation and printing: pixel limits split by RAM
 * tier, JPEG quality and subsampling codes, split-band sizes in millimetres, the texture size cap
 * and the RAM tier boundaries. All are static final primitives with constant initializers, so Java
 * inlines them into the classes that read them, and those classes must be recompiled after a value
 * changes.
 */
package canon.sdk.rendering;

/**
 * Both input limits are 90,000,000 pixels, so only the output limit differs by tier: 37,000,000
 * against 90,000,000. THRESHOLD_RAMSIZE_2G is 1.5 × 2^30 = 1610612736 and THRESHOLD_RAMSIZE_4G is
 * 2^32. Both JPEG subsampling settings hold 1, the JPEG_SUBSAMPLING_YUV444 code.
 */
public class Config {

    // for EmulateRendering
    /**
     * 入力画像の最大画素数の閾値(RAM 2GB未満)
     */
    public static final int RENDERING_INPUT_THRESHOLD_PIXELS_BELOW2G = 90000000;

    /**
     * 入力画像の最大画素数の閾値(RAM 2GB以上)
     */
    public static final int RENDERING_INPUT_THRESHOLD_PIXELS_ABOVE2G = 90000000;

    /**
     * 加工用最大画素数の閾値(RAM 2GB未満)
     */
    public static final int RENDERING_OUTPUT_THRESHOLD_PIXELS_BELOW2G = 37000000;

    /**
     * 加工用最大画素数の閾値(RAM 2GB以上)
     */
    public static final int RENDERING_OUTPUT_THRESHOLD_PIXELS_ABOVE2G = 90000000;

    /**
     * 加工用最大画素幅の閾値
     */
    public final static float RENDERING_OUTPUT_THRESHOLD_WIDTH_MAX_PIXELS = 9600;
    /**
     * 加工用最大画素高さの閾値
     */
    public final static float RENDERING_OUTPUT_THRESHOLD_HEIGHT_MAX_PIXELS = 19200;

    // for CreateImage
    /**
     * 加工後画像に設定する、JPEG品質値
     */
    public final static int CREATE_IMAEG_JPEG_QUALITY = 100;

    /** 加工後画像に設定する、JPEGサブサンプリング率 */
    public final static int CREATE_IMAEG_JPEG_SUBSAMPLING = 1;   // JPEG_SUBSAMPLING_YUV444

    /**
     * 加工時に使用する画素数の閾値
     */
    public static final int CREATE_IMAEG_THRESHOLD_PIXELS_DEFAULT = 8000000;
    /**
     * Carries no doc comment of its own; by name it is the below-2GB counterpart of the default
     * above, at 30,000,000 pixels against 8,000,000.
     */
    public static final int CREATE_IMAEG_THRESHOLD_PIXELS_BELOW2G = 30000000;

    /**
     * CreateImage開始時のGC設定（0にするとGCを行わない）
     */
    public static final int DISABLE_CLEANUP_GARBAGE_API = 0;

    // for Print
    /** 印刷時の排紙方向ポートレイト */
    public final static int PAPER_PORTAIT = 0;
    /** 印刷時の排紙方向ランドスケープ */
    public final static int PAPER_LANDSACPE = 1;
    /** 印刷画像に設定する、JPEG品質値 */
    public final static int PRINT_IMAGE_JPEG_QUALITY = 80;
    /** 印刷画像に設定する、JPEGサブサンプリング率 */
    public final static int PRINT_IMAGE_JPEG_SUBSAMPLING = 1;   // JPEG_SUBSAMPLING_YUV444

    // for CreateImage or Print
    /** JPEGサブサンプリング設定値：YUV444 */
    public final static int JPEG_SUBSAMPLING_YUV444 = 1;
    /** JPEGサブサンプリング設定値：YUV422 */
    public final static int JPEG_SUBSAMPLING_YUV422 = 2;
    /** JPEGサブサンプリング設定値：YUV420 */
    public final static int JPEG_SUBSAMPLING_YUV420 = 3;
    /** JPEGサブサンプリング設定値：YUV411 */
    public final static int JPEG_SUBSAMPLING_YUV411 = 4;

    /** Canvas分割印刷機能のバンド間重複領域サイズ(mm) */
    public final static float CAP_IMAGE_BAND_OVERLAP_SIZE = 50;   // mm
    /** Canvas分割印刷機能の分割バンドの最小サイズ(mm) */
    public final static float CAP_IMAGE_BAND_MIN_SIZE = 2000;   // mm
    /** Canvas分割印刷機能の分割バンドの最大面積(W×H) */
    public final static float CAP_IMAGE_BAND_MAX_AREA = Float.MAX_VALUE;   // Float.MAX_VALUE は事実上の上限なし

    /** 用紙の画素数の最小値 */
    public final static int RENDERING_PAPER_PIXEL_MINSIZE = 10000000;

    /** 入力画像の最大枚数 */
    public final static int RENDERING_INPUT_IMAGE_MAX_NUM = 20;

    /** 入力画像を縮小する際の縮小率 */
    public final static float RENDERING_INPUT_IMAGE_SHRINK_RATIO = 0.99f;

    /** テクスチャとして使用する幅・高さの最大値 */
    public final static int RENDERING_MAX_TEXTURE_SIZE = 2048;

    /** 2GB未満と2GB以上の閾値 */
    public static final float THRESHOLD_RAMSIZE_2G = 1610612736f;  // 1.5GB
    /** 4GB未満と4GB以上の閾値 */
    public static final float THRESHOLD_RAMSIZE_4G = 4294967296f;  // 4GB
}
