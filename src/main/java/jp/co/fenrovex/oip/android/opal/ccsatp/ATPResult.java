package jp.co.fenrovex.oip.android.opal.ccsatp;

import jp.co.fenrovex.oip.android.opal.ccsatp.error.ATPException;

/**
 * Result of an ATP call. Result code 0 is success; otherwise it is the status of the ATPException
 * that ended the call, the error code is the HTTP status of a server answer (0 when none came) and
 * the description says what went wrong.
 */
public class ATPResult {

    /** Result code (0 = success). */
    private final int _resultCode;
    /** HTTP status of a failed server answer. */
    private final int _errorCode;
    /** Error description. */
    private final String _errorDescription;

    /**
     * @param statusCode result code, 0 for success
     * @param errorCode HTTP status of a failed answer
     * @param errorDescription error description
     */
    public ATPResult(final int statusCode, final int errorCode, final String errorDescription) {
        _resultCode = statusCode;
        _errorCode = errorCode;
        _errorDescription = errorDescription;
    }

    /**
     * @param atpException the exception that ended the call
     */
    public ATPResult(final ATPException atpException) {
        // The three-argument ATPException keeps the server's description in its error code.
        this(atpException.getStatus(), atpException.getHttpStatusCode(),
                atpException.getErrorCode().isEmpty()
                        ? atpException.getMessage() : atpException.getErrorCode());
    }

    public int getResultCode() {
        return _resultCode;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorDescription() {
        return _errorDescription;
    }
}
