package jp.co.fenrovex.bsd.ad.sdk.core.search;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import welraria.Printer;
import welraria.SearchPrinter;

import java.util.ArrayList;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

/**
 * Core of the search.
 * <p/>
 * This program can search with a plurality of SearchPrinter all once.
 */
public class SearchCore {

    /**
     * Thread name of the search core thread
     */
    private static final String SEARCH_CORE_THREAD_NAME = "SearchCoreThread";

    /**
     * Polling cycle of the search supervisor in milliseconds.
     */
    private static final int POLLING_CYCLE_MILLISECOND = 200;

    /**
     * A list of SearchPrinterHolder
     */
    private final List<SearchPrinterHolder> mHolders = new ArrayList<SearchPrinterHolder>();

    /**
     * A lock of a synchronizing.
     */
    private final Object mLock = new Object();

    /**
     * Whether the search has been requested to stop.
     */
    private volatile boolean mCanceled;

    /**
     * Whether searching using a SearchPrinter is started.
     */
    private volatile boolean mWorking;

    /**
     * Callback of the search.
     */
    public interface Callback {
        /**
         * Append the Printer to the list of the result.
         *
         * @param printer Appended Printer.
         */
        public void onSearchResult(final Printer printer);

        /**
         * Search is finished.
         *
         * @param index  Index that the SearchPrinter has.
         * @param result Search result.
         */
        public void onSearchComplete(final int index, final int result);
    }

    /**
     * Holder of the SearchPrinter.
     */
    private static class SearchPrinterHolder {
        /**
         * Index that the SearchPrinter has.
         */
        final int mIndex;

        /**
         * SearchPrinter
         */
        final SearchPrinter mSearchPrinter;

        /**
         * Whether a search is in progress.
         */
        boolean mSearching;

        /**
         * Callback of the SearchPrinter.
         */
        SearchPrinter.Callback mCallback;

        /**
         * Constructor.
         *
         * @param index         Index that the SearchPrinter has.
         * @param searchPrinter SearchPrinter
         */
        SearchPrinterHolder(final int index, final SearchPrinter searchPrinter) {
            mIndex = index;
            mSearchPrinter = searchPrinter;
        }

        /**
         * Start a search.
         *
         * @param coreCallback Callback to SearchCore
         */
        void startSearch(final Callback coreCallback) {
            mCallback = new SearchPrinter.Callback() {
                @Override
                public void onSearchResult(final Printer printer) {
                    coreCallback.onSearchResult(printer);
                }

                @Override
                public void onSearchComplete(final int result) {
                    // The caller is told of completion before mSearching is cleared, and the
                    // supervisor restarts this holder on its next poll once the flag is false.
                    coreCallback.onSearchComplete(mIndex, result);
                    synchronized (SearchPrinterHolder.this) {
                        mSearching = false;
                    }
                }
            };
            synchronized (SearchPrinterHolder.this) {
                mSearching = true;
            }
            final int ret = mSearchPrinter.startSearch(mCallback);
            synchronized (SearchPrinterHolder.this) {
                // Any return other than 0 clears the searching flag, so the supervisor retries
                // it about 200 ms later.
                if (ret != 0) {
                    mSearching = false;
                }
            }
        }

        /**
         * Stop a search.
         */
        void stopSearch() {
            mSearchPrinter.stopSearch();
        }

        /**
         * Whether a search is in progress.
         */
        synchronized boolean isSearching() {
            return mSearching;
        }
    }

    /**
     * Constructor.
     */
    public SearchCore() {
    }

    /**
     * Add the SearchPrinter.
     *
     * @param index         Index that the SearchPrinter has.
     * @param searchPrinter SearchPrinter
     */
    public void addModule(final int index, final SearchPrinter searchPrinter) {
        synchronized (mLock) {
            mHolders.add(new SearchPrinterHolder(index, searchPrinter));
        }
    }

    /**
     * Start a search.
     *
     * @param callback SearchCoreCallback
     */
    public void start(final Callback callback) {
        final List<SearchPrinterHolder> holders = new ArrayList<SearchPrinterHolder>();
        synchronized (mLock) {
            // Starting with no modules added throws instead of running a supervisor with nothing
            // to poll.
            if (mHolders.size() == 0) {
                throw new IllegalStateException();
            }
            // A second start while a run is active does nothing, and its callback is never used.
            if (mWorking) {
                return;
            }
            mWorking = true;
            mCanceled = false;
            // The run works on this copy, so modules added after start are not polled until the
            // next start, and polling never holds mLock.
            for (final SearchPrinterHolder holder : mHolders) {
                holders.add(holder);
            }
        }

        final HandlerThread supervisorThread = new HandlerThread(SEARCH_CORE_THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        supervisorThread.start();

        Looper looper = null;
        while ((looper = supervisorThread.getLooper()) == null) {
            // Wait a handler generating.
        }

        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                // Every holder that is not searching is started again on each 200 ms cycle, so
                // searches repeat until stop() is called.
                while (!mCanceled) {
                    for (final SearchPrinterHolder holder : holders) {
                        if (!holder.isSearching()) {
                            holder.startSearch(callback);
                        }
                    }
                    Util.sleep(POLLING_CYCLE_MILLISECOND);
                }
                // After cancellation every holder is told to stop, including ones whose search
                // already finished.
                for (final SearchPrinterHolder holder : holders) {
                    holder.stopSearch();
                }
                supervisorThread.quit();

                // mWorking is cleared only after all holders were stopped, so isWorking() stays
                // true and start() is refused until then.
                mWorking = false;
            }
        });
    }

    /**
     * Stop a search.
     */
    public void stop() {
        // Only a flag is set here; the supervisor notices it at its next check, up to one 200 ms
        // sleep later.
        mCanceled = true;
    }

    /**
     * Whether searching is started.
     *
     * @return True - Searching is working. False - Searching is not working.
     */
    public boolean isWorking() {
        return mWorking;
    }
}
