/*
 * Captures a WebView page as a series of A4-proportioned JPEG files on a background thread and
 * reports progress and results to the caller's Handler as message codes. run() waits, then sends
 * Message_CAPTURE_WAIT so the Handler's owner calls setWebCapture(), which records a Picture and
 * wakes the worker through mIsDone. The worker then scrolls the view step by step through
 * mLocalHandler, asks for a second capture, and slices that picture into files written through the
 * ContentResolver. cancel() sets mIsStop and wakes any wait; after that, messages are suppressed
 * and the getters return null or zero.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.image;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.FileDefine;
import jp.co.fenrovex.bsd.ad.sdk.core.util.file.HandlingFile;

public class WebCaptureThread implements Runnable {
	// message
	public static final int Message_Error = -1;
	public static final int Message_Finish = 0;
	public static final int Message_Stop = 1;
	public static final int Message_CAPTURE_WAIT = 2;
	public static final int Message_Status = 3;
	
	// message param
	private static final long WEB_CHECK_TIME = 5000;
	private static final long WEB_CHECK_TIME2 = 2000;

	// status divide param
	private static final int RATIO_LOAD_SCROLL = 50;
	private static final int RATIO_CAPTURE = 5;
	
	// capture A4
	private static final int A4_WIDTH = 210;
	private static final int A4_HEIGHT = 297;
	
	// capture result
	private boolean mIsOk = false;
	private ArrayList<Uri> mUri = null;
	private String mMsg;
	public String MSG_APP_ERROR;

	private boolean mIsStop = false;
	private boolean mIsDone = false;

	// data
	private WebView mWebView = null;
	private Handler mHandler = null;
	private int mY = 0;
	private Picture mPic = null;
	private double mStatus = 0.0;
	private int mPageLength; // webpage height
	private int mViewHeight; // webview height

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so the
	 * scroll requests posted below run on that thread.
	 */
	private Handler mLocalHandler = new Handler();

	ContentResolver mCr;

	// wait thread synchronized param
	private long mWaitPass;
	private long mWaitStart;
	
	public WebCaptureThread(ContentResolver cr, WebView webView, Handler handler, String msg) {
		// When any argument is null, mIsOk stays false and run() reports Message_Error without
		// capturing.
		if (cr == null || webView == null || handler == null || msg == null) {
			return;
		}

		mCr = cr;
		mMsg = "";
		mWebView = webView;
		mHandler = handler;
		MSG_APP_ERROR = msg;
		
		mWaitPass = 0;
		mWaitStart = 0;

		mIsOk = true;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		if (!mIsOk) {
			Mes.e("");

			mMsg = MSG_APP_ERROR;
			this.sendEmptyMessage(Message_Error);
			return;
		}

		// time out
		try {
			// Waits up to 5000 ms. The remaining time is recomputed after each wake so that an
			// early wakeup does not shorten the pause, and cancel() ends it at once.
			synchronized (this) {
				mWaitStart = System.currentTimeMillis();
				
				while (!mIsStop) {
					mWaitPass = System.currentTimeMillis() - mWaitStart;
					
					if (mWaitPass >= WEB_CHECK_TIME) {
						break;
					}
					
					this.wait(WEB_CHECK_TIME - mWaitPass);
				}
			}
		} catch (InterruptedException e) {
			Mes.e("");
		}

		if (mIsStop) {
			this.sendEmptyMessage(Message_Stop);
			return;
		}

		// The wait below ends only when setWebCapture() sets mIsDone or cancel() sets mIsStop.
		this.sendEmptyMessage(Message_CAPTURE_WAIT);

		// set capture flag
		try {
			synchronized (this) {
				while (!mIsDone && !mIsStop) {
					this.wait();
				}

				// mIsDone is reset so that the second capture request blocks again.
				mIsDone = false;
			}
		} catch (InterruptedException e) {
		}

		if (mIsStop) {
			this.sendEmptyMessage(Message_Stop);
			return;
		}

		if (mPic == null) {
			this.sendEmptyMessage(Message_Error);
			return;
		}

		if (mPageLength > 0 && mViewHeight > 0) {
			// The first picture is used only to measure the page and view heights, so it is
			// dropped here.
			mPic = null;

			// Splits 50 percent over the page height in view heights, rounded up. For example,
			// page 2500 and view 1000 give 3499 / 1000 = 3, so each step adds about 16.67.
			final double ratio = RATIO_LOAD_SCROLL / (double) ((mPageLength + mViewHeight - 1) / mViewHeight);
			mY = mViewHeight;

			// scroll and wait
			while (mY < mPageLength) {
				if (mIsStop) {
					this.sendEmptyMessage(Message_Stop);
					return;
				}

				// Clamps the last step to the page bottom. With page 2500 and view 1000, mY is
				// 1000, then 2000 clamped to 1500, then 2500, which ends the loop.
				mY = Math.min(mY, mPageLength - mViewHeight);

				// The posted task reads mY through getScrollY() when it runs, not when it is
				// posted.
				mLocalHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							mWebView.scrollTo(0, getScrollY());
						} catch (Exception e) {
							Mes.e(e.toString());
						}
					}
				});

				// layer draw pending time
				try {
					synchronized (this) {
						mWaitStart = System.currentTimeMillis();
						
						while (!mIsStop) {
							mWaitPass = System.currentTimeMillis() - mWaitStart;
							
							if (mWaitPass >= WEB_CHECK_TIME2) {
								break;
							}
							
							this.wait(WEB_CHECK_TIME2 - mWaitPass);
						}
					}
				} catch (InterruptedException e) {
					Mes.e("");
				}

				set_Status(ratio);

				mY = mY + mViewHeight;
			}

			// set status
			mStatus = RATIO_LOAD_SCROLL;
			this.set_Status(0.0);

			// second capture
			this.sendEmptyMessage(Message_CAPTURE_WAIT);

			try {
				synchronized (this) {
					while (!mIsDone && !mIsStop) {
						this.wait();
					}

					mIsDone = false;
				}
			} catch (InterruptedException e) {
			}

			if (mIsStop) {
				this.sendEmptyMessage(Message_Stop);
				return;
			}

			mUri = make_capture();

			if (mUri == null) {
				this.sendEmptyMessage(Message_Error);
			} else {
				mStatus = 100.0;
				this.set_Status(0.0);

				this.sendEmptyMessage(Message_Finish);
			}
		} else {
			Mes.e("");

			mMsg = MSG_APP_ERROR;
			this.sendEmptyMessage(Message_Error);
		}
	}

	/**
	 * Forwards the code only while mHandler is set and cancel() has not been called.
	 */
	private void sendEmptyMessage(int what) {
		if (mHandler != null && !mIsStop) {
			mHandler.sendEmptyMessage(what);
		}
	}

	// manage image capture
	private ArrayList<Uri> make_capture() {
		final ArrayList<Uri> divideUri;
		
		if (mPic == null) {
			return null;
		}
		
		// An empty picture counts as a failure and sets the error message.
		if (mPic.getWidth() <= 0 || mPic.getHeight() <= 0) {
			Mes.e("");
			
			mMsg = MSG_APP_ERROR;
			return null;
		}

		// image divide
		this.set_Status((double) RATIO_CAPTURE);
		
		if (mIsStop) {
			mPic = null;
			return null;
		}
		
		divideUri = this.DivideImage(mPic, A4_WIDTH, A4_HEIGHT);

		if (divideUri.size() < 1) {
			Mes.e("");

			return null;
		}

		mPic = null;

		return divideUri;
	}

	// set webview
	public void setWebCapture() {
		mPic = null;
		mPageLength = 0;
		
		System.gc();

		try {
			mWebView.scrollTo(0, 0);

			mPic = mWebView.capturePicture();

			if (mPic == null) {
				throw new Exception();
			}
			mPageLength = mPic.getHeight();

			mViewHeight = mWebView.getHeight();
		} catch (Exception e) {
			Mes.e(e.toString());
			mMsg = MSG_APP_ERROR;

		} catch (java.lang.OutOfMemoryError e) {
			Mes.e("");
			
			System.gc();
			mMsg = MSG_APP_ERROR;

		} finally {
			try {
				synchronized (this) {
					mIsDone = true;
					this.notifyAll();
				}
			} catch(Exception e) {
				Mes.e(e.toString());
			}
		}
	}

	private ArrayList<Uri> DivideImage(Picture pic, int w, int h) {
		// Spreads the progress still remaining evenly over the slices.
		final int status = (int) (100.0 - mStatus);
		final ArrayList<Uri> uriList = new ArrayList<Uri>();

		OutputStream os = null;
		Bitmap canvasBitmap = null;

		uriList.clear();

		if (pic == null || w <= 0 || h <= 0) {
			Mes.e("");
			return uriList;
		}

		final int picW = pic.getWidth();
		final int picH = pic.getHeight();
		// Gives the slice height that keeps A4 proportions at the picture width. For example, picW
		// 1050 gives 1050 * 297 / 210 = 1485, and picH 4000 then makes 3 slices of 15 percent each
		// out of 45.
		final int drawHeight = (int) ((double) picW * h / w);
		
		int y = 0;
		int count;
		int stat;
		Uri pictUri;
		OutputStream oStream;
		boolean isOk = false;

		try {
			canvasBitmap = Bitmap.createBitmap(picW, drawHeight, Bitmap.Config.ARGB_8888);

			final Canvas canvas = new Canvas(canvasBitmap);

			count = (int) Math.ceil((double) picH / (double) drawHeight);

			stat = status / count;

			while(!mIsStop && y < picH) {
				canvas.drawColor(Color.WHITE);

				// Canvas translations accumulate, so each later slice shifts one more drawHeight
				// upward than the slice before it.
				if (y == 0) {
					canvas.translate(0, 0);
				} else {
					canvas.translate(0, -1 * drawHeight);
				}

				pic.draw(canvas);

				// ファイル書き込み
				pictUri = Uri.fromFile(new File(FileDefine.WORK_DIR + "/" + String.format("temp_%s", System.currentTimeMillis()) + ".jpg"));

				oStream = mCr.openOutputStream(pictUri);
				
				// When no stream is returned, the Uri is still added to the list.
				if (oStream != null) {
					isOk = false;
					try {
						canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 100, oStream);

						try {
							oStream.close();
						} catch (IOException e) {
							mMsg = MSG_APP_ERROR;
							Mes.e(e.toString());
						}

						isOk = true;
					} finally {
						// close the stream when compressing failed
						if (!isOk) {
							if (oStream != null) {
								try {
									oStream.close();
								} catch (IOException e) {
									mMsg = MSG_APP_ERROR;
									Mes.e(e.toString());
								}
							}
						}
					}
				}

				uriList.add(pictUri);

				set_Status(stat);

				y += drawHeight;
			}
		} catch (Exception e) {
			mMsg = MSG_APP_ERROR;
			Mes.e(e.toString());
		} catch (java.lang.OutOfMemoryError e) {
			mMsg = MSG_APP_ERROR;
			Mes.e(e.toString());
		} finally {
			if (canvasBitmap != null) {
				canvasBitmap.recycle();
			}

			// A non-empty mMsg (it starts as "") or a cancel deletes every written file and
			// empties the list, and make_capture() treats that as a failure.
			if (!(mMsg.equals("")) || mIsStop) {
				try {
					HandlingFile.delFiles(uriList, mCr);
				} catch(Exception e) {
					Mes.e(e.toString());
				}
				uriList.clear();
			}
		}

		return uriList;
	}

	/**
	 * Adds ratio to the running percentage, caps it at 100 and sends Message_Status. After
	 * cancel() it does nothing.
	 */
	private void set_Status(double ratio) {
		if (mIsStop) {
			return;
		}

		mStatus = mStatus + ratio;
		
		if (mStatus > 100.0) {
			mStatus = 100.0;
		}
		
		sendEmptyMessage(Message_Status);
	}

	// progress int
	public int get_Status() {
		// Returns 0 after cancel(); otherwise it returns the percentage truncated to an int.
		if (mIsStop) {
			return 0;
		}

		return (int) mStatus;
	}

	// capture cancel
	public void cancel() {
		try {
			synchronized (this) {
				this.mIsStop = true;
				this.notifyAll();
			}
		} catch(Exception e) {
			Mes.e(e.toString());
		}
	}

	// uri getter
	public ArrayList<Uri> getUriList() {
		// Returns null before a successful capture and after cancel().
		if (mIsStop) {
			return null;
		}

		return mUri;
	}

	// msg getter
	public String getMessage() {
		return mMsg;
	}

	// Y coord getter
	private int getScrollY() {
		if (mIsStop) {
			return 0;
		}

		return mY;
	}
}
