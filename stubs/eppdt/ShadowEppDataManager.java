/*
 * Stand-in for the native library eppdt-lib (not to be had): a Robolectric shadow of
 * canon.easyphotoprinteditor.EppDataManager, registered in src/test/resources/robolectric.properties,
 * implementing the natives its callers use. Templates are read from the preset files (theme.xml,
 * ThemeExInfo.xml, <layout>.settings.xml and .default.xml, the layout SVG); works are JSON built from
 * the skeletons the app passes in; template images (.ezp) hold plain PNG or JPEG bytes and PA images
 * (.pajpeg) plain JPEG, as the presets and imported works hold them. Decoded images go back through
 * the static callback jSetDecodeImageData and SVG check errors through jSetCheckSVGErrorInfo, as the
 * library does. Calendar and collage are in EppdtCalendar and EppdtCollage.
 */
package eppdt;

import canon.easyphotoprinteditor.EppDataManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

@Implements(EppDataManager.class)
public class ShadowEppDataManager {
    // What the last prepareTemplate made; read by the four getters that follow it.
    private String templateSvg;
    private String workSkeleton;
    private String templateSkeleton;
    private String[] templateImages = new String[0];

    private final EppdtCalendar calendar = new EppdtCalendar();

    @Resetter
    public static void reset() {
        EppdtCollage.clear();
    }

    // ---- templates ----

    @Implementation
    protected boolean checkSVG(String path) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
                    .getDocumentElement();
            if ("svg".equals(root.getLocalName() != null ? root.getLocalName() : root.getNodeName())) {
                return true;
            }
            EppDataManager.jSetCheckSVGErrorInfo(2, 1);
        } catch (SAXParseException e) {
            EppDataManager.jSetCheckSVGErrorInfo(1, e.getLineNumber());
        } catch (Exception e) {
            EppDataManager.jSetCheckSVGErrorInfo(3, 0);
        }
        return false;
    }

    /** The layout of theme.xml for a paper orientation and size; "" when the theme has none. */
    @Implementation
    protected String getLayoutName(String themeXml, String orientation, String paperSize) {
        for (Element layout : EppdtXml.children(EppdtXml.root(themeXml), "layout")) {
            if (layout.getAttribute("orientation").equals(orientation)
                    && layout.getAttribute("paperSize").equals(paperSize)) {
                return layout.getAttribute("name");
            }
        }
        return "";
    }

    @Implementation
    protected String getCategory(String themeXml) {
        return EppdtXml.rootAttribute(themeXml, "category");
    }

    @Implementation
    protected String getSubCategory(String themeXml) {
        return EppdtXml.rootAttribute(themeXml, "subCategory");
    }

    @Implementation
    protected String getThemeName(String themeExInfo, String lang) {
        return EppdtXml.themeExInfoName(themeExInfo, lang, "theme");
    }

    @Implementation
    protected String getDisplayName(String themeExInfo, String lang) {
        return EppdtXml.themeExInfoName(themeExInfo, lang, "display");
    }

    /**
     * Loads one layout: the slots of settings.xml with the defaults of .default.xml laid over them
     * (by id), the template images it names, and the page size, into the two skeletons.
     */
    @Implementation
    protected void prepareTemplate(String category, String subCategory, String templateId, String themeXml,
                                   String settingsXml, String defaultSettingsXml, String layoutSvg,
                                   String templateInfoSkeleton, String workInfoSkeleton) {
        try {
            Element settings = EppdtXml.root(settingsXml);
            Element defaults = EppdtXml.root(defaultSettingsXml);
            String layoutId = settings.getAttribute("layoutId");

            JSONObject slotSettings = new JSONObject();
            for (String key : new String[]{"bgSlots", "imageSlots", "referenceImages", "stampSlots", "textSlots"}) {
                slotSettings.put(key, new JSONArray());
            }
            JSONArray printImgList = new JSONArray();
            Set<String> images = new LinkedHashSet<>();
            for (Element e : EppdtXml.children(settings, null)) {
                if (e.getTagName().equals("templateImage")) {
                    printImgList.put(new JSONObject().put("encImageId", e.getAttribute("id"))
                            .put("viewImagePath", e.getAttribute("view"))
                            .put("printImagePath", e.getAttribute("print"))
                            .put("url", ""));
                    images.add(e.getAttribute("view"));
                    images.add(e.getAttribute("print"));
                    continue;
                }
                JSONArray slots = slotSettings.optJSONArray(e.getTagName() + "s");
                if (slots == null) {
                    continue;
                }
                JSONObject slot = EppdtXml.attributes(e);
                for (Element d : EppdtXml.children(defaults, e.getTagName())) {
                    if (d.getAttribute("id").equals(e.getAttribute("id"))) {
                        JSONObject extra = EppdtXml.attributes(d);
                        for (String k : iterable(extra)) {
                            slot.put(k, extra.get(k));
                        }
                    }
                }
                slots.put(slot);
            }
            List<Element> calendars = EppdtXml.children(defaults, "calendar");
            Object calendarSettings = calendars.isEmpty() ? JSONObject.NULL : EppdtXml.attributes(calendars.get(0));
            JSONObject layoutSettings = new JSONObject()
                    .put("layoutDefaultSettings", new JSONObject()
                            .put("defaultCalendarSettings", calendarSettings)
                            .put("defaultSlotSettings", slotSettings))
                    .put("layoutId", layoutId);

            Element svg = EppdtXml.root(layoutSvg);
            int width = (int) Double.parseDouble(svg.getAttribute("width"));
            int height = (int) Double.parseDouble(svg.getAttribute("height"));
            JSONObject pageInfo = new JSONObject().put("width", width).put("height", height)
                    .put("paperwidth", Integer.parseInt(settings.getAttribute("paperWidth")))
                    .put("paperheight", Integer.parseInt(settings.getAttribute("paperHeight")));

            JSONObject work = new JSONObject(workInfoSkeleton);
            work.getJSONObject("workSettings").getJSONObject("commonSettings").getJSONObject("projectSettings")
                    .put("category", category).put("subCategory", subCategory).put("themeId", templateId);
            JSONObject page = work.getJSONArray("pages").getJSONObject(0);
            page.put("pageData", layoutSvg).put("pageInfo", pageInfo).put("pageSettings", layoutSettings);

            JSONObject template = new JSONObject(templateInfoSkeleton);
            template.put("templateData", layoutSvg)
                    .put("templateInfo", new JSONObject(pageInfo.toString()).put("layoutId", layoutId))
                    .put("templateSettings", new JSONObject(layoutSettings.toString()))
                    .put("printImgList", printImgList);

            templateSvg = layoutSvg;
            workSkeleton = work.toString();
            templateSkeleton = template.toString();
            templateImages = images.toArray(new String[0]);
        } catch (JSONException | RuntimeException e) {
            templateSvg = null;
            workSkeleton = null;
            templateSkeleton = null;
            templateImages = new String[0];
        }
    }

    @Implementation
    protected String getTemplateSVG() {
        return templateSvg;
    }

    @Implementation
    protected String getWorkSkelton() {
        return workSkeleton;
    }

    @Implementation
    protected String getTemplateSkelton() {
        return templateSkeleton;
    }

    @Implementation
    protected String[] getTemplateImages() {
        return templateImages;
    }

    // ---- works ----

    /** A new work from the layout's work skeleton, its template and the theme's names. */
    @Implementation
    protected String createWork(String category, String subCategory, String themeId, String workId,
                                String paperOrientation, String paperSize, String language,
                                String defaultFontSizeXml, String themeExInfo, String layoutSvg,
                                String templateJson, String workInfoJson) {
        try {
            JSONObject work = new JSONObject(workInfoJson);
            work.put("workId", workId)
                    .put("displayPaperSize", paperSize)
                    .put("defaultFontSize", defaultFontSize(defaultFontSizeXml, paperSize, paperOrientation))
                    .put("templates", new JSONArray().put(new JSONObject(templateJson)))
                    .put("images", new JSONArray())
                    .put("encImages", new JSONArray());
            work.getJSONObject("workSettings").getJSONObject("commonSettings").getJSONObject("projectSettings")
                    .put("category", category)
                    .put("subCategory", subCategory)
                    .put("themeId", themeId)
                    .put("themeName", getThemeName(themeExInfo, language))
                    .put("displayName", getDisplayName(themeExInfo, language))
                    .put("paperSize", paperSize)
                    .put("paperOrientation", paperOrientation);
            work.getJSONArray("pages").getJSONObject(0).put("pageData", layoutSvg);
            return work.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static double defaultFontSize(String xml, String paperSize, String orientation) {
        for (Element group : EppdtXml.children(EppdtXml.root(xml), "DefaultFontSize")) {
            for (Element size : EppdtXml.children(group, "size")) {
                if (size.getAttribute("paperSize").equals(paperSize)
                        && size.getAttribute("paperOrientation").equals(orientation)) {
                    return Double.parseDouble(size.getTextContent().trim());
                }
            }
        }
        return 0;
    }

    /** One entry of the saved-work list. */
    @Implementation
    protected String createSaveWork(String workInfoJson, String thumbnailPath) {
        try {
            JSONObject work = new JSONObject(workInfoJson);
            JSONObject project = work.getJSONObject("workSettings").getJSONObject("commonSettings")
                    .getJSONObject("projectSettings");
            JSONObject entry = new JSONObject().put("workId", work.optString("workId"));
            for (String key : new String[]{"themeId", "category", "subCategory", "themeName", "displayName",
                    "paperSize", "paperOrientation"}) {
                entry.put(key, project.optString(key));
            }
            return entry.put("displayPaperSize", work.optString("displayPaperSize"))
                    .put("thumbnail", thumbnailPath)
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** The work as stored: the copy marker dropped, the member lists every work has ensured. */
    @Implementation
    protected String updateSaveWork(String workJson) {
        try {
            JSONObject work = new JSONObject(workJson);
            work.remove("unSaved");
            for (String key : new String[]{"pages", "templates", "images", "encImages"}) {
                if (work.optJSONArray(key) == null) {
                    work.put(key, new JSONArray());
                }
            }
            return work.toString();
        } catch (JSONException e) {
            return workJson;
        }
    }

    // ---- images ----

    /** A work's image entry. Width and height are as shown, turned for EXIF orientations 5 to 8. */
    @Implementation
    protected String createImage(String imageId, int width, int height, String path, long modified, int fileSize,
                                 String originalUri, long exifDate, int exifOrientation) {
        boolean turned = exifOrientation >= 5 && exifOrientation <= 8;
        String lower = path.toLowerCase();
        String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".heic") ? "image/heic" : "image/jpeg";
        try {
            return new JSONObject()
                    .put("contentType", type)
                    .put("exifDate", exifDate)
                    .put("exifOrientation", exifOrientation)
                    .put("filterThumbImageId", "NOT_USED")
                    .put("height", turned ? width : height)
                    .put("width", turned ? height : width)
                    .put("imageId", imageId)
                    .put("originalFileSize", fileSize)
                    .put("originalTimeStamp", modified)
                    .put("originalUri", originalUri)
                    .put("path", path)
                    .put("printImageId", "")
                    .put("properties", new JSONObject()
                            .put("ORIGINAL_PRINT_IMAGE_HEIGHT", String.valueOf(height))
                            .put("ORIGINAL_PRINT_IMAGE_WIDTH", String.valueOf(width)))
                    .put("slotId", "SET_AT_FIRST_FILTER")
                    .put("url", path)
                    .put("used", false)
                    .toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Implementation
    protected String createStampImage(String imageId, int width, int height, String url) {
        return image(imageId, width, height, url, null);
    }

    @Implementation
    protected String createFrameImage(String imageId, int width, int height, String url, String position) {
        return image(imageId, width, height, url, position);
    }

    private static String image(String imageId, int width, int height, String url, String position) {
        try {
            JSONObject json = new JSONObject().put("imageId", imageId).put("width", width).put("height", height)
                    .put("url", url);
            return (position == null ? json : json.put("position", Integer.parseInt(position))).toString();
        } catch (JSONException | NumberFormatException e) {
            return null;
        }
    }

    @Implementation
    protected String createFrame(String frameId, String thumbnail, String image1, String image2, String image3,
                                 String image4, String image5, String image6, String image7, String image8) {
        try {
            JSONArray images = new JSONArray();
            for (String image : new String[]{image1, image2, image3, image4, image5, image6, image7, image8}) {
                images.put(new JSONObject(image));
            }
            return new JSONObject().put("frameId", frameId).put("thumbnail", thumbnail).put("frameImages", images)
                    .toString();
        } catch (JSONException e) {
            return null;
        }
    }

    // ---- template images ----

    @Implementation
    protected boolean decodeTemplateEncImageToBuffer(String path) {
        return toBuffer(path, 0);
    }

    @Implementation
    protected static boolean decodePATemplateEncImageToBuffer(String path, int maxShortEdge) {
        return toBuffer(path, maxShortEdge);
    }

    @Implementation
    protected String decodeTemplateEncImage(String src, String dst) {
        return toFile(src, dst, 0);
    }

    @Implementation
    protected static String decodePATemplateEncImage(String src, String dst, int maxShortEdge) {
        return toFile(src, dst, maxShortEdge);
    }

    private static boolean toBuffer(String path, int maxShortEdge) {
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            String ext = extension(data);
            if (ext == null) {
                return false;
            }
            data = reduce(data, ext, maxShortEdge);
            EppDataManager.jSetDecodeImageData(data, data.length, ext);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the image beside dst with its own extension and returns that path; null on failure. */
    private static String toFile(String src, String dst, int maxShortEdge) {
        try {
            byte[] data = Files.readAllBytes(new File(src).toPath());
            String ext = extension(data);
            if (ext == null) {
                return null;
            }
            int dot = dst.lastIndexOf('.');
            File out = new File((dot > dst.lastIndexOf('/') ? dst.substring(0, dot) : dst) + "." + ext);
            Files.write(out.toPath(), reduce(data, ext, maxShortEdge));
            return out.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    /** "png" or "jpg" from the file's signature, null for anything else. */
    private static String extension(byte[] data) {
        if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "png";
        }
        if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return "jpg";
        }
        return null;
    }

    /** Scales the image down so its short edge is at most maxShortEdge (0: as it is). */
    private static byte[] reduce(byte[] data, String ext, int maxShortEdge) throws IOException {
        if (maxShortEdge <= 0) {
            return data;
        }
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        int shortEdge = Math.min(image.getWidth(), image.getHeight());
        if (shortEdge <= maxShortEdge) {
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scale(image, image.getWidth() * maxShortEdge / shortEdge,
                image.getHeight() * maxShortEdge / shortEdge, "png".equals(ext)), ext, out);
        return out.toByteArray();
    }

    static BufferedImage scale(BufferedImage image, int width, int height, boolean alpha) {
        BufferedImage scaled = new BufferedImage(Math.max(1, width), Math.max(1, height),
                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        g.dispose();
        return scaled;
    }

    // ---- calendar and disc label ----

    @Implementation
    protected void setLocale(String locale) {
        calendar.setLocale(locale);
    }

    @Implementation
    protected void sendGengoJson(String json) {
        calendar.setGengo(json);
    }

    @Implementation
    protected void setHolidays(String json) {
        calendar.setHolidays(json);
    }

    @Implementation
    protected String getCalendarDetailInfoCore(String settings) {
        return calendar.detail(settings);
    }

    @Implementation
    protected String updateCalendarDetailCore(String unused, String workInfo, String settings) {
        return calendar.updateWork(workInfo, settings);
    }

    @Implementation
    protected String updateDisclabelDetailCore(String workId, String workInfo, String settings) {
        return EppdtCalendar.updateDiscLabel(workInfo, settings);
    }

    // ---- collage ----

    @Implementation
    protected static boolean resetCollageCounter() {
        return EppdtCollage.reset();
    }

    @Implementation
    protected static boolean setCollageType(int type) {
        return EppdtCollage.setType(type);
    }

    @Implementation
    protected static boolean initializeCollagePrint(boolean landscape, int printWidth, int printHeight) {
        return EppdtCollage.initialize(landscape, printWidth, printHeight);
    }

    @Implementation
    protected static boolean addCollageImage(int imageId, int width, int height, int exifOrientation) {
        return EppdtCollage.add(imageId, width, height, exifOrientation);
    }

    @Implementation
    protected static JSONObject getCollageLayout(int imageId) {
        return EppdtCollage.layout(imageId);
    }

    @Implementation
    protected static JSONArray getImageNumOnOnePrint(int imageCount) {
        return EppdtCollage.imagesPerPrint(imageCount);
    }

    @Implementation
    protected static boolean calculateCollageLayoutWithCheckResult(int retryCount, int activePageIndex,
                                                                   int layoutTwenty, boolean landscape) {
        return EppdtCollage.calculate(retryCount, activePageIndex, layoutTwenty != 0, landscape);
    }

    // ---- helpers ----

    static Iterable<String> iterable(JSONObject json) {
        List<String> keys = new ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        return keys;
    }
}
