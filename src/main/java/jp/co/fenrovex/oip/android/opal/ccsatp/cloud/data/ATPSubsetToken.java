package jp.co.fenrovex.oip.android.opal.ccsatp.cloud.data;

/**
 * [INFO] Class for ATPSubsetToken
 *
 */
public class ATPSubsetToken {

    // [INFO] ATPSubsetToken Constructor
    public ATPSubsetToken() {
        // do nothing.
    }
}
