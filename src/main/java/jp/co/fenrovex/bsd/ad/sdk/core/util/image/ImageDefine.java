package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

public class ImageDefine {

	/** サムネイルの1辺の長さ (px) */
	public static final int THUMBNAIL_SIZE = 100;

	/** モバイル端末のメモリサイズ (MiB) */
	public static final int ON_MEMORY_SIZE = 200;

	/**
	 * プレビュー画像の比率<br>
	 * 1/X の値を設定すること
	 */
	public static final int RATIO_PREVIEW = 5;
}
