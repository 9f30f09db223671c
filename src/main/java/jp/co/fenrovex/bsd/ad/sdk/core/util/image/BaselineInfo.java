/*
 * Parses the body of a JPEG start-of-frame segment into image height, width and each component's
 * id and sampling factors, and makes the result Parcelable. parse checks the lengths first, so the
 * private byte constructor can assume a well-formed block. Component holds one three-byte frame
 * entry and splits its packed sampling byte into horizontal and vertical nibbles.
 * IJPrinterJpegSpec reads these public fields to judge printability.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.Arrays;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * ベースラインJPEGの情報を保持するクラスです。
 */
public class BaselineInfo implements Parcelable {

	/**
	 * Offsets into the segment body: byte 0 is not read, height occupies bytes 1–2, width bytes
	 * 3–4 and the component count byte 5, and the three-byte component entries start at byte 6.
	 */
	static private final int BYTE_OFFSET_IMAGE_HEIGHT = 1;
	static private final int BYTE_OFFSET_IMAGE_WIDTH = 3;
	static private final int BYTE_OFFSET_NUM_OF_BIT_PLANES = 5;
	static private final int BYTE_OFFSET_FIRST_COMPONENT = 6;

	/** カラーコンポーネントID(輝度Y)。 */
	public static final byte COMPONENT_ID_Y = 1;
	/** カラーコンポーネントID(クロミナンスCb)。 */
	public static final byte COMPONENT_ID_CB = 2;
	/** カラーコンポーネントID(クロミナンスCr)。 */
	public static final byte COMPONENT_ID_CR = 3;

	/** 色成分の数(グレースケール)。 */
	public static final int PLANES_GRAYSCALE = 1;
	/** 色成分の数(YCbCr)。 */
	public static final int PLANES_YCBCR = 3;
	/** 色成分の数(CMYK)。 */
	public static final int PLANES_CMYK = 4;

	/** 画像の高さ。 */
	public final int height;
	/** 画像の幅。 */
	public final int width;
	/** カラーコンポーネント。 */
	public final Component[] components;

	/**
	 * SOFセグメントデータを解析し、ベースライン情報を取得します。
	 *
	 * @param sofBlock ベースラインDCTまたはプログレッシブDCTのセグメントデータ。<br>
	 * マーカーとレングスフィールドを含みません。<br>
	 *
	 * @return ベースライン情報。データ長または色成分の数が不正な場合はnull。
	 * @throws IOException 宣言のみ
	 */
	static BaselineInfo parse(byte[] sofBlock) throws IOException {
		// ベースライン情報が含まれているかチェックする
		if ( (sofBlock.length < BYTE_OFFSET_FIRST_COMPONENT) || (sofBlock[BYTE_OFFSET_NUM_OF_BIT_PLANES] < 1) ) {
			return null;
		}

		// 色成分の数とデータ長が一致するか確認する
		int numOfBitPlanes = sofBlock[BYTE_OFFSET_NUM_OF_BIT_PLANES];
		// The count byte is signed, so counts of 128 and up read as negative and were already
		// rejected above; for example, three components require 6 + 3 × 3 = 15 bytes, and any
		// other length, including trailing bytes, returns null.
		if ( sofBlock.length != (BYTE_OFFSET_FIRST_COMPONENT + (numOfBitPlanes * 3))) {
			return null;
		}
		return new BaselineInfo(sofBlock);
	}

	private BaselineInfo(byte[] sofBlock) {
		// Each entry's third byte is skipped; only the id and the packed sampling factor are kept.
		components = new Component[sofBlock[BYTE_OFFSET_NUM_OF_BIT_PLANES]];
		for(int i = 0; i < components.length; i++) {
			final int offset = i * 3;
			components[i] = new Component(
					sofBlock[offset + BYTE_OFFSET_FIRST_COMPONENT],
					sofBlock[offset + BYTE_OFFSET_FIRST_COMPONENT + 1]);
		}

		// 画像サイズをセットする（ビッグエンディアン2バイト）
		height = (Util.b2u(sofBlock[BYTE_OFFSET_IMAGE_HEIGHT]) * 0x100) +
				Util.b2u(sofBlock[BYTE_OFFSET_IMAGE_HEIGHT + 1]);

	    // Each dimension is a high byte times 0x100 plus a low byte; for example, width bytes 0x02
	    // 0x80 give 2 × 256 + 128 = 640.
	    width = (Util.b2u(sofBlock[BYTE_OFFSET_IMAGE_WIDTH]) * 0x100) +
		Util.b2u(sofBlock[BYTE_OFFSET_IMAGE_WIDTH + 1]);
	}



/*-----------------------------------------------------------------
		 Parcelable
-----------------------------------------------------------------*/
	private BaselineInfo(Parcel source) {
		// Fields are read in the order writeToParcel writes them (width, height, components), so a
		// change on one side needs the same change on the other.
		width = source.readInt();
		height = source.readInt();
		Parcelable[] tmpComponents = source.readParcelableArray(Component.class.getClassLoader());
		// readParcelableArray returns Parcelable[], so the entries are copied into a Component[]
		// to match the field's type.
		components = Arrays.copyOf(tmpComponents, tmpComponents.length, Component[].class);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(width);
		dest.writeInt(height);
		dest.writeParcelableArray(components, 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<BaselineInfo> CREATOR = new Creator<BaselineInfo>() {
		@Override
		public BaselineInfo createFromParcel(Parcel source) {
			return new BaselineInfo(source);
		}

		@Override
		public BaselineInfo[] newArray(int size) {
			return new BaselineInfo[size];
		}
	};


	/**
	 * 色情報を保持するクラスです。
	 */
	static public class Component implements Parcelable {

		static private final int LENGTH = 3;
		/** サンプリングファクタのオフセット */
		static private final int BYTE_OFFSET_SAMPLING_FACTOR = 1;

		/** カラーコンポーネントID。 */
		public final byte id;

		/** 水平サンプリング係数。 */
		public final byte horizontalSamplingFactor;

		/** 垂直サンプリング係数。 */
		public final byte verticalSamplingFactor;

		/**
		 * カラーコンポーネント情報を生成します。
		 *
		 * @param id カラーコンポーネントID
		 * @param samplingFactor サンプリング係数(上位4ビット：水平、下位4ビット：垂直)
		 */
		private Component(byte id, byte samplingFactor) {
			this.id = id;
			// The mask after the shift drops sign-extended bits: a packed byte of 0x21 gives
			// horizontal 2 and vertical 1, and 0xF1, which is negative as a byte, still gives 15
			// rather than -1.
			this.horizontalSamplingFactor = (byte) ((samplingFactor >> 4) & 0x0F);
			this.verticalSamplingFactor = (byte)(samplingFactor & 0x0F);
		}


	/*-----------------------------------------------------------------
		 Parcelable
	-----------------------------------------------------------------*/
		private Component(Parcel source) {
			// The order matches writeToParcel: id, horizontal, vertical.
			id = source.readByte();
			horizontalSamplingFactor = source.readByte();
			verticalSamplingFactor = source.readByte();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeByte(id);
			dest.writeByte(horizontalSamplingFactor);
			dest.writeByte(verticalSamplingFactor);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Creator<Component> CREATOR = new Creator<Component>() {
			@Override
			public Component createFromParcel(Parcel source) {
				return new Component(source);
			}

			@Override
			public Component[] newArray(int size) {
				return new Component[size];
			}
		};
	}
}
