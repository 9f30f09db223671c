package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * What StartJob accepts, from the print capability. No value of it is read yet.
 */
public class CLSSStartJobCapabilityInfo {
}
