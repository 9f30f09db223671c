package jp.co.fenrovex.oip.android.opal.ccsatp.file;

/**
 * CCS ATP共通：固定内容を含むその他静的メンバ.
 */
public final class ATPFileConstants {

    /**
     * CCS ATP Info File Name.
     */
    public static final String FILE_NAME_MOBILE_ATP_INFO = "ccsAtpinfo_2.properties";

    /**
     * CCS Device Credential File Name.
     */
    public static final String FILE_NAME_DEVICE_CREDENTIAL =
            "ccsDeviceCredential_2.properties";

    /**
     * CCS ATP基本SD Card格納ディレクトリ.
     */
    public static final String DIRECTORY_BASIC =
            "mobileATP";

    /**
     * CCS Device Credential専用ファイル格納SD Card Directory名.
     */
    public static final String DIRECTORY_CREDENTIALS =
            DIRECTORY_BASIC + "/credentials";


}
