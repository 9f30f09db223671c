/*
 * Static helpers that read connectivity and Wi-Fi state from system services and normalize it.
 * They report whether any cellular network is connected, whether Wi-Fi is on, the current SSID and
 * BSSID, the active network as one of the TYPE_ codes, a broadcast address derived from an IPv4
 * string, and whether two SSIDs match with or without surrounding quotes. NetworkConfigurator uses
 * getActiveNetwork to decide on its failure callback. The class keeps no state; apart from the two
 * string helpers, each call queries the system managers afresh.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Arrays;
import java.util.List;

public class NetworkUtil {
    /**
     * These codes differ from ConnectivityManager's legacy type constants; -1 means no active
     * network, or a type other than mobile or Wi-Fi.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_CELLULAR = 0;
    public static final int TYPE_WIFI = 1;

    /**
     * Fallback returned when the input is null or does not split into exactly four dot-separated
     * parts.
     */
    private static final String WFD_DIRECTED_BROADCAST= "192.168.115.255";
    /**
     * SSID values treated as having no SSID; each is compared against the whole string, ignoring
     * case.
     */
    private static final String[] INVALID_SSID_ARRAY = {
        "<unknown ssid>", "0x", "",
    };

    /**
     * Uses legacy NetworkInfo types and returns true as soon as any network of the five mobile
     * types reports connected.
     */
    public static boolean isMobileConnected(Context context) {
        List<Integer> mobileTypeList = Arrays.asList(
                ConnectivityManager.TYPE_MOBILE,
                ConnectivityManager.TYPE_MOBILE_DUN,
                ConnectivityManager.TYPE_MOBILE_HIPRI,
                ConnectivityManager.TYPE_MOBILE_MMS,
                ConnectivityManager.TYPE_MOBILE_SUPL);
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        if (networks == null) {
            return false;
        }
        for (Network network : networks) {
            NetworkInfo nwInfo = connectivityManager.getNetworkInfo(network);
            if (nwInfo != null) {
                if (mobileTypeList.contains(nwInfo.getType()) && nwInfo.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiMgr =
            ((WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE));
        return wifiMgr.isWifiEnabled();
    }

    public static String getConnectedSSID(Context context) {
        WifiManager wifiMgr =
            ((WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE));
        // The SSID comes from the legacy connection info; a missing info object or SSID gives
        // null.
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String ssid = null;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        if (ssid == null) {
            return null;
        }
        // Example: "<UNKNOWN SSID>" matches the first entry ignoring case, so the method returns
        // null.
        for (String invalidSSID : INVALID_SSID_ARRAY) {
            if (ssid.equalsIgnoreCase(invalidSSID)) {
                return null;
            }
        }
        return ssid;
    }

    public static String getConnectedBSSID(Context context) {
        WifiManager wifiMgr =
            ((WifiManager) context.getApplicationContext().getSystemService(
                Context.WIFI_SERVICE));
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        return wifiInfo.getBSSID();
    }

    public static String getWfdBroadcastAddress(String ipAddress) {
        if (ipAddress == null) {
            return WFD_DIRECTED_BROADCAST;
        }
        String[] addrDivide = ipAddress.split("\\.");
        if (addrDivide.length != 4) {
            return WFD_DIRECTED_BROADCAST;
        }
        return addrDivide[0] + "." + addrDivide[1] + "." + addrDivide[2]
                + ".255";
    }

    /**
     * Check the network status.
     *
     * @param context Context
     * @return TYPE_UNKNOWN/TYPE_WIFI/TYPE_CELLULAR
     */
    public static int getActiveNetwork(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return TYPE_UNKNOWN;
        }

        // All five legacy mobile subtypes map to TYPE_CELLULAR, and only TYPE_WIFI maps to Wi-Fi.
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return TYPE_CELLULAR;

            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;

            default:
                return TYPE_UNKNOWN;
        }
    }
    
    /**
     * Two nulls are equal, but one null is never equal to a string. Otherwise a quote-wrapped SSID
     * matches its bare form in either direction. Example: "Lab" and "\"Lab\"" return true.
     */
    public static boolean isSameSsid(String ssid1, String ssid2) {
        if (ssid1 == null && ssid2 == null) {
            return true;
        }
        if (ssid1 == null) {
            return false;
        }
        return ssid1.equals(ssid2)
                || ("\"" + ssid1 + "\"").equals(ssid2)
                || ssid1.equals("\"" + ssid2 + "\"");
    }
}
