package jp.co.fenrovex.oip.android.opal.ccsatp.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.fenrovex.oip.android.opal.ccsatp.error.ATPException;

/**
 * File access of A-ATP. Its folders lie under the app's private files folder, set by init. Codes:
 * 1000 folder not available, 1002 delete failed, 1003 read failed, 1004 write failed.
 */
public final class FileUtil {

    /** Root of the A-ATP folders. */
    private static File sBaseDir = null;

    private FileUtil() {
    }

    /**
     * Sets the root of the A-ATP folders to the app's files folder.
     *
     * @param context context
     */
    public static void init(Context context) {
        sBaseDir = context.getFilesDir();
    }

    /**
     * The folder dirName under the root, made if missing.
     */
    public static File getAppDir(String dirName) throws ATPException {
        if (sBaseDir == null) {
            throw new ATPException(1000, "FileUtil not initialized.");
        }
        File dir = new File(sBaseDir, dirName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new ATPException(1000, dir.getPath());
        }
        return dir;
    }

    public static File getFile(File dir, String fileName) throws ATPException {
        if (dir == null) {
            throw new ATPException(1000);
        }
        return new File(dir, fileName);
    }

    /**
     * The file fileName in dir, made empty if it does not exist yet.
     */
    public static File createNewFile(File dir, String fileName) throws ATPException {
        File file = getFile(dir, fileName);
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new ATPException(1004, e.getMessage(), e);
        }
        return file;
    }

    public static void deleteFile(File file) throws ATPException {
        if (file.exists() && !file.delete()) {
            throw new ATPException(1002, file.getPath());
        }
    }

    public static boolean existsFile(File file) {
        return file != null && file.isFile();
    }

    public static InputStream getFileInputStream(File file) throws ATPException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new ATPException(1003, e.getMessage(), e);
        }
    }

    public static OutputStream getFileOutputStream(File file) throws ATPException {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new ATPException(1004, e.getMessage(), e);
        }
    }
}
