/*
 * Times a sequence of steps by wall clock and writes the timings to the debug log. Callers use the
 * shared instance and call start, then lap any number of times, then stop, then report. Start
 * creates the lap lists; lap, stop and report check those lists to decide whether timing has
 * begun.
 */
package canon.sdk.rendering;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StopWatchLogger {
    private final static String TAG = StopWatchLogger.class.getCanonicalName();

    private long mStartTime;
    private long mEndTime;
    private String mStartMessage;
    private String mEndMessage;
    private List<Long> mLapTimes;
    private List<String> mLapMessages;

    private static StopWatchLogger sInstance;

    /**
     * Creates the one shared instance on first use; synchronized so that concurrent first calls
     * cannot create two instances.
     */
    static synchronized StopWatchLogger getInstance() {
        if (sInstance == null) {
            sInstance = new StopWatchLogger();
        }

        return sInstance;
    }

    public void start(final String startMessage) {
        // New lists on each start drop the laps of an earlier run, so the same instance can time
        // repeated runs.
        mLapTimes = new ArrayList<>();
        mLapMessages = new ArrayList<>();

        mStartTime = System.currentTimeMillis();
        mStartMessage = startMessage;
    }

    public void lap(final String lapMessage) {
        if (mLapTimes != null && mLapMessages != null) {
            mLapTimes.add(System.currentTimeMillis());
            mLapMessages.add(lapMessage);
        } else {
            SDKCustomLog.d(TAG, "StopWatchLogger is not started.");
        }
    }

    public void stop(final String endMessage) {
        if (mLapTimes != null && mLapMessages != null) {
            // Report reads mEndTime, so it expects stop to have been called; otherwise the total
            // uses the previous end time, or 0 before any stop.
            mEndTime = System.currentTimeMillis();
            mEndMessage = endMessage;
        } else {
            SDKCustomLog.d(TAG, "StopWatchLogger is not started.");
        }
    }

    public void report() {
        if (mLapTimes != null && mLapMessages != null) {
            SDKCustomLog.d(TAG, String.format(Locale.US, "[CAP]   Total: %dms: %s - %s",
                    mEndTime - mStartTime, mStartMessage, mEndMessage));
            // Each lap shows its gap from the previous lap, then its offset from start; start 1000
            // with laps 1200 and 1500 prints 200ms(200ms), then 300ms(500ms).
            long beforeTime = mStartTime;
            for (int i = 0; i < mLapTimes.size(); i++) {
                long lapTime = mLapTimes.get(i);
                SDKCustomLog.d(TAG, String.format(Locale.US,
                        "[CAP] lap[%2d]: %dms(%dms): %s",
                        i, lapTime - beforeTime, lapTime - mStartTime, mLapMessages.get(i)));
                beforeTime = lapTime;
            }
        } else {
            SDKCustomLog.d(TAG, "StopWatchLogger is not started.");
        }
    }
}
