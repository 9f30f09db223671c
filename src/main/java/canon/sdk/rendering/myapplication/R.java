package canon.sdk.rendering.myapplication;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131559438;

        private string() {
        }
    }
}
