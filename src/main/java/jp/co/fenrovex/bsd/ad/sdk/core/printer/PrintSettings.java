package jp.co.fenrovex.bsd.ad.sdk.core.printer;

/**
 * Settings interface for printing.
 */
public interface PrintSettings
{
}
