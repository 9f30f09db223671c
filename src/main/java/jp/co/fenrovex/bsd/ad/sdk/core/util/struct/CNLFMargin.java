package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * Margins of a paper, in CLSS resolution units. 65535 means not set.
 */
public class CNLFMargin {

    public long leftMargin = 65535;
    public long rightMargin = 65535;
    public long topMargin = 65535;
    public long bottomMargin = 65535;

    /**
     * Callers hold margins as {top, left, bottom, right} and pass (m[0], m[2], m[3], m[1]), so the
     * order here is top, bottom, right, left.
     */
    public void set(long top, long bottom, long right, long left) {
        topMargin = top;
        bottomMargin = bottom;
        rightMargin = right;
        leftMargin = left;
    }
}
