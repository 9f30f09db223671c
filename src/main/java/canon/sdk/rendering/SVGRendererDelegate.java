/*
 * Declares the four delegate hooks, all able to throw CAPException; the clients pick a BMP or JPEG
 * implementation by image type.
 */
package canon.sdk.rendering;

public interface SVGRendererDelegate {
    String[] preProcess(String svgPath) throws CAPException;
    void initPostProcess(String svgPath, Rect paperSize) throws CAPException;
    void postProcessForBlock(int numBands, int srcOffset, Rect imageSize, long index) throws CAPException;
    String finishPostProcess(boolean success) throws CAPException;
}
