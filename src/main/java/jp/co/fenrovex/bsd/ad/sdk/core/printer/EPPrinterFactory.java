/*
 * Holds a single process-wide Factory that setFactory installs, and passes createEPPrinter's ip,
 * model and job password straight to it. Until a factory is set, createEPPrinter returns null.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import welraria.Printer;

public class EPPrinterFactory
{
	private static Factory sFactory;

	public interface Factory
	{
		Printer create(String ip, String model, String jobPassword);
	}

	private EPPrinterFactory()
	{
	}

	public static void setFactory(Factory factory)
	{
		// Replaces any earlier factory. Passing null makes createEPPrinter return null again.
		sFactory = factory;
	}

	public static Printer createEPPrinter(String ip, String model, String jobPassword)
	{
		return (sFactory == null) ? null : sFactory.create(ip, model, jobPassword);
	}
}
