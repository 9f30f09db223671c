package jp.co.fenrovex.bsd.ad.sdk.core.search;

import android.content.Context;

import welraria.Printer;
import welraria.SearchPrinter;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * Search processing for printers.<br>
 *  This class searches printers by multiple protocols.
 */
public class IjSearch implements SearchPrinter {

	private final SnmpSearch mSnmpSearch;
	private final BjnpSearch mBjnpSearch;
	/**
	 * -1 means that module has not completed yet; both are reset at every start.
	 */
	private int mSnmpResultCode = -1;
	private int mBjnpResultCode = -1;
	private final Object mLock = new Object();

	/**
	 * Constructor<br>
	 * <p>
	 * Using the Wi-Fi broadcast address, since there is no broadcast address
	 *            specified.
	 * 
	 * @param context android.content.Context
	 */
	public IjSearch(Context context) {
		String broadcastAddress = Util.getWifiBroadcastAddress(context);

		mSnmpSearch = new SnmpSearch(broadcastAddress);
		mBjnpSearch = new BjnpSearch(broadcastAddress);
	}

	/**
	 * Constructor
	 * <p>
	 * Specifies the broadcast address of the network to be searched.
	 * 
	 * @param broadcastAddress Broadcast address of the network to be searched.
	 */
	public IjSearch(String broadcastAddress) {
		mSnmpSearch = new SnmpSearch(broadcastAddress);
		mBjnpSearch = new BjnpSearch(broadcastAddress);
	}

	/**
	 * Starts a printer search.<br>
	 * Starts the SNMP and BJNP searches together; completion is reported
	 * once both of them have completed.
	 */
	@Override
	public int startSearch(Callback callback) {
		synchronized (mLock) {
			// Refused while either module is still running, so their completions cannot mix across
			// runs.
			if (mSnmpSearch.isWorking() || mBjnpSearch.isWorking()) {
				return -1;
			}

			mBjnpResultCode = -1;
			mSnmpResultCode = -1;
		}

		// Tag 1 marks SNMP completions and tag 0 marks BJNP in the wrapped callback.
		if (mSnmpSearch.startSearch(getWrappedCallback(1, callback)) != 0) {
			throw new RuntimeException();
		}

		if (mBjnpSearch.startSearch(getWrappedCallback(0, callback)) != 0) {
			throw new RuntimeException();
		}

		return 0;
	}

	/**
	 * Terminates the search.<br>
	 */
	@Override
	public int stopSearch() {
		synchronized (mLock) {
			mSnmpSearch.stopSearch();
			mBjnpSearch.stopSearch();
		}

		return 0;
	}

	private Callback getWrappedCallback(final int callbackMethod, final Callback callback) {
		return new Callback() {
			@Override
			public void onSearchResult(Printer printer) {
				callback.onSearchResult(printer);
			}

			@Override
			public void onSearchComplete(int resultCode) {
				int result;

				synchronized (mLock) {
					if (callbackMethod == 1) {
						mSnmpResultCode = resultCode;
					} else if (callbackMethod == 0) {
						mBjnpResultCode = resultCode;
					} else {
						throw new IllegalArgumentException();
					}

					result = mergeResultCodes(mSnmpResultCode, mBjnpResultCode);
				}

				// Forwarded only once both modules have reported, so the caller sees one
				// completion per run.
				if (result != -1) {
					callback.onSearchComplete(result);
				}
			}
		};
	}

	/**
	 * Precedence: pending (-1), then canceled (1), then error (2), else 0. For example, (0,2)
	 * gives 2 and (2,1) gives 1.
	 */
	private static int mergeResultCodes(int a, int b) {
		if (a == -1 || b == -1) {
			return -1;
		} else if (a == 1
				|| b == 1) {
			return 1;
		} else if (a == 2
				|| b == 2) {
			return 2;
		} else {
			return 0;
		}
	}
}
