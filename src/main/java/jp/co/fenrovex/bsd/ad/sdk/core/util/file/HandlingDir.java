/*
 * Builds directory trees, deletes directory trees and aged files, and checks external storage
 * state and free space using java.io.File and Android's Environment and StatFs. The string form of
 * mkdir splits the path into tokens and hands them to the array form. The array form checks that
 * storage is mounted writable, creates each level in turn and can add a .nomedia file at the
 * deepest level. All deletion goes through the recursive private deldir, which the public deldir
 * and the timestamp sweep behind delTemp and delWork both reuse. chkAllowWorkSize combines a
 * StatFs free-space reading with a recursive size sum of the work folder.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.file;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/** 
 * <pre>
 * フォルダ(ディレクトリ)情報ハンドリングクラス。
 * </pre>
 */
public class HandlingDir {

	/**
	 * フォルダ階層作成
	 * 指定されたフォルダ文字列を"/"で分割し、その階層を作る。
	 * @param path 保存先が記述されたもの
	 * @param isCreateNoMediaFlg 最下層.nomediaの有無.true→あり.false→なし
	 * @return 作成されたフォルダーパス(失敗時はnull)
	 */
	public static String mkdir(String path,boolean isCreateNoMediaFlg){
		try {
			//文字列パース。pathを/でsplitして配列に格納
			ArrayList<String> StrLst = new ArrayList<String>();
			StrLst.clear();
			// StringTokenizer never returns empty tokens, so repeated or trailing slashes such as
			// "a//b/" yield just "a" and "b".
			StringTokenizer st = new StringTokenizer(path,"/");
			while(st.hasMoreTokens() == true){
				StrLst.add(st.nextToken());
			}

			String [] arr = StrLst.toArray(new String[0]);

			// Any exception here is logged and becomes a null return; this includes a null path,
			// which makes the tokenizer throw.
			return mkdir(arr,isCreateNoMediaFlg);
		} catch (Exception e) {
			Mes.e(e.toString());
			return null;
		}
	}





	/**
	 * フォルダ階層作成
	 * 指定されたフォルダ階層を元に階層を作る。
	 * External-storageが使用できない場合はエラー。
	 * @param dir 保存先が配列で指定されたもの
	 * @param isCreateNoMediaFlg 最下層.nomediaの有無.true→あり.false→なし
	 * @return 作成されたフォルダーパス(失敗時はnull)
	 */
	public static String mkdir(String[] dir,boolean isCreateNoMediaFlg){
		String targetPath=null;							//対象パス

		//1.引数NGをチェック
		if(dir == null){
			Mes.e("");			//引数がnull.
			return null;
		}

		//2.引数要素0数をチェック
		if(dir.length == 0){
			Mes.e("");			//引数要素0数.
			return null;
		}

		//3.引数要素1数の場合、中身の空白チェック
		if(dir.length == 1){
			if(dir[0].equals("") == true){
				Mes.e("");		//引数がblank.
				return null;
			}
		}

		//4.引数OKの場合、External-storage(SDカード)アクセスチェック
		if(getAvailableExternalStorage() == false){
			Mes.e("");			//External-storage(sdcard)にアクセス不可.
			return null;
		}

		//最後に処理した階層の作成結果
		boolean isSuccess=true;

		//5.dirを連結
		//これでフォルダ階層となる。
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<dir.length;i++){
			// Levels are appended cumulatively, so {"a","b","c"} tries "a", then "a/b", then
			// "a/b/c"; slashes inside an element are stripped so one element never adds extra
			// levels.
			sb.append((i==0 ? "" : "/")+dir[i].replaceAll("/", ""));
			File file = new File(sb.toString());
			try {
				// A level that already exists counts as success, so the call can be repeated on a
				// tree that is already built.
				if(file.exists()==false){
					isSuccess=file.mkdir();
				} else {
					isSuccess=true;
				}
			} catch (Exception e) {
				Mes.e(e.toString());
				return null;
			}
		}
		// With one element the result is dir[0] without slashes and isSuccess reflects the
		// creation of that single level.
		targetPath=sb.toString();

		//6.作成結果チェック.
		if(isSuccess == false){
			Mes.e("");		//external-storageのファイルアクセス失敗.
			return null;
		}

		// The .nomedia file goes only into the deepest directory, targetPath, not into the
		// intermediate levels.
		if(isCreateNoMediaFlg == true ){
			//7.対象ディレクトリパスに.nomediaファイルを追加
			if(makeNoMediaFile(targetPath) == false){
				return null;
			}
		}

		return targetPath;
	}



	/**
	 * ディレクトリ対象に.nomediaファイルを作成する。
	 * @param path 指定ディレクトリ
	 * @return true:処理成功,false:処理失敗
	 */
	public static boolean makeNoMediaFile(String path) {

		try{
			// Creation is skipped when .nomedia already exists; the boolean from createNewFile is
			// not checked, so only an IOException or a runtime error yields false.
			File f = new File(path,".nomedia");

			if(f.exists()==false) {
				//生成
				try {
					f.createNewFile();
				} catch (IOException e) {
					Mes.e(e.toString());
					return false;
				}
			}
		}
		catch(RuntimeException re){
			Mes.e(re.toString());
			return false;
		}
		return true;
	}



	/**
	 * パスから親フォルダパスを抽出
	 * @param path パス
	 * @return 親フォルダパス
	 */
	public static String getParentFolderName(String path)
	{
		// Example: "a/b/c.jpg" gives "a/b", "name" without a slash is returned unchanged, and "/x"
		// gives an empty string.
		if(path == null)
		{
			return null;
		}
		//最後の"/"をサーチ
		int i = path.lastIndexOf("/");

		if(i < 0){
			return path;
		}

		return path.substring(0 ,i);
	}



	/**
	 * ディレクトリを展開⇒削除。
	 * @param srcPath 削除対象ディレクトリ
	 */
	private static void deldir(File srcPath) {
		//削除元が存在する場合
		if (srcPath.exists() == true) {
			//ファイル
			if (srcPath.isFile() == true) {
				//ファイル削除
				if(srcPath.delete() == false){
					// A failed delete is only logged; the caller gets no error.
					Mes.e("");			//対象ファイル削除失敗.
				}
			}
			//ディレクトリ
			if (srcPath.isDirectory() == true) {
				//ディレクトリ直下のfileObjectを取得
				File lstFiles[] = srcPath.listFiles();

				// When listFiles returns null the directory is left in place.
				if (lstFiles != null) {
					for (int i = 0; i < lstFiles.length; i++) {
						// Children are removed depth-first before their directory, because
						// File.delete cannot remove a non-empty directory.
						deldir(lstFiles[i]);
					}
					//ディレクトリ削除
					if(srcPath.delete()== false){
						Mes.e("");			//対象ディレクトリの削除に失敗.
					}
				}
			}
		}
	}




	/**
	 * ディレクトリを展開⇒削除。
	 * @param path 削除対象ディレクトリ
	 */
	public static void deldir(String path) throws Exception {
		File file = null;

		//targetが存在しない場合
		if (path == null) {
			// Unlike the private overload, this one throws before touching any file, either for a
			// null path or for storage that is not mounted writable.
			throw new Exception("dont exist work file.");
		}

		//External-storageが使用可能か
		if (getAvailableExternalStorage() == false) {
			throw new Exception("External-storage cant used.");
		}

		file = new File(path);

		deldir(file);
	}




	/**
	 * External_Storageへの読み込みアクセス可否
	 * @return true：アクセス可能,false:アクセス不可
	 */
	public static boolean getAvailableExternalStorageRead(){

		// Unlike getAvailableExternalStorage, this read check also passes a read-only mount.
		String state = Environment.getExternalStorageState();

		if(state == null){
			Mes.e("");					//external-storageアクセス不可.
			return false;
		}

		// マウント済み、または読み取り専用でマウントされていること
		if ( (state.equals(Environment.MEDIA_MOUNTED) == true)
				|| (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) == true)) {

		} else {
			Mes.e("");					//External-storage(sdcard)にアクセス不可.
			return false;
		}

		return true;
	}



	/**
	 * External_Storageへのアクセス可否
	 * @return アクセスできればtrueを返す。
	 */
	public static boolean getAvailableExternalStorage() {

		String state = Environment.getExternalStorageState();

		if (state == null) {
			Mes.e("");					//external-storageアクセス不可.
			return false;
		}

		// read-only以外
		if (state.equals(Environment.MEDIA_MOUNTED)) {

		} else {
			Mes.e("");					//External-storage(sdcard)にアクセス不可.
			return false;
		}

		return true;

	}



	/**
	 * テンポラリ配下のファイル削除
	 */
	public static void delTemp() {
		// 86400000 ms is 24 × 60 × 60 × 1000, so temp entries older than one day are removed.
		delForTimeStamp(FileDefine.TEMP_PATH_DIR,86400000L);		//１日
	}



	/**
	 * Work配下のファイル削除
	 * @param timeStamp 削除対象ファイルの基準時間
	 */
	public static void delWork(Long timeStamp) {
		delForTimeStamp(FileDefine.WORK_DIR,timeStamp);
	}



	/**
	 * 指定フォルダ配下のファイル削除
	 * @param target 削除対象フォルダパス
	 * @param timeStamp 基準時間
	 */
	private static void delForTimeStamp(String target, Long timeStamp) {
		File file = null;
		File[] files = null;

		// A null threshold becomes 0, so every entry last modified before now is deleted.
		if (timeStamp == null) {
			timeStamp = 0L;
		}

		try {

			//現在のUnix時間
			long nowTime = System.currentTimeMillis();

			file = new File(target);

			//対象フォルダ配下のファイルリストを取得.
			files = file.listFiles();

			//基準時間より古いファイルか比較、ファイル削除.
			if (files != null) {
				for (int i = 0; i < files.length; i++) {

					// Example: with the one-day threshold, a file last modified 25 hours ago has
					// an age of 90,000,000 ms, which is above 86,400,000, so it is removed; an age
					// exactly equal to the threshold is kept.
					if ((nowTime - files[i].lastModified()) > timeStamp) {

						//フォルダは再帰で削除
						if (files[i].isDirectory() == true) {
							deldir(files[i]);
						} else {
							//.nomediaは無視
							if (files[i].getPath().contains(".nomedia") == true) {
								continue;
							}

							//file内のファイル削除失敗の場合でも例外発生させない.
							if(files[i].delete() == false){
								Mes.e("");		//対象ファイル削除失敗.
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception stops the sweep part-way and is only logged; entries already deleted
			// stay deleted.
			Mes.e(e.toString());
		}

		return;
	}




	/**
	 * work配下のフォルダを参照し、保存可能サイズであるかを返す。
	 * @return work配下に保存可能→true,保存不可能→false
	 * @throws Exception 異常処理
	 */
	public static boolean chkAllowWorkSize() throws Exception{

		try {

			//ストレージルート検索
			String DIR_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

			StatFs lStatFs = new StatFs(DIR_ROOT);
			long lBlockSize = lStatFs.getBlockSize();
			long lBlockAvailableCountSize = lStatFs.getAvailableBlocks();

			// Free space is block size times available blocks; for example, 4096 × 50,000 =
			// 204,800,000 bytes is under 209,715,200, so the method returns false.
			double doubleAvailableSize = (double)lBlockSize * (double)lBlockAvailableCountSize;

			//■判定基準1
			//空き容量が200*1024*1024未満だった場合は保存不可
			if ( doubleAvailableSize < 2.097152E08 ) {

				//●該当しない場合はreturn false;
				return false;

			}

			//ワークファイルサイズを取得.
			double docSize = getFolderLength(new File(FileDefine.WORK_DIR));

			//■判定基準2
			//ワークフォルダが300*1024*1024を超える場合は保存不可
			if (docSize > 3.145728E08){

					//●該当しない場合はreturn false;
					return false;
			}

		} catch (Exception e) {
			// The rethrown Exception carries only the original's toString text.
			throw new Exception(e.toString());
		}

		return true;

	}



	/**
	 * 指定フォルダ配下のファイルサイズ解析
	 * @param dir 対象ファイルまたはフォルダ
	 * @return 指定フォルダ配下のサイズ
	 */
	private static double getFolderLength(File dir) {
		double size = 0.0d;

		// Sizes are summed recursively: a file gives its own length, a directory the sum over its
		// children, and a missing path or an unlistable directory gives 0.
		if (dir.exists() == false) {
			return 0.0d;
		}

		if (dir.isFile() == true) {
			return dir.length();
		}

		if (dir.isDirectory() == true) {
			File[] fileArray = dir.listFiles();
			if (fileArray == null) {
				return 0.0d;
			}

			for (int i = 0; i < fileArray.length; i++) {
				size += getFolderLength(fileArray[i]);
			}
		}
		return size;
	}
}
