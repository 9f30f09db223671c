package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * Printable area of a fixed paper size, filled by CNLFGetPrintAreaFixedSize.
 */
public class CNLFPrintareaSize {

    public long printAreaPixelWidth = 4294967295L;
    public long printAreaPixelHeight = 4294967295L;
}
