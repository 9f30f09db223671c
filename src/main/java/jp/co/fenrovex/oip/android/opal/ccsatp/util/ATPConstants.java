package jp.co.fenrovex.oip.android.opal.ccsatp.util;

/**
 * ATP共通定数を定義します。
 *
 */
public final class ATPConstants {
    //***********************************************
    //   数値プリミティブ定数
    //***********************************************
    // 省略形を原則とする
    /** 数値プリミティブ定数：=（イコール） */
    public static final char EQUAL = 0x003D;
    /** 数値プリミティブ定数：&（アンパサンド） */
    public static final char AMPERSND = 0x0026;
    /** 数値プリミティブ定数：no-break space */
    public static final char NO_BRAKE_SPACE = 0x0020;
    //***********************************************

    /** UTF-8 */
    public static final String ENCODE_UTF_8 = "UTF-8";

    /** ハイフォン文字 */
    public static final String HYPHEN = "-";
}
