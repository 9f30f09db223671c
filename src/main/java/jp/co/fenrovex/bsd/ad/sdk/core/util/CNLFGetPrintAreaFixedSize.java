/*
 * Asks native code to compute a fixed-size print area, which is written into the supplied size
 * object, and keeps the native status in a static field.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFFixedSizePrintInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintareaSize;

/**
 * Calculate printArea size.
 */
public class CNLFGetPrintAreaFixedSize {
    private static String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    /**
     * Result value for print setting information
     */
    public static int result;


    /**
     * Calculate printArea size.
     */
    public static void  cnlfGetPrintAreaFixedSize (CNLFFixedSizePrintInformation PrintInformation, CNLFPrintareaSize layoutInformation) throws CLSS_Exception {

        try {
            // Since the method returns void, the static result is the only way the status is
            // exposed, and each call overwrites it.
            result = WrapperCNLFGetPrintAreaFixedSize(PrintInformation, layoutInformation);
            // A negative status is only logged and raises no exception.
            if (result < 0 )
            {
                Mes.e("");
            }

        } catch (UnsatisfiedLinkError ule) {
            // Raised when the native library was never loaded.
            throw new CLSS_Exception(str_error);
        } catch (Exception e) {
            throw new CLSS_Exception(e.toString());
        }
    }

    /**
     * Calculate printArea size.
     */
    private static native int WrapperCNLFGetPrintAreaFixedSize(CNLFFixedSizePrintInformation PrintInformation, CNLFPrintareaSize layoutInformation);

}
