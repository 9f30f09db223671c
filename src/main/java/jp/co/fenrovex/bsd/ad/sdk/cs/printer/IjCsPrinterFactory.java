package jp.co.fenrovex.bsd.ad.sdk.cs.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterUtil;

/**
 * Printer-specific factory class to create IJ printer.
 * (Implement the singleton pattern.)
 */
public class IjCsPrinterFactory implements IjPrinterFactory.Factory {

    /** Instance of the class. */
    private static IjCsPrinterFactory sInstance = new IjCsPrinterFactory();

    /** Private constructor. */
    private IjCsPrinterFactory() {
    }

    /** Get instance of the class.
     * @return the instance of the class
     */
    public static IjCsPrinterFactory getInstance() {
        // The instance is created once, when the class is loaded, so this never returns null.
        return sInstance;
    }

    @Override
    public IjPrinter create(final IjPrinter printer) {
        // Fields are copied onto a fresh object before capabilities are parsed, so parsing sees
        // the source printer's data. The source itself is not modified here.
        IjCsPrinter ijCsPrinter = new IjCsPrinter();
        PrinterUtil.copyFields(printer, ijCsPrinter);
        // Any nonzero parse result discards the new printer, so callers must handle a null return.
        if (ijCsPrinter.parseCapabilities() != 0) {
            return null;
        }
        return ijCsPrinter;
    }

    @Override
    public IjPrinter create(final int printerType) {
        // Only printer type 1 yields a printer. Any other type returns null rather than throwing.
        if (1 == printerType) {
            return new IjCsPrinter();
        }
        return null;
    }

}
