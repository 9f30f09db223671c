package jp.co.fenrovex.bsd.ad.sdk.core.job;

/**
 * Base class for all job types.
 */
public abstract class Job {

	/** Job identifier. */
	final private int mJobId;

	/** Connect protocol. */
	private int mProtocol;

	/** IP address of target device */
	private String mIpAddress;

	/**
	 * Constructor.
	 * 
	 * @param jobId
	 *            a job identifier which should be unique.
	 */
	protected Job(int jobId) {
		// Fixed for the job's life. Uniqueness is up to the caller; nothing here checks it.
		mJobId = jobId;
	}

	/**
	 * get Job Id.
	 * 
	 * @return job Id
	 */
	public int getJobId() {
		return mJobId;
	}

	/**
	 * get protocol type.
	 * 
	 * @return protocol type
	 */
	public int getProtocol() {
		// Returns 0 until setProtocol is called.
		return mProtocol;
	}

	/**
	 * Sets a protocol type.
	 * 
	 * @param protocol
	 *            a protocol type
	 */
	public void setProtocol(int protocol) {
		mProtocol = protocol;
	}

	/**
	 * get target IP address.
	 * 
	 * @return a target IP address.
	 */
	public String getIpAddress() {
		// Returns null until setIpAddress is called. The string's format is never checked.
		return mIpAddress;
	}

	/**
	 * Sets an IP address of target device.
	 * 
	 * @param address
	 *            an IP address string.
	 */
	public void setIpAddress(String address) {
		mIpAddress = address;
	}

	/**
	 * get error code
	 * 
	 * @return error code
	 */
	public abstract int getErrorCode();

	/**
	 * get job status
	 * 
	 * @return job status
	 */
	public abstract int getStatus();
}
