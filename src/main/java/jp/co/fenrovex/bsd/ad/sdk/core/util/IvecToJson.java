/*
 * Turns a printer's print-capability XML and its model name into a settings-list string by calling
 * a native routine. The integer constants select the consumer or large-format device type.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;

public class IvecToJson {

	public static int IVEC_TO_JSON_DEVICE_TYPE_CONSUMER = 0;
	public static int IVEC_TO_JSON_DEVICE_TYPE_LARGE_FORMAT = 1;

	/**
	 * 印刷ケイパビリティ用XML文字列から設定可能な項目の一覧を取得します.
	 * @param printer IjPrinter object
	 * @param deviceType device type
	 * IVEC_TO_JSON_DEVICE_TYPE_CONSUMER = 0 - 家庭向けモデル
	 * IVEC_TO_JSON_DEVICE_TYPE_LARGE_FORMAT = 1 - 業務向けモデル
	 * @return available settings list
	 * @throws CLSS_Exception
	 */
	public static String getAvailableSettingsList(IjPrinter printer, int deviceType) throws CLSS_Exception {
		String sttr = null;
		// The printer must be non-null, since its getters are called before the native call.
		sttr = WrapperGetAvailableSettingList(printer.getXmlCapPrint(), deviceType, printer.getModelName());
		// A null result from the native routine is the only failure signal, and it becomes a
		// CLSS_Exception.
		if(sttr == null ){
			throw new CLSS_Exception("WrapperGetAvailableSettingList error");
		}
		return sttr;
	}

	//-----------------------------
	// native
	//-----------------------------
	private native static String WrapperGetAvailableSettingList(String xml, int Devicetype, String modelName);

}
