package jp.co.fenrovex.oip.android.opal.ccsatp.util;

import android.util.Log;

import jp.co.fenrovex.oip.android.opal.ccsatp.logger.ATPLogger;

public class StringUtil {

    public static final String BRANK_STRING = "";

    private StringUtil() {}

    /**
     * Check StringNullOrEmpty
     * @param acString target
     * @return result
     */
    public static boolean isNullOrEmpty(String acString) {
        // Null and zero length both count as empty; isEmpty and countChar rely on this.
        if (acString == null || acString.length() < 1) {
            return true;

        }else {
            return false;
        }
    }

    public static boolean isEmpty(String str) { // NO_UCD
        return isNullOrEmpty(str);
    }

    /**
     * string split
     *
     * @param source target
     * @param splitter split target
     * @return split array
     */
    public static String[] splitString(String source, char splitter) { // NO_UCD
        int cnt = 0;
        String[] returnStr = null;
        try {
            // One slot per splitter plus one for the trailing piece: "a,,b" split on ',' has 2
            // splitters, so 3 slots: "a", "", "b". An empty source gives one slot.
            returnStr = new String[countChar(source, splitter) + 1];

            int length = source.length();
            StringBuilder temp = new StringBuilder();
            for (int i = 0; i < length; ++i) {
                if (source.charAt(i) != splitter) {
                    temp.append(source.charAt(i));
                } else {
                    returnStr[cnt] = temp.toString();
                    temp = new StringBuilder();
                    cnt = cnt + 1;
                }
            }

            // Stores the piece after the last splitter, which is "" when the source ends with the
            // splitter or is empty.
            returnStr[cnt] = temp.toString();
        } catch (OutOfMemoryError e) {
        }

        // Null only when OutOfMemoryError was caught.
        return returnStr;
    }

    /**
     * count the occurrences of a char
     *
     * @param source target
     * @param splitter char to count
     * @return number of occurrences
     */
    public static int countChar(String source, char splitter) { // NO_UCD
        if (isNullOrEmpty(source)) {
            return 0;
        }

        int cnt = 0;
        int length = source.length();

        for (int i = 0; i < length; ++i) {
            if (source.charAt(i) == splitter) {
                cnt = cnt + 1;
            }
        }

        return cnt;
    }

    /**
     * unicode Escape
     *
     * @param source target
     * @return escaped string (4 hex digits per escaped char)
     */
    public static String unicodeEscape(String source) {
        // Null and empty input both yield an empty string.
        if (isEmpty(source)) {
            return BRANK_STRING;
        }

        StringBuilder stringBuilder = new StringBuilder();
        int length = source.length();

        for (int index = 0; index < length; index++) {
            char charcter = source.charAt(index);
            // Only ASCII letters, digits and underscore pass through unchanged.
            if (charcter == '_' || ('0' <= charcter && charcter <= '9')
                    || ('a' <= charcter && charcter <= 'z')
                    || ('A' <= charcter && charcter <= 'Z')) {
                stringBuilder.append(charcter);

            } else {
                String hex = Integer.toHexString(charcter);
                int hexLength = hex.length();
                stringBuilder.append("\\u");
                for (int i = 0; i < 4 - hexLength; i++) {
                    stringBuilder.append('0');
                }

                stringBuilder.append(hex);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * print byte array hex
     *
     * @param buffer target
     */
    public static void printByteHex(byte [] buffer) {

        StringBuilder tempBuffer = new StringBuilder();
        for (int n = 0; n < buffer.length; n++) {
            // Before the 17th, 33rd and later bytes, logs the previous 16 entries as one line. For
            // example, 20 bytes log one line of 16 and then one of 4.
            if (n != 0 && n % 16 == 0) {
                ATPLogger.print
                    (Log.DEBUG, tempBuffer.append('\n').toString());
                tempBuffer = new StringBuilder();
            }

            tempBuffer.append("0x");
            // A negative byte formats as its unsigned value, so -1 prints as "ff", always in two
            // digits.
            tempBuffer.append(String.format("%02x",
                               buffer[n]));
            tempBuffer.append(',');
        }

        // Logs the remaining partial line; an empty array logs nothing.
        if (tempBuffer.length() > 0) {
            ATPLogger.print(Log.DEBUG, tempBuffer.toString());
        }
    }

    /**
     * print char array hex
     *
     * @param messageArray target
     */
    public static void printCharArray(char [] messageArray) {
        StringBuilder resultMessage = new StringBuilder();
        for(char ary : messageArray) {
            // Hex digits are not padded or separated, so '\n' adds "a" and 'A' adds "41", and the
            // values run together.
            resultMessage.append(Integer.toHexString(ary));
        }
        ATPLogger.print(Log.DEBUG, resultMessage.toString());
    }

    /**
     * change [byte array] in [char array]
     *
     * @param arrayByte target
     * @return resultCharAry charArray
     */
    public static char [] byteArrayToCharArray(byte [] arrayByte) {
        char [] resultCharAry = null;
        try {
            resultCharAry = new char[arrayByte.length];

            for (int n = 0; n < arrayByte.length; n++) {
                resultCharAry[n] = (char) arrayByte[n];
            }

        } catch (OutOfMemoryError e) {
        }

        return resultCharAry;
    }

    /**
     * change [char array] in [Byte array]
     *
     * @param charAry target
     * @return byteArray byteArray
     */
    public static byte [] CharArrayToByteArray(char [] charAry) {
        byte [] byteArray = null;
        try {
            byteArray = new byte[charAry.length];

            for (int n = 0; n < charAry.length; n++) {
                byteArray[n] = (byte) charAry[n];
            }
        } catch (OutOfMemoryError e) {
        }

        return byteArray;
    }
}
