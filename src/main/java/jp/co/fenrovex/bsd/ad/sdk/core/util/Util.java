package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;

/**
 * Utility functions.
 */
public class Util {
    /* Broadcast address. */
    public static final String BROADCAST_ADDRESS = "255.255.255.255";

    /**
     * Extract data with an arbitrary length starting from a magic code
     *
     * @param magic Magic
     * @param data Source data
     * @param length Magic length
     * @return Extracted data (null if failed to extracting)
     */
    public static byte[] extract(byte[] magic, byte[] data, int length) {

        // Returns null when either array is null or shorter than length; magic bytes past length
        // are never compared.
        if (magic == null     || data == null ||
            magic.length < length || data.length < length) {

            return null;
        }

        int mIndex = 0;
        int begin  = 0;
        int dIndex;

        // Scans for the first run of length bytes equal to magic[0..length-1]; on a full match the
        // loop stops with mIndex == length.
        for (dIndex = 0; dIndex < data.length; dIndex++) {

            if ((data[dIndex] - magic[mIndex]) == 0) {

                if (mIndex == 0) {

                    // begin marks where the current candidate match started, and becomes the start
                    // of the returned slice.
                    begin = dIndex;
                }

                if (++mIndex == length) {

                    break;

                }

            } else {

                if (mIndex != 0) {

                    dIndex = begin;
                    mIndex = 0;
                }
            }
        }

        if (mIndex != length) {

            return null;
        }

        // A match at index 0 returns the caller's own array rather than a copy; otherwise a new
        // array runs from the match to the end of data. Example: data {9, 0x0A, 0x0B, 5}, magic
        // {0x0A, 0x0B}, length 2 gives {0x0A, 0x0B, 5}.
        if (begin == 0) {

            return data;

        } else {

            return Arrays.copyOfRange(data, begin, data.length);
        }
    }

    /**
     * Check data with an arbitrary length existing.
     *
     * @param magic Magic
     * @param data Source data
     * @param length Magic length
     * @return Check the presence of the data (true: exists, false: does not exist)
     */
    public static boolean exist(byte[] magic, byte[] data, int length) {

        // True exactly when extract would return non-null, so the same null and length rules
        // apply.
        return (extract(magic, data, length) != null);
    }

    /**
     * User-defined memcmp function of C language memcmp
     *
     * @param d1 Data to be compared
     * @param d2 Data to compare the d1
     * @param size Size of data to compare the
     * @return 0:equals, Not 0:not equal
     */
    public static int memcmp(byte[] d1, byte[] d2, int size) {

        // Returns -1 when either array is shorter than size, which callers cannot tell apart from
        // a byte difference of -1. A size of 0 returns 0.
        if (d1.length < size || d2.length < size) {

            return -1;
        }

        int err = 0;

        for (int i = 0; i < size; i++) {

            // The difference uses signed bytes, so (byte)0x80 minus 0x01 gives -129; only zero
            // versus non-zero matches C memcmp.
            err = d1[i] - d2[i];

            if (err != 0) {

                break;
            }
        }

        return err;
    }

    /**
     * User-defined memset function of C language memset
     *
     * @param b Data where you want to fill data
     * @param value Fill the data
     */
    public static void memset(byte[] b, byte value) {

        Arrays.fill(b, value);
    }

    /**
     * User-defined memset function of C language memset (only certain parts)
     *
     * @param b Data where you want to fill data
     * @param offset Start position of storing data
     * @param length Length of storing data
     * @param value Fill data
     */
    public static void memset(byte[] b, int offset, int length, byte value) {

        // The range is [offset, offset + length); Arrays.fill throws if it falls outside b.
        Arrays.fill(b, offset, offset + length, value);
    }

    /**
     * Convert byte array ranging from the offset to the length of a little endian to integer.
     * (Only up to 4 bytes is calculated)
     *
     * @param b Storing data
     * @param offset Conversion start position
     * @param length Length of conversion data
     * @return Converted data(if failed, -1 will be returned)
     */
    public static int bytes2u(byte[] b, int offset, int length) {

        // At most 4 bytes fit an int. With 4 bytes and a top byte of 0x80 or more the result is
        // negative, and four 0xFF bytes give -1, the same as the error value.
        if (4 < length) {

            return -1;
        }

        int ret = 0;

        if (b.length < offset + length) {

            return -1;
        }

        for (int i = 0; i < length; i++) {

            // Little endian: byte i lands at bits 8*i, so {0x34, 0x12} gives 0x1234 = 4660. b2u
            // masks the sign so 0xFF does not spread ones into higher bits.
            ret |= b2u(b[offset + i]) << (i * 8);
        }

        return ret;
    }

    /**
     * Convert byte array ranging from the offset to the length of a little endian to long.
     * (Only up to 8 bytes is calculated)
     *
     * @param b Storing data
     * @param offset Conversion start position
     * @param length Length of conversion data
     * @return Converted data(if failed, -1 will be returned)
     */
    public static long bytes2ul(byte[] b, int offset, int length) {

        // Same sign caveat as bytes2u: 8 bytes with the top bit set give a negative long.
        if (8 < length) {

            return -1;
        }

        long ret = 0;

        if (b.length < offset + length) {

            return -1;
        }

        for (int i = 0; i < length; i++) {

            // The cast to long comes before the shift; an int shift count is taken modulo 32, so
            // bytes 4 to 7 would wrap onto the low bits.
            ret |= ((long) b2u(b[offset + i])) << (i * 8);
        }

        return ret;
    }

    /**
     * Calculate the decimal number from the BCD code
     *
     * @param c Source data
     * @return Converted data
     */
    public static int b2u10(byte c) {
        int i;
        i = b2u(c);
        // Each nibble is one decimal digit: 0x25 gives 2*10+5 = 25. Nibbles above 9 are not
        // rejected, so 0x1A gives 20.
        return (i / 16 * 10) + (i % 16);
    }

    /**
     * Calculate a value from the unsigned data(If it is not a signed value, does not consider)
     *
     * @param c Target data
     * @return Converted data
     */
    public static int b2u(byte c) {
        // Masks off sign extension: (byte)0xF0 gives 240, not -16.
        return (0xff & c);
    }

    /**
     * To debugging logs, it converts the value of byte type to hexadecimal string
     *
     * @param c Target data
     * @return Converted string
     */
    public static String b2hex(byte c) {
        String ret;
        ret = Integer.toHexString(b2u(c)).toUpperCase(Locale.getDefault());
        // Pads to two digits so 0x0A gives "0A".
        if (ret.length() < 2) {
            ret = "0" + ret;
        }
        return ret;
    }

    /**
     * Sleep method(inhibited from PMD for the sleep of principle)
     */
    @SuppressWarnings("PMD.AvoidThreadGroup")
    public static void sleep() {

        sleep(200);
    }

    /**
     * Sleep method(inhibited from PMD for the sleep of principle)
     *
     * @param time Sleep time in milliseconds
     */
    @SuppressWarnings("PMD.AvoidThreadGroup")
    public static void sleep(int time) {

        try {
            Thread.sleep(time);

        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption; the sleep
            // simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * To debugging logs, converts the byte array to a string hexadecimal
     *
     * @param data Source data
     * @param dataLen Data length of the data
     * @return Converted string
     */
    @SuppressWarnings("PMD.AvoidStringBufferField")
    public static String hexdump(byte[] data, int dataLen) {
        /* Note: This source data, but does not use the dataLen.
         * This method is used for debug overload, length-compatible.
         */
        StringBuilder sb = new StringBuilder();
        // Every byte of data is printed, each followed by a space: {0x0A, (byte)0xFF} gives "0A FF
        // ".
        for (int i : data) {
            sb.append(Util.b2hex((byte) i)).append(" ");
        }
        return sb.toString();
    }

    /**
     * IP Addres information (byte array) to a string to notation of dotted decimal.
     *
     * @param ip IP address infomation(byte array)
     * @return String to notation of dotted decimal. If failed, null will be returned.
     */
    public static String getIpAddress(byte[] ip) {
        // Only 4-byte IPv4 addresses are accepted.
        if ((ip == null) || (ip.length != 4)) {
            return null;
        }
        // b2u keeps high octets positive: (byte)192 prints as 192, not -64.
        return (Util.b2u(ip[0])) + "."
                + (Util.b2u(ip[1])) + "."
                + (Util.b2u(ip[2])) + "."
                + (Util.b2u(ip[3]));
    }

    /**
     * MAC address information (byte array) to a string to hexadecimal notation
     *
     * @param mac MAC address information(byte array)
     * @return String to hexadecimal notation. If failed, null will be returned.
     */
    public static String getMacAddress(byte[] mac) {
        if ((mac == null) || (mac.length != 6)) {
            return null;
        }

        // Produces uppercase, colon-separated pairs such as "0A:1B:2C:3D:4E:5F".
        return Util.b2hex(mac[0]) + ":"
                + Util.b2hex(mac[1]) + ":"
                + Util.b2hex(mac[2]) + ":"
                + Util.b2hex(mac[3]) + ":"
                + Util.b2hex(mac[4]) + ":"
                + Util.b2hex(mac[5]);
    }

    /**
     * MAC address string to a binary.
     *
     * @param mac String to MAC address
     * @return MAC address binary. If failed, null will be returned.
     */
    public static byte[] getMacAddressBinary(String mac) {
        if (mac == null) {
            return null;
        }

        // String.split drops trailing empty parts, so "0A:1B:2C:3D:4E:" has 5 parts and returns
        // null.
        String[] info = mac.split(":");
        if (info.length != 6) {
            return null;
        }

        byte[] ret = new byte[6];
        for (int i = 0; i < info.length; ++i) {
            // A part that is not hex throws NumberFormatException instead of returning null; the
            // cast keeps only the low 8 bits.
            ret[i] = (byte) Integer.parseInt(info[i], 16);
        }
        return ret;
    }

    /**
     * Conform MAC address.
     *
     * @param mac1 MAC address 1
     * @param mac2 MAC address 2
     * @return true:Match, false:Mismatch
     */
    public static boolean isSameMacAddress(byte[] mac1, byte[] mac2) {
        if ((mac1 == null) || (mac1.length != 6)) {
            return false;
        }

        if ((mac2 == null) || (mac2.length != 6)) {
            return false;
        }

        return (memcmp(mac1, mac2, 6) == 0);
    }

    /**
     * The device ID, and analyze the specified key.
     *
     * @param deviceId The device ID
     * @param key The key to analyze
     * @return The results of parsing. If failed, null will be returned.
     */
    public static String parseDeviceId(String deviceId, String key) {
        if ((deviceId == null) || (key == null)) {
            return null;
        }

        // Analyze
        String[] infoAry = deviceId.split(";");
        // Appending ":" makes the match whole-key: key "MDL" does not match an entry "MDLX:...".
        // Matching is case-sensitive, and an entry with leading spaces does not match.
        String type = key + ":";

        for (int i = 0; i < infoAry.length; i++) {

            // The first matching entry wins. Example: deviceId "MFG:X;CMD:A,B;" with key "CMD"
            // gives "A,B"; an entry "CMD:" gives an empty string, not null.
            if (infoAry[i].startsWith(type)) {
                // "key:" those removed from the head ie.., data is retrieved.
                return infoAry[i].substring(type.length());
            }
        }

        // key was not found...
        return null;
    }

    /**
     * The device ID, analyze the specified key data, to check the specified value.
     * In the case of consisting of multiple values, if the value is contained you specify,
     * Then return value is true.
     * In the case of consisting of a single value, if you specify the value and match,
     * Then return value is true.
     *
     * @param deviceId The device ID
     * @param key The key to analyze
     * @param value The value that you specified
     * @return true-It has the value you specified.
     */
    public static boolean parseDeviceId(String deviceId, String key, String value) {
        if ((deviceId == null) || (key == null) || (value == null)) {
            return false;
        }

        //It analyzes and get the value of the specified key
        String allValue = parseDeviceId(deviceId, key);
        if (allValue == null) {
            return false;
        }

        // If multiple values exist return value is separated by ",".
        String[] valueAry = allValue.split(",");

        for (int i = 0; i < valueAry.length; i++) {
            // Each element must equal value exactly: "A,B" contains "B" but not "b" or " B".
            boolean flag = valueAry[i].equals(value);
            if (flag) {
                return true;
            }
        }

        return false;
    }

    /**
     * The passed-string with the character encoding, and retrieve a byte array.
     *
     * @param str The string you want to extract a byte array
     * @return The byte array if there, otherwise null.
     */
    public static byte[] getBytes(String str) {
        if (null != str) {
            return str.getBytes(CoreSpec.DEFAULT_CHARSET);
        } else {
            return null;
        }
    }

    /**
     * Create a byte array in capacity that specified the capacity of the specified several of
     * byte arrays, and to store any part of the byte content in an array of subject continuum.
     *
     * @param arr1 Leading byte array
     * @param arr2 Byte array appended after arr1
     * @param length Number of bytes of arr2 to append
     * @return Byte array
     */
    public static byte[] bufcat(byte[] arr1, byte[] arr2, int length) {

        // A negative length, or a length past the end of arr2, throws inside the try and comes
        // back as null.
        try {

            int arr1Length = 0;

            if (null != arr1) {

                arr1Length = arr1.length;

            } else {

                // With no arr1, arr2 must supply a positive length of bytes, otherwise null.
                if ((null != arr2)
                    && (0 < length)
                    && (arr2.length >= length)) {

                    arr1Length = 0;

                } else {

                    return null;
                }
            }

            // Sized for all of arr1 plus length bytes of arr2. Example: arr1 {1, 2}, arr2 {3, 4,
            // 5}, length 2 gives {1, 2, 3, 4}.
            byte[] result = new byte[arr1Length + length];

            if (null == arr1) {

                System.arraycopy(arr2, 0, result, 0, length);

                return result;
            }

            System.arraycopy(arr1, 0, result, 0, arr1Length);

            if (null != arr2) {

                System.arraycopy(arr2, 0, result, arr1Length, length);
            }

            return result;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get own Wi-Fi IP address
     *
     * @param context Application's context
     * @return Own Wi-Fi IP address, in the case of acquisition fails, null will be returned.
     */
    public static String getMyWifiIpAddress(Context context) {
        if (context == null) {
            // A null context is an error rather than a null result.
            throw new IllegalArgumentException();
        }

        // Get IPv4 address of Wi-Fi connected to using the Wi-Fi information.
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        if (wifiInfo != null) {
            int ipInt = wifiInfo.getIpAddress();

            if (ipInt != 0) {
                // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
                return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                    (ipInt & 0xff),
                    (ipInt >> 8 & 0xff),
                    (ipInt >> 16 & 0xff),
                    (ipInt >> 24 & 0xff));
            }
        }

        return null;
    }

    /**
     * Get the broadcast address of the Wi-Fi network.
     *
     * @param context Context
     * @return Broadcast address. If it cannot be determined, "255.255.255.255" will be returned.
     */
    public static String getWifiBroadcastAddress(Context context) {
        // A null context throws NullPointerException here, before getMyWifiIpAddress checks it.
        String wifiIp = getMyWifiIpAddress(context.getApplicationContext());
        if (wifiIp == null) {
            return BROADCAST_ADDRESS;
        }

        NetworkInterface wifiIface;
        try {
            // First pass: find the interface holding the Wi-Fi address and return the broadcast
            // address of that exact address entry.
            wifiIface = NetworkInterface.getByInetAddress(InetAddress.getByName(wifiIp));
            if (wifiIface != null) {
                List<InterfaceAddress> addrList = wifiIface.getInterfaceAddresses();

                for (InterfaceAddress addr : addrList) {
                    if (addr.getAddress().getHostAddress().equals(wifiIp)) {
                        InetAddress broadcast = addr.getBroadcast();
                        String address = (broadcast != null) ? broadcast.getHostAddress() : null;

                        if (address == null) {
                            return BROADCAST_ADDRESS;
                        } else {
                            return address;
                        }
                    }
                }
            }

        } catch (SocketException | UnknownHostException e) {
            // Ignores exception.
        }

        // IP broadcast address
        try {
            // Second pass, reached when the lookup above threw or found no matching entry: scan
            // every interface for one carrying the same address string.
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            if (enumeration != null) {
                while (enumeration.hasMoreElements()) {
                    NetworkInterface networkInterface = enumeration.nextElement();
                    if (networkInterface != null) {
                        List<InterfaceAddress> list = networkInterface.getInterfaceAddresses();
                        for (InterfaceAddress entry : list) {
                            if (entry != null) {
                                InetAddress inetAddress = entry.getAddress();
                                String host = null;

                                if (inetAddress != null) {
                                    host = inetAddress.getHostAddress();
                                }

                                if ((host != null) && host.equals(wifiIp)) {
                                    InetAddress broadcast = entry.getBroadcast();
                                    return (broadcast != null)
                                        ? broadcast.getHostAddress() : BROADCAST_ADDRESS;
                                }
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // Ignores exception.
        }

        // Neither pass matched, so fall back to the limited broadcast address.
        return BROADCAST_ADDRESS;
    }

    /**
     * Convert from array of bytes to character string.
     *
     * @param value Null-terminated UTF-8 byte array
     * @return Character string
     */
    public static String toStringToNullTerminated(byte[] value) {
        // Empty input or a NUL first byte gives null, so an empty string is never returned. A null
        // array throws.
        if (0 == value.length || 0 == value[0]) {
            return null;
        }

        // Decoding stops at the first NUL: {0x41, 0x42, 0, 0x43} gives "AB". Without a NUL the
        // whole array is decoded.
        for (int i = 1; i < value.length; ++i) {
            if (0 == value[i]) {
                return new String(value, 0, i, Charset.forName("UTF-8"));
            }
        }

        return new String(value, Charset.forName("UTF-8"));
    }

    /**
     * Convert from array of bytes to string of hex.
     *
     * @param byteArray The byte array.
     * @return The string of hex.
     */
    public static String toHexString(byte[] byteArray) {
        // Empty input gives null, not an empty string.
        if (byteArray.length < 1) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();

        for (final byte data : byteArray) {
            // Lowercase and zero-padded, unlike the uppercase b2hex: {0x0A, (byte)0xFF} gives
            // "0aff".
            stringBuilder.append(String.format(Locale.ENGLISH, "%02x", data & 0xff));
        }

        return stringBuilder.toString();
    }

    /**
     * Convert from string of hex to array of bytes.
     * @param value The string of hex.
     * @return value The byte array.
     */
    public static byte[] toByteArray(String value) {

        // Odd or zero length gives null, since each byte needs exactly two hex characters.
        if (value == null || value.length() % 2 != 0 || value.length() == 0) {

            return null;
        }

        byte[] result = new byte[value.length() / 2];

        for (int i = 0; i < result.length; i++) {

            int index = i * 2;
            String temp = value.substring(index, index + 2);
            // Non-hex characters throw NumberFormatException. Example: "0aff" gives {0x0A,
            // (byte)0xFF}.
            result[i] = (byte) Integer.parseInt(temp, 16);
        }

        return result;
    }
}
