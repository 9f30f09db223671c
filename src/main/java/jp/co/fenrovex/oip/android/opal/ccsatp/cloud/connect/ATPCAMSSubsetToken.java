/*
 * Declares an empty public class with no fields or methods.
 */
package jp.co.fenrovex.oip.android.opal.ccsatp.cloud.connect;

public class ATPCAMSSubsetToken {
}
