/*
 * Holds the constants that file handling works from: folder name suffixes, external-storage paths,
 * MIME types, file extensions, format codes, filename format patterns, size limits and a list of
 * excluded system folders. MIME_LIST, EXT_LIST and FORMAT_LIST are parallel arrays of 35 entries
 * each, so one index links a MIME type to its extension and format code. The storage paths are
 * built once, when the class loads, from the external storage directory. The non-final String
 * fields at the end start empty and hold one shared value for the whole process once assigned.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.os.Environment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every member is static; the class has no state of its own and no methods.
 */
public class FileDefine {
    /** Cache folder */
    public static final String THUMBNAIL_FOLDERNAME = "/ij/thumb";
    /**
     * Each cache folder has a full form under "/ij" and a short form that is only its last
     * segment, so the short form can be joined onto a different parent.
     */
    public static final String THUMBNAIL_FOLDERNAME_PRE = "/thumb";

    public static final String TEMP_FOLDERNAME = "/ij/temp";
    public static final String TEMP_FOLDERNAME_PRE = "/temp";

    public static final String WORK_FOLDERNAME = "/ij/work";
    public static final String WORK_FOLDERNAME_PRE = "/work";

    /** Other folder */
    public static final String DOWNLOAD_FOLDERNAME = "/download";

    /** Contents management folder */
    public static final String CONTENTS_THUMBNAIL_FOLDERNAME = "/contents_thumb";

    /** Scanned file */
    public static final String SCANNED_PDF_DIR
            = Environment.getExternalStorageDirectory().getPath()+"/CanonIJ"+ "/scan_pdf";
    /**
     * Identical to SCANNED_PDF_DIR except for the parent folder name. The pairs here are fixed
     * when the class loads, so a later change of external storage is not seen.
     */
    public static final String SCANNED_PDF_DIR_OLD
            = Environment.getExternalStorageDirectory().getPath()+"/CanonEPP"+ "/scan_pdf";
    public static final String SCANNED_IMG_DIR
            = Environment.getExternalStorageDirectory().getPath()+"/CanonIJ"+ "/scan_image";
    public static final String SCANNED_IMG_DIR_OLD
            = Environment.getExternalStorageDirectory().getPath()+"/CanonEPP"+ "/scan_image";
    /**
     * No older-parent twin exists for the document folder, unlike the PDF and image folders.
     */
    public static final String SCANNED_DOCUMENT_DIR
            = Environment.getExternalStorageDirectory().getPath()+"/CanonIJ"+ "/scan_document";

    /**
     *  MimeType.
     *  jpg image,gif image,png image,bmp image,heif image,heic image,
     *  pdf document,docx ,doc ,xlsx ,xls ,pptx,ppt
     */
    public static final String[] MIME_LIST =
            {
                    "image/jpeg",
                    "image/jpg",
                    "image/jpeg",
                    "image/jpeg",
                    "image/gif",
                    "image/gi_",
                    "image/png",
                    "image/bmp",
                    "image/x-bmp",
                    "image/x-bitmap",
                    "image/x-xbitmap",
                    "image/x-win-bitmap",
                    "image/x-windows-bmp",
                    "image/ms-bmp",
                    "image/x-ms-bmp",
                    "image/heif",
                    "image/heif-sequence",
                    "image/heic",
                    "image/heic-sequence",
                    "application/pdf",
                    "application/x-pdf",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/msword",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "application/vnd.ms-excel",
                    "application/x-excel",
                    "application/excel",
                    "application/msexcel",
                    "application/vnd.ms-excel",
                    "application/x-msexcel",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                    "application/mspowerpoint",
                    "application/powerpoint",
                    "application/ppt",
                    "application/vnd.ms-powerpoint",
            };

    /**
     * A directory holding a file of this name is skipped by Android's media scanner, so its files
     * stay out of the gallery.
     */
    public static final String   FILE_NOMEDIA           = ".nomedia";

    public static final String MIME_JPEG               = "image/jpeg";
    public static final String MIME_GIF                = "image/gif";
    public static final String MIME_PNG                = "image/png";
    public static final String MIME_BMP                = "image/bmp";
    public static final String MIME_PDF                = "application/pdf";
    public static final String MIME_X_PDF              = "application/x-pdf";
    public static final String MIME_TEXT               = "text/plain";
    /**
     * Read as a regular expression by String.matches, this needs "image/" plus at least one more
     * character; MIME_IMG_ANY_2 is the wildcard form Android intents use.
     */
    public static final String MIME_IMG_ANY_1          = "image/..*";
    public static final String MIME_IMG_ANY_2          = "image/*";

    // Image data output file name.
    public static final String RULE_TEMP_DISPLAYNAME    = "temp_%s";
    /**
     * Patterns for String.format; for example RULE_WORK_DISPLAYNAME with "scan" and 3 gives
     * "scan_3".
     */
    public static final String RULE_WORK_DISPLAYNAME    = "%s_%d";
    public static final String RULE_THUMB               = "thumb_%s";
    /**
     * A SimpleDateFormat pattern that always yields 15 characters: eight date digits, a hyphen,
     * then six digits of 24-hour time.
     */
    public static final String RULE_DATEFORMAT          = "yyyyMMdd-HHmmss";
    /**
     * The counter is zero-padded to three digits: "img" and 7 give "img_007.jpg"; from 1000 up it
     * simply grows wider.
     */
    public static final String RULE_IMG_FILENAME        = "%s_%03d.jpg";
    public static final String RULE_BASENAME2           = "%s_%s";
    /**
     * Pads to five digits: "doc" and 42 give "doc_00042".
     */
    public static final String RULE_BASENAME1           = "%s_%05d";
    public static final String RULE_TMP_DATEFORMAT      = "yyyyMMdd-HHmmss";
    public static final String RULE_PDF_FILENAME        = "%s.pdf";
    public static final String RULE_IMAGE_DATA_OUTPUT   = "output_%s";
    /**
     * A prefix on its own, with no format specifier.
     */
    public static final String SCANFILE_HEADER          = "SCN-";

    /**
     * Every extension keeps its leading dot, so it can be appended to a base name or tested with
     * endsWith directly.
     */
    public static final String EXT_JPG  = ".jpg";
    public static final String EXT_JPG2 = ".jpeg";
    public static final String EXT_JPG3 = ".jpe";
    public static final String EXT_GIF  = ".gif";
    public static final String EXT_PNG  = ".png";
    public static final String EXT_PDF  = ".pdf";
    public static final String EXT_BMP  = ".bmp";
    public static final String EXT_TMP  = ".tmp";
    public static final String EXT_WRK  = ".wrk";
    public static final String EXT_WRKPDF  = ".wkp";
    /**
     * In EXT_LIST, the "image/heic" types map to this extension and the "image/heif" types to
     * EXT_HEIF_ANY.
     */
    public static final String EXT_HEIF_HEVC  = ".heic";
    public static final String EXT_HEIF_ANY  = ".heif";

    /**
     * The second constant of each pair is the four-letter Office Open XML form.
     */
    public static final String EXT_DOC  = ".doc";
    public static final String EXT_DOC2 = ".docx";
    public static final String EXT_EXCEL  = ".xls";
    public static final String EXT_EXCEL2 = ".xlsx";
    public static final String EXT_POWERPOINT  = ".ppt";
    public static final String EXT_POWERPOINT2 = ".pptx";

    /** Extention list. */
    public static final String[] EXT_LIST =
            {
                    EXT_JPG,    // MIME_JPEG
                    EXT_JPG,
                    EXT_JPG2,
                    EXT_JPG3,
                    EXT_GIF,    // MIME_GIF
                    EXT_GIF,
                    EXT_PNG,    // MIME_PNG
                    EXT_BMP,    // MIME_BMP
                    EXT_BMP,
                    EXT_BMP,
                    EXT_BMP,
                    EXT_BMP,
                    EXT_BMP,
                    EXT_BMP,
                    EXT_BMP,
                    EXT_HEIF_ANY,    // image/heif
                    EXT_HEIF_ANY,
                    EXT_HEIF_HEVC,   // image/heic
                    EXT_HEIF_HEVC,
                    EXT_PDF,    // MIME_PDF
                    EXT_PDF,    // MIME_X_PDF
                    EXT_DOC2,
                    EXT_DOC,
                    EXT_EXCEL2,
                    EXT_EXCEL,
                    EXT_EXCEL,
                    EXT_EXCEL,
                    EXT_EXCEL,
                    EXT_EXCEL,
                    EXT_EXCEL,
                    EXT_POWERPOINT2,
                    EXT_POWERPOINT,
                    EXT_POWERPOINT,
                    EXT_POWERPOINT,
                    EXT_POWERPOINT
            };

    /** Format: jpeg image. */
    public static final int FORMAT_JPEG         = 0;
    /** Format: pdf. */
    public static final int FORMAT_PDF          = 1;
    /** Format: word. */
    public static final int FORMAT_WORD         = 2;
    /** Format: excel. */
    public static final int FORMAT_EXCEL        = 3;
    /** Format: powerpoint. */
    public static final int FORMAT_POWERPOINT   = 4;
    /** Format: gif image. */
    public static final int FORMAT_GIF          = 5;
    /** Format: png image. */
    public static final int FORMAT_PNG          = 6;
    /** Format: bmp image. */
    public static final int FORMAT_BMP          = 7;
    /** Format: heif image. */
    public static final int FORMAT_HEIF         = 8;
    /** Format: decision impossible. */
    public static final int FORMAT_UNKNOWN      = -1;
    /** Format: inappropriate. */
    public static final int FORMAT_UNAVAILABLE  = -2;

    /**
     * Indexed in step with MIME_LIST and EXT_LIST: "image/heic" sits at index 17, so it maps to
     * ".heic" and FORMAT_HEIF; "application/msword" sits at index 22, giving ".doc" and
     * FORMAT_WORD. Adding, removing or moving an entry in any one of the three arrays must be done
     * at the same position in the other two, or every later index maps to the wrong type. The
     * first-listed format constants have no link to positions in these arrays.
     */
    public static final int[] FORMAT_LIST =
            {
                    FORMAT_JPEG,
                    FORMAT_JPEG,
                    FORMAT_JPEG,
                    FORMAT_JPEG,
                    FORMAT_GIF,
                    FORMAT_GIF,
                    FORMAT_PNG,
                    FORMAT_BMP,
                    FORMAT_BMP,
                    FORMAT_BMP,
                    FORMAT_BMP,
                    FORMAT_BMP,
                    FORMAT_BMP,
                    FORMAT_BMP,
                    FORMAT_BMP,
                    FORMAT_HEIF,
                    FORMAT_HEIF,
                    FORMAT_HEIF,
                    FORMAT_HEIF,
                    FORMAT_PDF,
                    FORMAT_PDF,
                    FORMAT_WORD,
                    FORMAT_WORD,
                    FORMAT_EXCEL,
                    FORMAT_EXCEL,
                    FORMAT_EXCEL,
                    FORMAT_EXCEL,
                    FORMAT_EXCEL,
                    FORMAT_EXCEL,
                    FORMAT_EXCEL,
                    FORMAT_POWERPOINT,
                    FORMAT_POWERPOINT,
                    FORMAT_POWERPOINT,
                    FORMAT_POWERPOINT,
                    FORMAT_POWERPOINT
            };

    /**
     * Seven consecutive indexes, 0 to 6; anything that reads values by these numbers depends on
     * this order.
     */
    public static final int ID              = 0;
    public static final int DATA            = 1;
    public static final int DATE_ADDED      = 2;
    public static final int DATE_MODIFIED   = 3;
    public static final int DISPLAY_NAME    = 4;
    public static final int TITLE           = 5;
    public static final int MIME_TYPE       = 6;

    /** Root path. */
    public static final String ROOT_PATH = "/";

    /** Image data last output folder */
    public static final String DEFAULT_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * The same two parent folders used for the scanned-file paths above; DEFAULT_PATH is their
     * shared parent.
     */
    public static final String EPP_RESULT_PATH = Environment.getExternalStorageDirectory().getPath()+"/CanonIJ";
    public static final String EPP_RESULT_PATH_OLD = Environment.getExternalStorageDirectory().getPath()+"/CanonEPP";

    /** Storaged files unavailable period */
    public static final long FILE_STORE_TIME = 24*1000*60*60; // 24hours.

    /**ALM log file name. */
    public static final String ALM_LOG_FILENAME = "alm.xml";

    /** Logfile full path. */
    public static String ALM_LOG_FILEPATH = "";

    /** Allowed document size in MB */
    public static final long ALLOW_DOC_MBSIZE = 20;

    /** Necessary available space */
    public static final long NEED_STRAGE_AREA = 200L * 1024 * 1024;
    /**
     * 300 MiB, that is 314,572,800 bytes; NEED_STRAGE_AREA is 200 MiB, or 209,715,200 bytes.
     */
    public static final long ALLOW_STRAGE_AREA = 300L * 1024 * 1024;

    /**
     * Copying Arrays.asList into a new ArrayList gives a list that can grow, so although the
     * reference is final, any code can add or remove entries. The last entry is the platform data
     * directory path taken when the class loads, and no entry ends with a slash.
     */
    public static final ArrayList<String> EXCLUSION_FOLDER_LIST =
            new ArrayList<String>(
                    Arrays.asList("/bin",
                            "/boot",
                            "/dev",
                            "/etc",
                            "/lib",
                            "/opt",
                            "/proc",
                            "/sbin",
                            "/acct",
                            "/sys",
                            "/system",
                            "/vendor",
                            "/d",
                            Environment.getDataDirectory().getPath()));

    /** App's folder */
    public static String APP_DIR         = "";
    /**
     * Like APP_DIR, these start as empty strings and are public and non-final, so a path built
     * from them before they are assigned starts with an empty folder.
     */
    public static String THUMB_DIR       = "";
    public static String TEMP_PATH_DIR   = "";
    public static String WORK_DIR        = "";
    public static String DOWNLOAD_PATH_DIR = "";
    public static String CONTENTS_THUMB_DIR = "";

}
