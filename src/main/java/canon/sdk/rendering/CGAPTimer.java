/*
 * Start() reschedules a check on its Handler every delay ms. Once elapsed wall-clock time exceeds
 * msec, or Stop() has set the static cancel flag, it removes all pending handler callbacks and
 * stops the searcher.
 */
package canon.sdk.rendering;

import android.os.Handler;

public class CGAPTimer 
{
	static final String TAG = CGAPTimer.class.getSimpleName();

	private Handler mHandler = new Handler();
	private long mStartTime = 0;
	private static boolean mCancelFlg;
	
	public void CGAPTimer()
	{
		mStartTime = 0;
	}
	
	public void Start(final float msec, final long delay, final CGAPSearchPrinter searcher)
	{
		SDKCustomLog.d(TAG, "start timer");
		mStartTime = System.currentTimeMillis();
		mCancelFlg = false;
		mHandler.postDelayed(new Runnable()
		{
			public void run() 
			{
				// Example: with msec 5000 and delay 1000, the check near 5 s reschedules because
				// 5000 is not less than 5000. The check near 6 s stops the searcher.
				if ((msec < getElipseTime()) || mCancelFlg)
                {
                	SDKCustomLog.d(TAG, "end timer");
                	mHandler.removeCallbacksAndMessages(null);
                	searcher.stop();
                }
                else
                {
                	mHandler.postDelayed(this, delay);
                }
			}
		}, delay);
	}
	
	public void Stop()
	{
		mCancelFlg = true;
	}

	public float getElipseTime()
	{
		return System.currentTimeMillis() - mStartTime;
	}
}
