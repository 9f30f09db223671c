package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * Layout computed by CNLFCalcLayoutInformation: print area, paper size and how the image is
 * placed. Widths and heights are long so that 4294967295 (not set) keeps its value.
 */
public class CNLFLayoutInformation {

    public long printAreaWidth = 4294967295L;
    public long printAreaHeight = 4294967295L;
    public long customPaperWidth = 4294967295L;
    public long customPaperHeight = 4294967295L;
    public int printAreaLeft = Integer.MAX_VALUE;
    public int printAreaTop = Integer.MAX_VALUE;
    public int paperSize = 65535;
    public int fitpage = 65535;
    public int paperOrient = 65535;
    public int rollfit = 65535;
    public int rotate = 65535;
}
