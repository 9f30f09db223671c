/*
 * Keeps one screen-dim wake lock for the app and reference-counts it, so overlapping printer jobs
 * share it. lock acquires the wake lock only when the count goes from 0 to 1, and unlock releases
 * it only when the count returns to 0. getInstance builds the single instance from the first
 * caller's context, and later contexts are ignored. Example: lock, lock, unlock leaves the wake
 * lock held with a count of 1.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Controller of power consumption for communication to a printer.
 */
public class PowerControllerSingleton {

    private static final String TAG = "sdk-core:power-controller";

    private static PowerControllerSingleton sInstance;

    private final PowerManager.WakeLock mWakeLock;

    /**
     * Number of lock calls not yet matched by unlock; both methods reset a negative value to 0.
     */
    private int mCounter;

    private PowerControllerSingleton(Context context) {
        final PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
    }

    public static synchronized PowerControllerSingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PowerControllerSingleton(context);
        }
        return sInstance;
    }

    /**
     * Start of processing
     */
    public synchronized void lock() {
        if (mCounter < 0) {
            Mes.e("reference counter should not be minus: " + mCounter);
            mCounter = 0;
        }
        if (mCounter == 0) {
            Mes.v(" acquires wake lock.");
            // There is only one instance, so sInstance.mWakeLock is this object's own wake lock.
            sInstance.mWakeLock.acquire();
        } else {
            Mes.v(" acquires wake lock (Acquired by other " + mCounter + " process(es)).");
        }
        ++mCounter;
    }

    /**
     * End of processing
     */
    public synchronized void unlock() {
        // An unlock with no matching lock drops the count to -1, resets it to 0, and then reaches
        // the release branch.
        --mCounter;
        if (mCounter < 0) {
            Mes.e("reference counter should not be minus: " + mCounter);
            mCounter = 0;
        }
        if (mCounter == 0) {
            Mes.v(" releases wake lock.");
            sInstance.mWakeLock.release();
        } else {
            Mes.v(" releases wake lock (Acquired by other " + mCounter + " process(es)).");
        }
    }
}
