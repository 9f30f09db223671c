package jp.co.fenrovex.bsd.ad.sdk.core.job;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for job factory.
 * 
 * Contains methods for job id generation.
 */
public abstract class JobFactory {
	/**
	 * This sJobId value is used to generate job ID. The first assigned ID is 1.
	 */
	private static AtomicInteger sJobId = new AtomicInteger();

	/** Incremental job ID value, this value is 1 by default. */
	private static final int INCREMENT_JOB_ID_VALUE = 1;

	private Context mContext;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            application context.
	 */
	public JobFactory(Context context) {
		// Checked here so that getContext never hands null to subclasses.
		if (context == null)
			throw new IllegalArgumentException("context cannot be null");
		mContext = context;
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * Get job id to distinguish a job.
	 * 
	 * @return a job identifier.
	 */
	protected int assignJobId() {
		// sJobId is static, so every factory instance draws from one counter. The atomic add keeps
		// ids distinct across threads. Counting from 0, the first id is 1. After Integer.MAX_VALUE
		// the ids wrap to negative values.
		return sJobId.addAndGet(INCREMENT_JOB_ID_VALUE);
	}

}
