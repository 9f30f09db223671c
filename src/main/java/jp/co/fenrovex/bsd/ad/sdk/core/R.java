package jp.co.fenrovex.bsd.ad.sdk.core;

/**
 * Dummy class for R.java.
 * (Only for documentation.)
 */
public final class R {
    private R() {
        /* Do nothing . */
    }
}
