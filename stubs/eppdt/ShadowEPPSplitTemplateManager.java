/*
 * Stand-in for splitPNGNative of the native library eppdt-lib (not to be had): a Robolectric shadow of
 * canon.easyphotoprinteditor.EPPSplitTemplateManager, registered in
 * src/test/resources/robolectric.properties. The PNG is scaled to width x height (aspectflag != 0: kept
 * in proportion, fitted inside), then cut into square tiles of oneBlockSize pixels that overlap by
 * overlap pixels, written to the output folder as <name>_<row>_<col>.png (<name>_preview_... for a
 * preview). Returns one {path, row, col, x, y, width, height} per tile, or null when it cannot.
 */
package eppdt;

import canon.easyphotoprinteditor.EPPSplitTemplateManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(EPPSplitTemplateManager.class)
public class ShadowEPPSplitTemplateManager {

    @Implementation
    protected JSONArray splitPNGNative(int width, int height, int overlap, String srcPath, String outDir,
                                       int aspectFlag, int oneBlockSize, boolean isPreview) {
        if (width <= 0 || height <= 0 || oneBlockSize <= overlap || overlap < 0) {
            return null;
        }
        try {
            BufferedImage src = ImageIO.read(new File(srcPath));
            if (src == null) {
                return null;
            }
            if (aspectFlag != 0) {
                double scale = Math.min((double) width / src.getWidth(), (double) height / src.getHeight());
                width = (int) Math.round(src.getWidth() * scale);
                height = (int) Math.round(src.getHeight() * scale);
            }
            BufferedImage image = ShadowEppDataManager.scale(src, width, height, true);
            String name = new File(srcPath).getName().replaceFirst("(_org)?\\.[^.]*$", "")
                    + (isPreview ? "_preview" : "");
            int step = oneBlockSize - overlap;
            JSONArray tiles = new JSONArray();
            for (int row = 0, y = 0; y < height; row++, y += step) {
                for (int col = 0, x = 0; x < width; col++, x += step) {
                    int w = Math.min(oneBlockSize, width - x);
                    int h = Math.min(oneBlockSize, height - y);
                    File tile = new File(outDir, name + "_" + row + "_" + col + ".png");
                    ImageIO.write(image.getSubimage(x, y, w, h), "png", tile);
                    tiles.put(new JSONObject().put("path", tile.getPath()).put("row", row).put("col", col)
                            .put("x", x).put("y", y).put("width", w).put("height", h));
                    if (x + w >= width) {
                        break;
                    }
                }
                if (y + Math.min(oneBlockSize, height - y) >= height) {
                    break;
                }
            }
            return tiles;
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
