/*
 * Holds a single process-wide Factory that setFactory installs, and passes the MAC address from
 * createPrintServer to it. Until a factory is set, createPrintServer returns null.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import welraria.Printer;

public class PrintServerFactory
{
	private static Factory sFactory;

	public interface Factory
	{
		Printer create(String macAddress);
	}

	private PrintServerFactory()
	{
	}

	public static void setFactory(Factory factory)
	{
		// Replaces any earlier factory. Passing null makes createPrintServer return null again.
		sFactory = factory;
	}

	public static Printer createPrintServer(String macAddress)
	{
		return (sFactory == null) ? null : sFactory.create(macAddress);
	}
}
