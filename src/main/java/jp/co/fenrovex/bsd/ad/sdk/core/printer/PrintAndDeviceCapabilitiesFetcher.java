/*
 * Fetches capability and configuration XML from a printer over one socket that stays open across
 * calls. Callers call openSocket first, then fetchCapability once per wanted type, then
 * closeSocket. fetchCapability throws IllegalStateException if the socket is not open. Each fetch
 * builds a CLSS get command, writes it, and reads replies until one of the requested type arrives;
 * its text goes into that type's field, which the getXml getters return.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.UsbSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

class PrintAndDeviceCapabilitiesFetcher implements CapabilitiesFetcher
{
	private static final int TIMEOUT_MILLIS_OPEN_SOCKET = 6000;
	private static final int TIMEOUT_MILLIS_READ = 3000;

	/**
	 * 0 means network and 1 means USB. For USB the protocol is neither checked nor used when
	 * choosing the socket.
	 */
	private final int mInterfaceType;
	private final int mProtocol;
	private IjSocket mSocket;
	/**
	 * True from a successful openSocket until closeSocket, which makes a repeated openSocket a
	 * no-op.
	 */
	private boolean mIsSocketOpened;

	private String mXmlCapPrint;
	private String mXmlCapDevice;
	private String mXmlCapEis;
	private String mXmlConfPrint;
	private String mXmlConfDevice;
	private CLSSMakeCommand mClssMakeCommand;

	PrintAndDeviceCapabilitiesFetcher(int interfaceType, int protocol)
	{
		// interface 0: network, 1: USB; protocol 0: BJNP, 2: CHMP
		if(interfaceType == 0)
		{
			if(!(protocol == 2 || protocol == 0))
			{
				throw new IllegalArgumentException();
			}
		}
		else if(interfaceType != 1)
		{
			throw new IllegalArgumentException();
		}

		this.mInterfaceType = interfaceType;
		this.mProtocol = protocol;
	}

	/**
	 * Skips the interface and protocol checks of the other constructor. The builder passed in is
	 * replaced by getCommand on the first fetch.
	 */
	PrintAndDeviceCapabilitiesFetcher(int interfaceType, int protocol,
									  @NonNull CLSSMakeCommand clssMakeCommand)
	{
		this.mInterfaceType = interfaceType;
		this.mProtocol = protocol;
		this.mClssMakeCommand = clssMakeCommand;
	}

	String getXmlCapPrint()
	{
		return mXmlCapPrint;
	}

	String getXmlCapDevice()
	{
		return mXmlCapDevice;
	}

	String getXmlCapEis()
	{
		return mXmlCapEis;
	}

	String getXmlConfPrint()
	{
		return mXmlConfPrint;
	}

	String getXmlConfDevice()
	{
		return mXmlConfDevice;
	}

	int openSocket(Context context, String ip)
	{
		if(mIsSocketOpened)
		{
			return CapabilitiesFetcher.RESULT_SUCCEEDED;
		}

		// USB takes precedence over the protocol. On a network, protocol 2 gives CHMP and anything
		// else gives BJNP, which the checking constructor limits to 0.
		if(mInterfaceType == 1)
		{
			mSocket = new UsbSocket(context);
		}
		else if(mProtocol == 2)
		{
			mSocket = new ChmpSocket(0);
		}
		else
		{
			mSocket = new BjnpSocket();
		}

		Timeout timeout = new Timeout(TIMEOUT_MILLIS_OPEN_SOCKET);
		// Retries every 200 ms until 6000 ms have passed, about 30 tries if open fails at once.
		// The first result of 0 ends the loop.
		while(!timeout.over())
		{
			int result = mSocket.open(ip);
			if(result == 0)
			{
				mIsSocketOpened = true;
				return CapabilitiesFetcher.RESULT_SUCCEEDED;
			}

			Mes.v("opening socket......");
			Util.sleep(200);
		}

		Mes.e("time is over...... could not open socket.");
		return CapabilitiesFetcher.RESULT_FAILED_SOCKET_OPEN;
	}

	void closeSocket()
	{
		if(mSocket != null)
		{
			mSocket.close();
			// The flag is cleared only when a socket exists. The next openSocket builds a new
			// socket.
			mIsSocketOpened = false;
		}
	}

	@Result
	@Override
	public int fetchCapability(@Type int type)
	{
		if(!mIsSocketOpened || mSocket == null)
		{
			throw new IllegalStateException("should open socket!");
		}

		// Both buffers act as out-parameters: getCommand fills commandBuffer and read fills value.
		StringBuffer commandBuffer = new StringBuffer();
		StringBuffer value = new StringBuffer();

		int result = getCommand(type, commandBuffer);

		if(result != CapabilitiesFetcher.RESULT_SUCCEEDED)
		{
			return result;
		}

		result = write(mSocket, commandBuffer.toString());

		if(result != CapabilitiesFetcher.RESULT_SUCCEEDED)
		{
			return result;
		}

		result = read(mSocket, value, type, TIMEOUT_MILLIS_READ);

		if(result != CapabilitiesFetcher.RESULT_SUCCEEDED)
		{
			return result;
		}

		// TYPE_SCAN never gets here, because getCommand throws IllegalArgumentException for it
		// first.
		switch(type)
		{
		case TYPE_CAP_PRINT:
			mXmlCapPrint = value.toString();
			break;
		case TYPE_CAP_DEVICE:
			mXmlCapDevice = value.toString();
			break;
		case TYPE_CAP_EIS:
			mXmlCapEis = value.toString();
			break;
		case TYPE_CONF_PRINT:
			mXmlConfPrint = value.toString();
			break;
		case TYPE_CONF_DEVICE:
			mXmlConfDevice = value.toString();
			break;
		default:
			throw new IllegalArgumentException("unsupported type of capability!");
		}

		return result;
	}

	private int getCommand(@Type int target, StringBuffer command)
	{
		try
		{
			CLSSMakeCommand clss = new CLSSMakeCommand();
			// Each call stores a fresh builder in mClssMakeCommand, replacing any earlier one.
			mClssMakeCommand = clss;

			// service 0: print, 1: device, 10: EIS
			String tempCommand;
			if(target == TYPE_CAP_PRINT)
			{
				tempCommand = clss.getGetCapability(0);
			}
			else if(target == TYPE_CAP_DEVICE)
			{
				tempCommand = clss.getGetCapability(1);
			}
			else if(target == TYPE_CAP_EIS)
			{
				tempCommand = clss.getGetCapability(10);
				Mes.d("eis getCommand : " + tempCommand);
			}
			else if(target == TYPE_CONF_PRINT)
			{
				tempCommand = clss.getGetConfigration(0);
			}
			else if(target == TYPE_CONF_DEVICE)
			{
				tempCommand = clss.getGetConfigration(1);
			}
			else
			{
				throw new IllegalArgumentException("invalid target bit was specified.");
			}

			// A null command becomes an empty string. write then sends nothing, and read still
			// waits for a matching reply.
			if(tempCommand == null)
			{
				tempCommand = "";
			}

			command.append(tempCommand);
		}
		catch(CLSS_Exception e)
		{
			Mes.e("failed to create command: " + e.toString());
			return CapabilitiesFetcher.RESULT_FAILED_OTHER;
		}

		return CapabilitiesFetcher.RESULT_SUCCEEDED;
	}

	private int write(@NonNull IjSocket socket, @NonNull String command)
	{
		if(command.equals(""))
		{
			Mes.v("no need to send command");
			return CapabilitiesFetcher.RESULT_SUCCEEDED;
		}

		byte[] buffer = Util.getBytes(command);
		int bytesWritten = socket.write(buffer, 0, buffer.length);

		// A partial write is not resumed; it fails the fetch with RESULT_FAILED_OTHER.
		if(bytesWritten < buffer.length)
		{
			Mes.e("failed to write the entire command......");
			return CapabilitiesFetcher.RESULT_FAILED_OTHER;
		}

		return CapabilitiesFetcher.RESULT_SUCCEEDED;
	}

	private int read(@NonNull IjSocket socket, StringBuffer response, @Type int target, int timeout)
	{
		Timeout limit = new Timeout(timeout);

		int result = CapabilitiesFetcher.RESULT_FAILED_TIMEOUT;

		// Polls socket.read until 3000 ms pass, with no pause after a null read. A reply of
		// another type is skipped, so a leftover reply is drained instead of being stored as this
		// one. On timeout the method returns the last parse result, such as RESULT_FAILED_BUSY for
		// a mismatch, or RESULT_FAILED_TIMEOUT if nothing was parsed.
		while(!limit.isOver())
		{
			byte[] readData = socket.read();

			if(readData == null)
			{
				Mes.w("read response was null......");
				continue;
			}

			try
			{
				String str = new String(readData, 0, readData.length, "UTF-8");
				result = parseResponse(str, target);

				if(result == CapabilitiesFetcher.RESULT_SUCCEEDED)
				{
					response.append(str);
					return CapabilitiesFetcher.RESULT_SUCCEEDED;
				}
			}
			catch(UnsupportedEncodingException e)
			{
				Mes.e("failed to parse..." + e.toString());
			}
		}

		Mes.e("time is over...");

		return result;
	}

	@Result
	private int parseResponse(@NonNull String response, @Type int type)
	{
		try
		{
			CLSSResponseCommon clssResp = new CLSSResponseCommon(response);
			// For example, operationID 3 with serviceType 1 maps to TYPE_CONF_DEVICE. That
			// succeeds if TYPE_CONF_DEVICE was requested; any other requested type gives
			// RESULT_FAILED_BUSY.
			int fetchingTarget = convertFetchingTarget(clssResp.operationID, clssResp.serviceType);

			if(fetchingTarget == 0)
			{
				// 0 is not a Type value, so it marks a reply with an unrecognized operation and
				// service pair.
				return CapabilitiesFetcher.RESULT_FAILED_OTHER;
			}
			else if(type == fetchingTarget)
			{
				return CapabilitiesFetcher.RESULT_SUCCEEDED;
			}
			else
			{
				Mes.e("mismatch request and response...");
				return CapabilitiesFetcher.RESULT_FAILED_BUSY;
			}
		}
		catch(CLSS_Exception e)
		{
			Mes.e(e.toString());
			return CapabilitiesFetcher.RESULT_FAILED_OTHER;
		}
	}

	@Type
	private static int convertFetchingTarget(int operation, int service)
	{
		// operation 1, 2: capability; 3, 4: configuration
		// service 0: print, 1: device, 10: EIS
		if(operation == 1 || operation == 2)
		{
			if(service == 0)
			{
				return TYPE_CAP_PRINT;
			}
			else if(service == 1)
			{
				return TYPE_CAP_DEVICE;
			}
			else if(service == 10)
			{
				return TYPE_CAP_EIS;
			}
		}
		else if(operation == 3 || operation == 4)
		{
			if(service == 0)
			{
				return TYPE_CONF_PRINT;
			}
			else if(service == 1)
			{
				return TYPE_CONF_DEVICE;
			}
		}

		Mes.v("[other response] operation: " + operation +
		        ", service: " + service);
		// EIS has only a capability mapping, so operation 3 or 4 with service 10 falls through to
		// 0, as do all other pairs.
		return 0;
	}
}
