/*
 * Runs as a foreground service that starts one cloud picking session through LibCCS and returns
 * the picked list to the app by local broadcast. onStartCommand reads "service" and "maxCount"
 * from the intent and starts a worker thread that calls getCloudDataListForGooglePhoto. That
 * method broadcasts the picker URL so a receiver can open it, then polls getContentsList on the
 * main looper until a callback releases a CountDownLatch. The worker then broadcasts the resulting
 * map, which may be null, and stops the service. A "STOP_SERVICE" start sets the volatile
 * shouldStop flag, and the polling callback checks it before each new poll. Error codes go out by
 * their own broadcast, which also stops the service.
 */
package canon.easyphotoprinteditor.imagepicker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import canon.easyphotoprinteditor.CloudConnect;
import canon.easyphotoprinteditor.EPPLog;
import canon.easyphotoprinteditor.EppDataManager;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import jp.co.fenrovex.bsd.easyphotoprinteditor.R;
import jp.co.fenrovex.libccs.LibCCS;

public class NetworkService extends Service {

    /**
     * Compared against the "status" value of each LibCCS response: "picking" schedules another
     * poll and "done" ends the session with that response as the result.
     */
    final String GET_CLOUD_DATA_LIST_STATUS_PICKING = "picking";
    final String GET_CLOUD_DATA_LIST_STATUS_DONE = "done";
    private static final int NOTIF_ID = 1;
    private static final String CHANNEL_ID = "NetworkServiceChannel";
    private static final String CHANNEL_NAME = "Network Service Channel";
    /**
     * Written in onStartCommand and read in the LibCCS callback, which need not run on the same
     * thread; volatile makes the write visible there.
     */
    private volatile boolean shouldStop = false;
    private static final int ERROR_CODE_GOOGLE_PHOTO_TIMEOUT = 40030099;
    private static final int ERROR_CODE_NOT_HAS_IMAGE = 40030672;
    private static final int ERROR_CODE_GOOGLE_PHOTO_POLLINTERVAL = 40030020;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before a notification that names CHANNEL_ID is built and shown by
        // startForeground.
        createNotificationChannel();

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Service Running")
                .setContentText("App is active in background")

                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        startForeground(NOTIF_ID, notification);
    }

    private void createNotificationChannel() {

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared on every start so that an earlier stop request cannot cancel a session started
        // later.
        shouldStop = false;

        // A stop request starts no work and cancels nothing at once: the running session sees the
        // flag at its next "picking" response and stops there.
        if ("STOP_SERVICE".equals(intent.getAction())) {
            shouldStop = true;
            return Service.START_NOT_STICKY;
        }

        String service = intent.getStringExtra("service");
        // Defaults to 0 when the extra is absent.
        int maxCount = intent.getIntExtra("maxCount", 0);

        // The wait must run off the main thread, because latch.await blocks and the follow-up
        // polls are posted to the main looper; waiting on the main thread would keep those polls
        // from ever running.
        new Thread(() -> {
            Map result = getCloudDataListForGooglePhoto(service, "", 1, maxCount);

            Intent broadcast = new Intent("canon.easyphotoprinteditor.ACTION_API_RESULT");
            // The map is null when no picker URL was returned, on a LibCCS error, on a stop
            // request, on a bad pollInterval, on an unknown status, or after an interrupt.
            broadcast.putExtra("result_data", (Serializable) result);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

            stopSelf();
        }).start();

        return Service.START_NOT_STICKY;
    }


    /**
     * Blocks the calling thread until the session ends and returns the stored response map.
     * parentId and pageNo are passed unchanged to every getContentsList call.
     */
    public Map getCloudDataListForGooglePhoto(String service, String parentId, int pageNo, int maxCount) {
        String url = CloudConnect.getInstance().getFilePicker(service, maxCount);

        // Without a URL no session is started and no latch wait happens.
        if (url == null) {
            return null;
        }

        // Sends the picker URL to a receiver that can open it, so the user can make a selection
        // while this method polls for the result.
        Intent intentTab = new Intent("canon.easyphotoprinteditor.ACTION_CUSTOM_TAB");
        intentTab.putExtra("url", url);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentTab);

        // Count 1, so whichever callback path fires first releases the waiting thread.
        final CountDownLatch latch = new CountDownLatch(1);

        LibCCS libccs = LibCCS.getInstance();
        int ccsPageCount = getResources().getInteger(R.integer.ccsPageCount);
        // One-element array so the anonymous callback can store a result in a local that must stay
        // effectively final.
        final Map[] sessionImageList = new Map[1];
        final LibCCS.GetContentsListCallback callback = new LibCCS.GetContentsListCallback() {
            @Override
            public void progress(int progress) {
                // Any progress report also ends the wait, with whatever this session's list holds
                // at that moment.
                latch.countDown();
            }

            @Override
            public void success (Map imageList) {
                String status = Objects.requireNonNull(imageList.get("status")).toString();
                if (status.equals(GET_CLOUD_DATA_LIST_STATUS_PICKING)) {
                    Object intervalObj = imageList.get("pollInterval");
                    int pollInterval;
                    try {
                        // String.valueOf accepts an Integer or a String; a missing value becomes
                        // "null", which fails to parse and takes the error path. The parsed value
                        // is used directly as milliseconds, so "5000" delays the next poll by 5000
                        // ms.
                        pollInterval = Integer.parseInt(String.valueOf(intervalObj));
                        if (pollInterval <= 0) {
                            notifyErrorCode(ERROR_CODE_GOOGLE_PHOTO_POLLINTERVAL);
                            latch.countDown();
                            return;
                        }
                    } catch (NumberFormatException e) {
                        notifyErrorCode(ERROR_CODE_GOOGLE_PHOTO_POLLINTERVAL);
                        latch.countDown();
                        return;
                    }
                    long delayInMillis = pollInterval;
                    // This is the only point where a stop request is honoured: between a "picking"
                    // response and the next poll.
                    if (shouldStop) {
                        stopSelf();
                        latch.countDown();
                        shouldStop = false;
                        return;
                    }
                    // The same callback is reused so that the next response lands back in this
                    // method and the same latch is counted down.
                    final LibCCS.GetContentsListCallback self = this;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            libccs.getContentsList(service, parentId, pageNo,
                                    ccsPageCount, self);
                        }
                    }, delayInMillis);
                } else if (status.equals(GET_CLOUD_DATA_LIST_STATUS_DONE)) {
                    // The "done" response is kept as the result even when it is empty, so the
                    // caller still receives a map.
                    sessionImageList[0] = imageList;
                    if(imageList.isEmpty()){
                        notifyErrorCode(ERROR_CODE_NOT_HAS_IMAGE);
                    }
                    latch.countDown();
                }else{
                    // Any status other than "picking" or "done" is reported with the timeout code,
                    // and the result stays null.
                    notifyErrorCode(ERROR_CODE_GOOGLE_PHOTO_TIMEOUT);
                    latch.countDown();
                }
            }

            /**
             * API失敗時に呼び出されます
             *
             * @param errorInfo エラー情報
             */
            @Override
            public void error(LibCCS.ErrorInfo errorInfo) {
                EPPLog.d("getCloudDataList error. " + errorInfo);
                String errorResultCode = "1022";
                // Pads the LibCCS code to four digits, so errorCode 12 becomes "0012".
                String errorLibccs = String.format("%04d", errorInfo.getErrorCode());
                EppDataManager.setErrorJson(errorResultCode, errorLibccs, "getCloudDataList error.");
                sessionImageList[0] = null;
                latch.countDown();
            }
        };
        libccs.getContentsList(service, parentId, pageNo,
                ccsPageCount, callback);
        try {
            EPPLog.d("wait getCloudDataList...");
            // Released by exactly one callback path. If the thread is interrupted, it returns the
            // current list of this session, which is usually null.
            latch.await();
        } catch (InterruptedException e) {
            //NOP
        }
        return sessionImageList[0];
    }

    /**
     * Shows an error dialog through a broadcast and stops the service; the worker thread still
     * runs until the latch is released and still sends its result broadcast.
     */
    private void notifyErrorCode(int errorCode) {
        Intent broadcastIntent = new Intent("canon.easyphotoprinteditor.ACTION_ERROR_DIALOG");
        broadcastIntent.putExtra("error_code",errorCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service when the app's task is removed.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }
}
