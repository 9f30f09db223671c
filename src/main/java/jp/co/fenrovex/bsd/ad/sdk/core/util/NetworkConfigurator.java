/*
 * Pins this app process's network traffic to one chosen network (system default, Wi-Fi, cellular,
 * or a validated internet network) while a printer is in use, and releases it once the last user
 * is done. The public static methods log and forward to one NetworkSwitcher per process id, which
 * getSwitcher creates lazily with the first caller's callback and context. The switcher holds one
 * current mode at a time under a ReentrantLock. A bind for a different mode blocks until every
 * user of the current mode has unbound, while a bind for the same mode only records the caller's
 * address. Wi-Fi and cellular binds request a network and wait up to ten seconds for its callback
 * to bind the process, and unbinding the last address unregisters that request and clears the
 * process binding. Bind calls must run off the main thread and be paired with the matching unbind,
 * or later binds for other modes wait forever.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Tool of the network configuration for communication to a printer.
 */
public class NetworkConfigurator {

    /**
     * Keyed by the id from android.os.Process.myPid(); getSwitcher fills it lazily and clear
     * empties it.
     */
    private static final SparseArray<NetworkSwitcher> sSwitchers
        = new SparseArray<NetworkSwitcher>();

    /**
     * Error callback.
     */
    public interface ErrorCallback {
        /**
         * callback of failure of switch cellular to wifi
         */
        void onFailedSwitchCellularToWifi();
    }

    /**
     * To be called by Default Network
     * @param ipAddress caller
     * @param context application context for execute
     * @return process success / failure
     * @throws Exception
     */
    public static boolean bindDefaultNetwork(String ipAddress,
                                             Context context)
            throws Exception {
        Mes.i("bindDefaultNetwork:" + ipAddress);
        // A null callback here only takes effect if this call creates the process's switcher; an
        // existing switcher keeps the callback it was built with. The overload logs the same
        // message a second time.
        return bindDefaultNetwork(ipAddress, null, context);
    }

    /**
     * To be called by Default Network
     * @param ipAddress caller
     * @param callback error callback
     * @param context application context for execute
     * @return process success / failure
     * @throws Exception
     */
    public static boolean bindDefaultNetwork(String ipAddress,
                                             ErrorCallback callback,
                                             Context context)
            throws Exception {
        Mes.i("bindDefaultNetwork:" + ipAddress);
        // The callback and context are used only when this call creates the switcher; afterwards
        // the switcher's stored callback receives any notification. Blocks while another mode is
        // bound, and rethrows any failure wrapped in a plain Exception.
        return getSwitcher(callback, context).bindDefaultNetwork(ipAddress,
            context);
    }

    /**
     * unbind Default Network
     * @param ipAddress caller
     * @param context application context for execute
     * @return process success / failure
     */
    public static boolean unbindDefaultNetwork(String ipAddress,
                                               Context context) {
        Mes.i("unbindDefaultNetwork:" + ipAddress);
        // Delegates with a null callback; unbinding never triggers a notification, so the callback
        // only matters when this call creates the switcher.
        return unbindDefaultNetwork(ipAddress, null, context);
    }

    /**
     * unbind Default Network
     * @param ipAddress caller
     * @param callback error callback
     * @param context application context for execute
     * @return process success / failure
     */
    public static boolean unbindDefaultNetwork(String ipAddress,
                                               ErrorCallback callback,
                                               Context context) {
        Mes.i("unbindDefaultNetwork:" + ipAddress);
        // Returns false when a different mode is bound or the address was not recorded; an unbind
        // that finds no mode bound returns true.
        return getSwitcher(callback, context).unbindDefaultNetwork(ipAddress,
            context);
    }

    /**
     * To be called by Wifi
     * @param ipAddress caller
     * @param context application context for execute
     * @return process success / failure
     * @throws Exception
     */
    public static boolean bindWifiNetwork(String ipAddress,
                                          Context context)
            throws Exception {
        Mes.i("bindWifiNetwork:" + ipAddress);
        // Same delegation as the default-network overload: the null callback is ignored if a
        // switcher already exists.
        return bindWifiNetwork(ipAddress, null, context);
    }

    /**
     * To be called by Wifi
     * @param ipAddress caller
     * @param callback error callback
     * @param context application context for execute
     * @return process success / failure
     * @throws Exception
     */
    public static boolean bindWifiNetwork(String ipAddress,
                                          ErrorCallback callback,
                                          Context context)
            throws Exception {
        Mes.i("bindWifiNetwork:" + ipAddress);
        // Returns false when no Wi-Fi network exists yet or the network callback does not arrive
        // within ten seconds; the failure notification fires only when the legacy active network
        // is cellular at the moment of failure.
        return getSwitcher(callback, context).bindWifiNetwork(ipAddress,
            context);
    }

    /**
     * unbind Wifi Network
     * @param ipAddress caller
     * @param context application context for execute
     * @return process success / failure
     */
    public static boolean unbindWifiNetwork(String ipAddress,
                                            Context context) {
        Mes.i("unbindWifiNetwork:" + ipAddress);
        // Delegates with a null callback and logs the message a second time.
        return unbindWifiNetwork(ipAddress, null, context);
    }

    /**
     * unbind Wifi Network
     * @param ipAddress caller
     * @param callback error callback
     * @param context application context for execute
     * @return process success / failure
     */
    public static boolean unbindWifiNetwork(String ipAddress,
                                            ErrorCallback callback,
                                            Context context) {
        Mes.i("unbindWifiNetwork:" + ipAddress);
        // Only the last recorded address to unbind actually drops the Wi-Fi request and the
        // process binding.
        return getSwitcher(callback, context).unbindWifiNetwork(ipAddress,
            context);
    }

    /**
     * To be called by Cellular
     * @param ipAddress caller
     * @param context application context for execute
     * @return process success / failure
     * @throws Exception
     */
    public static boolean bindCellularNetwork(String ipAddress,
                                              Context context)
            throws Exception {
        Mes.i("bindCellularNetwork:" + ipAddress);
        // Delegates with a null callback; cellular failures never produce a notification, because
        // callbackIfNeeded only acts in Wi-Fi mode.
        return bindCellularNetwork(ipAddress, null, context);
    }

    /**
     * To be called by Cellular
     * @param ipAddress caller
     * @param callback error callback
     * @param context application context for execute
     * @return process success / failure
     * @throws Exception
     */
    public static boolean bindCellularNetwork(String ipAddress,
                                              ErrorCallback callback,
                                              Context context)
            throws Exception {
        Mes.i("bindCellularNetwork:" + ipAddress);
        // Returns false only on a callback timeout; an InterruptedException is rethrown as
        // declared by the switcher.
        return getSwitcher(callback, context).bindCellularNetwork(ipAddress,
            context);
    }

    /**
     * unbind Cellular Network
     * @param ipAddress caller
     * @param context application context for execute
     * @return process success / failure
     */
    public static boolean unbindCellularNetwork(String ipAddress,
                                                Context context) {
        Mes.i("unbindCellularNetwork:" + ipAddress);
        // Delegates with a null callback and logs the message a second time.
        return unbindCellularNetwork(ipAddress, null, context);
    }

    /**
     * unbind Cellular Network
     * @param ipAddress caller
     * @param callback error callback
     * @param context application context for execute
     * @return process success / failure
     */
    public static boolean unbindCellularNetwork(String ipAddress,
                                                ErrorCallback callback,
                                                Context context) {
        Mes.i("unbindCellularNetwork:" + ipAddress);
        // Returns true while other cellular users remain; the network is released when the last
        // one unbinds.
        return getSwitcher(callback, context).unbindCellularNetwork(ipAddress,
            context);
    }

    /**
     * To be called by Internet
     * @param ipAddress caller
     * @param callback error callback
     * @param context application context for execute
     * @return process success / failure
     * @throws Exception
     */
    public static boolean bindInternetNetwork(String ipAddress,
                                              ErrorCallback callback,
                                              Context context)
            throws Exception {
        // Unlike the other modes there is no overload without a callback and nothing is logged
        // here. Returns false when no validated network exists.
        return getSwitcher(callback, context).bindInternetNetwork(ipAddress,
            context);
    }

    /**
     * unbind Internet Network
     * @param ipAddress caller
     * @param callback error callback
     * @param context application context for execute
     * @return process success / failure
     */
    public static boolean unbindInternetNetwork(String ipAddress,
                                                ErrorCallback callback,
                                                Context context) {
        // Internet mode registered no request, so this unbind only clears the process binding once
        // the last address is gone.
        return getSwitcher(callback, context).unbindInternetNetwork(ipAddress,
            context);
    }

    /**
     * Whether the Network should wait for completion of processing,
     * when default binding is performed.
     * @param context application context for execute
     * @return whether the Network should wait for completion
     */
    public static boolean needToWaitDefaultBinding(Context context) {
        // Reads the mode without taking the lock, so the answer can be stale by the time the bind
        // runs. Example: while Wi-Fi is bound this returns true, because a default bind would
        // block until Wi-Fi is fully unbound.
        return getSwitcher(null, context).needToWaitNetworkForBinding(
            NetworkSwitcher.PREFERRED_NETWORK_DEFAULT);
    }

    /**
     * Reset singleton instances.
     */
    public static void clear() {
        // Only forgets the switchers; it does not unbind networks or unregister their requests.
        // The next call builds a fresh switcher in mode none.
        sSwitchers.clear();
    }

    /**
     * Synchronized on the class so two threads cannot each create a switcher for the same process
     * id.
     */
    private static synchronized NetworkSwitcher getSwitcher(
        ErrorCallback callback, Context context) {

        int pid = android.os.Process.myPid();
        NetworkSwitcher switcher = sSwitchers.get(pid);
        if (switcher == null) {
            // Later calls return this instance unchanged, whatever callback and context they pass.
            switcher = new NetworkSwitcher(callback, context);
            sSwitchers.put(pid, switcher);
        }

        return switcher;
    }

    /**
     * Search selectWifiNetwork when multiple wifi connections exist
     * @param callback error callback
     * @param context application context for execute
     * @throws Exception execution error
     */
    public static void selectWifiNetwork(ErrorCallback callback, Context context) throws Exception {
        // isStaConcurrencyForLocalOnlyConnectionsSupported exists only from Android 12 (API level
        // 31), so older devices do nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiManager wifiManager =
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Network[] networks = connectivityManager.getAllNetworks();
            Network searchNetwork;
            // Searches only when more than one network exists and the device can hold a second
            // Wi-Fi station connection for local-only networks. The length check also guarantees
            // that searchWifiNetwork's fallback to index 0 has an element.
            if ((networks.length > 1) && (wifiManager.isStaConcurrencyForLocalOnlyConnectionsSupported())) {
                // Prefers a network without internet capability whose routes mention a printer
                // subnet, then the first Wi-Fi network, then the first network of all.
                searchNetwork =
                        getSwitcher(callback, context).searchPrinterNetwork(networks, connectivityManager);
                // Binds the process directly without changing the switcher's mode or usage set, so
                // a later unbind only clears this binding if a matching mode happens to be active.
                getSwitcher(callback, context).bindNetwork(searchNetwork, context);
            }
        }
    }

    // ネットワークの切断・接続を担うクラス
    private static class NetworkSwitcher {

        // ネットワーク(Wifi)がコールバックされるのを待つ時間
        private static final int WAIT_SECONDS_REQUEST_NETWORK_CALLBACK = 10;

        /**
         * Mode codes stored in mPreferredNetwork. NONE means no mode is held, so any bind may take
         * over. getNetworkName maps each code to its log name.
         */
        private static final int PREFERRED_NETWORK_NONE     = 0x00;
        private static final int PREFERRED_NETWORK_DEFAULT  = 0x01;
        private static final int PREFERRED_NETWORK_WIFI     = 0x02;
        private static final int PREFERRED_NETWORK_CELLULAR = 0x03;
        private static final int PREFERRED_NETWORK_INTERNET = 0x04;

        // ロック・条件変数の準備
        private final Lock mLock = new ReentrantLock();
        /**
         * Signalled when the mode returns to none, or when an unbind finds it already none; it
         * wakes binds blocked in waitNetworkAvailable.
         */
        private final Condition mWaitingNetworkChangeable =
            mLock.newCondition();

        /**
         * Signalled by onAvailable after it has handled a network; bindWifiNetwork and
         * bindCellularNetwork both wait on it, bounded by WAIT_SECONDS_REQUEST_NETWORK_CALLBACK.
         */
        private final Condition mWaitingNetworkWifi = mLock.newCondition();

        // 接続済みIPアドレス記憶
        private final Set<String> mUsageSet = new HashSet<String>();

        /**
         * Written by the bind methods under the lock; reset to none by unbindNetwork when the last
         * address leaves, or by bindInternetNetwork when no validated network is found.
         */
        private int mPreferredNetwork = PREFERRED_NETWORK_NONE;
        private final Handler mUiHandler = new Handler(Looper.getMainLooper());

        /**
         * Set only in the constructor; callbackIfNeeded skips notification when it is null.
         */
        private ErrorCallback mCallback = null;

        // Wi-Fi接続要求コールバック
        private final ConnectivityManager.NetworkCallback mRequestWifiCallback =
            new ConnectivityManager.NetworkCallback() {
                // Runs on a ConnectivityManager thread, and the same object serves both the Wi-Fi
                // and the cellular request, so it branches on the mode set by the waiting bind. It
                // can take mLock only after the waiting bind releases it inside await. Further
                // calls while the request stays registered go through the same branches.
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);

                    mLock.lock();
                    try {
                        // By default the network delivered by the request is the one bound.
                        Network searchNetwork = network;

                        if (mPreferredNetwork == PREFERRED_NETWORK_WIFI) {
                            // Wi-Fiネットワークを設定
                            Mes.d("Set the Wi-Fi network");
                            // On Android 12+ with several networks and concurrent station support,
                            // the printer search can replace the delivered network, for example
                            // with a local-only Wi-Fi whose routes contain a printer subnet.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                ConnectivityManager connectivityManager =
                                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                                WifiManager wifiManager =
                                        (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                Network[] networks = connectivityManager.getAllNetworks();
                                if ((networks.length > 1) && (wifiManager.isStaConcurrencyForLocalOnlyConnectionsSupported())) {
                                    searchNetwork = searchPrinterNetwork(networks, connectivityManager);
                                }
                            }
                            // bindNetwork re-enters the reentrant lock and reports a failed bind
                            // through callbackIfNeeded.
                            bindNetwork(searchNetwork, context);
                        } else if (mPreferredNetwork == PREFERRED_NETWORK_CELLULAR) {
                            // モバイルネットワークを設定
                            Mes.d("Set the cellular network");
                            bindNetwork(searchNetwork, context);
                        } else {
                            // Reached when the mode is none, default or internet; nothing is bound
                            // in that case.
                            Mes.e("Cannot set the Wi-Fi network; current preferred network is "
                                + mPreferredNetwork);
                        }

                        // Signals on every branch, including the error branch, so the waiting bind
                        // returns true whenever this callback ran, whether or not the process was
                        // bound.
                        mWaitingNetworkWifi.signalAll();
                    } finally {
                        mLock.unlock();
                    }
                }
            };

        // Context
        private final Context context;

        /**
         * The stored context is also what onAvailable uses to reach the system services.
         */
        NetworkSwitcher(ErrorCallback callback, Context context) {
            mCallback = callback;
            this.context = context;
        }

        /**
         * Default mode switches by clearing the per-process binding, so sockets follow the
         * system's default network.
         */
        boolean bindDefaultNetwork(String ipAddress, Context context)
                throws Exception {
            // Rejected on the main thread because waitNetworkAvailable can block with no time
            // limit.
            if (isUiThread()) {
                throw new IllegalStateException(
                    "Don't call this method on the UI thread");
            }

            // An interrupt while queued for the lock ends the call; waitNetworkAvailable then
            // takes the same lock a second time.
            mLock.lockInterruptibly();
            try {
                // 切替可能になるまで待機
                waitNetworkAvailable(PREFERRED_NETWORK_DEFAULT);

                // 接続済みIPアドレスを記憶
                mUsageSet.add(ipAddress);

                // 既にデフォルトに切り替えの場合は切替処理は行わない
                if (mPreferredNetwork == PREFERRED_NETWORK_DEFAULT) {
                    // This return still passes through finally, so the lock is released.
                    return true;
                }

                // The mode is set before binding, so any failure reported from bindNetwork is
                // evaluated against default mode, where callbackIfNeeded does nothing.
                mPreferredNetwork = PREFERRED_NETWORK_DEFAULT;

                // A null network removes any existing process binding rather than choosing a
                // network.
                bindNetwork(null, context);

            } catch (Exception e) {
                // Rewraps any failure, for example an InterruptedException from
                // waitNetworkAvailable, in a plain Exception, so callers must inspect the cause to
                // tell the failures apart.
                throw new Exception(e);
            } finally {
                mLock.unlock();
            }

            return true;
        }

        boolean unbindDefaultNetwork(String ipAddress, Context context) {
            return unbindNetwork(PREFERRED_NETWORK_DEFAULT, ipAddress, context);
        }

        /**
         * Requests a Wi-Fi network and waits for mRequestWifiCallback to bind it. A second Wi-Fi
         * user only records its address and returns true at once.
         */
        boolean bindWifiNetwork(String ipAddress, Context context) throws Exception {
            // Rejected on the main thread because this call can block for the callback timeout
            // and, before that, with no limit in waitNetworkAvailable.
            if (isUiThread()) {
                throw new IllegalStateException(
                        "Don't call this method on the UI thread");
            }

            mLock.lockInterruptibly();
            try {

                // 切替可能になるまで待機
                waitNetworkAvailable(PREFERRED_NETWORK_WIFI);

                // 接続済みIPアドレスを記憶
                mUsageSet.add(ipAddress);

                // Wifi接続済の場合は何もしない
                if (mPreferredNetwork == PREFERRED_NETWORK_WIFI) {
                    return true;
                }

                // Set before requesting so that onAvailable takes the Wi-Fi branch. The mode stays
                // Wi-Fi even when this method returns false below.
                mPreferredNetwork = PREFERRED_NETWORK_WIFI;

                Mes.d("Request the Wi-Fi network");

                NetworkRequest networkRequest =
                        new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // When no network currently reports Wi-Fi transport, the method returns false
                // without requesting. The mode stays Wi-Fi and the address stays recorded until a
                // matching unbindWifiNetwork resets them.
                if (!isAvailableSearchWifiNetwork(connectivityManager)) {
                    return false;
                }

                // If the request throws, the failure is reported through callbackIfNeeded, but the
                // method still waits out the full timeout below.
                try {
                    connectivityManager.requestNetwork(networkRequest,
                            mRequestWifiCallback);
                } catch (Exception e) {
                    callbackIfNeeded(
                        mPreferredNetwork, mCallback, context);
                }

                // await fully releases mLock, including the extra hold from waitNetworkAvailable's
                // nesting, so onAvailable can run. It returns true if signalled within 10 seconds
                // and false on timeout.
                final boolean isSuccess = mWaitingNetworkWifi.await(
                    WAIT_SECONDS_REQUEST_NETWORK_CALLBACK, TimeUnit.SECONDS);
                if (!isSuccess) {
                    Mes.e("Timeout: callback function is not called");
                }

                return isSuccess;
            } finally {
                mLock.unlock();
            }
        }

        boolean unbindWifiNetwork(String ipAddress, Context context) {
            return unbindNetwork(PREFERRED_NETWORK_WIFI, ipAddress, context);
        }

        /**
         * Same flow as the Wi-Fi bind, but without the check that a Wi-Fi network exists first.
         */
        boolean bindCellularNetwork(String ipAddress, Context context)
                throws InterruptedException {
            if (isUiThread()) {
                throw new IllegalStateException(
                    "Don't call this method on the UI thread");
            }

            mLock.lockInterruptibly();
            try {
                // 切替可能になるまで待機
                waitNetworkAvailable(PREFERRED_NETWORK_CELLULAR);

                // 接続済みIPアドレスを記憶
                mUsageSet.add(ipAddress);

                // モバイル接続済の場合は何もしない
                if (mPreferredNetwork == PREFERRED_NETWORK_CELLULAR) {
                    return true;
                }

                mPreferredNetwork = PREFERRED_NETWORK_CELLULAR;

                Mes.d("Request the Cellular network");

                // Asks for a cellular network that has internet capability.
                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                try {
                    // Reuses mRequestWifiCallback; its onAvailable binds the delivered network
                    // because the mode is now cellular.
                    connectivityManager.requestNetwork(networkRequest,
                            mRequestWifiCallback);
                } catch (Exception e) {
                    // mPreferredNetwork is cellular here, so callbackIfNeeded never notifies for a
                    // cellular failure.
                    callbackIfNeeded(
                        mPreferredNetwork, mCallback, context);
                }

                final boolean isSuccess = mWaitingNetworkWifi.await(
                    WAIT_SECONDS_REQUEST_NETWORK_CALLBACK, TimeUnit.SECONDS);
                if (!isSuccess) {
                    Mes.e("Timeout: callback function is not called");
                }

                return isSuccess;

            } finally {
                mLock.unlock();
            }
        }

        /**
         * Picks a validated network itself instead of requesting one, so no network callback is
         * registered. That is why unbindNetwork skips unregistering in internet mode.
         */
        boolean bindInternetNetwork(String ipAddress, Context context) throws Exception {
            if (isUiThread()) {
                throw new IllegalStateException(
                        "Don't call this method on the UI thread");
            }

            mLock.lockInterruptibly();
            try {
                // 切替可能になるまで待機
                waitNetworkAvailable(PREFERRED_NETWORK_INTERNET);

                // 接続済みIPアドレスを記憶
                mUsageSet.add(ipAddress);

                // 既にInternet接続済みの場合は切替処理は行わない
                if (mPreferredNetwork == PREFERRED_NETWORK_INTERNET) {
                    return true;
                }

                mPreferredNetwork = PREFERRED_NETWORK_INTERNET;

                ConnectivityManager connectivityManager =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Network[] networks = connectivityManager.getAllNetworks();

                Network searchNetwork;
                // Returns a validated Wi-Fi network if there is one, otherwise the last validated
                // network found, otherwise null.
                searchNetwork = searchInternetNetwork(networks, connectivityManager);
                if (searchNetwork != null) {
                    bindNetwork(searchNetwork, context);
                } else {
                    // Rolls back to mode none and forgets the address, so binds for other modes
                    // can still proceed, unlike the Wi-Fi failure path, which keeps both.
                    mPreferredNetwork = PREFERRED_NETWORK_NONE;
                    mUsageSet.remove(ipAddress);
                    return false;
                }

            } finally {
                mLock.unlock();
            }

            return true;
        }

        boolean unbindInternetNetwork(String ipAddress, Context context) {
            return unbindNetwork(PREFERRED_NETWORK_INTERNET, ipAddress, context);
        }

        boolean unbindCellularNetwork(String ipAddress, Context context) {
            return unbindNetwork(PREFERRED_NETWORK_CELLULAR, ipAddress, context);
        }

        /**
         * Blocks until no mode is held or the held mode equals the requested one. The loop
         * re-checks after each wake because signalAll wakes every waiter, and another waiter may
         * claim the mode first. Example: with Wi-Fi held, a default request waits until the last
         * Wi-Fi address is unbound.
         */
        private void waitNetworkAvailable(int preferredNetwork)
            throws InterruptedException {

            // The caller already holds the lock, so the hold count becomes 2; await releases both
            // holds and restores them on wake.
            mLock.lock();
            try {
                while ((mPreferredNetwork != PREFERRED_NETWORK_NONE)
                    && (mPreferredNetwork != preferredNetwork)) {
                    Mes.d("Waiting for the network being available; current = "
                        + getNetworkName(mPreferredNetwork));
                    mWaitingNetworkChangeable.await();
                }
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Same condition as the wait loop, evaluated once without locking.
         */
        boolean needToWaitNetworkForBinding(int preferredNetwork) {
            return mPreferredNetwork != PREFERRED_NETWORK_NONE
                && mPreferredNetwork != preferredNetwork;
        }

        /**
         * Shared by every bind path. A null network clears the per-process binding. Exceptions are
         * not propagated; they go to callbackIfNeeded with the current mode.
         */
        private void bindNetwork(Network network, Context context) {
            mLock.lock();
            try {
                ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.bindProcessToNetwork(network);
            } catch (Exception e) {
                callbackIfNeeded(mPreferredNetwork, mCallback, context);
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Returns true only if the address was recorded under the matching mode, or if no mode is
         * held at all. The network is released only when the usage set becomes empty. Example:
         * after printers A and B bind Wi-Fi, unbinding A returns true and keeps Wi-Fi; unbinding B
         * also unregisters the request, clears the binding and wakes waiters.
         */
        private boolean unbindNetwork(int preferredNetwork,
                                      String ipAddress, Context context) {
            mLock.lock();
            boolean ret = false;
            try {
                // An already-free state still signals, so any blocked bind re-checks.
                if (mPreferredNetwork == PREFERRED_NETWORK_NONE) {
                    Mes.d("Network is already unbound");
                    ret = true;
                    mWaitingNetworkChangeable.signalAll();
                } else if (mPreferredNetwork == preferredNetwork) {
                    // 接続済みIPアドレスから削除
                    ret = mUsageSet.remove(ipAddress);
                    // 全て切断した場合のみネットワークを切断
                    if (mUsageSet.size() == 0) {
                        // Default mode skips this block: its bind only cleared the process
                        // binding, so there is nothing to undo.
                        if (preferredNetwork == PREFERRED_NETWORK_WIFI
                                || preferredNetwork == PREFERRED_NETWORK_CELLULAR
                                || preferredNetwork == PREFERRED_NETWORK_INTERNET) {
                            ConnectivityManager connectivityManager =
                                    (ConnectivityManager) context
                                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                            try {
                                // 接続されていなかったり存在しないコールバックを削除しようとした場合、アプリが落ちてしまう
                                if (preferredNetwork != PREFERRED_NETWORK_INTERNET) {
                                    connectivityManager.unregisterNetworkCallback(mRequestWifiCallback);
                                }
                                // Clears the process binding only when one is set.
                                Network network = connectivityManager.getBoundNetworkForProcess();
                                if (network != null) {
                                    connectivityManager.bindProcessToNetwork(null);
                                }
                            } catch (Exception e) {
                                // nop when exception.
                            }
                        }
                        Mes.d("Network reset to none");
                        // Reached even if the release above threw, because that exception is
                        // swallowed.
                        mPreferredNetwork = PREFERRED_NETWORK_NONE;
                        mWaitingNetworkChangeable.signalAll();
                    }
                } else {
                    // With a different mode held, the call returns false and leaves the usage set
                    // unchanged.
                    Mes.e("Cannot unbind network; current = "
                        + getNetworkName(mPreferredNetwork));
                }
            } finally {
                mLock.unlock();
            }

            return ret;
        }

        /**
         * Compares loopers, so any thread without the main looper counts as a background thread.
         */
        private boolean isUiThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * Only called with mPreferredNetwork, which holds one of the five codes listed here; any
         * other value throws.
         */
        private String getNetworkName(int preferredNetwork)
            throws IllegalArgumentException {
            switch (preferredNetwork) {
                case PREFERRED_NETWORK_NONE:
                    return "none";
                case PREFERRED_NETWORK_DEFAULT:
                    return "default";
                case PREFERRED_NETWORK_CELLULAR:
                    return "cellular";
                case PREFERRED_NETWORK_WIFI:
                    return "wifi";
                case PREFERRED_NETWORK_INTERNET:
                    return "internet";
                default:
                    throw new IllegalArgumentException();
            }
        }

        /**
         * Notifies in exactly one case: the switch target is Wi-Fi and the legacy active network,
         * as reported by NetworkUtil.getActiveNetwork, is cellular.
         */
        private void callbackIfNeeded(
            int preferredNetwork, ErrorCallback callback,
            Context context) {
            if (callback != null) {
                int activeNetwork = NetworkUtil.getActiveNetwork(context);
                Mes.d("mPreferredNetwork: " + preferredNetwork
                    + ", activeNetwork: " + activeNetwork);
                // Wi-Fiへの切替時にモバイルがアクティブな場合
                if (preferredNetwork == PREFERRED_NETWORK_WIFI
                    && activeNetwork == NetworkUtil.TYPE_CELLULAR) {
                    callback.onFailedSwitchCellularToWifi();
                }
            }
        }

        /**
         * Two passes. First, networks that report capabilities without internet capability are
         * checked, and the first whose route list text contains either printer prefix is returned.
         * Otherwise it falls back to searchWifiNetwork.
         */
        private Network searchPrinterNetwork(Network[] networkArray,
                                              ConnectivityManager connectivityManager) {
            Network searchNetwork;
            String[] printerNetworks = {"192.168.114.", "192.168.115.", };
            // まず、インターネット機能を持たないネットワークからプリンタネットワークを探索
            for (Network item : networkArray) {
                final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(item);
                if ((capabilities != null) && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(item);
                    String linkPropString = (linkProperties == null) ? "" : linkProperties.getRoutes().toString();
                    // ルート情報にプリンタのネットワークアドレスを含むか検査
                    for (int i = 0; i < printerNetworks.length; i++) {
                        if (linkPropString.contains(printerNetworks[i])) {
                            return item;
                        }
                    }
                }
            }
            // Wi-Fi検索
            searchNetwork = searchWifiNetwork(networkArray, connectivityManager);
            return searchNetwork;
        }

        /**
         * True as soon as any network reports Wi-Fi transport. A network whose capability lookup
         * throws is skipped instead of failing the search.
         */
        private boolean isAvailableSearchWifiNetwork(ConnectivityManager connectivityManager) {
            for (Network network : connectivityManager.getAllNetworks()) {
                try {
                    final NetworkCapabilities ns = connectivityManager.getNetworkCapabilities(network);
                    if ((ns != null) && (ns.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))) {
                        return true;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            return false;
        }

        /**
         * Returns the first network with Wi-Fi transport, else the first element. An empty array
         * would throw; both callers check that the length is greater than 1 first.
         */
        private Network searchWifiNetwork(Network[] networkArray,
                                          ConnectivityManager connectivityManager) {
            // TRANSPORT_WIFIを保持していることをまず、確認
            for(Network network : networkArray) {
                final NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if ((capabilities != null) && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return network;
                }
            }
            // TRANSPORT_WIFIを持っていない場合は、先頭のネットワークを返す
            return networkArray[0];
        }

        /**
         * Example: for [cellular validated, Wi-Fi unvalidated, cellular2 validated] it returns
         * cellular2. If a validated Wi-Fi network appears, the loop stops there and returns it.
         */
        private Network searchInternetNetwork(Network[] networkArray,
                                              ConnectivityManager connectivityManager) {
            Network network = null;

            // 検証済みネットワークのうちWi-Fiを優先し、なければ最後に見つかったものを返す
            for (Network item : networkArray) {
                final NetworkCapabilities ns = connectivityManager.getNetworkCapabilities(item);

                if (ns == null) {
                    continue;
                }
                if (ns.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    if (ns.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        network = item;
                        break;
                    } else {
                        network = item;
                    }
                }
            }
            return network;
        }
    }
}
