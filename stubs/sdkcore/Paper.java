/*
 * Part of the stand-in for libsdk-core (the printer SDK's native library, which can't be had): its paper
 * table for the CNLF layout computations, in 1/100 mm, holding the two sizes the SDK's own code names (size 1
 * Letter for letter models' documents, size 4 A4 with its 300 margins in LfPrintJob's fallback).
 */
package sdkcore;

final class Paper {
    private Paper() {
    }

    /** {width, height} of a paper size in 1/100 mm, or null for one the table does not hold. */
    static long[] size(int paperSize) {
        switch (paperSize) {
            case 1: return new long[] {21590, 27940};
            case 4: return new long[] {21000, 29700};
            default: return null;
        }
    }

    static long pixels(long hundredthsOfMm, long dpi) {
        return hundredthsOfMm * dpi / 2540;
    }
}
