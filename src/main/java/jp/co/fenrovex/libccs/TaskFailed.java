/*
 * Checked exception that carries a LibCCS.ErrorInfo code and description, built either directly or
 * from a caught throwable; toString reports those two values instead of the usual exception text.
 */
package jp.co.fenrovex.libccs;

import java.net.SocketTimeoutException;

/**
 * タスクの失敗を表すクラス
 */
class TaskFailed extends Exception {
    /** エラー情報 */
    private LibCCS.ErrorInfo errorinfo;

    /**
     * エラー情報を取得する
     * 
     * @return エラー情報
     */
    LibCCS.ErrorInfo getErrorinfo() {
        return errorinfo;
    }

    /**
     * TaskFailedを生成
     * 
     * @param errorCode
     *            エラーコード
     * @param errorDescription
     *            エラーメッセージ
     */
    TaskFailed(int errorCode, String errorDescription) {
        this.errorinfo = new LibCCS.ErrorInfo(errorCode, errorDescription);
    }

    /**
     * TaskFailedを生成
     * 
     * @param errorInfo
     *            エラー情報
     */
    TaskFailed(LibCCS.ErrorInfo errorInfo) {
        this.errorinfo = errorInfo;
    }

    /**
     * TaskFailedを生成
     * 
     * @param e
     *            例外
     */
    TaskFailed(Throwable e) {
        super(e);
        // Only this constructor keeps a cause; a socket timeout maps to code 1004 and anything
        // else to 1099, with the throwable's message, which may be null, as the description.
        if (e instanceof SocketTimeoutException) {
            this.errorinfo = new LibCCS.ErrorInfo(1004, e.getMessage());
        } else {
            this.errorinfo = new LibCCS.ErrorInfo(1099, e.getMessage());
        }
    }

    /**
     * 文字列化
     * 
     * @return エラー情報を文字列にしたもの
     */
    @Override
    public String toString() {
        return "error code=" + errorinfo.getErrorCode() + ", description=" + errorinfo.getErrorDescription();
    }
}
