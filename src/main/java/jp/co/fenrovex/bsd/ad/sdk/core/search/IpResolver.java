package jp.co.fenrovex.bsd.ad.sdk.core.search;

import welraria.Printer;
import welraria.SearchPrinter;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;

/**
 * Class for IP resolution of arbitrary printers<br>
 * Specifying the MAC address of the printer to be communicated to resolve the IP address.
 */
public class IpResolver {
	/**
	 * Default value for timeout duration
	 */
	public static final int DEFAULT_TIMEOUT_MILLISECOND = 10000;

	/**
	 * Polling interval while waiting for the search result
	 */
	private static final int MONITORING_CYCLE_MILLISECOND = 100;

	private SearchCore mSearchCore = new SearchCore();
	private int mModuleIndex = 0;
	private ArrayList<String> mMacList = new ArrayList<String>();
    private int mTimeout = DEFAULT_TIMEOUT_MILLISECOND;

	/**
	 * Adds the search module of the protocol to be used
	 * 
	 * @param module SearchPrinter
	 * @return this
	 */
	public IpResolver addModule(SearchPrinter module) {
		// Modules are indexed in the order added, starting at 0.
		mSearchCore.addModule(mModuleIndex++, module);

		return this;
	}

    /**
     * Adds the MAC address of the device you want to resolve
     *
     * @param macAddress MAC address of the device
     * @return this
     */
    public IpResolver addTarget(String macAddress) {
        if (macAddress == null)
            throw new IllegalArgumentException();

        // Lower-cased with a fixed locale so matching does not depend on the device locale.
        // Duplicates are ignored.
        String formattedMacAddress = macAddress.toLowerCase(Locale.ENGLISH);
        if (!mMacList.contains(formattedMacAddress)) {
            mMacList.add(formattedMacAddress);
        }

        return this;

    }

	/**
	 * Setting the timeout
	 * 
	 * @param millisecond Timeout duration[ms]
	 * @return this
	 */
	public IpResolver setTimeout(int millisecond) {
        mTimeout = millisecond;

		return this;
	}

    /**
     * Resolves the IP address of the device to be resolved.
     *
     * @return Printer Device match the given search criteria, null if not found
     */
    public Printer resolve() {
        return resolve(null);
    }

	/**
	 * Resolves the IP address of the device to be resolved.
	 *
	 * @param printerFilter Printer Search criteria of the device
	 * @return Printer Device match the given search criteria, null if not found
	 */
	public Printer resolve(Printer printerFilter) {
        if (printerFilter != null) {
            // A filter replaces any targets added earlier with its own MAC addresses.
            mMacList.clear();

            ArrayList<String> macList = getTargetMacAddressList(printerFilter);
            for (String mac : macList) {
                addTarget(mac);
            }
        }

        // A non-positive timeout falls back to 10 s, and the field keeps that value afterwards.
        if (mTimeout <= 0) {
        	mTimeout = DEFAULT_TIMEOUT_MILLISECOND;
        }

        Mes.d("Starts IP resolution.");

        // Shared reference so the anonymous callback can hand the match to the polling loop
        // below.
        final AtomicReference<Printer> targetPrinter = new AtomicReference<Printer>(null);

        // If the device of the specified MAC address exists, keep that Printer object.
        SearchCore.Callback callback = new SearchCore.Callback() {
            @Override
            public void onSearchResult(Printer printer) {
                if (printer != null && printer.getMacAddress() != null) {

                    String mac = printer.getMacAddress().toLowerCase(Locale.ENGLISH);
                    if (!mMacList.contains(mac)) {
                        return;
                    }

                    // A later match overwrites an earlier one; the loop returns whichever is set
                    // when it next checks.
                    targetPrinter.set(printer);
                } else {
                    Mes.e("");
                }
            }

            @Override
            public void onSearchComplete(int index, int result) {
                // nothing to do here
            }
        };

        mSearchCore.start(callback);
        Timeout timeout = new Timeout(mTimeout);

        // Block this thread until the search will be completed.
        for (;;) {
            if (timeout.over()) {
                Mes.w("Could not find printer.");
                break;
            }

            Printer found = targetPrinter.get();
            if (found != null) {
                Mes.d("Found!: " + found.getModelName());
                break;
            }

            try {
                Thread.sleep(MONITORING_CYCLE_MILLISECOND);
            } catch (InterruptedException e) {
                Mes.d("IP resolution was canceled.");
                // Restores the interrupt flag for the caller after stopping the wait.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Modules are stopped on every exit path: match, timeout or interrupt.
        mSearchCore.stop();

        // null when nothing matched before the timeout or interrupt.
        return targetPrinter.get();
	}

    /**
     * Gets the MAC address list of the communication targets from the printer object.
     *
     * @param printer Printer whose MAC addresses are collected
     * @return MAC address list
     * @throws IllegalArgumentException
     */
    public static ArrayList<String> getTargetMacAddressList(Printer printer)
            throws IllegalArgumentException {

        if (printer == null) {
            Mes.e("");
            throw new IllegalArgumentException("");
        }

        ArrayList<String> macList = new ArrayList<String>();
        String primaryMac = printer.getMacAddress();

        // A null primary MAC is rejected; it is always the first entry in the list.
        if (primaryMac == null)
            throw new IllegalArgumentException("");

        macList.add(primaryMac);

        if (printer instanceof IjPrinter) {
            IjPrinter printerInfo = (IjPrinter) printer;
                // Other interface MACs are added only if non-null and not equal to the primary.
                // The comparison is case-sensitive, but addTarget lower-cases and removes
                // duplicates later.
                if ((printerInfo.getWfdMacAddress() != null)
                        && !primaryMac.equals(printerInfo.getWfdMacAddress())) {
                    macList.add(printerInfo.getWfdMacAddress());
                }

                if ((printerInfo.getWiredMacAddress() != null)
                        && !primaryMac.equals(printerInfo.getWiredMacAddress())) {
                    macList.add(printerInfo.getWiredMacAddress());
                }

                if ((printerInfo.getWirelessMacAddress() != null)
                        && !primaryMac.equals(printerInfo.getWirelessMacAddress())) {
                    macList.add(printerInfo.getWirelessMacAddress());
                }

                if ((printerInfo.getWirelessApMacAddress() != null)
                        && !primaryMac.equals(printerInfo.getWirelessApMacAddress())) {
                    macList.add(printerInfo.getWirelessApMacAddress());
                }
        }

        return macList;
    }
}
