/*
 * Loads and saves a java.util.Properties file in the application directory set at construction,
 * supplying Properties-specific read and write to the base class's file handling. loadProperties
 * and storedProperties pass the constructor's file name to the base class's exclustionRead and
 * exclutionWrite, which reject an empty name with status 1001 and then call read or write on the
 * resolved File. A missing file loads as an empty Properties. I/O failures become ATPException
 * with status 1003 on read and 1004 on write.
 */
package jp.co.fenrovex.oip.android.opal.ccsatp.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import jp.co.fenrovex.oip.android.opal.ccsatp.error.ATPException;
import jp.co.fenrovex.oip.android.opal.ccsatp.util.FileUtil;

/**
 * CCS ATPが独自に持つ，PropertyFile（java.util.Propertiesの保存されたファイル）を操作するクラスです. <br>
 * <br>
 * 
 * <pre>
 * このクラスではPropertyを読込，読込したProeprtyファイルにオプション値（String）を追加・削除・取得処理します.
 * </pre>
 * 
 */
public class ATPPropertyFile extends ATPAbstractFile {

    /**
     * コンストラクタ. <br>
     *
     * @param dirName ディレクトリ名
     * @param fileName ファイル名
     * @throws ATPException ATP例外
     */
    public ATPPropertyFile(final String dirName, final String fileName) throws ATPException {
        // If either name is empty, the base class leaves the directory and file name null, so
        // later loads and stores fail with status 1001.
        super(dirName, fileName);
    }

    /**
     * Propertiesファイル読み込み.
     *
     * @return 読み込んだプロパティ情報
     * @throws ATPException ATPエラー.
     */
    public Properties loadProperties() throws ATPException {
        String fileName = getFileName();
        Properties prop = null;
        try {
            prop = (Properties) exclustionRead(fileName);
        } catch (ClassCastException ce) {
            // A result that is not a Properties is reported as status 102, with the cast failure
            // kept as the cause.
            throw new ATPException(102, ce.getMessage(), ce);
        }
        return prop;
    }

    /**
     * 指定したファイルでプロパティ情報を保存.
     *
     * @param properties プロパティ情報
     * @throws ATPException ATPエラー.
     */
    public void storedProperties(final Properties properties)
            throws ATPException {
        exclutionWrite(getFileName(), properties);
    }

    /**
     * ファイルREAD.
     * 
     * @param targetFile 読込対象ファイル
     * @return 読込したProperties（ファイルが存在しない時は空のProperties）
     * @throws ATPException ATP例外.
     */
    @Override
    protected Object read(final File targetFile) throws ATPException {
        Properties resultProp = new Properties();
        InputStream in = null;
        try {
            // Checking existence first makes a never-written file read as empty instead of raising
            // an I/O error.
            if (FileUtil.existsFile(targetFile)) {
                in = FileUtil.getFileInputStream(targetFile);
                resultProp.load(in);
            } else {
                // ファイルが存在しない時は空のPropertyを返す
                return new Properties();
            }
        } catch (IOException ioe) {
            throw new ATPException(1003, ioe.getMessage(), ioe);
        } finally {
            if (in != null) {
                try {
                    // Close errors are swallowed so they cannot replace the loaded result or an
                    // exception already being thrown.
                    in.close();
                } catch (IOException ioe) {
                }
            }
        }
        return resultProp;
    }

    /**
     * ファイルWRITE.
     * 
     * @param targetFile 書込対象ファイル
     * @param targetObject 書き込みObject
     * @throws ATPException ATP例外.
     */
    @Override
    protected void write(final File targetFile, final Object targetObject) throws ATPException {
        OutputStream out = null;
        try {
            Properties prop = (Properties) targetObject;
            out = FileUtil.getFileOutputStream(targetFile);
            // A null comment means only the timestamp header line is written before the entries.
            prop.store(out, null);
        } catch (IOException ioe) {
            throw new ATPException(1004,
                    ioe.getMessage(), ioe);
        } catch (Throwable t) {
            throw new ATPException(1004, t.getMessage(), t);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

}
