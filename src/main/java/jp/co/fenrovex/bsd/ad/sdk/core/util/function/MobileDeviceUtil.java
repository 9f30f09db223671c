/*
 * Static helpers that read device and OS state and build Intents for system settings screens. The
 * Intent builders share one pattern. Each constructs an Intent and asks
 * PackageManager.queryIntentActivities with MATCH_DEFAULT_ONLY whether any activity resolves it,
 * returning the Intent only when at least one does. The isOverAndroidN checks all delegate to
 * judgeOsVersion, which compares Build.VERSION.SDK_INT with an API level constant. hasOSSetting
 * applies the same resolution test keyed by the OS_SETTING_ID_* values and gates the Wi-Fi panel
 * on Android 10; no state is kept between calls.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util.function;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * 端末情報取得ユーティリティクラス。<br><br>
 * このクラスは、端末情報を取得するためのメソッドを集めたユーティリティクラスです。
 */
public class MobileDeviceUtil {

	/**
	 * OS設定種別：Wi-Fi設定。
	 */
	public static final int OS_SETTING_ID_WIFI = 1;

	/**
	 * OS設定種別：位置情報利用設定。
	 */
	public static final int OS_SETTING_ID_LOCATION = 4;

	/**
	 * OS設定種別：Wi-Fiパネル（クイック設定）。
	 */
	public static final int OS_SETTING_ID_PANEL_WIFI = 5;

	/** 携帯データ設定画面のパッケージ名。 */
	private static final String MOBILE_SETTING_SCREEN_PACKAGE_NAME = "com.android.settings";
	/** 携帯データ設定画面のアクティビティ名。 */
	private static final String MOBILE_SETTING_SCREEN_ACTIVITY_NAME = "com.android.settings.Settings$DataUsageSummaryActivity";

	/** トルコ語のISO3言語コード。 */
	private static final String ISO3_LANGUAGE_CODE_TURKISH = "tur";

	/**
	 * スクリーンピニング機能の有効状態を取得します。<br>
	 * スクリーンピニングが有効なら真を、無効なら偽を返します。<br><br>
	 *
	 * {@link android.app.Activity#startLockTask()}で
	 * モードを開始した場合も、スクリーンピニングモードと判定されます。
	 *
	 * @param context コンテキスト
	 * @return スクリーンピニングオン 真
	 */
	public static boolean isScreenPinningMode(Context context) {
		// A null context fails at once with IllegalArgumentException instead of a later
		// NullPointerException.
		if (context == null) {
			throw new IllegalArgumentException();
		}
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// isInLockTaskMode is true both for screen pinning by the user and for a lock task started
		// with startLockTask, so this check cannot tell the two apart.
		return manager.isInLockTaskMode();
	}

	/**
	 * 省電力モード状態を取得します。<br>
	 * 省電力モードなら真を、そうでないなら偽を返します。<br><br>
	 *
	 * OS設定のバッテリーセーバー機能でオン・オフができますが、
	 * この関数で現時点のオン・オフの状態を調べることができます。
	 *
	 * @param context コンテキスト
	 * @return 省電力モードであれば、真（True）を返す。
	 */
	public static boolean isPowerSaveMode(Context context) {
		if (context == null) {
			throw new IllegalArgumentException();
		}
		// The value is the battery saver state at the moment of the call; it is not cached.
		PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return manager.isPowerSaveMode();
	}

	/**
	 * OS設定画面(Wi-Fi、位置情報設定、Wi-Fiパネル)の有無をチェック<br><br>
	 *
	 * OSバージョンによっては設定画面がない場合もあるので、
	 * 起動可能な画面のインテントを取得する際に存在チェックにも使用します。<br>
	 *
	 * Wi-FiパネルはAndroid 10以上のみ対象です。
	 *
	 * @param context コンテキスト
	 * @param targetMode 対象のモード({@link MobileDeviceUtil MobileDeviceUtil.OS_SETTING_ID_*})
	 * @return 設定画面があればtrue
	 */
	public static boolean hasOSSetting(Context context, int targetMode) {
		// context is dereferenced without a null check, so a null context throws
		// NullPointerException here, while a null PackageManager throws RuntimeException below.
		PackageManager packageManager = context.getPackageManager();

		if(packageManager == null){
			throw new RuntimeException();
		}

		// Only 1, 4 and 5 are recognised; any other value falls through to default and returns
		// false.
		switch(targetMode) {
		case OS_SETTING_ID_PANEL_WIFI:
			// Settings.Panel.ACTION_WIFI exists only from API 29 (Q), so on older versions this
			// case breaks without querying and returns false.
			if (isOverAndroid10()) {
				Intent i = new Intent(Settings.Panel.ACTION_WIFI);
				// A count above zero means at least one activity handles the Intent under
				// default-category matching.
				int list = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size();
				if (list > 0) {
					return true;
				}
			}
			break;
		case OS_SETTING_ID_WIFI:
		{
			Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
			int list =
				packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size();

			if(list > 0)
			{
				return true;
			}
		}
		break;

		case OS_SETTING_ID_LOCATION:
		{
			Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			int list =
				packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).size();
			if(list > 0)
			{
				return true;
			}
		}
		break;
		default:
			break;
		}

		return false;
	}

	/**
	 * Wi-Fi設定画面へのインテントを取得
	 *
	 * OSのWi-Fi設定画面へのインテントを取得します。<br>
	 *
	 * @param context コンテキスト
	 * @return Wi-Fi設定画面遷移用のインテント（取得できない場合はnull）
	 */
	public static Intent getWifiSettingIntent(Context context) {
		Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);

		PackageManager packageManager = context.getPackageManager();

		// Unlike getCellularSettingIntent, a null PackageManager here throws instead of returning
		// null.
		if(packageManager != null) {
			if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
				return intent;
			} else {
				return null;
			}
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * カメラの有無をチェック<br><br>
	 * @return 1つでもカメラがあればtrue
	 */
	public static boolean hasCamera() {
		// Camera.getNumberOfCameras counts the cameras visible through the legacy
		// android.hardware.Camera API.
		if (Camera.getNumberOfCameras() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 携帯データ設定画面へのインテントを取得
	 *
	 * OSの携帯データ設定画面へのインテントを取得します。<br>
	 *
	 * Androidデフォルトの設定画面IDで呼び出すのではなく、
	 * パッケージ名とクラス名を直接指定して呼び出すようになっています。<br>
	 *
	 * @param context コンテキスト
	 * @return 携帯データ設定画面遷移用のインテント（取得できない場合はnull）
	 */
	public static Intent getCellularSettingIntent(Context context) {
		Intent result = null;
		// The Intent names an explicit component by package and class; if that activity does not
		// exist on the device, the query finds no match and the result is null.
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.setComponent(new ComponentName(
				MOBILE_SETTING_SCREEN_PACKAGE_NAME, MOBILE_SETTING_SCREEN_ACTIVITY_NAME));

		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
			int list = packageManager.queryIntentActivities(
					intent, PackageManager.MATCH_DEFAULT_ONLY).size();
			// Example: zero matching activities gives null, while one or more give the prepared
			// Intent.
			result = list != 0 ? intent : null;
		}
		return result;
	}

	/**
	 * 位置情報設定画面へのインテントを取得
	 *
	 * OSの位置情報設定画面へのインテントを取得します。
	 *
	 * @param context コンテキスト
	 * @return 位置時情報設定画面遷移用のインテント（取得できない場合はnull）
	 */
	public static Intent getLocationSettingIntent(Context context) {
		Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

		PackageManager packageManager = context.getPackageManager();

		if(packageManager != null) {
			if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
					return intent;
			} else {
				return null;
			}
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * 位置情報利用許諾状態を取得
	 *
	 * OSの位置情報モード設定が無効(OFF)以外かを判定します。
	 *
	 * @param context コンテキスト
	 * @return 位置情報利用許可状態（設定が見つからない場合はfalse）
	 */
	public static boolean isLocationEnabled(Context context) {
		int locationMode;

		try {
			// LOCATION_MODE holds an integer mode, and any value other than LOCATION_MODE_OFF
			// counts as enabled.
			locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (Settings.SettingNotFoundException e) {
			// A missing setting is logged and treated as disabled.
			Mes.e("Cannot find a location setting...");
			return false;
		}
		return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	}

	/**
	 * 言語がトルコ語かどうかを判定します。<br><br>
	 *
	 * @return トルコ語ならtrue
	 */
	public static boolean isTurkishLanguage(){
		// Reads the default Locale at call time, so the result follows locale changes; for
		// example, a tr_TR locale has the ISO3 language "tur" and returns true.
		return Locale.getDefault().getISO3Language().equals(ISO3_LANGUAGE_CODE_TURKISH);
	}

	/**
	 * アプリケーション詳細情報の画面を表示するIntentを作成して返す。
	 *
	 * @param context コンテキスト
	 * @param packageName 対象アプリケーションのパッケージ名
	 * @return アプリケーション詳細画面遷移用のインテント（取得できない場合はnull）
	 */
	public static Intent getApplicationDetailsSettingIntent(Context context, String packageName) {
		Intent intent = new Intent();
		intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		// The target app is passed as a "package:" URI, for example "package:com.example.app",
		// which APPLICATION_DETAILS_SETTINGS resolves against.
		intent.setData(Uri.parse("package:" + packageName));

		PackageManager packageManager = context.getPackageManager();

		if(packageManager != null) {
			if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
				return intent;
			} else {
				return null;
			}
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * アクションWi-Fi画面を表示するIntentを作成して返す。
	 *
	 * @param context コンテキスト
	 * @return Wi-Fiパネル遷移用のインテント（取得できない場合はnull）
	 */
	public static Intent getActionWifiIntent(Context context) {
		// This builder does no version check of its own; the Android 10 requirement is enforced in
		// hasOSSetting for OS_SETTING_ID_PANEL_WIFI.
		Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
			if (packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
				return intent;
			} else {
				return null;
			}
		} else {
			throw new RuntimeException();
		}
	}

	/**
	 * OSバージョンが10以上の場合にtrueを返す<br><br>
	 *
	 * @return OSバージョンが10以上の場合にtrueを返す
	 */
	public static boolean isOverAndroid10() {
		// Example: on API 28, SDK_INT 28 is below Q = 29, so this returns false while
		// isOverAndroid9 returns true.
		return judgeOsVersion(Build.VERSION_CODES.Q);
	}

	/**
	 * OSバージョンが9以上の場合にtrueを返す<br><br>
	 *
	 * @return OSバージョンが9以上の場合にtrueを返す
	 */
	public static boolean isOverAndroid9() {
		return judgeOsVersion(Build.VERSION_CODES.P);
	}

	/**
	 * OSバージョンが8以上の場合にtrueを返す<br><br>
	 *
	 * @return OSバージョンが8以上の場合にtrueを返す
	 */
	public static boolean isOverAndroid8() {
		return judgeOsVersion(Build.VERSION_CODES.O);
	}

	/**
	 * OSバージョンが7以上の場合にtrueを返す<br><br>
	 *
	 * @return OSバージョンが7以上の場合にtrueを返す
	 */
	public static boolean isOverAndroid7() {
		return judgeOsVersion(Build.VERSION_CODES.N);
	}

	/**
	 * OSバージョンが6以上の場合にtrueを返す<br><br>
	 *
	 * @return OSバージョンが6以上の場合にtrueを返す
	 */
	public static boolean isOverAndroid6() {
		return judgeOsVersion(Build.VERSION_CODES.M);
	}




	/**
	 * OSバージョンが5.1以上の場合にtrueを返す<br><br>
	 *
	 * @return OSバージョンが5.1以上の場合にtrueを返す
	 */
	public static boolean isOverAndroid5Dot1(){
		return judgeOsVersion(Build.VERSION_CODES.LOLLIPOP_MR1);
	}



	/**
	 * OSバージョンが5以上の場合にtrueを返す<br><br>
	 *
	 * @return OSバージョンが5以上の場合にtrueを返す
	 */
	public static boolean isOverAndroid5(){
		return judgeOsVersion(Build.VERSION_CODES.LOLLIPOP);
	}



	/**
	 * OSバージョンが4.4以上の場合にtrueを返す<br><br>
	 *
	 * @return OSバージョンが4.4以上の場合にtrueを返す
	 */
	public static boolean isOverAndroid4Dot4(){
		return judgeOsVersion(Build.VERSION_CODES.KITKAT);
	}

	/**
	 * OSバージョンが4.3以上の場合にtrueを返す<br><br>
	 *
	 * @return OSバージョンが4.3以上の場合にtrueを返す
	 */
	public static boolean isOverAndroid4Dot3(){
		return judgeOsVersion(Build.VERSION_CODES.JELLY_BEAN_MR2);
	}

	/**
	 * OSバージョンが4以上の場合にtrueを返す<br><br>
	 *
	 * @return OSバージョンが4以上の場合にtrueを返す
	 */
	public static boolean isOverAndroid4(){
		return judgeOsVersion(Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	/**
	 * OSバージョンが3以上の場合にtrueを返す<br><br>
	 *
	 * @return OSバージョンが3以上の場合にtrueを返す
	 */
	public static boolean isOverAndroid3(){
		return judgeOsVersion(Build.VERSION_CODES.HONEYCOMB);
	}


	/**
	 * OSバージョン確認
	 *
	 * <strong>引数のバージョン以上の場合にtrueが返される</strong>
	 *
	 * @param sdkVersion SDKバージョン値
	 * @return OSバージョンが引数以上の場合にtrueを返す
	 */
	private static boolean judgeOsVersion(int sdkVersion) {
		boolean match = false;
		// The comparison is inclusive, so running on exactly the given API level counts as a
		// match.
		if (Build.VERSION.SDK_INT >= sdkVersion) {
			match = true;
		}
		return match;
	}

	/**
	 * 通信時に位置情報を有効にする必要があるかを返す。
	 *
	 * @return 常にtrue
	 */
	public static boolean shouldLocationEnabledForCommunication() {
		// The result is a constant and does not depend on device state.
		return true;
	}

}
