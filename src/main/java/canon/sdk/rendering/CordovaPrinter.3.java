package canon.sdk.rendering;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import welraria.Printer;
import welraria.SearchPrinter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.util.NetworkConfigurator;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;
import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaPrinter extends CordovaPlugin {

    private Context mContext;
    /**
     * Static, so found printers persist across restarts and plugin instances. Entries are
     * deduplicated by device hash.
     */
    private static ArrayList<IjPrinter> printerList = new ArrayList<IjPrinter>();
    private static CGAPSearchPrinter mSearch = new CGAPSearchPrinter();
    private CallbackContext mCallbackContext_discovery;
    private static boolean mKeepSearch;
    private int mActiveNetworkType = 65535;
    private int mDefaultNetworkType = 65535;
    private CGAPTimer timer = new CGAPTimer();
    private float msec = 0.0f;
    private int mCapResult = 0;
    private String mBindWifiUsage = null;
    private final Set<String> mUsageSet = new HashSet<>();

    private boolean mIsStartDiscovery = false;

    /**
     * Linear lookup by device hash. Returns null when no printer matches.
     */
    private static IjPrinter getPrinter(String id) {
        for (IjPrinter ijPrinter : printerList) {
            if (ijPrinter.getDeviceHash().equals(id)) {
                return ijPrinter;
            }
        }
        return null;
    }

    private void startSearch() {

        cordova.getThreadPool().execute(new Runnable() {

            public void run() {
                try {

                    SDKCustomLog.d("CordovaPrinter", "start search");

                    // mSearch is static and shared, so any running search is stopped before it is
                    // initialised again.
                    mSearch.stop();
                    mSearch.init();

                    mSearch.start(mContext, new SearchPrinter.Callback() {

                        @Override
                        public void onSearchResult(Printer ijPrinter) {

                            SDKCustomLog.d("CordovaPrinter", "onSearchResult");

                            sendSearchResult((IjPrinter) ijPrinter);
                        }

                        @Override
                        public void onSearchComplete(int result) {

                            if (result >= 0) {

                                // A zero msec means no time limit. Otherwise search continues only
                                // while the elapsed time is under msec. Both branches report
                                // completion with the callback kept open.
                                if (msec > timer.getElipseTime() || msec == 0) {

                                    if (mKeepSearch) {
                                        // A 200 ms pause before the next round. The restart
                                        // returns early, so the discovery binding below is kept
                                        // across rounds.
                                        Util.sleep(200);
                                        SDKCustomLog.d("CordovaPrinter", "restart search");
                                        startSearch();
                                        return;
                                    } else {
                                        mSearch.stop();

                                        SDKCustomLog.d("CordovaPrinter", "onSearchComplete resultCode : " + result);

                                        JSONObject jsonObj = new JSONObject();

                                        try {
                                            jsonObj.put("printerId","");
                                            jsonObj.put("printerModelName","");
                                            jsonObj.put("isComplete", "true");
                                            jsonObj.put("result", "true");
                                        } catch (JSONException e) {
                                            SDKCustomLog.printStackTrace(e);
                                            try {
                                                jsonObj.put("result", "false");
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }

                                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
                                        pluginResult.setKeepCallback(true);
                                        mCallbackContext_discovery.sendPluginResult(pluginResult);
                                    }

                                } else {

                                    mSearch.stop();

                                    SDKCustomLog.d("CordovaPrinter", "onSearchComplete resultCode : " + result);

                                    JSONObject jsonObj = new JSONObject();

                                    try {
                                        jsonObj.put("result", "true");
                                        jsonObj.put("printerId","");
                                        jsonObj.put("printerModelName","");
                                        jsonObj.put("isComplete", "true");
                                    } catch (JSONException e) {
                                        SDKCustomLog.printStackTrace(e);
                                        try {
                                            jsonObj.put("result", "false");
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }

                                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
                                    pluginResult.setKeepCallback(true);
                                    mCallbackContext_discovery.sendPluginResult(pluginResult);
                                }

                            } else {
                                // A negative result ends discovery: the callback is not kept, so
                                // nothing more reaches this context.
                                mSearch.stop();
                                timer.Stop();

                                SDKCustomLog.d("CordovaPrinter", "onSearchComplete resultCode : " + result);

                                JSONObject jsonObj = new JSONObject();

                                try {
                                    jsonObj.put("result", "false");
                                    jsonObj.put("printerId","");
                                    jsonObj.put("printerModelName","");
                                    jsonObj.put("isComplete", "true");
                                    jsonObj.put("code", "2018");
                                    jsonObj.put("message", "Unconnected Wi-Fi error");
                                } catch (JSONException e) {
                                    SDKCustomLog.printStackTrace(e);
                                    try {
                                        jsonObj.put("result", "false");
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    }
                                }

                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
                                pluginResult.setKeepCallback(false);
                                mCallbackContext_discovery.sendPluginResult(pluginResult);
                            }

                            // Releases the discovery binding once per completed search, whatever
                            // the result.
                            if (mIsStartDiscovery) {
                                mIsStartDiscovery = false;
                                unbindWifiNetwork("startDiscovery");
                            }

                            return;
                        }
                    });

                } catch (RemoteException e2) {
                    SDKCustomLog.printStackTrace(e2);
                    return;
                }
            }
        });
    }

    /**
     * Only printers whose device hash is not yet in printerList are reported, with isComplete
     * "false" and the callback kept open. If comparing with one entry throws, that entry is
     * skipped, and it can yield a duplicate.
     */
    private void sendSearchResult(IjPrinter ijPrinter) {

        SDKCustomLog.d("CordovaPrinter", "printer : " + ijPrinter.getNickname());

        boolean isAdded = false;

        for ( int i = 0 ; i < printerList.size() ; i++) {
            try {
                if (ijPrinter.getDeviceHash().equals(printerList.get(i).getDeviceHash())) {
                    SDKCustomLog.d("CordovaPrinter", "Already added");
                    isAdded = true;
                    break;
                }
            } catch (Exception e) {
                SDKCustomLog.printStackTrace(e);
            }
        }

        if (!isAdded) {
            printerList.add((IjPrinter)ijPrinter);

            JSONObject jsonObj = new JSONObject();

            try {
                jsonObj.put("result", "true");
                jsonObj.put("printerId", ijPrinter.getDeviceHash());
                jsonObj.put("printerModelName", ijPrinter.getModelName());
                jsonObj.put("ipAddress", ijPrinter.getIpAddress());
                jsonObj.put("isComplete", "false");
            } catch (JSONException e) {
                SDKCustomLog.printStackTrace(e);
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObj);
            pluginResult.setKeepCallback(true);
            mCallbackContext_discovery.sendPluginResult(pluginResult);
        }
    }

    /**
     * Returns null without fetching capabilities when the printer has an address but no status.
     * Otherwise mCapResult is updated even if the factory then returns null. In that case the old
     * entry stays in printerList.
     */
    private IjPrinter fetchAndApply(IjPrinter ijPrinter) {

        if (ijPrinter.getIpAddress() != null && ijPrinter.getStatus() == null) {
            return null;
        }

        mCapResult = ijPrinter.fetchCapabilities();
        IjPrinter newPrinter = IjPrinterFactory.createIjPrinter(ijPrinter);
        if (newPrinter != null) {
            if (newPrinter instanceof IjCsPrinter) {
                // Category 1 for IjCsPrinter, 3 for any other type.
                newPrinter.setIjDeviceCategory(1);
            } else {
                newPrinter.setIjDeviceCategory(3);
            }
            // The replacement is added before the old object is removed, so the list never lacks
            // this printer.
            printerList.add((IjPrinter)newPrinter);
            printerList.remove((IjPrinter)ijPrinter);
            ijPrinter = newPrinter;
        } else {
            ijPrinter = null;
        }

        return ijPrinter;
    }

    private void bindWifiNetwork(String strUsage) {
        setWifiNetwork(strUsage, true);
    }

    private void unbindWifiNetwork(String strUsage) {
        setWifiNetwork(strUsage, false);
    }

    /**
     * Wi-Fi binding is counted by usage tag. The first bind that meets the network condition binds
     * and records its tag, and later binds only add their tag to the set. A tag added twice is
     * still one entry, so one unbind removes it. Synchronized because search callbacks run on pool
     * threads.
     */
    private synchronized void setWifiNetwork(final String strUsage, boolean bBindNetwork) {
        if ( bBindNetwork ) {
            mUsageSet.add(strUsage);
            if ( mBindWifiUsage == null ) {
                int nActiveNetwork = CgapUtil.getActiveNetworkType(mContext);
                int nDefaultNetwork = CgapUtil.getDefaultNetworkType(mContext);
                // Only the discovery usage stores the network types seen at bind time. Other
                // usages leave these fields as they are.
                if ( strUsage == "startDiscovery" ) {
                    mActiveNetworkType = nActiveNetwork;
                    mDefaultNetworkType = nDefaultNetwork;
                }
                // In every other combination nothing is bound and mBindWifiUsage stays null, so
                // the next bind call checks the networks again.
                if ( (nActiveNetwork == 2 && nDefaultNetwork != 1) ||
                        (nActiveNetwork == 1 && nDefaultNetwork == 2) ) {
                    try {
                        Log.i("CordovaPrinter", "===== bindWifiNetwork(" + strUsage + ") start =====");
                        boolean ret = NetworkConfigurator.bindWifiNetwork(strUsage, mContext);
                        Log.i("CordovaPrinter",
                                "===== bindWifiNetwork(" + strUsage + ") end:" + (ret ? "success" : "error") +
                                        " =====");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Recorded even if the bind returned false or threw, so the last unbind still
                    // tries to release it.
                    mBindWifiUsage = strUsage;
                }
            }
        } else {
            mUsageSet.remove(strUsage);
            // The binding is released only when no usage remains and one was recorded. It is
            // released under the recorded tag, which may differ from the caller's.
            if ( mBindWifiUsage != null && mUsageSet.size() == 0 ) {
                try {
                    Log.i("CordovaPrinter", "===== unbindWifiNetwork(" + strUsage + ") start =====");
                    boolean ret = NetworkConfigurator.unbindWifiNetwork(mBindWifiUsage, mContext);
                    Log.i("CordovaPrinter",
                            "===== unbindWifiNetwork(" + strUsage + ") end:" + (ret ? "success" : "error") +
                                    " =====");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mBindWifiUsage = null;
            }
        }
    }

    /**
     * Loads each String value stored under "printer_list" from the preference file
     * "common_printer" + value. Non-String values are skipped.
     */
    private void updatePrinterInfo() {
        SharedPreferences sp = mContext.getSharedPreferences("printer_list",Context.MODE_PRIVATE);

        Map<String, ?> keys = sp.getAll();

        ArrayList<String> value_arrlist = new ArrayList<String>();

        for (Object value_obj: keys.values())
        {
            if (value_obj instanceof String) {
                String value = (String) value_obj;
                value_arrlist.add(value);
            }
        }

        // Descending string order, not numeric: "1", "2", "10" become "2", "10", "1".
        Collections.sort(value_arrlist, Collections.reverseOrder());

        for (String value : value_arrlist) {
            SharedPreferences spPrinter = mContext.getSharedPreferences("common_printer" + value,Context.MODE_PRIVATE);
            int ijDeviceCategory = IjPrinter.getIjDeviceCategory(spPrinter);
            Printer ijPrinter = IjPrinterFactory.createIjPrinter(ijDeviceCategory);
            if (ijPrinter != null) {
                ijPrinter.load(spPrinter);
            } else {
                // One unknown stored category aborts loading of all printers still to come.
                throw new IllegalStateException("printer cannot be null");
            }
        }
    }
}
