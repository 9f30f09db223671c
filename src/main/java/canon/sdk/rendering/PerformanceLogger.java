package canon.sdk.rendering;

import android.app.Activity;

import java.io.PrintWriter;
import java.util.List;

/**
 * Class holds log about performance and memory information for sdk cap inner time measurement.
 * Logging is disabled in this build, so all measurement methods do nothing.
 */
public class PerformanceLogger {

    private static final String TAG = PerformanceLogger.class.getName();

    /**
     * Created lazily inside the synchronized getInstance, so all threads share one instance.
     */
    private static       PerformanceLogger sInstance = null;

    private static final String PERFORMANCE_LOG_FILE_NAME = "performanceLog";
    /**
     * With these flags off, initialize, start, lap, stop and report have empty bodies. Callers pay
     * only for the synchronized calls.
     */
    private static final boolean PERFORMANCE_LOG_ENABLED = false;
    private static final boolean PERFORMANCE_LOG_GET_MEMORYINFO = false;
    private static final int PERFORMANCE_LOG_FLUSH_LINE = 0;

    private Activity mActivity = null;
    private List<Long>  mLapTimes;
    private List<MemoryInfo>  mlapMemoryInfos;

    private List<String> mLapMessages;
    private PrintWriter  mPrintWriter = null;
    private int  mFlushLineCount = 0;
    private int  mReportLine = 0;

    private int  mStartCount = 0;
    
    /**
     * Inner class, so each instance holds a reference to its PerformanceLogger.
     */
    private class MemoryInfo {

        long         freeMemory;
        int          totalPss;
        boolean      lowMemory;
    }

    /**
     * Return singleton instance of PerformanceLogger
     *
     * @return singleton instance of PerformanceLogger
     */
    public static synchronized PerformanceLogger getInstance() {

        if (sInstance == null) {

            sInstance = new PerformanceLogger();
        }

        return sInstance;
    }

    /**
     * Initialize PerformanceLogger with root activity.
     *
     * @param activity : Root activity of target application
     */
    public synchronized void initialize(Activity activity) {
    }

    /**
     * Start of a measurement set.
     *
     * @param message : current function name
     */
    public synchronized void start(String message) {
    }

    /**
     * Lap point of a measurement set.
     *
     * @param message : current function name
     */
    public synchronized void lap(String message) {
    }

    /**
     * Stop of a measurement set.
     *
     * @param message : current function name
     */
    public synchronized void stop(String message) {
    }

    /**
     * Get memory information.
     *
     * @return empty MemoryInfo
     */
    private MemoryInfo getMemoryInfo() {

        // Fields keep their defaults: freeMemory 0, totalPss 0, lowMemory false.
        return new MemoryInfo();
    }


    /**
     * Get system information.
     *
     * @return system information
     */
    private String getSystemInfo() {

        // Returns just a newline, with no system details.
        return "\n";
    }

    /**
     * Write measured values into log file.
     */
    private void report() {
    }
}
