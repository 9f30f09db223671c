package jp.co.fenrovex.libcms;

/**
 * リソースクラス
 */
public final class R {

    /**
     * 文字列定義
     */
    public static final class string {
        /**
         * コンストラクタ
         */
        private string() {
        }

        public static int app_name = 0x7f0d040e;
    }

    /**
     * コンストラクタ
     */
    private R() {
    }

}
