package canon.easyphotoprinteditor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.exifinterface.media.ExifInterface;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/*
 * DataManager
 */
public class EppDataManager {

    private final Context mContext;


    /**
     * Copies the image into the work directory and returns createImage's JSON with location and,
     * when available, originalMd5 added. Every failure path records an error code through
     * setErrorJson and returns null.
     */
    private String registImageForPhotos(String workDirPath, String imageName, String srcFilePath,
                                        boolean isRegistGeoInfo) {

        String returnJSON = null;
        String md5 = null;
        String geoInfo = null;

        InputStream inputStream = null;
        File destFile = null;

        try {
            int width = 0;
            int height = 0;
            int filesize = 0;
            long date_modified = 0;

            // get resolution & filesize & date modified
            if (srcFilePath.startsWith("content://")) {
                Uri url = Uri.parse(srcFilePath);
                ContentResolver cr = mContext.getContentResolver();

                String[] cols = new String[]{MediaStore.Images.ImageColumns.DATE_MODIFIED};
                Cursor cursor = cr.query(url, cols, null, null, null);
                if(cursor != null) {
                    if (cursor.moveToFirst()) {
                        // DATE_MODIFIED is in seconds. The file branch divides lastModified() by
                        // 1000 to match.
                        date_modified = cursor.getInt(0);
                    }
                    cursor.close();
                }
                String extensionName = "";

                // Any failure while probing leaves width and height at 0, which routes to the 7330
                // error below.
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;

                    ParcelFileDescriptor pfd = cr.openFileDescriptor(url, "r");

                    String mimeType = cr.getType(url);
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String fileExt = mime.getExtensionFromMimeType(mimeType);
                    extensionName = "." + fileExt;

                    filesize = (int) pfd.getStatSize();

                    BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
                    width = opts.outWidth;
                    height = opts.outHeight;

                    pfd.close();

                    EPPLog.d("[content info] ※modified : " +
                            date_modified + " ※filesize : " + filesize +
                            " ※extension : " + extensionName +
                            " ※width : " + width +
                            " ※height : " + height);

                } catch (Exception e) {
                    // nop
                }

                if ((width > 0) && (height > 0)) {
                    // dest file
                    File workDir = getPicturesInWorkDirectory(workDirPath);
                    destFile = new File(workDir, imageName + extensionName);
                    File parent = destFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }

                    // Android OS 10
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        // On Android 10 and later this asks for the unredacted original, so the
                        // copied file and the MD5 keep the EXIF GPS tags that the media provider
                        // would otherwise strip.
                        url = MediaStore.setRequireOriginal(url);
                    }

                    inputStream = mContext.getContentResolver().openInputStream(url);

                    if (copyFile(inputStream, destFile)) {
                        // EXIF is read from the copy, so the orientation and date reflect the
                        // bytes actually stored.
                        ExifInterface exif = new ExifInterface(destFile.getPath());
                        geoInfo = getGeoInfo(exif, isRegistGeoInfo);

                        long createDate = exifTagDate(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
                        int exifOrientation =
                                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                        returnJSON = createImage(imageName, width, height,
                                destFile.getPath(), date_modified, filesize,
                                srcFilePath, createDate, exifOrientation);
                        inputStream.close();

                        // copyFile has consumed the first stream, so a fresh one is opened. The
                        // MD5 is taken over the source bytes, not over the copy.
                        inputStream = mContext.getContentResolver().openInputStream(url);
                        md5 = createMd5(inputStream);
                        EPPLog.d("[#LOCAL] ※md5 : " + md5);
                    } else {
                        setErrorJson("1002", "0501",
                                "EPPDataManager regist image Faild.");
                        return null;
                    }
                } else {
                    EPPLog.e("EPPDataManager registImage get w/h failed.");
                    setErrorJson("1002", "7330",
                            "EPPDataManager regist image get w/h failed.");

                    return null;
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(srcFilePath, options);

                width = options.outWidth;
                height = options.outHeight;

                if ((width > 0) && (height > 0)) {
                    EPPLog.d("EPPDataManager registImage. get w/h. w=" + width + ",h=" + height);

                    File fd = new File(srcFilePath);
                    filesize = (int) fd.length();
                    date_modified = fd.lastModified() / 1000;
                    String extensionName = getExtension(fd.getAbsolutePath());
                    File workDir = getPicturesInWorkDirectory(workDirPath);
                    destFile = new File(workDir, imageName + extensionName);
                    File parent = destFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }

                    // copy pics.
                    inputStream = new FileInputStream(srcFilePath);
                    if (copyFile(inputStream, destFile)) {
                        ExifInterface exif = new ExifInterface(destFile.getPath());
                        geoInfo = getGeoInfo(exif, isRegistGeoInfo);

                        long createDate = exifTagDate(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
                        int exifOrientation =
                                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                        returnJSON = createImage(imageName, width, height,
                                destFile.getPath(), date_modified, filesize,
                                srcFilePath, createDate, exifOrientation);
                        inputStream.close();

                        inputStream = new FileInputStream(srcFilePath);
                        md5 = createMd5(inputStream);
                        EPPLog.d("[#CLOUD] ※md5 : " + md5);
                    } else {
                        setErrorJson("1002", "0502",
                                "EPPDataManager regist image Faild.");
                        return null;
                    }
                } else {
                    EPPLog.e("EPPDataManager registImage get w/h failed.");
                    setErrorJson("1002", "7330",
                            "EPPDataManager regist image get w/h failed.");

                    return null;
                }
            }
            // ※ Processing to add md5 to the JSON that is the return value
            if (md5 != null) {
                StringBuilder builder = new StringBuilder(returnJSON);
                // Inserted at index 1, just after the opening brace, so createImage must return a
                // JSON object with at least one member or the trailing comma breaks the syntax.
                // The location insert below also goes to index 1, so the final order is location
                // first, then originalMd5.
                builder.insert(1, "\"originalMd5\":\"" + md5 + "\",");
                returnJSON = builder.toString();
            }

            StringBuilder builder = new StringBuilder(returnJSON);
            builder.insert(1, "\"location\":\"" + geoInfo + "\",");
            returnJSON = builder.toString();

        } catch (OutOfMemoryError e) {

            EPPLog.e("registImages OutOfMemoryError", e);
            setErrorJson("1002", "0509",
                    "EPPDataManager regist image out of memory.");

            returnJSON = null;
        } catch (IOException e) {

            EPPLog.e("registImages IOException", e);
            setErrorJson("1002", "0503",
                    "EPPDataManager regist image Faild.");

            returnJSON = null;

        } finally {
            // Closes whichever stream is open last: the MD5 stream on success, or the copy stream
            // if copying or EXIF parsing threw.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {

                    EPPLog.e("registImages inputStream IOException", e);
                }
            }
        }

        return returnJSON;
    }


    public String getGeoInfo(ExifInterface exif, boolean isRegistGeoInfo) {

        // "1009" is returned in place of a place name when geo registration is off.
        if(!isRegistGeoInfo){
            return "1009";
        }

        String location;

        // When the image has no GPS tags, these are null and both coordinates become 0.0, which is
        // still sent to the geocoder.
        String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String latitude_ref = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
        String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        String longitude_ref = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

        double lat = convertLatLonToDouble(latitude, latitude_ref);
        double lon = convertLatLonToDouble(longitude, longitude_ref);

        // setting locale
        EPPLocale.getInstance();
        Geocoder geoCoder = new Geocoder(mContext, Locale.getDefault());

        List<Address> list = null;

        try {
            // Only the first match is used. An IOException falls through with a null list and
            // yields "Unknows".
            list = geoCoder.getFromLocation(lat, lon, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(list == null || list.size() <= 0) {
            location = "Unknows";
        } else {
            // Prefers the locality, then the admin area, before falling back to "Unknows".
            Address currentAddress = list.get(0);

            if(currentAddress.getLocality() != null){
                location = currentAddress.getLocality();
            } else if(currentAddress.getAdminArea() != null) {
                location = currentAddress.getAdminArea();
            } else {
                location = "Unknows";
            }
        }

        return location;
    }

    /**
     * Returns the geo-location information of each image path.
     *
     * @param path      PATH List
     * @param isRegistGeoInfo isRegistGeoInfo
     * @throws IOException   IOException
     * @throws JSONException JSONException
     * @return Geo-Location Information
     */
    public JSONArray getGeoLocationInfo(ArrayList<String> path, boolean isRegistGeoInfo) throws IOException, JSONException {

        JSONArray getImageJSON = new JSONArray();

        for(String targetPath:path) {
            // This is built even when geo info is off, so an unreadable path throws IOException
            // out of the whole call.
            ExifInterface exif = new ExifInterface(targetPath);

            if(!isRegistGeoInfo){
                getImageJSON.put("1009");
            } else {

                String location;

                String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String latitude_ref = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String longitude_ref = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

                double lat = convertLatLonToDouble(latitude, latitude_ref);
                double lon = convertLatLonToDouble(longitude, longitude_ref);

                // setting locale
                EPPLocale.getInstance();
                Geocoder geoCoder = new Geocoder(mContext, Locale.getDefault());

                List<Address> list = null;

                try {
                    // A geocoder failure skips this path entirely, so the array can be shorter
                    // than the input list and its indices no longer match the paths.
                    list = geoCoder.getFromLocation(lat, lon, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                    // nothing is added for this path
                    continue;
                }

                if (list == null || list.size() <= 0) {
                    location = "Unknows";
                } else {
                    Address currentAddress = list.get(0);

                    if (currentAddress.getLocality() != null) {
                        location = currentAddress.getLocality();
                    } else if (currentAddress.getAdminArea() != null) {
                        location = currentAddress.getAdminArea();
                    } else {
                        location = "Unknows";
                    }
                }

                getImageJSON.put(location);
            }
        }

        return getImageJSON;
    }

    /**
     * Parses an EXIF rational triple "deg/den,min/den,sec/den". For example, "35/1,30/1,0/1" with
     * "S" gives -(35 + 30/60) = -35.5. Null input, fewer than three parts or a malformed part all
     * give 0.0, and so does a null orientation even when the coordinate is valid. A zero
     * denominator does not throw; it yields Infinity or NaN.
     */
    private double convertLatLonToDouble(String coordinate, String orientation) {

        double convertValue = 0.0;

        try {
            String[] coord = coordinate.split(",");
            double degree;
            double minute;
            double second;
            double[] coordFloat = new double[coord.length];
            for (int i = 0; i < coord.length; i++) {
                String[] temp = coord[i].split("/");
                coordFloat[i] = Double.parseDouble(temp[0]) / Double.parseDouble(temp[1]);
            }
            degree = coordFloat[0];
            minute = coordFloat[1];
            second = coordFloat[2];

            convertValue = degree + minute / 60.0 + second / 3600.0;
            if ((orientation.equals("W") || orientation.equals("S"))) {
                convertValue *= -1;
            }
        } catch (Exception e) {
            return 0.0;
        }

        return convertValue;
    }

}
