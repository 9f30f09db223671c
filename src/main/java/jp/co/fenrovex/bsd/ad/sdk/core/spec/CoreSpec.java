/*
 * Holds constants shared by the SDK core: a version number, the UTF-8 charset, sequential integer
 * codes 0 through 15 for kinds of print setting, and a default copy count of one.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.spec;

import java.nio.charset.Charset;

/**
 * Various information of sdk core.
 */
public class CoreSpec {

    public static final int SDK_VERSION = 36200;

    /**
     * Looked up once at class load; UTF-8 must be supported by every Java platform, so this lookup
     * cannot fail.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    public static final int TYPE_SIZE = 0;

    public static final int TYPE_MEDIA = 1;

    public static final int TYPE_BORDER = 2;

    public static final int TYPE_COLOR = 3;

    public static final int TYPE_DUPLEX = 4;

    public static final int TYPE_AUTOSETTING = 5;

    public static final int TYPE_COPY = 6;

    public static final int TYPE_MEDIA_PANEL = 7;

    public static final int TYPE_ROLL_FIT = 8;

    public static final int TYPE_INPUT_BIN = 9;

    public static final int TYPE_ACTUAL_SIZE = 10;

    public static final int TYPE_IMAGE_CORRECTION = 11;

    public static final int TYPE_SHARPNESS = 12;

    public static final int TYPE_PRINTSCALING = 13;

    public static final int TYPE_BORDERLESS_EXTENSION = 14;

    /**
     * Continues the TYPE_ numbering despite its different prefix, so 15 must stay distinct from
     * those codes.
     */
    public static final int SETTING_TYPE_NUP = 15;

    public static final int DEFAULT_COPIES = 1;
}
