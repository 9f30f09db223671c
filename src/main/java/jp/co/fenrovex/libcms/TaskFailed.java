/*
 * Checked exception that carries the LibCMS.ErrorInfo which LibCMSImpl passes to a callback's
 * error(). Its info comes either from an explicit code and description or from a wrapped
 * Throwable.
 */
package jp.co.fenrovex.libcms;

import java.net.SocketTimeoutException;

/**
 * タスクが実行失敗した場合に利用する例外クラス。
 */
class TaskFailed extends Exception {

    /** エラー情報 */
    private LibCMS.ErrorInfo errorinfo;

    /**
     * エラー情報取得
     *
     * @return エラー情報
     */
    LibCMS.ErrorInfo getErrorinfo() {
        return errorinfo;
    }

    /**
     * コンストラクタ エラーコードと説明文のエラー情報を作成。
     *
     * @param errorcode エラーコード
     * @param description エラー説明
     */
    TaskFailed(int errorcode, String description) {
        // No cause or message is set on the exception itself; the details live only in errorinfo.
        errorinfo = new LibCMS.ErrorInfo(errorcode, description);
    }

    /**
     * コンストラクタThrowableからエラー情報を作成。
     *
     * @param e エラー情報のもととなるThrowable
     */
    TaskFailed(Throwable e) {
        super(e);
        // Socket timeouts, including subclasses, map to 1004 and all other causes to 1099, with
        // the cause's message (possibly null) as description.
        if (e instanceof SocketTimeoutException) {
            errorinfo = new LibCMS.ErrorInfo(1004, e.getMessage());
        } else {
            errorinfo = new LibCMS.ErrorInfo(1099, e.getMessage());
        }
    }

    /**
     * エラーコード、説明文字列を返す。
     *
     * @return TaskFailedの文字列表現
     */
    public String toString() {
        // For example, code 1004 with description "x" gives "error code=1004, description=x".
        return "error code=" + errorinfo.getErrorCode() + ", " +
                "description=" + errorinfo.getErrorDescription();
    }

}
