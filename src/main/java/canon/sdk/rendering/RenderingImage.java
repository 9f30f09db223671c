/*
 * Produces the image part files that SVG rendering draws for one print-item image, named by
 * identifier and sized to rect. Identifiers starting with "asis_" take their "_orig.png" file and
 * produce a single "_part_0" file, which is resized with bilinear scaling when rect's width or
 * height differs from the actual size and copied unchanged otherwise. Any other identifier is
 * first processed by IBWrapper.execFinal into a ".bmp" file. That bitmap is resized when needed
 * and then cut into the rectangles returned by SVG.splitRect, whose count depends on the device
 * RAM size.
 */
package canon.sdk.rendering;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Pair;

import canon.sdk.imageprocessing.IBWrapper;
import canon.sdk.rendering.resize.ResizeMethod;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class RenderingImage {
    public final String identifier;
    public final Rect rect;

    public RenderingImage(String identifier, Rect rect) {
        this.identifier = identifier;
        this.rect = rect;
    }

    /**
     * SplitしたBMPを生成する。SVGに描画するパーツを切り出す。
     *
     * 以下のファイルが出力される
     *  縦分割しない場合[画像ID]_part_0
     *  縦分割する場合  [画像ID]_part_0 [画像ID]_part_1 …
     *
     * @param activity
     * @throws CAPException
     * @throws IOException
     */
    public void create(Activity activity) throws CAPException, IOException {
        // An empty identifier makes create return at once, with no files written and no exception.
        if (identifier.isEmpty()) {
            return;
        }

        if (identifier.startsWith("asis_")) {
            URL imageURL = PrintImage.calculateImageURLWithIdentifier(identifier, activity); // プリントアイテムの画像ファイルURLを取得
            File origImg        = new File(imageURL.getPath() + "_orig.png"); // 加工前の画像
            File partImg        = new File(imageURL.getPath() + "_part_0");

            // サイズ取得
            // 画像サイズはファイル保存(params_tmp.xml)し、JNI側から取得する
            if (rect.width != rect.actualWidth || rect.height != rect.actualHeight) {
                // リサイズ必要
                // 縮小は bilinear 補間固定
                Bitmap bmp = FileUtil.getBitmap(origImg);
                // The target size is always rect.width x rect.height. For example, an actual size
                // of 4000x3000 with a rect of 2000x1500 gives a part file at half size.
                Pair<Integer, Integer> size = new Pair<>(rect.width, rect.height); // 縮小後の画像サイズ
                ResizeMethod resize = new ResizeMethod();
                resize.setMethod("Bilinear");
                Bitmap resizedBmp = resize.resize(bmp, size);
                FileUtil.saveBitmapToPNG(resizedBmp, partImg, activity);
                bmp.recycle();
            }
            else {
                // リサイズ必要なし
                FileUtil.copyFile(origImg, partImg);
            }

            // This runs in both the resize and the copy case, after the part file exists. The size
            // written is rect's, not the original image's.
            SVG.saveImageParams(FileUtil.getImageFilesDir(activity).getAbsolutePath(), identifier, "params_tmp.xml", rect.width, rect.height);
        }
        else  {
            // 画像加工(BMPに変換する)
            new IBWrapper(activity).execFinal(identifier);

            // This path exists only after execFinal has run, so the order of these two steps must
            // stay as it is.
            String imgFilePath = PrintImage.calculateImageURLWithIdentifier(identifier, activity).getPath() + ".bmp"; // プリントアイテムの画像ファイルパスを取得
            Bitmap bmp = FileUtil.getBitmap(new File(imgFilePath));

            // split the target rect according to the available RAM
            RectF[] splits = SVG.splitRect(0, 0, rect.width, rect.height, CgapUtil.getRAMSize());

            // The split rectangles are computed in target coordinates, rect.width x rect.height.
            // These match the resized bitmap, and when no resize happens they match the original
            // bitmap because the two sizes are equal.
            if (rect.width != rect.actualWidth || rect.height != rect.actualHeight) {
                // resize is required case
                Pair<Integer, Integer> dstSize = new Pair<>(rect.width, rect.height);
                ResizeMethod resize = new ResizeMethod();
                resize.setMethod("Bilinear");
                PerformanceLogger.getInstance().lap("resize     id:" + identifier + " " + bmp.getWidth() + " x " + bmp.getHeight() + " (" + bmp.getWidth() * bmp.getHeight() + "px) -> " +
                        rect.width + "x" + rect.height + "(" + rect.width * rect.height + "pixel) start");
                Bitmap resizeBmp = resize.resize(bmp, dstSize);

                PerformanceLogger.getInstance().lap("resize     id:" + identifier + " end");

                // prepare parameter for svgRenderer
                SVG.saveImageParams(FileUtil.getImageFilesDir(activity).getAbsolutePath(), identifier, "params_tmp.xml", dstSize.first, dstSize.second);

                PerformanceLogger.getInstance().lap("splitImage id:" + identifier + " splitNum:" + splits.length + " start");
                // The resized bitmap is split here, not bmp, so the pieces match the rectangles
                // computed from rect.
                ImageSplitter.splitImage(resizeBmp, splits, identifier, activity);
                PerformanceLogger.getInstance().lap("splitImage id:" + identifier + " end");
                // resizeBmp is recycled here, and bmp is recycled below on both branches.
                resizeBmp.recycle();
            }
            else {
                // In this branch params_tmp.xml is not written, unlike the resize branch.
                PerformanceLogger.getInstance().lap("no resize  id:" + identifier + " " + bmp.getWidth() + " x " + bmp.getHeight() + " (" + bmp.getWidth() * bmp.getHeight() + "pixel)");

                PerformanceLogger.getInstance().lap("splitImage id:" + identifier + " splitNum:" + splits.length + " start");
                ImageSplitter.splitImage(bmp, splits, identifier, activity);
                PerformanceLogger.getInstance().lap("splitImage id:" + identifier + " end");
            }

            bmp.recycle();
        }
    }

}
