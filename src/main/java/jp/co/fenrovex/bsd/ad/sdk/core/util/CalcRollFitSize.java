package jp.co.fenrovex.bsd.ad.sdk.core.util;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;

/**
 * Roll Fit size calculator.
 */
public class CalcRollFitSize {
    /**
     * Indices into the array returned by calcRollFitSize.
     */
    public static final int PAPER_WIDTH = 0;

    public static final int PAPER_HEIGHT = 1;

    public static final int PRINT_AREA_WIDTH = 2;

    public static final int PRINT_AREA_HEIGHT = 3;

    private static final int BODERLESS_ON = 0;  // Borderless ON

    private static final int BODERLESS_OFF = 1;  // Borderless Off

    /**
     * Calculates the size of roll paper.
     *
     * @param imageWidth  Image width
     * @param imageHeight Image height
     * @param mediaType   Media type (1 or 2)
     * @param margin      Margin
     * @return Width, Height of paper, Width, Height of print-target
     */
    public static int[] calcRollFitSize(final int imageWidth, final int imageHeight,
            final int mediaType, final int margin) throws CLSS_Exception {

        // Zero sizes and margin are accepted, and only negatives are rejected.
        if (imageWidth < 0 || imageHeight < 0 || margin < 0) {
            throw new IllegalArgumentException();
        }

        // Only media types 1 and 2 are passed to the native calculation.
        if ((mediaType != 1 && mediaType != 2)) {
            throw new IllegalArgumentException();
        }

        final int[] info = WrapperCalcRollFitSize(imageWidth, imageHeight, mediaType, margin);
        // A null array from the native side is reported as CLSS_Exception; otherwise the array is
        // returned unchanged and read through the index constants above.
        if (info == null) {
            throw new CLSS_Exception("WrapperCalcRollFitSize error");
        }

        return info;
    }

    private static native int[] WrapperCalcRollFitSize(int imageWidth, int imageHeight,
            int mediaType, int margin);
}
