/*
 * Stand-in for libsdk-core's layout computation (the native library can't be had): a Robolectric shadow of
 * CNLFCalcLayoutInformation. The paper (1/100 mm) is the fixed size (Paper.java), the roll width with the
 * image's proportions (roll fit), or the image at its dpi (actual size, custom size 81); the print area is
 * the paper less the border or borderless margins (top, left, bottom, right; none where not set), upright
 * unless set otherwise.
 */
package sdkcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.fenrovex.bsd.ad.sdk.core.util.CNLFCalcLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintsettings;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLF_Define;

@Implements(CNLFCalcLayoutInformation.class)
public class ShadowCNLFCalcLayoutInformation {
    private static final int CUSTOM_SIZE = 81;

    @Implementation
    protected static int WrapperCNLFCalcLayoutInformation(CNLFPrintsettings s, CNLFLayoutInformation out) {
        long width;
        long height;
        if (s.paperSizeType == CNLF_Define.CNLF_PAPERSIZE_TYPE_FIXED) {
            long[] paper = Paper.size(s.paperSize);
            if (paper == null) {
                return -1;
            }
            width = paper[0];
            height = paper[1];
        } else if (s.paperSizeType == CNLF_Define.CNLF_PAPERSIZE_TYPE_ROLLFIT && s.imagePixelWidth > 0) {
            width = s.rollPaperWidth;
            height = s.rollPaperWidth * s.imagePixelHeight / s.imagePixelWidth;
        } else if (s.paperSizeType == CNLF_Define.CNLF_PAPERSIZE_TYPE_ACTUAL && s.dpi > 0) {
            width = s.imagePixelWidth * 2540 / s.dpi;
            height = s.imagePixelHeight * 2540 / s.dpi;
        } else {
            return -1;
        }
        boolean border = s.borderless == 1;
        long top = margin(border ? s.marginBorderTop : s.marginBorderlessTop);
        long left = margin(border ? s.marginBorderLeft : s.marginBorderlessLeft);
        long bottom = margin(border ? s.marginBorderBottom : s.marginBorderlessBottom);
        long right = margin(border ? s.marginBorderRight : s.marginBorderlessRight);
        out.paperSize = s.paperSizeType == CNLF_Define.CNLF_PAPERSIZE_TYPE_FIXED ? s.paperSize : CUSTOM_SIZE;
        out.customPaperWidth = width;
        out.customPaperHeight = height;
        out.printAreaLeft = (int) left;
        out.printAreaTop = (int) top;
        out.printAreaWidth = width - left - right;
        out.printAreaHeight = height - top - bottom;
        out.fitpage = 1;
        out.paperOrient = width <= height ? 1 : 2;
        out.rollfit = s.paperSizeType == CNLF_Define.CNLF_PAPERSIZE_TYPE_ROLLFIT ? 1 : 0;
        out.rotate = s.autoRotateSet || s.rotateManual == 65535 ? 0 : s.rotateManual;
        return 0;
    }

    /** A margin the caller left at CNLFPrintsettings' not-set value is none. */
    private static long margin(long value) {
        return value == 4294967295L || value == Integer.MAX_VALUE ? 0 : value;
    }
}
