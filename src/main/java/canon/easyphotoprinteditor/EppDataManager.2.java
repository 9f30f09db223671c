package canon.easyphotoprinteditor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Imports works from PA and DLP data into a work directory and reports later whether an imported
 * work still needs conversion. Failures are recorded through setErrorJson, with group "1002" and a
 * step-specific code, and the method then returns false or null.
 */
public class EppDataManager {

    private static long svgErrorCode;
    private static long svgErrorLine;

    /**
     * Attributes of the <info> element in a PA archive's XML.
     */
    private static class PaJpegInfo {
        final String fileName;
        final int width;
        final int height;
        final int resolution;

        PaJpegInfo(String fileName, int width, int height, int resolution) {
            this.fileName = fileName;
            this.width = width;
            this.height = height;
            this.resolution = resolution;
        }
    }

    /**
     * Single failure type for reading the PA info XML, whether the cause is a bad attribute or an
     * XML or I/O error.
     */
    private static class PaJpegInfoParseException extends Exception {
        PaJpegInfoParseException(String message) {
            super(message);
        }

        PaJpegInfoParseException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Extracts a PA archive into a temporary directory and builds a one-page work from its info
     * XML and JPEG. It writes import-status.json with converted=false and saved=isSaveWork, then
     * copies the image and, if present, the thumbnail. Returns false after setting an error at the
     * first failed step.
     */
    private boolean importPAWork(String paJpegPath, String workId, boolean isSaveWork) {
        final String errMsg = "EPPDataManager import data failed.";
        File tempDir = getTempDirectory("importWork");
        // A leftover directory from an earlier import is removed first, so its files are never
        // mistaken for this archive's info XML or images.
        if (tempDir.exists()) {
            deleteDirectoryRecursive(tempDir);
        }
        if (!tempDir.mkdirs()) {
            setErrorJson("1002", "1420", "EPPDataManager import work extract zip failed.");
            return false;
        }
        if (!extractZip(paJpegPath, tempDir.getPath())) {
            setErrorJson("1002", "4000", "EPPDataManager import work extract zip failed.");
            return false;
        }
        EPPLog.d("extract import work=" + tempDir);

        File workDir = getWorkDirectory(workId);
        // Only .xml entries are considered, and the first one listed is used. listFiles gives no
        // defined order, so with several .xml files any one of them may be chosen.
        File[] infoFiles = tempDir.listFiles((dir, name) -> name.endsWith(".xml"));
        if (infoFiles == null) {
            setErrorJson("1002", "4000", "EPPDataManager import work extract zip failed.");
            return false;
        }
        if (infoFiles.length == 0) {
            setErrorJson("1002", "4001", "EPPDataManager import work extract zip failed.");
            return false;
        }
        File infoFile = infoFiles[0];
        if (!infoFile.isFile()) {
            setErrorJson("1002", "4001", errMsg);
            return false;
        }
        final PaJpegInfo papajpegInfo;
        try {
            papajpegInfo = parsePaInfoXml(infoFile);
        } catch (PaJpegInfoParseException e) {
            EPPLog.e("parse image info xml failed.", e);
            setErrorJson("1002", "4002", errMsg);
            return false;
        }
        final int paperWidth = papajpegInfo.width;
        final int paperHeight = papajpegInfo.height;

        final JSONObject workDataJson;
        try {
            String str = readAssetFile("work_info_skeleton.json");
            if (str == null) {
                setErrorJson("1002", "1422", errMsg);
                return false;
            }
            str = updateSaveWork(str);
            workDataJson = new JSONObject(str);
        } catch (JSONException e) {
            EPPLog.e("importPaWork Json Error", e);
            setErrorJson("1002", "1422", errMsg);
            return false;
        }
        String pageData = readAssetFile("pa_template_skelton.svg");
        if (pageData == null) {
            setErrorJson("1002", "1423", errMsg);
            return false;
        }
        try {
            workDataJson.put("workId", workId);
            workDataJson.put("importAppType", "pa");
            // The image files are found from the info XML's own file name, not from its filename
            // attribute. "work.xml" leads to "work.jpg" and "work_t.jpg".
            final String baseFileName = getBaseName(infoFile);
            JSONObject projectSettings = workDataJson
                    .getJSONObject("workSettings")
                    .getJSONObject("commonSettings")
                    .getJSONObject("projectSettings");
            projectSettings.put("displayName", baseFileName);
            projectSettings.put("themeName", baseFileName);
            projectSettings.put("themeId", baseFileName);
            workDataJson.put("defaultFontSize", 0);
            projectSettings.put("category",  "Poster");
            projectSettings.put("subCategory", "Normal");
            // A square paper counts as Portrait.
            projectSettings.put("paperOrientation", (paperWidth > paperHeight ? "Landscape" : "Portrait"));
            // These placeholders stay in the work until the post-import conversion. The status
            // file written below marks the work as not yet converted, so needsConvertWork reports
            // needsPostConvert.
            projectSettings.put("paperSize", "SET AFTER CONVERT WORK");
            workDataJson.put("displayPaperSize",  "SET AFTER CONVERT WORK");
            // The skeleton must provide a pages array whose first page has pageInfo and the nested
            // pageSettings objects. Otherwise a JSONException ends the import with 1426.
            JSONObject defPage = workDataJson.getJSONArray("pages").getJSONObject(0);
            defPage.put("pageData", pageData);
            final JSONObject pageInfo = defPage.getJSONObject("pageInfo");
            pageInfo.put("paperheight", 10 * paperHeight);
            pageInfo.put("paperwidth", 10 * paperWidth);
            // Dividing by 35.2777… is the same as multiplying by 72/2540. For example, paperHeight
            // 2970 gives paperheight 29700 and height floor(29700 * 72 / 2540) = floor(841.89) =
            // 841, and paperWidth 2100 gives width 595.
            pageInfo.put("height", Math.floor(paperHeight * 10.0 / 35.27777777777778));
            pageInfo.put("width", Math.floor(paperWidth * 10.0 / 35.27777777777778));
            defPage
                    .getJSONObject("pageSettings")
                    .getJSONObject("layoutDefaultSettings")
                    .getJSONObject("defaultSlotSettings")
                    .put("bgSlots", new JSONArray());

            workDataJson.getJSONArray("templates").put(
                    new JSONObject()
                            .put("templateData", pageData)
                            .put("templateInfo", new JSONObject()
                            .put("height", pageInfo.getInt("height"))
                            .put("width", pageInfo.getInt("width"))
                            .put("contentType", JSONObject.NULL)
                            .put("faceDetectionParameter", JSONObject.NULL)
                            .put("imageId", "")
                            .put("imageName", JSONObject.NULL)
                            .put("imageType", 2)
                            .put("properties", new JSONObject())
                            .put("size", 0)
                            .put("thumbnails", new JSONArray())
                            .put("updateDatetime", 0)
                            .put("url", ""))
                            .put("templateSettings", new JSONObject()
                                            .put("layoutDefaultSettings", new JSONObject()
                                                    .put("defaultCalendarSettings", JSONObject.NULL)
                                                    .put("defaultSlotSettings", new JSONObject()
                                                            .put("bgSlots", new JSONArray())
                                                            .put("imageSlots", new JSONArray())
                                                            .put("referenceImages", new JSONArray())
                                                            .put("stampSlots", new JSONArray())
                                                            .put("textSlots", new JSONArray())))
                                            .put("layoutId", ""))
                            .put("printImgList", new JSONArray()
                                    .put(new JSONObject()
                                            .put("encImageId", "templates_pa_image")
                                            .put("printImagePath", "pa_image.pajpeg")
                                            .put("viewImagePath", "pa_image.pajpeg")
                                            .put("url", "")))
            );

            JSONObject statusData = new JSONObject()
                    .put("converted", false)
                    .put("saved", isSaveWork);
            String str = statusData.toString();
            File statusFile = new File(workDir, "import-status.json");
            if (!writeFile(statusFile.getAbsolutePath(), str)) {
                setErrorJson("1002", "1424", errMsg);
                return false;
            }

            str = workDataJson.toString();
            // This name must stay in step with the "saved" flag written above, because
            // needsConvertWork uses that flag to decide which file to load.
            File workInfoFile = isSaveWork ? new File(workDir, "work-info.json") : new File(workDir, "work-info-imported.json");
            if (!writeFile(workInfoFile.getAbsolutePath(), str)) {
                setErrorJson("1002", "1425", errMsg);
                return false;
            }

            File thumbFile = new File(tempDir, baseFileName + "_t.jpg");
            File imageFile = new File(tempDir, baseFileName +".jpg");
            File templateDir = getTemplatesInWorkDirectory(workId);
            getPicturesInWorkDirectory(workId);
            File thumbDir = getThumbnailsInWorkDirectory(workId);
            File dstThumbFile = new File(thumbDir, "WorkPage001.jpg");
            File dstImageFile =  new File(templateDir, "pa_image.pajpeg");

            // The main image is required, and its absence fails with 4003. The thumbnail below is
            // optional and only logged when missing.
            if (!imageFile.isFile()) {
                setErrorJson("1002", "4003", errMsg);
                return false;
            }

            if (!copyFile(imageFile, dstImageFile)) {
                setErrorJson("1002", "1426", errMsg);
                return false;
            }

            // A missing thumbnail does not fail the import.
            if (thumbFile.isFile()) {
                if (!copyFile(thumbFile, dstThumbFile)) {
                    setErrorJson("1002", "1426", errMsg);
                    return false;
                }
            } else {
                EPPLog.e("pa data import thumbnail not found.");
            }
        } catch (JSONException e) {
            EPPLog.e("ERROR", e);
            setErrorJson("1002", "1426", errMsg);
            return false;
        }

        return true;
    }

    /**
     * Returns the first <info> element's attributes. filename must be non-empty, and width, height
     * and resolution must match DECIMAL_INTEGER_PATTERN.
     */
    private PaJpegInfo parsePaInfoXml(File input) throws PaJpegInfoParseException {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(input));
            try {
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                final XmlPullParser parser = factory.newPullParser();
                parser.setInput(reader);
                int eventType = parser.getEventType();
                // Only the first <info> element is used, and later ones are ignored. A document
                // without one ends in the exception after the loop.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG &&
                            parser.getName().equals("info")) {
                        final String fileName = parser.getAttributeValue(
                                null, "filename");
                        if (fileName == null || fileName.isEmpty()) {
                            throw new PaJpegInfoParseException("invalid filename");
                        }
                        final String widthString = parser.getAttributeValue(null, "width");
                        if (widthString == null || !isDecimalIntegerString(widthString)) {
                            throw new PaJpegInfoParseException("invalid width: " + widthString);
                        }
                        final String heightString = parser.getAttributeValue(null, "height");
                        if (heightString == null || !isDecimalIntegerString(heightString)) {
                            throw new PaJpegInfoParseException("invalid height: " + heightString);
                        }
                        final String resolutionString = parser.getAttributeValue(null, "resolution");
                        if (resolutionString == null || !isDecimalIntegerString(resolutionString)) {
                            throw new PaJpegInfoParseException("invalid resolution: " + resolutionString);
                        }
                        return new PaJpegInfo(fileName, Integer.parseInt(widthString),
                                Integer.parseInt(heightString), Integer.parseInt(resolutionString));
                    }
                    eventType = parser.next();
                }
                throw new PaJpegInfoParseException("No <info> tags in " + input);
            } finally {
                // The reader is closed on every path, including the early return and the thrown
                // parse exceptions.
                reader.close();
            }
        } catch (XmlPullParserException | IOException e) {
            // XML and I/O errors are wrapped so that callers handle a single exception type.
            throw new PaJpegInfoParseException(e);
        }
    }

    private static final Pattern DECIMAL_INTEGER_PATTERN;

    private static boolean isDecimalIntegerString(String str) {
        return DECIMAL_INTEGER_PATTERN.matcher(str).matches();
    }

    private static String getBaseName(File file) {
        return removeExtension(file.getName());
    }

    private static String removeExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A leading dot counts as part of the name, so ".xml" is returned as is. Only the last
        // extension is removed: "a.b.xml" becomes "a.b".
        if (dot == -1 || dot == 0) {
            return fileName;
        } else {
            return fileName.substring(0,  dot);
        }
    }

    /**
     * Builds a disc label work from a DLP data folder, using metadata.json, content.svg,
     * TemplateImage and Pictures. Here the status holds only converted=false, and the work is
     * always written as work-info.json.
     */
    private boolean importDlpWork(String dlpDataPath, String workId) {
        File workDir = getWorkDirectory(workId);
        File dstDir = new File(workDir, "imported");
        // The whole DLP folder is copied under "imported" before any of its content is checked.
        if (!copyDirectory(new File(dlpDataPath), dstDir)) {
            setErrorJson("1002", "4000", "EPPDataManager copying into imported failed.");
            return false;
        }
        File thumb = new File(dlpDataPath, "thumbnail.jpg");
        if (thumb.exists()) {
            File thumbDir = getThumbnailsInWorkDirectory(workId);
            File thumbDst = new File(thumbDir, "WorkPage001.jpg");
            if (!copyFile(thumb, thumbDst)) {
                setErrorJson("1002", "1403", "EPPDataManager copying thumbnail failed.");
                return false;
            }
        }
        try {
            JSONObject statusData = new JSONObject()
                    .put("converted", false);
            String str = statusData.toString();
            File statusFile = new File(workDir, "import-status.json");
            if (!writeFile(statusFile.getAbsolutePath(), str)) {
                setErrorJson("1002", "1404", "EPPDataManager writing import-status failed.");
                return false;
            }
        } catch (JSONException e) {
            EPPLog.e("importDlpWork Json Error", e);
            setErrorJson("1002", "1404", "EPPDataManager writing import-status failed.");
            return false;
        }
        File svgFile = new File(dlpDataPath, "content.svg");
        if (!checkSVG(svgFile.getAbsolutePath())) {
            EPPLog.d("EPPDataManager::importDlpWork Invalid SVG error " + "erroCode = "
                + svgErrorCode + " at line " + svgErrorLine);
            setErrorJson("1002", "4010", "EPPDataManager invalid SVG.");
            return false;
        }
        String pageData = readFile(svgFile);
        if (pageData == null) {
            setErrorJson("1002", "4010", "EPPDataManager reading content.svg failed.");
            return false;
        }
        final JSONObject metaData;
        try {
            String str = readFile(new File(dlpDataPath, "metadata.json"));
            if (str == null) {
                setErrorJson("1002", "4011", "EPPDataManager reading metadata failed.");
                return false;
            }
            metaData = new JSONObject(str);
        } catch (JSONException e) {
            EPPLog.e("importDlpWork Json Error", e);
            setErrorJson("1002", "4011", "EPPDataManager reading metadata failed.");
            return false;
        }
        final JSONObject workDataJson;
        try {
            String str = readAssetFile("work_info_skeleton.json");
            if (str == null) {
                setErrorJson("1002", "1408", "EPPDataManager reading work_info_skeleton failed.");
                return false;
            }
            str = updateSaveWork(str);
            workDataJson = new JSONObject(str);
        } catch (JSONException e) {
            EPPLog.e("importDlpWork Json Error", e);
            setErrorJson("1002", "1408", "EPPDataManager reading work_info_skeleton failed.");
            return false;
        }
        try {
            File templatesDir = getTemplatesInWorkDirectory(workId);
            File templateImagesDir = new File(dlpDataPath, "TemplateImage");

            workDataJson.put("workId", workId)
                    .put("importAppType", "dlp")
                    .put("encImages", new JSONArray());
            final String bgTemplateImage;
            final JSONObject templateInfo = new JSONObject();
            // optString yields "" when "background" is absent, and then no encImageId is set.
            // "/x/bg01.png" gives "templates_bg01".
            final  String bgPath = metaData.optString("background");
            if (!bgPath.isEmpty()) {
                File f = new File(bgPath);
                String bgFileName = f.getName();
                int dot = bgFileName.lastIndexOf('.');
                String baseName = dot != -1 ? bgFileName.substring(0, dot) : bgFileName;
                bgTemplateImage = "templates_" + baseName;
                templateInfo.put("encImageId", bgTemplateImage);
            }
            String bgImage = copyTemplateImage("background", templateImagesDir, templatesDir);
            if (bgImage == null) {
                setErrorJson("1002", "4012", "EPPDataManager copying background failed.");
                return false;
            }
            if (!bgImage.isEmpty()) {
                templateInfo.put("printImagePath", bgImage);
            }
            String previewImage = copyTemplateImage("preview", templateImagesDir, templatesDir);
            if (previewImage == null) {
                setErrorJson("1002", "4012", "EPPDataManager copying preview failed.");
                return false;
            }
            if (!previewImage.isEmpty()) {
                templateInfo.put("viewImagePath", previewImage);
            }

            templateInfo.put("url", new File(templatesDir, bgImage).getAbsolutePath());
            final JSONArray printImgList = new JSONArray();
            printImgList.put(templateInfo);
            final JSONArray templates = new JSONArray();
            templates.put(new JSONObject()
                    .put("printImgList", printImgList)
                    .put("templateData", "")
                    .put("templateInfo", new JSONObject())
                    .put("templateSettings", new JSONObject()));
            workDataJson.put("templates", templates);
            File srcPicturesDir = new File(dlpDataPath, "Pictures");
            File picturesDir = getPicturesInWorkDirectory(workId);
            if (!copyDirectory(srcPicturesDir, picturesDir)) {
                setErrorJson("1002", "4013", "EPPDataManager copying pictures failed.");
                return false;
            }
            final String paperSize;
            // Only types "L" and "S" are accepted. A missing or different type fails as invalid
            // metadata (4011).
            switch (metaData.optString("type")) {
                case "L":
                    paperSize = "Disc12cm";
                    break;
                case "S":
                    paperSize = "Disc12cmSmall";
                    break;
                default:
                    EPPLog.e("importDlpWork Unknown type: " + metaData.optString("type"));
                    setErrorJson("1002", "4011", "EPPDataManager invalid metadata.");
                    return false;
            }
            workDataJson
                    .put("defaultFontSize", 20)
                    .put("displayPaperSize", paperSize);
            final JSONObject workSettings = workDataJson.getJSONObject("workSettings");
            final JSONObject projectSettings = workSettings
                    .getJSONObject("commonSettings")
                    .getJSONObject("projectSettings");
            final String templateId = metaData.optString("templateId");
            if (templateId == null) {
                EPPLog.e("importDlpWork templateId is null");
                setErrorJson("1002", "4011", "EPPDataManager invalid metadata.");
                return false;
            }
            projectSettings.put("category", "DiscLabel")
                    .put("cpp", "no")
                    .put("disableEdit", "no")
                    .put("disablePost", JSONObject.NULL)
                    .put("displayName", templateId)
                    .put("paperOrientation", "Portrait")
                    .put("paperSize", paperSize)
                    .put("restrictEdit", "no")
                    .put("subCategory", "DL_Disc")
                    .put("themeId", templateId)
                    .put("themeName", templateId);
            final JSONObject detailSettings = workSettings.getJSONObject("detailSettings");
            // Presence is checked here, but a value that is not numeric still makes getDouble
            // throw, which ends with 1414. The values are stored as strings, so 43 becomes "43.0".
            if (!metaData.has("innerDiameter") || !metaData.has("outerDiameter")) {
                EPPLog.e("importDlpWork no inner or outer diameter");
                setErrorJson("1002", "4011", "EPPDataManager invalid metadata.");
                return false;
            }
            final String innerDiameter = String.valueOf(metaData.getDouble("innerDiameter"));
            final String outerDiameter = String.valueOf(metaData.getDouble("outerDiameter"));

            detailSettings.put("calendarSettings", JSONObject.NULL)
                    .put("discLabelSettings", new JSONObject()
                            .put("insidediameterinputvalue", innerDiameter)
                            .put("insidediametersetting", innerDiameter)
                            .put("insidediameterstring", "")
                            .put("outsidediameterinputvalue", outerDiameter)
                            .put("outsidediametersetting", outerDiameter)
                            .put("outsidediameterstring", "")
                            .put("unit", "0"))
                    .put("photoLayoutSettings", JSONObject.NULL)
                    .put("userSettings", JSONObject.NULL);
            // "images" is optional. When it is absent or empty, the skeleton's own images entry is
            // kept.
            final JSONObject images = metaData.optJSONObject("images");
            if (images != null && images.length() > 0) {
                JSONArray imagesData = makeImagesJson(images, srcPicturesDir, workId);
                if (imagesData == null) {
                    // warning already emitted by makeImagesJson
                    setErrorJson("1002", "4013", "EPPDataManager there is an invalid picture.");
                    return false;
                }
                workDataJson.put("images", imagesData);
            }
            workDataJson
                    .getJSONArray("pages")
                    .getJSONObject(0)
                    .put("pageData", pageData);
        } catch (JSONException e) {
            EPPLog.e("importDlpWork Json Error", e);
            setErrorJson("1002", "1414", "EPPDataManager updating work_info failed.");
            return false;
        }
        final String workDataJsonStr = workDataJson.toString();
        File workFile = new File(workDir, "work-info.json");
        if (!writeFile(workFile.getAbsolutePath(), workDataJsonStr)) {
            setErrorJson("1002", "1415", "EPPDataManager writing work-info.json failed.");
            return false;
        }
        return true;
    }

    /**
     * Copies the single file in srcDir/kind to dstDir/kind. Returns "" when there is nothing to
     * copy, null on failure, or else the relative path of the copy.
     */
    private String copyTemplateImage(String kind, File srcDir, File dstDir) {
        final File srcKindDir = new File(srcDir, kind);
        if (!srcKindDir.exists()) {
            return "";
        }
        final File[] files = srcKindDir.listFiles();
        if (files == null) {
            return null;
        }
        // Zero files or several files count as "no image" rather than as an error. Only a single
        // file is taken as the template image.
        if (files.length != 1) {
            return "";
        }
        final File srcImageFile = files[0];
        final File dstKindDir = new File(dstDir, kind);
        // mkdir fails when the kind directory already exists, so each kind can be copied into a
        // given dstDir only once. A second call returns null.
        if (!dstKindDir.mkdir()) {
            return null;
        }
        final File dstImageFile = new File(dstKindDir, srcImageFile.getName());
        if (!copyFile(srcImageFile, dstImageFile)) {
            return null;
        }
        // Returns a path relative to dstDir, e.g. "background/bg01.png". The caller stores it as
        // printImagePath or viewImagePath.
        return new File(dstKindDir.getName(), dstImageFile.getName()).getPath();
    }

    /**
     * make images entry in work-info
     *
     * @param srcImagesData "images" JSONObject of metadata.json in DLP data.
     * @param srcPicturesDir "Pictures" directory of DLP data.
     * @return created images entry or null if error occurred.
     */
    private JSONArray makeImagesJson(JSONObject srcImagesData, File srcPicturesDir, String workId) {
        final JSONArray dstImagesData = new JSONArray();
        final File picturesDir = getPicturesInWorkDirectory(workId);

        try {
            final int n = srcImagesData.length();
            // Keys are read as "image1" to "imageN", where N is the number of keys. A missing key
            // is skipped, and anything numbered above N is never read. With keys image1 and
            // image3, N is 2, so only image1 is used.
            for (int i = 1; i <= n; ++i) {
                final JSONObject srcImageInfo = srcImagesData
                        .optJSONObject("image" + i);
                if (srcImageInfo == null) {
                    continue;
                }
                // Each entry must have "id", "width" and "height". A missing one makes the whole
                // result null.
                String imageId = srcImageInfo.getString("id");
                final File srcImageFile = new File(srcPicturesDir, imageId + ".png");
                // For a missing file, length and lastModified are 0, so the size and timestamp
                // become 0. The size is cast to int, and the timestamp is in seconds.
                final int originalFileSize = (int)srcImageFile.length();
                final long originalTimeStamp = srcImageFile.lastModified() / 1000;
                final int width = srcImageInfo.getInt("width");
                final int height = srcImageInfo.getInt("height");
                dstImagesData.put(new JSONObject()
                        .put("contentType", "image/png")
                        .put("exifDate", 0)
                        .put("filterThumbImageId", "NOT_USED")
                        .put("height", height)
                        .put("width", width)
                        .put("imageId", imageId)
                        .put("originalFileSize", originalFileSize)
                        .put("originalTimeStamp", originalTimeStamp)
                        .put("originalUri", srcImageFile.getAbsolutePath())
                        .put("path", new File(picturesDir, srcImageFile.getName()).getAbsolutePath())
                        .put("printImageId", "")
                        .put("properties", new JSONObject()
                                .put("ORIGINAL_PRINT_IMAGE_HEIGHT", String.valueOf(height))
                                .put("ORIGINAL_PRINT_IMAGE_WIDTH", String.valueOf(width)))
                        .put("slotId", "SET_AT_FIRST_FILTER")
                        .put("url", "")
                        .put("used", true));
            }
        } catch (JSONException e) {
            EPPLog.e("makeImagesJson Json Error", e);
            return null;
        }
        return dstImagesData;
    }

    /**
     * Returns JSON holding needsPostConvert, the status and the stored work data. Returns a fixed
     * needsPostConvert=false when there is no usable status, and null when the work file cannot be
     * read or parsed.
     */
    public String needsConvertWork(String workId) {
        final File workDir = getWorkDirectory(workId);

        final File statusFile = new File(workDir, "import-status.json");
        // A work without an import status was never imported and needs no conversion.
        if (!statusFile.exists()) {
            return "{\"needsPostConvert\" : false }";
        }

        final JSONObject statusData;
        {
            final String str = readFile(statusFile);
            // An unreadable or malformed status is treated as "no conversion needed" rather than
            // as an error.
            if (str == null) {
                EPPLog.e("EPPDataManager needsConvertWork invalid import-status.json");
                return "{\"needsPostConvert\" : false }";
            }

            try {
                statusData = new JSONObject(str);
            } catch (JSONException e) {
                EPPLog.e("EPPDataManager needsConvertWork invalid import-status.json", e);
                return "{\"needsPostConvert\" : false }";
            }
        }

        try {
            final JSONObject result = new JSONObject();

            result.put("needsPostConvert", !statusData.getBoolean("converted"))
                    .put("importData", statusData);

            // The "saved" flag picks the same file name that importPAWork chose when it wrote the
            // work. A status without "saved" or "converted" throws and ends with error 0722.
            String str = readFile(
                    statusData.getBoolean("saved") ? new File(workDir, "work-info.json") :
                            new File(workDir, "work-info-imported.json"));
            if (str == null) {
                setErrorJson("1002", "0721", "EPPDataManager needsConvertWork load Work Failed. ");
                EPPLog.e("EPPDataManager needsConvertWork load Work failed.");
                return null;
            }

            result.put("workData", new JSONObject(str));

            return result.toString();

        } catch (JSONException e) {
            setErrorJson("1002", "0722", "EPPDataManager  needsConvertWork construction of result JSON failed.");
            EPPLog.e("EPPDataManager needsConvertWork construction of result JSON failed.", e);
        }
        return null;
    }

}
