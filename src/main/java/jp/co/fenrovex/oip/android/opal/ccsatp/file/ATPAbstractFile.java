package jp.co.fenrovex.oip.android.opal.ccsatp.file;

import java.io.File;

import jp.co.fenrovex.oip.android.opal.ccsatp.error.ATPException;
import jp.co.fenrovex.oip.android.opal.ccsatp.util.FileUtil;
import jp.co.fenrovex.oip.android.opal.ccsatp.util.StringUtil;

/**
 * A-ATPの各種ファイルを操作するファイル操作クラスです. <br>
 * <br>
 * 
 * <pre>
 * extendsにて引数付きコンストラクタを定義し実装する事で, ファイル操作する事ができます.
 * </pre>
 *
 */
public abstract class ATPAbstractFile {

    /**
     * ファイル操作ディレクトリ.
     */
    private File _fileDir = null;

    /**
     * ファイル名.
     */
    private String _fileName = null;

    /**
     * プライベートコンストラクタ.
     */
    private ATPAbstractFile() {
    }

    /**
     * コンストラクタ. <br>
     *
     * @param dirName ディレクトリ名
     * @param fileName ファイル名
     * @throws ATPException ATP例外
     */
    public ATPAbstractFile(final String dirName, final String fileName) throws ATPException {
        this();
        initializeFile(dirName, fileName);
    }

    /**
     * ファイル・ディレクトリの初期設定を行う.
     *
     * @param dirName 対象ディレクトリ
     * @param fileName ファイル名
     * @throws ATPException ATP例外
     */
    private void initializeFile(final String dirName, final String fileName) throws ATPException {
        // If either name is empty, no exception is thrown and both fields stay null. deleteFile()
        // then fails with 1000, while read and write pass a null directory on to FileUtil.
        if (!StringUtil.isEmpty(dirName) && !StringUtil.isEmpty(fileName)) {
            this._fileDir = FileUtil.getAppDir(dirName);
            this._fileName = fileName;
        }
    }

    /**
     * ディレクトリ取得.<br>
     * 
     * @return ファイルディレクトリ
     */
    protected File getDir() {
        return this._fileDir;
    }

    /**
     * 操作対象のファイル名取得.<br>
     * 
     * @return ファイル名.
     */
    protected String getFileName() {
        return this._fileName;
    }

    /**
     * 当クラスで読み込み対象に設定したディレクトリ配下のファイルを1つ読み込みます.<br>
     * 対象ファイルとして、同クラスでフィールドに設定されているファイル指定は無視されます.<br>
     * インスタンス化した際に指定したディレクトリが無視されるわけではありません.
     *
     * @param readFileName 読込ファイル名
     * @return 読込ファイルより取得又は作成したObject
     * @throws ATPException Unexpected Error
     */
    protected Object exclustionRead(final String readFileName) throws ATPException {
        // 1001 means an empty file name; write and delete use the same code.
        if (StringUtil.isEmpty(readFileName)) {
            // パラメータ不正
            throw new ATPException(1001);
        }
        // Only the name is checked here; a null directory is passed straight to FileUtil.getFile.
        return read(FileUtil.getFile(this._fileDir, readFileName));
    }

    /**
     * 当クラスで設定したディレクトリにファイルを1つ作成（上書）します.<br>
     * ファイルは書き込みの度に別ファイルとして作成される訳ではありません.<br>
     * 設定したファイル名が既にある場合、上書きされます.
     * 
     * @param writeFileName 書き込みファイル名
     * @param targetObject 書き込み対象オブジェクト
     * @throws ATPException Unexpected Error
     */
    protected void exclutionWrite(final String writeFileName, final Object targetObject)
            throws ATPException {
        if (StringUtil.isEmpty(writeFileName)) {
            // パラメータ不正
            throw new ATPException(1001);
        }
        // Writing takes its File from FileUtil.createNewFile, while reading and deleting use
        // FileUtil.getFile.
        write(FileUtil.createNewFile(this._fileDir, writeFileName), targetObject);
    }

    /**
     * ファイル削除.<br>
     * 
     * @throws ATPException ATP例外
     */
    protected void deleteFile() throws ATPException {
        // Deletes the file named at construction, in the directory chosen then.
        deleteFile(this._fileName);
    }

    /**
     * ファイル削除.<br>
     * 
     * @param fileName ファイル名
     * @throws ATPException ATP例外
     */
    protected void deleteFile(final String fileName)
            throws ATPException {
        // The directory check comes before the name check, so when both are missing the caller
        // sees 1000, not 1001.
        if (this._fileDir == null) {
            // ディレクトリ未設定
            throw new ATPException(1000);
        }

        if (StringUtil.isEmpty(fileName)) {
            // パラメータ不正
            throw new ATPException(1001);
        }

        File delFile = FileUtil.getFile(this._fileDir, fileName);
        FileUtil.deleteFile(delFile);
    }

    /**
     * ファイルREAD. <br>
     * 対象ファイルの読み込み.<br>
     * 
     * @param targetFile 読込対象ファイル
     * @return 読込したオブジェクト
     * @throws ATPException ATP例外.
     */
    protected abstract Object read(final File targetFile) throws ATPException;

    /**
     * ファイルWRITE. <br>
     * 対象ファイルへの書き込み
     * 
     * @param targetFile 書込対象ファイル
     * @param targetObject 書き込み対象オブジェクト
     * @throws ATPException ATP例外.
     */
    protected abstract void write(final File targetFile, final Object targetObject)
            throws ATPException;

}
