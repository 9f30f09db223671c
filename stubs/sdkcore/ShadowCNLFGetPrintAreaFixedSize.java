/*
 * Stand-in for libsdk-core's fixed-size print area (the native library can't be had): a Robolectric shadow
 * of CNLFGetPrintAreaFixedSize giving the pixels, at the dpi asked for, of the paper size less its margins
 * (all in 1/100 mm; paper sizes from Paper.java).
 */
package sdkcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.fenrovex.bsd.ad.sdk.core.util.CNLFGetPrintAreaFixedSize;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFFixedSizePrintInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintareaSize;

@Implements(CNLFGetPrintAreaFixedSize.class)
public class ShadowCNLFGetPrintAreaFixedSize {
    @Implementation
    protected static int WrapperCNLFGetPrintAreaFixedSize(CNLFFixedSizePrintInformation PrintInformation, CNLFPrintareaSize layoutInformation) {
        long[] paper = Paper.size(PrintInformation.paperSize);
        if (paper == null) {
            return -1;
        }
        layoutInformation.printAreaPixelWidth = Paper.pixels(paper[0] - PrintInformation.margin.leftMargin
                - PrintInformation.margin.rightMargin, PrintInformation.dpi);
        layoutInformation.printAreaPixelHeight = Paper.pixels(paper[1] - PrintInformation.margin.topMargin
                - PrintInformation.margin.bottomMargin, PrintInformation.dpi);
        return 0;
    }
}
