package jp.co.fenrovex.bsd.ad.sdk.lf;

public final class R
{
    private R()
    {
    	// Do Nothing
    }
}
