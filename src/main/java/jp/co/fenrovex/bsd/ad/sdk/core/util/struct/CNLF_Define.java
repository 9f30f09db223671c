package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * Constants of the CNLF layout calculation.
 */
public class CNLF_Define {

    /**
     * Paper size types of CNLFPrintsettings.paperSizeType. MAX is the unset value.
     */
    public static final int CNLF_PAPERSIZE_TYPE_FIXED = 0;
    public static final int CNLF_PAPERSIZE_TYPE_ROLLFIT = 1;
    public static final int CNLF_PAPERSIZE_TYPE_ACTUAL = 2;
    public static final int CNLF_PAPERSIZE_TYPE_MAX = 3;
}
