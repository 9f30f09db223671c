/*
 * Keeps up to 200 Bitmaps keyed by integer IDs in two parallel arrays, and once they are full it
 * replaces slots in round-robin order. init must run before setImage or getImage have any effect,
 * and free discards everything. Every method is synchronized on the instance, so calls from
 * different threads run one at a time.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.graphics.Bitmap;

/**
 * Thumbnail画像を一時的に保持して、アクセスを安定化させるクラス
 */
public class BitmapCache {
	/** サムネイル bitmap の最大値 */
	private int max_size;
	/** サムネイル bitmap 配列 */
	private Bitmap[] thumb = null;
	/**
	 * id[c] is the key for thumb[c], and -1 marks an empty slot.
	 */
	private int[] id;
	/**
	 * The next slot setImage writes to; it wraps to 0 once it reaches max_size.
	 */
	private int target;
	/** メモリ上に展開済かどうか */
	public boolean flg_onmemory;

	public BitmapCache() {
	}

	/**
	 * 引数で指定したサイズ(最大200)分だけ
	 * Bitmapの保持領域を確保する。
	 *
	 * @param s 確保するサイズ
	 */
	public synchronized void init(int s) {
		if(s < 1) {
			throw new IllegalArgumentException();
		}
		if(s > 200) {
			s = 200;
		}

		// flg_onmemory stays false while the arrays are rebuilt and becomes true only at the end.
		flg_onmemory = false;
		thumb = new Bitmap[s];
		id = new int[s];

		for(int c = 0; c < s; c++) {
			thumb[c] = null;
			id[c] = -1;
		}
		max_size = s;
		target = 0;
		flg_onmemory = true;
	}

	/**
	 * 確保したBitmapをすべて解放する。
	 */
	public synchronized void free() {
		if(flg_onmemory == false) return;
		if(thumb == null) return;

		for(int c = 0; c < max_size; c++) {
			if(thumb[c] != null) {
				thumb[c] = null;
			}
		}
		System.gc();
		thumb = null;
		id = null;
		max_size = 0;
		target = 0;
		flg_onmemory = false;
	}

	/**
	 * 指定されたIDでbitmapを登録する。満杯の場合は先頭から上書きする。
	 * @param s ID
	 * @param image bitmap
	 */
	public synchronized void setImage(int s, Bitmap image) {
		if(flg_onmemory == false) return;
		if(image == null || s < 0) {
			return;
		}
		if(thumb == null) return;

		// Example: after init(3) and IDs 10, 11 and 12, storing 13 wraps target to 0 and replaces
		// 10.
		if(target >= max_size) {
			target = 0;
		}
		id[target] = s;
		thumb[target] = image;
		target++;
	}

	/**
	 * 指定されたIDに関連付けられたbitmapを返却する。
	 * @param s ID
	 */
	public synchronized Bitmap getImage(int s) {
		if(flg_onmemory == false) return null;
		if(thumb == null) return null;

		// A linear scan finds the lowest-index match; when the same ID is stored twice, both slots
		// remain and the lower one is returned.
		for(int c = 0; c < max_size; c++) {
			if(id[c] == s) {
				return thumb[c];
			}
		}
		return null;
	}

	/**
	 * 指定されたIDが登録されているかを返却する。
	 * @param s ID
	 */
	public synchronized boolean exist(int s) {
		if(flg_onmemory == false) return false;
		if(thumb == null) return false;
		if(max_size <= 0) return false;

		for(int c = 0; c < max_size; c++) {
			if(id[c] == s) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 配列のサイズを返却する
	 */
	public synchronized int getSize() {
		if(flg_onmemory == false) return 0;

		if(thumb != null) {
			return max_size;
		}
		return 0;
	}
}
