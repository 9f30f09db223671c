/*
 * Turns a string of hex digits into bytes, two characters per byte, and returns those bytes as a
 * String in the default charset; "4142" becomes bytes 0x41, 0x42, giving "AB".
 */
package jp.co.fenrovex.oip.android.opal.ccsatp.util;

public class Hex {
    public static String decode(String value) {
        byte[] decodeValue = null;

        try {
            // An odd length drops the last digit ("414" gives one byte); a non-hex pair throws
            // NumberFormatException uncaught.
            final int arraySize = value.length() / 2;
            decodeValue = new byte[arraySize];
            final int hexDigitsPerByte = 2;
            int posOffset;
            String splitString;
            for (int pos = 0; pos < arraySize; pos++) {
                posOffset = pos * 2;
                splitString = value.substring(posOffset,
                        posOffset + hexDigitsPerByte);
                decodeValue[pos] = (byte) Integer.parseInt(splitString, 16);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return new String(decodeValue);
    }
}
