package jp.co.fenrovex.oip.android.opal.ccsatp.error;

import jp.co.fenrovex.oip.android.opal.ccsatp.logger.ATPLogger;

/**
 * A-ATP例外クラス.
 */
public class ATPException extends Exception {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 失敗したATP処理種別.
     */
    private int _status = 0;

    /**
     * HTTPエラーコード.<br>
     */
    private int _httpStatusCode = 0;

    /**
     * エラーコード.<br>
     */
    private String _errorCode = "";

    /**
     * エラーメッセージ.<br>
     */
    private String _errorMessage = "";

    /**
     * コンストラクタ.
     */
    private ATPException() {
        super();
    }

    /**
     * コンストラクタ.
     * 
     * @param errorCode エラーコード
     * @param message エラーメッセージ
     */
    public ATPException(final int errorCode, final String message) {
        super(message);

        _status = errorCode;
        // Every constructor writes a log entry as the object is built, so creating this exception
        // logs it even if it is never thrown. _status is set first so the log gets the same code.
        ATPLogger.printException(errorCode, this);
    }

    /**
     * コンストラクタ.
     * 
     * @param errorCode エラーコード
     * @param message エラーメッセージ
     * @param cause 発生したThrowable
     */
    public ATPException(final int errorCode, final String message, final Throwable cause) {
        super(message, cause);

        _status = errorCode;
        // Only this constructor hands the cause to the logger; the (int, Throwable) form logs
        // without it, though getCause() still returns it.
        ATPLogger.printException(errorCode, this, cause);
    }

    /**
     * コンストラクタ.
     *
     * @param errorCode エラーコード
     * @param cause 発生したThrowable
     */
    public ATPException(final int errorCode, final Throwable cause) {
        super(cause);

        _status = errorCode;
        ATPLogger.printException(errorCode, this);
    }

    /**
     * コンストラクタ.
     * 
     * @param errorCode エラーコード
     */
    public ATPException(final int errorCode) {
        // Goes through the no-argument super(), so getMessage() and getCause() both return null.
        this();

        _status = errorCode;
        ATPLogger.printException(errorCode, this);
    }

    /**
     * コンストラクタ.
     * 
     * @param errorCode エラーコード
     * @param httpStatusCode HTTPエラーコード
     * @param errorDescription エラー詳細
     */
    public ATPException(final int errorCode, final int httpStatusCode,
            final String errorDescription) {
        this();

        _status = errorCode;
        _httpStatusCode = httpStatusCode;

        // A null description leaves getErrorCode() returning the empty string, never null.
        if (errorDescription != null) {
            _errorCode = errorDescription;
        }

        ATPLogger.printException(errorCode, this);
    }

    /**
     * コンストラクタ.<br>
     * 
     * @param errorCode エラーコード
     * @param httpStatusCode HTTPエラーコード
     * @param errorDescription エラー詳細
     * @param errorMessage エラーメッセージ
     */
    public ATPException(final int errorCode, final int httpStatusCode,
            final String errorDescription, final String errorMessage) {
        this();

        _status = errorCode;
        _httpStatusCode = httpStatusCode;

        // Stored without a null check, so getErrorDescription() can return null here; it is not
        // passed to super, so getMessage() stays null.
        _errorMessage = errorMessage;

        if (errorDescription != null) {
            _errorCode = errorDescription;
        }

        ATPLogger.printException(errorCode, this);
    }

    /**
     * ステータス取得処理.
     * 
     * @return ステータス.
     */
    public int getStatus() {
        return this._status;
    }

    /**
     * HTTPステータスコード取得処理.
     * 
     * @return HTTPステータスコード.
     */
    public int getHttpStatusCode() {
        return this._httpStatusCode;
    }

    /**
     * エラーコード取得処理.
     * 
     * @return エラーコード.
     */
    public String getErrorCode() {
        return this._errorCode;
    }

    /**
     * エラー詳細取得処理.
     * 
     * @return エラー詳細.
     */
    public String getErrorDescription() {
        // Set only by the four-argument constructor; every other constructor leaves it as the
        // empty string.
        return this._errorMessage;
    }

}
