/*
 * Holds a single process-wide Factory that setFactory installs, and delegates createIcpPrinter to
 * it. Until a factory is set, createIcpPrinter returns null.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import welraria.Printer;

public class IcpPrinterFactory
{
	private static Factory sFactory;

	public interface Factory
	{
		Printer create();
	}

	private IcpPrinterFactory()
	{
	}

	public static void setFactory(Factory factory)
	{
		sFactory = factory;
	}

	public static Printer createIcpPrinter()
	{
		return (sFactory == null) ? null : sFactory.create();
	}
}
