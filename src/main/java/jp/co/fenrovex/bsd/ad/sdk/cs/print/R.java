package jp.co.fenrovex.bsd.ad.sdk.cs.print;

public final class R {
    private R() {
    }
}
