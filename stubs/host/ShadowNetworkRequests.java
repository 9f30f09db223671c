/*
 * Stand-in for the Android host's network requests under Robolectric: Robolectric's ConnectivityManager keeps
 * a requestNetwork callback but never answers it. As a device does, this answers onAvailable on another
 * thread with a network of the host that has the transports asked for (the simulated Wi-Fi one for a Wi-Fi request).
 */
package host;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowNetworkRequests extends ShadowConnectivityManager {
    @Implementation
    @Override
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback networkCallback) {
        super.requestNetwork(request, networkCallback);
        for (Network network : getAllNetworks()) {
            NetworkCapabilities caps = getNetworkCapabilities(network);
            if (caps != null && java.util.Arrays.stream(request.getTransportTypes()).allMatch(caps::hasTransport)) {
                new Thread(() -> networkCallback.onAvailable(network), "ConnectivityThread").start();
                return;
            }
        }
    }
}
