/*
 * Holds one input bin's capability values, each field tagged with a SaveDevice key and, for the
 * ints, a default. The capability parser fills it through set, which overwrites every field at
 * once, and readers then take the values through the getters, which hand back the stored arrays
 * themselves.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

import jp.co.fenrovex.bsd.ad.sdk.core.annotation.SaveDevice;

/**
 * One input bin of the print capability: its bin number and ID, margins as {top, left, bottom,
 * right}, and the custom paper sizes it takes.
 */
public class CLSSInputbinInfo {

    /**
     * Each key carries the _clssib_ prefix, unlike the _clsspsi_, _clssmi_ and _clsspcm_ keys of
     * the sibling structs.
     */
    private static final String PREF_CLSSIB_INPUTBIN = "_clssib_inputbin";
    private static final String PREF_CLSSIB_INPUTBIN_ID = "_clssib_inputbin_id";
    private static final String PREF_CLSSIB_MARGIN_BORDER = "_clssib_margin_border";
    private static final String PREF_CLSSIB_MARGIN_BORDERLESS = "_clssib_margin_borderless";
    private static final String PREF_CLSSIB_CUSTOM_WIDTH = "_clssib_custom_width";
    private static final String PREF_CLSSIB_CUSTOM_HEIGHT = "_clssib_custom_height";
    private static final String PREF_CLSSIB_CUSTOM_HEIGHT_RECOMMENDED = "_clssib_custom_height_recommended";

    /**
     * defInt matches the field initializer, so the annotation's default and a fresh object agree
     * on 0xFFFF, the unset value.
     */
    @SaveDevice(key = PREF_CLSSIB_INPUTBIN, defInt = 0xFFFF)
    public int inputbin = 0xFFFF;
    @SaveDevice(key = PREF_CLSSIB_INPUTBIN_ID, defInt = 0xFFFF)
    public int inputbinid = 0xFFFF;
    /**
     * Bordered margins are long[] while the borderless ones are int[]; set takes each with the
     * same type.
     */
    @SaveDevice(key = PREF_CLSSIB_MARGIN_BORDER)
    private long[] margin_border;
    @SaveDevice(key = PREF_CLSSIB_MARGIN_BORDERLESS)
    private int[] margin_borderless;
    @SaveDevice(key = PREF_CLSSIB_CUSTOM_WIDTH)
    private long[] papersize_custom_width;
    @SaveDevice(key = PREF_CLSSIB_CUSTOM_HEIGHT)
    private long[] papersize_custom_height;
    @SaveDevice(key = PREF_CLSSIB_CUSTOM_HEIGHT_RECOMMENDED)
    private long[] papersize_custom_height_recommended;

    /**
     * Called by the capability parser in this order. The bin type is not kept.
     */
    public void set(int inputbin, int inputbinid, int binType, long[] margin_border,
                    long[] papersize_custom_width, int[] margin_borderless,
                    long[] papersize_custom_height, long[] papersize_custom_height_recommended) {
        // Arrays are stored by reference, not copied, and null stays null, so a later change to
        // the parser's arrays shows here too.
        this.inputbin = inputbin;
        this.inputbinid = inputbinid;
        this.margin_border = margin_border;
        this.papersize_custom_width = papersize_custom_width;
        this.margin_borderless = margin_borderless;
        this.papersize_custom_height = papersize_custom_height;
        this.papersize_custom_height_recommended = papersize_custom_height_recommended;
    }

    public int getInputbin() {
        return inputbin;
    }

    public int getInputbinid() {
        return inputbinid;
    }

    /**
     * Returns the stored array, so a caller writing into it changes this object; null until set
     * runs.
     */
    public long[] getMargin_border() {
        return margin_border;
    }

    public int[] getMargin_borderless() {
        return margin_borderless;
    }

    public long[] getPapersize_custom_width() {
        return papersize_custom_width;
    }

    public long[] getPapersize_custom_height() {
        return papersize_custom_height;
    }

    public long[] getPapersize_custom_height_recommended() {
        return papersize_custom_height_recommended;
    }
}
