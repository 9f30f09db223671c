package jp.co.fenrovex.bsd.ad.sdk.core.clss;

/**
 * Thrown when a CLSS command cannot be made or a reply cannot be read, and when a native parser
 * is missing or fails. A code, when given, is the parser's result and is kept in the message.
 */
public class CLSS_Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public CLSS_Exception() {
        super();
    }

    public CLSS_Exception(String message) {
        super(message);
    }

    public CLSS_Exception(String message, int code) {
        super(message + " (" + code + ")");
    }
}
