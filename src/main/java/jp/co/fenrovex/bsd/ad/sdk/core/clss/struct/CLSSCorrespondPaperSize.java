package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * The paper size that suits a paper type, filled by CLSSUtility.getCorrespondPaperSize. No value
 * of it is read yet.
 */
public class CLSSCorrespondPaperSize {
}
