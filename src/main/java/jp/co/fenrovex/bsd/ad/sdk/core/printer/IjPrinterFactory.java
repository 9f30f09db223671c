/*
 * Keeps an ordered list of registered printer factories. Each createIjPrinter overload asks them
 * in registration order and returns the first non-null printer. It returns null when no factory is
 * registered or none can build one.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import java.util.ArrayList;
import java.util.List;

/**
 * Inkjet printer factory.
 */
public class IjPrinterFactory
{
	private static List<Factory> sIjPrinterFactoryList = new ArrayList<>();

	public interface Factory
	{
		IjPrinter create(IjPrinter ijPrinter);

		IjPrinter create(int function);
	}

	private IjPrinterFactory()
	{
	}

	public static void addIjPrinterFactory(Factory factory)
	{
		// Duplicates are allowed; a factory added twice is asked twice. The list is never cleared.
		sIjPrinterFactoryList.add(factory);
	}

	public static IjPrinter createIjPrinter(IjPrinter ijPrinter)
	{
		for(Factory f : sIjPrinterFactoryList)
		{
			IjPrinter ijprinter = f.create(ijPrinter);
			if(ijprinter != null)
			{
				return ijprinter;
			}
		}
		return null;
	}

	public static IjPrinter createIjPrinter(int function)
	{
		for(Factory f : sIjPrinterFactoryList)
		{
			IjPrinter ijPrinter = f.create(function);
			if(ijPrinter != null)
			{
				return ijPrinter;
			}
		}
		return null;
	}
}
