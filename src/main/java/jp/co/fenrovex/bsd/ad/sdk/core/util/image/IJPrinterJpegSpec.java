/*
 * Checks a parsed BaselineInfo against fixed printer limits: image size against maxima given by
 * the caller, and color layout against a grayscale rule and four allowed YCbCr sampling patterns.
 * Both public checks return false for null input, and the class cannot be instantiated.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import java.util.Arrays;

/**
 * iJPrinterが備える画像データ仕様を保持するクラスです。<br>
 * 下記の静的メソッドを使用してください。<br>
 * <ol>
 * <li>{@link IJPrinterJpegSpec#isSizeWithin(BaselineInfo, int, int)}</li>
 * <li>{@link IJPrinterJpegSpec#hasPrintableColorSpace(BaselineInfo)}</li>
 * </ol>
 */
public class IJPrinterJpegSpec {

	/** YCbCrの4種類のサンプリング係数(Y水平,Y垂直,Cb水平,Cb垂直,Cr水平,Cr垂直)。 */
	static private final int[][] SUPPORTED_YCBCR_SAMPLING_FACTORS = {
		{1, 1, 1, 1, 1, 1},
		{2, 1, 1, 1, 1, 1},
		{1, 2, 1, 1, 1, 1},
		{2, 2, 1, 1, 1, 1}
	};

	/** グレースケールのサンプリング係数。 */
	static private final int[] SUPPORTED_GRAYSCALE_SAMPLING_FACTOR = {1, 1};

	/**
	 * A private constructor leaves the static checks as the only entry points.
	 */
	private IJPrinterJpegSpec() {

	}

	/**
	 * 画像データのサイズが仕様を満たすかを判定します。<br>
	 * 仕様を満たす場合は真を返却し、仕様を満たさない場合は偽を返却します。
	 *
	 * @param baselineInfo 判定対象のベースラインJPEG情報。BaselineInfoはnullを許容しています。<br>
	 * nullを指定された場合は、判定に使用できないため偽を返却します。
	 */
	static public boolean isSizeWithin(BaselineInfo baselineInfo, int maxWidth, int maxHeight) {
		if (baselineInfo == null) {
			return false;
		}
		// The bounds are inclusive: a 640 × 480 image passes with maxWidth 640 and maxHeight 480.
		return (baselineInfo.width <= maxWidth) && (baselineInfo.height <= maxHeight);
	}

	/**
	 * 印刷可能な色空間かを判定します。<br>
	 * 仕様を満たす場合は真を返却し、仕様を満たさない場合は偽を返却します。
	 *
	 * @param baselineInfo 判定対象のベースラインJPEG情報。BaselineInfoはnullを許容しています。<br>
	 * nullを指定された場合は、判定に使用できないため偽を返却します。
	 */
	static public boolean hasPrintableColorSpace(BaselineInfo baselineInfo) {
		if (baselineInfo == null) {
			return false;
		}
		// The component count selects the rule: 4 (CMYK) is never printable, 3 goes to the YCbCr
		// pattern check, 1 must be id 1 sampled 1 × 1, and any other count is rejected.
		switch (baselineInfo.components.length) {
			case BaselineInfo.PLANES_CMYK:
				return false;
			case BaselineInfo.PLANES_YCBCR:
				return hasPrintableYcbcrSamplingFactor(baselineInfo.components);
			case BaselineInfo.PLANES_GRAYSCALE:
				return (baselineInfo.components[0].id == BaselineInfo.COMPONENT_ID_Y
						&& baselineInfo.components[0].verticalSamplingFactor == 1
						&& baselineInfo.components[0].horizontalSamplingFactor == 1
						);
			default:
				return false;
		}
	}

	/**
	 * YCbCrのサンプリング係数が仕様を満たすかを判定します。<br>
	 * 仕様を満たす場合は真、仕様を満たさない場合は偽を返却します。
	 */
	static private boolean hasPrintableYcbcrSamplingFactor(BaselineInfo.Component[] components) {
		// -1 marks a slot that no component filled; if an id repeats, another slot stays -1 and no
		// supported row can match.
		int[] samplingFactors = new int[] {-1, -1, -1, -1, -1, -1};
		for (BaselineInfo.Component component : components) {
			switch (component.id) {
				case BaselineInfo.COMPONENT_ID_Y:
					samplingFactors[0] = component.horizontalSamplingFactor;
					samplingFactors[1] = component.verticalSamplingFactor;
					break;
				case BaselineInfo.COMPONENT_ID_CB:
					samplingFactors[2] = component.horizontalSamplingFactor;
					samplingFactors[3] = component.verticalSamplingFactor;
					break;
				case BaselineInfo.COMPONENT_ID_CR:
					samplingFactors[4] = component.horizontalSamplingFactor;
					samplingFactors[5] = component.verticalSamplingFactor;
					break;
				// Any id outside 1–3 rejects the image at once.
				default:
					return false;
			}
		}
		// Example: Y at 2 × 2 with Cb and Cr at 1 × 1 yields {2, 2, 1, 1, 1, 1}, which equals the
		// fourth supported row, so the method returns true; the components can arrive in any order
		// and still fill the same slots.
		for (int[] supportedSamplingFactors : SUPPORTED_YCBCR_SAMPLING_FACTORS) {
			if(Arrays.equals(samplingFactors, supportedSamplingFactors)) {
				return true;
			}
		}
		return false;
	}

}
