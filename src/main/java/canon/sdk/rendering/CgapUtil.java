/*
 * Static helpers for the rendering code: caching total RAM read from /proc/meminfo, loading a file
 * into a byte array, reporting Wi‑Fi and network transport, validating digit strings, and mapping
 * the device locale onto a fixed list of supported codes. getRAMSize returns 0 until loadRAMSize
 * has run, because loadRAMSize is the only writer of the shared static field. The remaining
 * methods keep no state.
 */
package canon.sdk.rendering;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

public class CgapUtil {
    private final static String TAG = CgapUtil.class.getName();

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_OTHER = 2;

    /**
     * Codes getSystemLocale may return, in the language_country form it builds; only membership is
     * checked there.
     */
    static final String[] mLangArray = {"ja_JP",
        "en_US",
        "fr_FR",
        "de_DE",
        "it_IT",
        "es_ES",
        "pt_BR",
        "nl_NL",
        "da_DK",
        "nb_NO",
        "sv_SE",
        "fi_FI",
        "pl_PL",
        "cs_CZ",
        "ru_RU",
        "zh_CN",
        "zh_TW",
        "ko_KR",
        "th_TH",
        "id_ID" };
    /**
     * Last value parsed by loadRAMSize; 0 before the first call, and reset to 0 whenever no
     * MemTotal line is read.
     */
    private static float ramSize;

    /**
     * Stops at the first line starting with MemTotal: and only logs the others; the readers are
     * closed wrapper first, each close guarded on its own.
     */
    public static void loadRAMSize() {
        FileInputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            is = new FileInputStream(new File("/proc/meminfo"));
            isr = new InputStreamReader(is, "UTF-8");
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                SDKCustomLog.d(TAG, line);
                if (!line.startsWith("MemTotal:")) {
                    continue;
                }
                // Stripping every non-digit drops the label and unit, so "MemTotal: 3800000 kB"
                // gives 3800000; a line with no digits makes parseLong throw
                // NumberFormatException, which neither catch handles.
                long size = Long.parseLong(line.replaceAll("[^0-9]", ""));
                // With the kB suffix the value is multiplied by 1000, so 3800000 kB is stored as
                // 3.8e9.
                if (line.indexOf("kB") != -1) {
                    ramSize = size * 1000.0F;
                } else {
                    ramSize = size;
                }
                return;
            }
        } catch (FileNotFoundException e) {
            SDKCustomLog.d(TAG, "Cannot find /proc/meminfo");
        } catch (IOException e) {
            SDKCustomLog.d(TAG, "Ran into problems reading /proc/meminfo");
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    SDKCustomLog.d(TAG, "Failed to close BufferedReader");
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    SDKCustomLog.d(TAG, "Failed to close FileInputStream");
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    SDKCustomLog.d(TAG, "Failed to close FileReader");
                }
            }
            SDKCustomLog.d(TAG, "Cannot find /proc/meminfo");
        }
        // MemTotal was not found or could not be read
        ramSize = 0;

    }

    public static float getRAMSize() {
        return ramSize;
    }

    /**
     * The buffer is sized from File.length() cast to int and filled by one read call; a missing
     * file fails at open, and that IOException is logged and rethrown.
     */
    public static byte[] convImageToByte(String filePath) throws CAPException, IOException {
        File file = new File(filePath);
        byte[] buf = new byte[(int) file.length()];
        try( FileInputStream fileInput = new FileInputStream( file );
             BufferedInputStream buffInput = new BufferedInputStream( fileInput ) ){
            buffInput.read(buf);
        }
        catch (IOException e){
            SDKCustomLog.d(TAG, "convImageToByte IOException");
            throw e;
        }
        return buf;
    }

    /**
     * Reports whether the Wi‑Fi radio is switched on, not whether a Wi‑Fi network is connected.
     */
    public static boolean isWifiStateEnabled(Context context) {
        WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();
    }

    /**
     * Checks the system default network: none, or no capabilities, gives NETWORK_NONE; Wi‑Fi
     * transport gives NETWORK_WIFI; any other transport gives NETWORK_OTHER. Exceptions are
     * printed and also yield NETWORK_NONE.
     */
    public static int getActiveNetworkType(Context context) {
        int connectionType = NETWORK_NONE;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = cm.getActiveNetwork();

            if ( activeNetwork != null ) {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
                if ( networkCapabilities != null ) {
                    if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connectionType = NETWORK_WIFI;
                    } else {
                        connectionType = NETWORK_OTHER;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String netTypeName = (connectionType == NETWORK_NONE) ? "NONE" : ( (connectionType == NETWORK_WIFI ) ? "WIFI" : "OTHER");
        SDKCustomLog.d(TAG, "getActiveNetworkType:" + netTypeName);
        return connectionType;
    }

    /**
     * Reads the network the process is bound to rather than the system default; with no binding
     * getBoundNetworkForProcess returns null, so the result is NETWORK_NONE even when the device
     * is online.
     */
    public static int getDefaultNetworkType(Context context) {
        int connectionType = NETWORK_NONE;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network defaultNetwork = cm.getBoundNetworkForProcess();

            if ( defaultNetwork != null ) {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(defaultNetwork);
                if ( networkCapabilities != null ) {
                    if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connectionType = NETWORK_WIFI;
                    } else {
                        connectionType = NETWORK_OTHER;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String netTypeName = (connectionType == NETWORK_NONE) ? "NONE" : ( (connectionType == NETWORK_WIFI ) ? "WIFI" : "OTHER");
        SDKCustomLog.d(TAG, "getDefaultNetworkType:" + netTypeName);
        return connectionType;
    }

    /**
     * Accepts decimal strings without a sign or leading zero: "7" and "120" pass, while "0", "07",
     * "-5" and "" fail. Null throws at length(), and no upper bound is checked.
     */
    public static boolean isPositiveInt(String num){
        // 1桁 1-9 or 2桁以上 1-9 + 0-9繰り返し
        boolean result = false;
        if(num.length() >= 2){
            result = Pattern.compile("^[1-9][0-9]*$").matcher(num).find();
        }
        else{
            if(num.length() == 1){
                result = Pattern.compile("^[1-9]$").matcher(num).find();
            }
        }
        return result;
    }

    /**
     * Like isPositiveInt, but a lone "0" also passes; "00" and "05" still fail because longer
     * strings must start with 1-9.
     */
    public static boolean isPositiveIntAndZero(String num){
        // 1桁 0-9 or 2桁以上 1-9 + 0-9繰り返し
        boolean result = false;
        if(num.length() >= 2){
            result = Pattern.compile("^[1-9][0-9]*$").matcher(num).find();
        }
        else{
            if(num.length() == 1){
                result = Pattern.compile("^[0-9]$").matcher(num).find();
            }
        }
        return result;
    }

    /**
     * Joins the language and country of the default Locale, e.g. ja_JP; anything not in
     * mLangArray, such as en_GB or a country-less fr_, falls back to en_US.
     */
    public static String getSystemLocale() {
        String locale= Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        // Map the legacy Indonesian code to the one listed in mLangArray.
        if (locale.equals("in_ID")) locale = "id_ID";

        return Arrays.asList(mLangArray).contains(locale)? locale: "en_US";
    }
}
