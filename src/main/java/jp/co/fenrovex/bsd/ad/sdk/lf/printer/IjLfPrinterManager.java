package jp.co.fenrovex.bsd.ad.sdk.lf.printer;

import android.content.Context;
import android.content.SharedPreferences;

import welraria.Printer;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.PrinterManager;
import jp.co.fenrovex.bsd.ad.sdk.core.util.PrinterPreferencesUtil;

/**
 * This class provides some functions to store/restore information of IjLfPrinter to/from
 * SharedPreference.
 */
public class IjLfPrinterManager extends PrinterManager {
    private static final String PREF_PRINTER_TMP = "printerv4_tmp";
    /**
     * Each getSelectedPrinter(boolean) call sets this, and savePrinter(Printer) reuses it. A save
     * therefore goes to the same store, temporary or permanent, as the most recent read.
     */
    private boolean mIsTemporary = false;

    public IjLfPrinterManager(Context context) {
        super(context);
    }

    /**
     * Obtain the printer selected by user. If there are no printer selected by code, return null.
     *
     * @param isTemporary true for temporary settings, false for permanent settings.
     *
     * @return If there are no printer selected by user, return null
     */
    public IjLfPrinter getSelectedPrinter(boolean isTemporary) {
        mIsTemporary = isTemporary;
        IjLfPrinter printer = null;

        // Permanent path: returns null when nothing is selected, and throws a RuntimeException
        // when the selected printer is not an IjLfPrinter.
        if (!isTemporary) {
            Printer original = super.getSelectedPrinter();
            if (original != null && !(original instanceof IjLfPrinter)) {
                throw new RuntimeException(
                        "Do not call this function if you are not sure that selected printer is an IJ printer");
            }

            if (original instanceof IjLfPrinter) {
                printer = (IjLfPrinter)original;
            } else {
                printer = null;
            }
        } else {
            // The temporary path never returns null. It always builds a fresh printer and loads
            // whatever the temporary preferences file holds.
            printer = new IjLfPrinter();
            printer.load(mContext.getSharedPreferences(PREF_PRINTER_TMP, Context.MODE_PRIVATE));
        }

        return printer;
    }

    /**
     * Obtain the printer selected by user. If there are no printer selected by code, return null.
     *
     * @return If there are no printer selected by user, return null
     */
    @Override
    public IjLfPrinter getSelectedPrinter() {
        return getSelectedPrinter(false);
    }

    /**
     * Save the specified printer. If the input printer instance are selected again, the input
     * printer settings are reflected
     *
     * If a printer had been selected before, the new printer overwrites the printer stored before
     *
     * @param printer
     *            The printer instance to be stored
     * @param isTemporary true for temporary settings, false for permanent settings.
     *
     * @throws IllegalArgumentException if param printer is null.
     */
    public void savePrinter(IjLfPrinter printer, boolean isTemporary) {
        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }

        if (isTemporary) {
            SharedPreferences pref = mContext
                    .getSharedPreferences(PREF_PRINTER_TMP, Context.MODE_PRIVATE);

            printer.save(pref);
        } else {
            super.savePrinter(printer);
        }
    }

    /**
     * Save the specified printer. If the input printer instance are selected again, the input
     * printer settings are reflected
     *
     * If a printer had been selected before, the new printer overwrites the printer stored before
     *
     * @param printer
     *            The printer instance to be stored.
     */
    @Override
    public void savePrinter(Printer printer) {
        // A null printer, or one that is not an IjLfPrinter, becomes null here and so ends in
        // IllegalArgumentException.
        savePrinter((printer instanceof IjLfPrinter) ? (IjLfPrinter)printer : null, mIsTemporary);
    }

    /**
     * Save the function settings temporarily.
     *
     * @param printer
     *            The printer instance to be stored
     */
    public void saveFunctionSettingsTemporarily(IjLfPrinter printer) {
        if (printer == null) {
            throw new IllegalArgumentException("printer instance cannot be null");
        }

        SharedPreferences pref = mContext
                .getSharedPreferences(PREF_PRINTER_TMP, Context.MODE_PRIVATE);

        // The function settings are written from the given printer into the temporary
        // preferences file.
        PrinterPreferencesUtil.saveFunctionSettings(pref, printer);
    }
}
