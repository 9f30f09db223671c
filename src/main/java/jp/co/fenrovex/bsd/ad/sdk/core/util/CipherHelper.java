package jp.co.fenrovex.bsd.ad.sdk.core.util;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.util.struct.CipherData;

/**
 * Helper class that encodes and decodes wrapped character strings.
 */
public class CipherHelper {

    /**
     * One coder is shared by every encrypt and decrypt call, and each call sets its parameters and
     * reads its results from this object's fields.
     */
    private static DeliveryPrinterInfo mCoder = new DeliveryPrinterInfo();

    /**
     * Code it with the data that you want to encode
     * <p/>
     *
     * @param XmlString The character string that you want to encode
     * @return code
     * @throws CLSS_Exception
     */
    public static CipherData encrypt(String XmlString, final String modeID, final String deviceID) throws CLSS_Exception {
        final IjPrinter ip = new IjPrinter();

        // The string reaches the coder through an IjPrinter, which setEncodeParms takes as its
        // source.
        ip.setXmlCapPrint(XmlString);
        mCoder.setEncodeParms(ip, 2, modeID, deviceID).excecuteEncode();

        // The result pairs the coder's data and parameters as left by this encode.
        return new CipherData(mCoder.mData, mCoder.mParms);
    }

    /**
     * Decode the character string while decoding the correct data
     * <p/>
     *
     * @param wrappedData Data
     * @return XmlString Decoded character string
     * @throws CLSS_Exception
     */
    public static String decrypt(final CipherData wrappedData, final String modeID, final String deviceID) throws CLSS_Exception {
        mCoder.setDencodeParms(wrappedData.getData(), wrappedData.getParams(), modeID, deviceID).excecuteDecode();

        // A null decoded string is returned as an empty string, so decrypt never returns null.
        if (mCoder.mXmlCapPrint != null) {
            return mCoder.mXmlCapPrint;
        } else {
            return "";
        }
    }
}
