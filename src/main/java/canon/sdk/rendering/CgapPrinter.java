/*
 * Holds a printer object and whether it is registered. createCgapPrinter overwrites both on this
 * instance and returns it, so the call can be chained.
 */
package canon.sdk.rendering;

import jp.co.fenrovex.bsd.ad.sdk.cs.printer.IjCsPrinter;

public class CgapPrinter
{
    private IjCsPrinter printer;
    private boolean isRegistered;

    public void CgapPrinter()
    {
        isRegistered = false;
        printer = new IjCsPrinter();
    }

    public CgapPrinter createCgapPrinter(IjCsPrinter Printer, boolean registered)
    {
        printer = Printer;
        isRegistered = registered;
        return this;
    }

    public void setPrinter(IjCsPrinter Printer)
    {
        printer = Printer;
    }

    public IjCsPrinter getPrinter()
    {
        return printer;
    }

    public void setIsRegistered(boolean isregistered)
    {
        isRegistered = isregistered;
    }

    public boolean getIsRegistered()
    {
        return isRegistered;
    }
}
