package jp.co.fenrovex.bsd.ad.sdk.core.util;

import android.util.Log;

/**
 * This is logging utility class.
 * You can change the output mode between ON and OFF here.
 * If the Log is display, ON will be selected.
 */
public class Mes {
	//----- Log enable/disable setting -----
	// If the Log is displayed, ON will be selected.
	// ON = true
	// OFF = false
	private final static Boolean SHOWLOG = true;

	/**
	 * Error logging ignores SHOWLOG and is always written.
	 */
	public static void e(String s){
		String stackDataStr = null;
		stackDataStr = Mes.StackData(s);
		if(stackDataStr != null){
			Log.e(Mes.getTag(), stackDataStr);
		}
	}

	public static void w(String s){
		if(SHOWLOG){
			String stackDataStr = null;
			stackDataStr = Mes.StackData(s);
			if(stackDataStr != null){
				Log.w(Mes.getTag(), stackDataStr);
			}
		}
	}
	public static void v(String s){
		if(SHOWLOG){
			String stackDataStr = null;
			stackDataStr = Mes.StackData(s);
			if(stackDataStr != null){
				Log.v(Mes.getTag(), stackDataStr);
			}
		}
	}
	public static void d(String s){
		if(SHOWLOG){
			String stackDataStr = null;
			stackDataStr = Mes.StackData(s);
			if(stackDataStr != null){
				Log.d(Mes.getTag(), stackDataStr);
			}
		}
	}
	public static void i(String s){
		if(SHOWLOG){
			String stackDataStr = null;
			stackDataStr = Mes.StackData(s);
			if(stackDataStr != null){
				Log.i(Mes.getTag(), stackDataStr);
			}
		}
	}
	/**
	 * debug code
	 * @param s : display data
	 */
	public static void ds(String s){
		if(SHOWLOG){
			if(s != null){
				Log.d(Mes.getTag(), s);
			}
		}
	}
	//----------------------------------------------------------------------------
	/**
	 * to create Stack Data.
	 * @param data : debug data
	 * @return debug data + method name & line number
	 */
	private static String StackData(String data){
		// Index 0 is this method, 1 is the public logging method, and 2 is its caller. This method
		// must be called directly from a public logging method, or a different frame is reported.
		Throwable thr = new Throwable();
		StackTraceElement[] ste = thr.getStackTrace();
		String ret = ste[2].getMethodName() + "(" + ste[2].getLineNumber()+ ")";
		// Null or empty data gives only the location, for example "getStr(10)".
		if(data == null || data.equals("")) {
			return ret;
		}
		return data + " ===> " + ret;
	}
	/**
	 * Create the tag per class
	 *
	 * @return : tag (source file name)
	 */
	private static String getTag(){
		// Uses the same frame depth as StackData, so the tag is the caller's source file name, for
		// example "GetPsns.java".
		Throwable thr = new Throwable();
		StackTraceElement[] ste = thr.getStackTrace();
		return ste[2].getFileName();
    }
}
