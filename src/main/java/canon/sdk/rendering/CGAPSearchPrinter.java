/*
 * Runs a printer search on the local network and blocks the calling thread until it ends. start()
 * builds two worker threads, BJNP and SNMP, that share one callback: found printers go straight to
 * the caller, and completions are counted under the static sLock so the caller's onSearchComplete
 * fires once, when every worker has reported. Meanwhile the calling thread polls every 100 ms
 * until all workers are marked completed, Wi-Fi turns off, or iteration fails. A power lock is
 * held during this wait. stop() cancels workers only while the shared sWorking flag is set.
 */
package canon.sdk.rendering;

import android.content.Context;
import android.os.RemoteException;

import welraria.Printer;
import welraria.SearchPrinter;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import jp.co.fenrovex.bsd.ad.sdk.core.search.BjnpSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.search.SnmpSearch;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PowerControllerSingleton;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

public class CGAPSearchPrinter
{
    private static final int MONITORING_CYCLE_MILLISECONDS = 100;

    /**
     * sLock and sWorking are static, so every instance shares them. A start() call while any
     * search is running cancels the current workers before new ones are built.
     */
    private static final Object sLock = new Object();
    private static boolean sWorking = false;

    private List<WorkerThread> mWorkers = new ArrayList<WorkerThread>();
    /**
     * Counts onSearchComplete reports from the workers. It is compared with mWorkers.size() to
     * decide when the caller is told that the whole search has finished.
     */
    private int mNumSearchComplete;

    public CGAPSearchPrinter()
    {

    }

    public void init()
    {
        // stop() returns at once unless a search is running, so calling init() while idle only
        // resets the list and the counter.
        stop();
        mWorkers.clear();
        mNumSearchComplete = 0;
    }

    public void start(Context context, final SearchPrinter.Callback callback) throws RemoteException
    {
        synchronized(sLock) {
            if (sWorking)
            {
                stop();
                mWorkers.clear();
                mNumSearchComplete = 0;
            }
            sWorking = true;

            Context applicationContext = context.getApplicationContext();

            // Completions arrive on both worker threads, so they are counted under sLock. Found
            // printers are passed on without locking.
            SearchPrinter.Callback workerCallback = new SearchPrinter.Callback()
            {
                @Override
                public void onSearchResult(Printer printer)
                {
                    callback.onSearchResult(printer);
                }

                @Override
                public void onSearchComplete(int resultCode)
                {
                    synchronized(sLock)
                    {
                        ++mNumSearchComplete;
                        // Example: with two workers, the first report makes the count 1 and is not
                        // passed on. The second makes it 2, so the caller gets that last worker's
                        // resultCode once. The list is then emptied, which the monitor loop below
                        // relies on.
                        if (mNumSearchComplete == mWorkers.size())
                        {
                            callback.onSearchComplete(resultCode);
                            mWorkers.clear();
                            mNumSearchComplete = 0;
                        }
                    }
                }
            };

            // Performs 2 searches, BJNP and SNMP
            mWorkers.add(new WorkerThread(applicationContext, workerCallback, WorkerThread.SEARCH_TARGET_BJNP));
            mWorkers.add(new WorkerThread(applicationContext, workerCallback, WorkerThread.SEARCH_TARGET_SNMP));
            mNumSearchComplete = 0;
        }

        PowerControllerSingleton.getInstance(context).lock();

        try {
            for (WorkerThread worker : mWorkers)
            {
                // A new worker starts with mCompleted false. cancel() stops its search and marks
                // it completed, and that is what lets the isCompleted check pass so start() runs
                // it. run() clears the flag again until startSearch returns.
                worker.cancel();
                if (worker.isCompleted())
                {
                    worker.start();
                }
            }

        } catch (ConcurrentModificationException e) {

            // Result codes -3 (list changed during iteration) and -4 (thread already started) go
            // straight to the caller. The monitor loop below still runs afterwards.
            callback.onSearchComplete(-3);

        } catch (IllegalThreadStateException e) {

            callback.onSearchComplete(-4);
        }

        // Monitor the progress and wait until all search complete.
        while (true)
        {
            // Each cycle checks Wi-Fi first. If it is off, the caller gets -5 and the workers are
            // cancelled.
            if (!CgapUtil.isWifiStateEnabled(context))
            {
                callback.onSearchComplete(-5);
                stop();
                break;
            }
            Util.sleep(MONITORING_CYCLE_MILLISECONDS);
            boolean allComplete = true;
            try
            {
                // Check if all search completed.
                synchronized(sLock)
                {
                    for (WorkerThread worker : mWorkers)
                    {
                        allComplete &= worker.isCompleted();
                    }
                }

                if (!allComplete)
                {
                    continue;
                }

                // The loop exits only when every flag is set and every completion has been
                // counted. Once the worker callback clears the list, the empty loop leaves
                // allComplete true and 0 < 0 is false, so the wait ends.
                if (mNumSearchComplete < mWorkers.size())
                {
                    continue;
                }

            } catch (ConcurrentModificationException e) {

                callback.onSearchComplete(-3);
                break;

            } catch (ArrayIndexOutOfBoundsException e) {

                callback.onSearchComplete(-4);
                break;
            }
            break;
        }

        mWorkers.clear();

        // Releases the power lock taken before the workers started. Clearing sWorking afterwards
        // makes stop() return immediately again.
        PowerControllerSingleton.getInstance(context).unlock();

        synchronized(sLock)
        {
            sWorking = false;
        }
    }

    public void stop()
    {
        synchronized(sLock)
        {
            if (!sWorking)
            {
                return;
            }
        }

        // Cancel the search.
        if (mWorkers != null)
        {
            try
            {
                for (WorkerThread worker : mWorkers)
                {
                    worker.cancel();
                }

            } catch (ConcurrentModificationException e) {
                // not need handle
            }
        }
    }

    private static class WorkerThread extends Thread
    {
        public static final int SEARCH_TARGET_BJNP = 1;
        public static final int SEARCH_TARGET_SNMP = 5;

        private SearchPrinter mSearch;
        private SearchPrinter.Callback mCallback;
        private boolean mCompleted;

        public WorkerThread(
                Context context, SearchPrinter.Callback callback, int searchTarget)
        {
            if (callback == null)
            {
                throw new IllegalArgumentException("callback cannot be null");
            }

            mSearch = null;
            switch (searchTarget)
            {
                case SEARCH_TARGET_BJNP:
                    // Both search kinds target the Wi-Fi broadcast address. Any other target
                    // throws, so a constructed worker always has a search object.
                    mSearch = new BjnpSearch(Util.getWifiBroadcastAddress(context));
                    break;

                case SEARCH_TARGET_SNMP:
                    mSearch = new SnmpSearch(Util.getWifiBroadcastAddress(context));
                    break;

                default:
                    throw new IllegalArgumentException("searchTarget is invalid");
            }

            mCallback = callback;
            mCompleted = false;
        }

        @Override
        public void run()
        {
            if (mSearch != null)
            {
                mCompleted = false;
                // A nonzero return sends result code 2 through the shared callback, which still
                // counts as one completion. mCompleted becomes true when run() ends, whatever the
                // outcome.
                if (mSearch.startSearch(mCallback) != 0)
                {
                    Mes.e("Failed to start search");
                    mCallback.onSearchComplete(2);
                }
            }
            mCompleted = true;
        }

        public void cancel()
        {
            if (mSearch != null)
            {
                mSearch.stopSearch();
                mCompleted = true;
            }
            else
            {
                mCompleted = false;
            }
        }

        public boolean isCompleted()
        {
            return mCompleted;
        }
    }
}
