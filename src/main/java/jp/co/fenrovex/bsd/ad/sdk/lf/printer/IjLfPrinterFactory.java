/*
 * Turns a generic IjPrinter into an IjLfPrinter through a single eagerly built instance that
 * serves as an IjPrinterFactory.Factory. The conversion returns null when the model supports JPEG
 * direct, when that check throws, or when capability parsing fails.
 */
package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSUtility;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterFactory;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterUtil;

public class IjLfPrinterFactory implements IjPrinterFactory.Factory {
    private static IjLfPrinterFactory sInstance = new IjLfPrinterFactory();

    private IjLfPrinterFactory() {
        // hide the target constructor and can take only getInstance function
    }

    public static IjLfPrinterFactory getInstance() {
        return sInstance;
    }

    /**
     * Copies the source printer's fields into a new IjLfPrinter before calling parseCapabilities,
     * so parsing sees the model data. Only a result of 0 returns the new printer.
     */
    @Override
    public IjPrinter create(IjPrinter printer) {
        try {
            if (CLSSUtility.isSupportJpegDirect(printer.getModelName())) {
                Mes.d("Jpeg Drict is not support!!");
                return null;
            }
        } catch (CLSS_Exception e) {
            Mes.e("isSupportJpegDirect Error");
            return null;
        }

        final IjLfPrinter lfPrinter = new IjLfPrinter();
        PrinterUtil.copyFields(printer, lfPrinter);

        if (0 == lfPrinter.parseCapabilities()) {
            return lfPrinter;
        }

        return null;
    }

    @Override
    public IjPrinter create(int printerType) {
        // Only printer type 3 yields a new, empty IjLfPrinter; any other type returns null.
        if (3 == printerType) {
            return new IjLfPrinter();
        } else {
            return null;
        }
    }
}
