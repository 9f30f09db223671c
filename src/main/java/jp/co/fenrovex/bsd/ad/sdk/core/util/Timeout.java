/*
 * Measures elapsed milliseconds from construction against a timeout, which defaults to 4000 ms.
 * The caller creates the object where timing should start, then polls isOver for a plain check.
 * over also restarts timing at the moment it reports expiry, so repeated calls act as a repeating
 * interval.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

/**
 * <pre>
 * 経過時間(msec)を計測するクラス
 * TimeoutクラスのnewはTimeoutを開始したい場所で行う。
 * SetTimeout()を使用していない場合のデフォルトはDEFAULT_TIMEOUT(4秒)である。
 * デフォルト以外のTimeout値を使いたい場合は、引数付きのコンストラクタを使用する。
 * </pre>
 */
public class Timeout {
    private static final long DEFAULT_TIMEOUT = 4000; // (msec)

    private long start;

    private long timeout;   // (msec)

    /**
     * コンストラクタ（初期値）
     */
    public Timeout() {
        start = System.currentTimeMillis();
        timeout = DEFAULT_TIMEOUT;
    }

    /**
     * コンストラクタ（Timeout値(msec)を指定する）
     */
    public Timeout(int time) {
        start = System.currentTimeMillis();
        timeout = time;
    }

    /**
     * TimeoutをtimeMillis(msec)に設定する。
     *
     * @param timeMillis timeout(msec)
     */
    public void SetTimeout(long timeMillis) {
        timeout = timeMillis;
        return;
    }

    /**
     * Timeoutまでの残り時間を返す。
     *
     * @return remain(msec)
     */
    public long getRemainingTime() {
        // Clamped to 0 once the deadline has passed. For example, start 1000, timeout 4000 and now
        // 5500 gives -500, which is returned as 0.
        long remaining = start + timeout - System.currentTimeMillis();
        if (remaining >= 0) {
            return remaining;
        }
        return 0;
    }

    /**
     * 経過時間を取得する.
     *
     * @return 経過時間(msec)
     */
    public long getElapsedTime() {
        long elasedTime = System.currentTimeMillis() - start;
        if (elasedTime >= 0) {
            return elasedTime;
        }
        return 0;
    }

    /**
     * TimeoutしたかどうかをチェックしTimeoutしている場合はTimeoutの再設定も行う。
     *
     * @return false to 正常
     * true  to 異常
     */
    public boolean over() {
        long current = System.currentTimeMillis();
        // The comparison is strict, so a call at exactly start + timeout still returns false.
        if (start + timeout < current) {
            // Restarting from now means the next true comes a full timeout later.
            start = current;
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Timeoutしたかどうかをチェックするのみ
     */
    public boolean isOver() {
        long current = System.currentTimeMillis();
        if (start + timeout < current) {
            return true;
        }
        else{
            return false;
        }
    }

}
