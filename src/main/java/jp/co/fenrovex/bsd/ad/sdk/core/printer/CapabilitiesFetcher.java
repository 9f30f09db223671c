/*
 * Defines a capability fetcher contract. fetchCapability takes one Type constant and returns one
 * Result code, which is 0 on success and a distinct negative value for each failure kind. The Type
 * values are separate powers of two, from 0x01 to 0x20.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface CapabilitiesFetcher
{
	int TYPE_CAP_PRINT = 0x01;
	int TYPE_CAP_DEVICE = 0x02;
	int TYPE_CAP_EIS = 0x04;
	int TYPE_CONF_PRINT = 0x08;
	int TYPE_CONF_DEVICE = 0x10;
	int TYPE_SCAN = 0x20;
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({ TYPE_CAP_PRINT, TYPE_CAP_DEVICE, TYPE_CAP_EIS, TYPE_CONF_PRINT, TYPE_CONF_DEVICE, TYPE_SCAN })
	@interface Type{}

	int RESULT_SUCCEEDED = 0;
	int RESULT_FAILED_SOCKET_OPEN = -1;
	int RESULT_FAILED_OTHER = -2;
	int RESULT_FAILED_TIMEOUT = -3;
	int RESULT_FAILED_BUSY = -4;
	int RESULT_FAILED_PARSE = -5;
	int RESULT_FAILED_NG_RESPONSE = -6;
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({ RESULT_SUCCEEDED, RESULT_FAILED_SOCKET_OPEN, RESULT_FAILED_OTHER, RESULT_FAILED_TIMEOUT, RESULT_FAILED_BUSY,
	          RESULT_FAILED_PARSE, RESULT_FAILED_NG_RESPONSE })
	@interface Result{}

	@Result int fetchCapability(@Type int what);
}
