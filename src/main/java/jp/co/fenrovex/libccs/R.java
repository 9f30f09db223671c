package jp.co.fenrovex.libccs;

// -----------------------------------------------------------------------------
/**
 *
 * リソースIDクラス.<br>
 * <br>
 *
 */
public final class R {
    private R() {
        // 何もしない
    }

    public static final class string {
        private string() {
            // 何もしない
        }
        public static int app_name = 2131559438;
    }
}
