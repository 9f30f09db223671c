package jp.co.fenrovex.bsd.ad.sdk.print;

// CHECKSTYLE:OFF
public final class R {
	private R() {}
}
// CHECKSTYLE:ON
