package jp.co.fenrovex.oip.android.opal.ccsatp.apo.http;

/**
 * アップロード中断通知リスナー.
 */
public interface APOInterruptListener {

    /**
     * 処理が割り込まれたときに通知されます.
     */
    public void interruptOperation();

    /**
     * Requestが書き込み途中で中断されたときに通知されます.
     */
    public void shutdownOperation();

    /**
     * アップロード中断かどうかを提供します.
     *
     * @return  true=中断 / false=継続
     */
    public boolean isCancelled();
}
