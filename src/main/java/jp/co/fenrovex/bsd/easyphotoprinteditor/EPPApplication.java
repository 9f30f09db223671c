/*
 * Application subclass acting as a process-wide registry. onCreate publishes the instance through
 * a static getter, and each shared helper is built lazily on first request with the application
 * context. The helper getters and clearCloudServiceList are synchronized on the application, so
 * concurrent first calls still build one object each.
 */
package jp.co.fenrovex.bsd.easyphotoprinteditor;

import android.app.Application;

import canon.easyphotoprinteditor.CMSConnect;
import canon.easyphotoprinteditor.CloudConnect;
import canon.easyphotoprinteditor.EPPLocale;
import canon.easyphotoprinteditor.EppDataManager;
import canon.easyphotoprinteditor.StoreRatingDialogHelper;

import com.google.firebase.analytics.FirebaseAnalytics;

public class EPPApplication extends Application {
	/**
	 * Null until onCreate runs, so getInstance returns null before then.
	 */
	private static EPPApplication mInstance;

	private CloudConnect mCloudConnect = null;
	private CMSConnect mCMSConnect = null;
	private EppDataManager mEppDataManager = null;
	private EPPLocale mLocale = null;
	private StoreRatingDialogHelper mStoreRatingDialogHelper = null;

	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Later calls return the same cached object.
	 */
	public synchronized CloudConnect getCloudConnectInstance() {
		if (mCloudConnect == null) {
			mCloudConnect = new CloudConnect(getApplicationContext());
		}
		return mCloudConnect;
	}

	public synchronized void clearCloudServiceList() {
		// Does nothing if the cloud connection was never requested, so clearing never creates one.
		if (mCloudConnect != null) {
			mCloudConnect.clearServiceList();
		}
	}

	public synchronized CMSConnect getCMSConnectInstance() {
		if (mCMSConnect == null) {
			mCMSConnect = new CMSConnect(getApplicationContext());
		}
		return mCMSConnect;
	}

	public synchronized EppDataManager getEppDataManagerInstance() {
		if (mEppDataManager == null) {
			mEppDataManager = new EppDataManager(getApplicationContext());
		}
		return mEppDataManager;
	}

	public synchronized EPPLocale getEPPLocaleInstance() {
		if (mLocale == null) {
			mLocale = new EPPLocale(getApplicationContext());
		}
		return mLocale;
	}

	public synchronized StoreRatingDialogHelper getStoreRatingDialogHelperInstance() {
		if (mStoreRatingDialogHelper == null) {
			mStoreRatingDialogHelper = new StoreRatingDialogHelper(getApplicationContext());
		}
		return mStoreRatingDialogHelper;
	}

	public static EPPApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set after super.onCreate so getInstance works for everything that runs after application
		// start.
		mInstance = this;

	}

	/**
	 * Cached after the first call and obtained with this application as the context.
	 */
	public FirebaseAnalytics getmFirebaseAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }
}
