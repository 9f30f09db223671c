/*
 * Stand-in for the natives of canon.sdk.rendering.SVG (libcnsvgutil with libxml2), which can't be had
 * here: a Robolectric shadow registered in src/test/resources/robolectric.properties. It keeps the saved
 * SVGs as one JSON file per name in the given folder, an image's size as <id>_<file name> in the image
 * folder, and plans the rendering: the images an SVG uses with their shrunk sizes, the print size, the
 * bands a page is cut into (each wrapped with the viewBox and parity line SVGRenderer moves), the strips
 * a large image is cut into, and the pixel handles of captured bands. Scale and rotate types, the image
 * count limit and the paper sizes of the shrink list are not used: pages are cut as they are.
 */
package canon.sdk.rendering;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SVG.class)
public class ShadowSVG {
    /** Eight dots wide, right of each band. */
    static final int PARITY_LINE_WIDTH = 8;
    private static final String PARAMS = "_params.xml";
    private static final Pattern SIZE = Pattern.compile("width=\"(\\d+)\" height=\"(\\d+)\"");

    private static float sBandMaxArea = Float.MAX_VALUE;
    private static float sBandOverlap = 0;

    @Implementation
    protected static boolean saveSVG(String content, String name, String metaDataJsonStr, String[] imageIdList,
                                     String thumbnailPath, String directory) throws CAPException {
        File file = new File(directory, name);
        boolean overwritten = file.exists();
        try {
            JSONObject json = new JSONObject();
            json.put("content", content);
            json.put("metaData", metaDataJsonStr);
            json.put("imageIdList", new JSONArray(imageIdList));
            json.put("thumbnailPath", thumbnailPath);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw StandInImages.error(CAPException.CAPResultCode.FILEOPEN, name);
        }
        return overwritten;
    }

    @Implementation
    protected static PaginatedSVGList getSVGList(String directory, int offset, int count) {
        Path dir = new File(directory).toPath();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile)
                    .sorted(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed()
                            .thenComparing(Path::toString))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            files = new ArrayList<>();
        }
        int from = Math.min(Math.max(offset, 0), files.size());
        int to = Math.min(files.size(), from + Math.min(Math.max(count, 0), PaginatedSVGList.MAX_COUNT));
        List<SVG> items = new ArrayList<>();
        for (Path p : files.subList(from, to)) {
            SVG svg = read(directory, dir.relativize(p).toString().replace(File.separatorChar, '/'), false);
            if (svg != null) {
                items.add(svg);
            }
        }
        return new PaginatedSVGList(items.toArray(new SVG[0]), from, items.size(), files.size());
    }

    @Implementation
    protected static SVG loadSVG(String directory, String name) {
        return read(directory, name, true);
    }

    @Implementation
    protected static boolean deleteSVG(String directory, String name) {
        File file = new File(directory, name);
        return file.isFile() && file.delete();
    }

    private static SVG read(String directory, String name, boolean withContent) {
        File file = new File(directory, name);
        if (!file.isFile()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONArray ids = json.getJSONArray("imageIdList");
            String[] imageIds = new String[ids.length()];
            for (int i = 0; i < imageIds.length; i++) {
                imageIds[i] = ids.getString(i);
            }
            return new SVG(name, withContent ? json.getString("content") : null, json.getString("metaData"),
                    imageIds, json.getString("thumbnailPath"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    @Implementation
    protected static void saveImageParams(String directory, String identifier, String filename, int width, int height)
            throws CAPException {
        String xml = "<params width=\"" + width + "\" height=\"" + height + "\"/>";
        try {
            Files.write(new File(directory, identifier + "_" + filename).toPath(), xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw StandInImages.error(CAPException.CAPResultCode.FILEOPEN, identifier);
        }
    }

    /**
     * The created images whose id the SVG names, each with its size and the size it is rendered at:
     * all are shrunk by the same ratio, step by step, until their pixels together stay under the threshold.
     */
    @Implementation
    protected static RenderingImage[] getShrinkImageList(String directory, String content, float thresholdPixels,
                                                         int maxImages, float shrinkRatio, float paperPixels,
                                                         float minPaperPixels) {
        List<String> ids = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        double pixels = 0;
        File[] files = new File(directory).listFiles();
        for (File f : files == null ? new File[0] : files) {
            String id = f.getName().endsWith(PARAMS) ? f.getName().substring(0, f.getName().length() - PARAMS.length()) : null;
            int[] size = id == null || !content.contains(id) ? null : readSize(f);
            if (size != null) {
                ids.add(id);
                sizes.add(size);
                pixels += (double) size[0] * size[1];
            }
        }
        double ratio = 1;
        while (pixels * ratio * ratio > thresholdPixels && shrinkRatio > 0 && shrinkRatio < 1) {
            ratio *= shrinkRatio;
        }
        RenderingImage[] list = new RenderingImage[ids.size()];
        for (int i = 0; i < list.length; i++) {
            int[] s = sizes.get(i);
            int w = Math.max(1, (int) (s[0] * ratio));
            int h = Math.max(1, (int) (s[1] * ratio));
            list[i] = new RenderingImage(ids.get(i), new Rect(0, 0, w, h, s[0], s[1]));
        }
        return list;
    }

    private static int[] readSize(File file) {
        try {
            Matcher m = SIZE.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            return m.find() ? new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))} : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected static void setRenderingParams(float ramSize, float bandMaxArea, float bandMinSize, float bandOverlap) {
        sBandMaxArea = bandMaxArea;
        sBandOverlap = bandOverlap;
    }

    /** The paper size in whole pixels. */
    @Implementation
    protected static float[] getPrintSize(float width, float height, float ramSize, float textureSize) throws CAPException {
        if (width < 1 || height < 1) {
            throw StandInImages.error(CAPException.CAPResultCode.INVALIDPARAM, "getPrintSize");
        }
        return new float[] {(int) width, (int) height};
    }

    /**
     * Cuts the page into bands of one size that fit the texture with the parity line, row by row. A band
     * renders as far as the overlap beyond the part it keeps (its actual size); the last of a row or column
     * keeps what is left.
     */
    @Implementation
    protected static BandSVG[] process(String directory, String svgID, String html, int scaleType, int rotateType,
                                       float width, float height, float ramSize, float textureSize) throws CAPException {
        float[] print = getPrintSize(width, height, ramSize, textureSize);
        int printW = (int) print[0];
        int printH = (int) print[1];
        int texture = textureSize >= 1 ? (int) textureSize : Config.RENDERING_MAX_TEXTURE_SIZE;
        int bandW = Math.max(1, Math.min(printW, texture - PARITY_LINE_WIDTH));
        int bandH = Math.max(1, Math.min(printH, texture));
        if ((float) bandW * bandH > sBandMaxArea) {
            bandH = Math.max(1, (int) (sBandMaxArea / bandW));
        }
        int stepX = bandW < printW ? Math.max(1, bandW - (int) sBandOverlap) : bandW;
        int stepY = bandH < printH ? Math.max(1, bandH - (int) sBandOverlap) : bandH;
        String page = html.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
        List<BandSVG> bands = new ArrayList<>();
        for (int y = 0; y < printH; y += stepY) {
            for (int x = 0; x < printW; x += stepX) {
                Rect frame = new Rect(x, y, bandW, bandH, Math.min(stepX, printW - x), Math.min(stepY, printH - y));
                bands.add(new BandSVG(svgID + "_band" + bands.size(), frame, band(page, frame), PARITY_LINE_WIDTH));
            }
        }
        return bands.toArray(new BandSVG[0]);
    }

    private static String band(String page, Rect frame) {
        int viewW = frame.width + PARITY_LINE_WIDTH;
        return "<svg id=\"splitSvgViewBox\" xmlns=\"http://www.w3.org/2000/svg\" width=\"" + viewW + "\" height=\""
                + frame.height + "\" viewBox=\"" + frame.x + " " + frame.y + " " + viewW + " " + frame.height
                + "\" preserveAspectRatio=\"none\">" + page + "<rect id=\"parityline\" x=\""
                + (frame.x + frame.width + 1) + "\" y=\"" + frame.y + "\" width=\"" + PARITY_LINE_WIDTH + "\" height=\""
                + frame.height + "\" style=\"fill:rgb(255,0,0);\"/></svg>";
    }

    /** Horizontal strips of the image, each holding at most a 64th of the RAM at four bytes a pixel. */
    @Implementation
    protected static RectF[] splitRect(int x, int y, int width, int height, float ramSize) {
        long rows = ramSize > 0 ? Math.max(1, (long) (ramSize / 64) / (4L * Math.max(1, width))) : height;
        List<RectF> strips = new ArrayList<>();
        for (long top = 0; top < height; top += rows) {
            strips.add(new RectF(x, y + top, x + width, y + Math.min(height, top + rows)));
        }
        return strips.toArray(new RectF[0]);
    }

    @Implementation
    protected static long bitmapToPixels(Bitmap bmp, int width, int height) throws CAPException {
        return StandInImages.keepPixels(bmp, width, height);
    }
}
