package canon.easyphotoprinteditor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background task of the app. doInBackground runs on a background executor; onPreExecute and
 * onPostExecute run on the main looper, also when the task is started from another thread (tasks
 * are started from Cordova's thread pool). execute runs the tasks one after another;
 * executeOnExecutor with THREAD_POOL_EXECUTOR runs them side by side. A cancelled task still
 * finishes through onPostExecute, which checks isCancelled.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    private static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r, "AsyncTask");
        t.setDaemon(true);
        return t;
    };
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool(DAEMON);
    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(DAEMON);
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled;
    private volatile boolean finished;
    private volatile Thread worker;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(Params... params) {
        executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    @SafeVarargs
    public final void executeOnExecutor(Executor executor, Params... params) {
        Runnable start = () -> {
            onPreExecute();
            executor.execute(() -> {
                worker = Thread.currentThread();
                Result result;
                try {
                    result = doInBackground(params);
                } finally {
                    worker = null;
                    finished = true;
                }
                MAIN_HANDLER.post(() -> onPostExecute(result));
            });
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            MAIN_HANDLER.post(start);
        }
    }

    /** Returns false when the task had already finished or was cancelled before. */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        if (cancelled || finished) {
            return false;
        }
        cancelled = true;
        Thread running = worker;
        if (mayInterruptIfRunning && running != null) {
            running.interrupt();
        }
        return true;
    }

    public final boolean isCancelled() {
        return cancelled;
    }
}
