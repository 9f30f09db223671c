/*
 * Returns a text string for a numeric ID by calling a native routine. getStr wraps the native
 * call: a link failure becomes a CLSS_Exception with a fixed message, and any other exception
 * becomes a CLSS_Exception with its text.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;

public class GetPsns {
	
	public static int result = 0;
	
	//--------------------------------
	// constants
	//--------------------------------
	private static String str_error =
			"load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

	//-----------------------------
	// methods
	//-----------------------------


	/**
	* 文字列を取得します.
	*
	* @param textId : 文字列番号
	* @return 文字列
	* @throws CLSS_Exception
	*/
	public static String getStr(int textId) throws CLSS_Exception {
		String str = null;
		try {
			str = WrapperGetStr(textId);
			if( str == null ) {
				// A null result is logged, with the calling method name and line, and still
				// returned to the caller as null.
				Mes.e("");
			}
		} catch (UnsatisfiedLinkError e) {
			throw new CLSS_Exception(str_error);

		} catch (Exception e) {
			throw new CLSS_Exception(e.toString());
		}

		return str;
	}

	//-----------------------------
	// native
	//-----------------------------
	/**
	 * to wraper getStr.
	 * ネイティブメソッドのラッパー
	 *
	 * @param textId : text Id
	 */
	private native static String WrapperGetStr(int textId);

}
