package jp.co.fenrovex.bsd.ad.sdk.core.util;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFLayoutInformation;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CNLFPrintsettings;

/**
 * The layout information is calculated by the method.
 */
public class CNLFCalcLayoutInformation {

    /**
     * Message given when the native method cannot be linked.
     */
    private static String str_error = "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";


    /**
     * Result value for print setting information
     */
    public static int result;

    /**
     * The layout information is calculated by the method.
     */
    public static int  cnlfGetLayoutInformation (CNLFPrintsettings printsettings, CNLFLayoutInformation layoutInformation) throws CLSS_Exception {

        try {
            // The code is also kept in the static result field, so the last call's value stays
            // readable by any caller.
            result = WrapperCNLFCalcLayoutInformation(printsettings, layoutInformation);
            // A negative result is only logged and is still returned, so callers must check the
            // sign themselves.
            if (result < 0 )
            {
                Mes.e("");
            }

            return result;
        } catch (UnsatisfiedLinkError ule) {
            // A missing native library or method surfaces as CLSS_Exception with the fixed
            // message.
            throw new CLSS_Exception(str_error);
        } catch (Exception e) {
            // Any other exception is wrapped with its toString text.
            throw new CLSS_Exception(e.toString());
        }

    }

    /**
     * The layout information is calculated by the method.
     */
    private static native int WrapperCNLFCalcLayoutInformation(CNLFPrintsettings printsettings, CNLFLayoutInformation layoutinformation);

}
