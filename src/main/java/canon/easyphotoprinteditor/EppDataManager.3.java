package canon.easyphotoprinteditor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class EppDataManager {
    private final Context mContext;
    private final AssetManager eppAssetManager;

    public String finishConvertWork(String workId, String workInfoJsonString, boolean checkedFileMove) {
        File file = getWorkDirectory(workId);
        // The file is only rewritten when checkedFileMove is set. A write failure is the only case
        // that returns null.
        if (checkedFileMove && !writeFile(new File(file, "work-info.json").getPath(), workInfoJsonString)) {
            setErrorJson("1002", "0723", "EPPDataManager finish convert work failed.");
            return null;
        }
        // delete() also returns false when the file is already absent, so a failure is only logged
        // and the work still finishes.
        if (!new File(file, "import-status.json").delete()) {
            EPPLog.e("finishConvertWork remove import-status.json failed");
        }
        if (!new File(file, "work-info-imported.json").delete()) {
            EPPLog.e("finishConvertWork remove work-info-imported.json failed");
        }
        return "{}";
    }

    /**
     * Lets the caller tell a broken asset (error JSON, null) apart from a missing entry ("{}").
     */
    private static class DefaultFontSizeParseException extends Exception {
        DefaultFontSizeParseException(Throwable cause) {
            super(cause);
        }
    }

    private Double parseDefaultFontSize(String paperSize, String paperOrientation) throws DefaultFontSizeParseException {
        Double fontSize;
        try {
            InputStream inputStream = new BufferedInputStream(this.eppAssetManager.open("default_font_size.xml"));
            try {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
                Map<String, String> cond = new HashMap<>();
                if (paperSize != null) {
                    cond.put("paperSize", paperSize);
                }
                if (paperOrientation != null) {
                    cond.put("paperOrientation", paperOrientation);
                }
                String selectAll = "/fontDefs/DefaultFontSize/size" + buildXPathFilterString(cond) + "/text()";
                XPath xPath = XPathFactory.newInstance().newXPath();
                // NUMBER converts the first matching node in document order, and yields NaN when
                // nothing matches, so NaN is treated as "no default" rather than an error.
                fontSize = (Double) xPath.evaluate(selectAll, document, XPathConstants.NUMBER);
                if (fontSize == null) {
                    return null;
                }
                if (fontSize.isNaN()) {
                    return null;
                }
            } finally {
                inputStream.close();
            }
            return fontSize;
        } catch (SAXException | XPathExpressionException | IOException | ParserConfigurationException e) {
            throw new DefaultFontSizeParseException(e);
        }
    }

    public String getDefaultFontSize(String paperSize, String paperOrientation) {
        String jsonMessage = "{}";
        try {
            Double fontSize = parseDefaultFontSize(paperSize, paperOrientation);
            if (fontSize != null) {
                // The value prints in Double form, e.g. 12 gives {"fontSize":12.0}.
                return "{\"fontSize\":" + fontSize + "}";
            }
            return jsonMessage;
        } catch (DefaultFontSizeParseException e) {
            setErrorJson("1002", "1501", "EPPDataManager getDefaultFontSize parsing XML failed.");
            EPPLog.e("EPPDataManager getDefaultFontSize parsing XML failed.", e);
            return null;
        }
    }

    private static String buildXPathFilterString(Map<String, String> cond) {
        // No conditions gives no predicate, so the first size element in the file wins.
        if (cond.isEmpty()) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        boolean firstCondition = true;
        for (Map.Entry<String, String> entry : cond.entrySet()) {
            if (!firstCondition) {
                stringBuilder.append(" and ");
            } else {
                firstCondition = false;
            }
            // Values are never null here because the caller only puts non-null arguments. Entry
            // order follows the HashMap, which is harmless since the terms are joined with "and".
            String value = String.valueOf(entry.getValue());
            stringBuilder.append("@").append(entry.getKey()).append("=");
            // XPath 1.0 literals cannot escape quotes: pick the other quote, or join pieces with concat()
            if (value.indexOf('\'') < 0) {
                stringBuilder.append("'").append(value).append("'");
            } else if (value.indexOf('"') < 0) {
                stringBuilder.append("\"").append(value).append("\"");
            } else {
                // Splits on single quotes and re-inserts each as a double-quoted piece, e.g. a'b"c
                // becomes concat('a',"'",'b"c').
                stringBuilder.append("concat('").append(value.replace("'", "',\"'\",'")).append("')");
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    private String newImageId() {
        return UUID.randomUUID().toString();
    }

    private String registImage(String workId, String imageId, String originalFilePath) {
        InputStream inputStream = null;
        try {
            String result;
            String md5;
            if (originalFilePath.startsWith("content://")) {
                Uri uri = Uri.parse(originalFilePath);
                ContentResolver cr = this.mContext.getContentResolver();
                // With no cursor or no row, the modification time stays 0.
                Cursor cursor = cr.query(uri, new String[]{"date_modified"}, null, null, null);
                long modified = 0;
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        modified = (long) cursor.getInt(0);
                    }
                    cursor.close();
                }
                int w2 = 0;
                int h2 = 0;
                int filesize = 0;
                String extension = "";
                try {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // Only the header is read, without allocating pixels. A failed decode leaves
                    // width and height at or below zero, which the check below rejects.
                    opt.inJustDecodeBounds = true;
                    ParcelFileDescriptor parcelFileDescriptor = cr.openFileDescriptor(uri, "r");
                    extension = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri));
                    filesize = (int) parcelFileDescriptor.getStatSize();
                    BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, opt);
                    w2 = opt.outWidth;
                    h2 = opt.outHeight;
                    parcelFileDescriptor.close();
                    EPPLog.d("[content info] ※modified : " + modified + " ※filesize : " + filesize + " ※extension : " + extension + " ※width : " + w2 + " ※height : " + h2);
                } catch (Exception e4) {
                    // values not read stay at their defaults; a missing size is reported below
                }
                // Any exception above, including a null descriptor, ends up here as a zero size
                // and error 7330.
                if (w2 <= 0 || h2 <= 0) {
                    EPPLog.e("EPPDataManager registImage get w/h failed.");
                    setErrorJson("1002", "7330", "EPPDataManager regist image get w/h failed.");
                    return null;
                }
                File folder = getPicturesInWorkDirectory(workId);
                File imageFile = new File(folder, imageId + extension);
                File parent = imageFile.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                inputStream = this.mContext.getContentResolver().openInputStream(uri);
                if (!copyFile(inputStream, imageFile)) {
                    setErrorJson("1002", "0501", "EPPDataManager regist image Faild.");
                    return null;
                }
                // EXIF is read from the copied file because a content URI has no file path.
                ExifInterface exif = new ExifInterface(imageFile.getPath());
                long dateTimeOriginal = exifTagDate(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                result = createImage(imageId, w2, h2, imageFile.getPath(), modified, filesize, originalFilePath, dateTimeOriginal, orientation);
                inputStream.close();
                // copyFile consumed the first stream, so the source is reopened and the MD5 is
                // taken over the source itself, not the copy.
                inputStream = this.mContext.getContentResolver().openInputStream(uri);
                md5 = createMd5(inputStream);
                EPPLog.d("[#LOCAL] ※md5 : " + md5);
            } else {
                BitmapFactory.Options opt2 = new BitmapFactory.Options();
                opt2.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(originalFilePath, opt2);
                int w = opt2.outWidth;
                int h = opt2.outHeight;
                if (w <= 0 || h <= 0) {
                    EPPLog.e("EPPDataManager registImage get w/h failed.");
                    setErrorJson("1002", "7330", "EPPDataManager regist image get w/h failed.");
                    return null;
                }
                EPPLog.d("EPPDataManager registImage. get w/h. w=" + w + ",h=" + h);
                File originalImageFile = new File(originalFilePath);
                int filesize2 = (int) originalImageFile.length();
                // Converted to seconds to match the content branch's date_modified value.
                long lastModified = originalImageFile.lastModified() / 1000;
                String extension2 = getExtension(originalImageFile.getAbsolutePath());
                File folder2 = getPicturesInWorkDirectory(workId);
                File imageFile2 = new File(folder2, imageId + extension2);
                File parent2 = imageFile2.getParentFile();
                if (parent2 != null) {
                    parent2.mkdirs();
                }
                inputStream = new FileInputStream(originalFilePath);
                if (!copyFile(inputStream, imageFile2)) {
                    setErrorJson("1002", "0502", "EPPDataManager regist image Faild.");
                    return null;
                }
                ExifInterface exif2 = new ExifInterface(imageFile2.getPath());
                long dateTimeOriginal2 = exifTagDate(exif2.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
                int orientation = exif2.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                result = createImage(imageId, w, h, imageFile2.getPath(), lastModified, filesize2, originalFilePath, dateTimeOriginal2, orientation);
                inputStream.close();
                inputStream = new FileInputStream(originalFilePath);
                md5 = createMd5(inputStream);
                EPPLog.d("[#CLOUD] ※md5 : " + md5);
            }
            if (md5 != null) {
                StringBuilder mutableResult = new StringBuilder(result);
                // Index 1 is just after the opening brace, so result must be a JSON object with at
                // least one field for the trailing comma to stay valid.
                mutableResult.insert(1, "\"originalMd5\":\"" + md5 + "\",");
                result = mutableResult.toString();
            }
            StringBuilder mutableResult2 = new StringBuilder(result);
            // Inserted last, so location ends up before originalMd5 in the output.
            mutableResult2.insert(1, "\"location\":\"Undefine\",");
            return mutableResult2.toString();
        } catch (OutOfMemoryError e16) {
            EPPLog.e("registImages OutOfMemoryError", e16);
            setErrorJson("1002", "0509", "EPPDataManager regist image out of memory.");
            return null;
        } catch (IOException e18) {
            EPPLog.e("registImages IOException", e18);
            setErrorJson("1002", "0503", "EPPDataManager regist image Faild.");
            return null;
        } finally {
            // This closes whichever stream is current, including the one left open by an early
            // return after a failed copy.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e20) {
                    EPPLog.e("registImages inputStream IOException", e20);
                }
            }
        }
    }
}
