/*
 * Sends two CLSS commands, setConfigurationWithoutStartJob and runConnectivityCheck, to the
 * printer at one IP address over BJNP or CHMP, and turns the reply into an int code. Each attempt
 * opens a fresh socket, writes the XML command, reads one reply, parses it into CLSSResponseCommon
 * and closes the socket. Failed attempts are retried after 100 ms pauses, up to 20 times for
 * configuration and 3 times for the connectivity check. SUCCESS and FAILURE_OTHER are the local
 * codes; any other value is the responseDetail the printer sent.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.printer;

import androidx.annotation.NonNull;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationWithoutStartJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.network.BjnpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.network.IjSocket;
import jp.co.fenrovex.bsd.ad.sdk.core.spec.CoreSpec;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;

/**
 * This handler class will send clss command to iVec devices.
 */
public class IvecCommandSender
{
	public static final int SUCCESS = 0;
	public static final int FAILURE_OTHER = -1;

	private static final int RETRY_TIMES_SET_CONFIGURATION_WITHOUT_START_JOB = 20;
	private static final int RETRY_TIMES_RUN_CONNECTIVITY_CHECK = 3;
	private static final int TIME_OUT_FOR_NO_CONTENT = 20000;
	private static final int TIMEOUT_SOCKET_OPEN = 2000;

	private final int mProtocol;
	private String mIpAddress;

	/**
	 * @param ipAddress IP address of the target printer
	 * @param protocol  either 0 (BJNP) or 2 (CHMP)
	 */
	public IvecCommandSender(@NonNull String ipAddress, int protocol)
	{
		// Checked explicitly because @NonNull is only an annotation and does not stop a null at
		// run time.
		if(ipAddress == null)
		{
			throw new IllegalArgumentException("ipAddress cannot be null");
		}
		// 0: BJNP, 2: CHMP
		if(protocol == 0 || protocol == 2)
		{
			this.mIpAddress = ipAddress;
			this.mProtocol = protocol;
		}
		else
		{
			throw new IllegalArgumentException("invalid protocol");
		}
	}

	/**
	 * Send setConfigurationWithoutStartJob and get a detail result.
	 *
	 * @param param param of setConfigurationWithoutStartJob
	 * @return A result code like {@link #SUCCESS}.<br> If the result is not {@link #SUCCESS}, please resend.
	 */
	public int setConfigurationWithoutStartJobWithResponseDetail(CLSSSetConfigurationWithoutStartJobParam param)
	{
		int result = FAILURE_OTHER;
		// Each attempt builds a new socket. result keeps the code of the last exchange that ran,
		// and stays FAILURE_OTHER if every open fails.
		for(int i = 0; i < RETRY_TIMES_SET_CONFIGURATION_WITHOUT_START_JOB; i++)
		{
			IjSocket socket = createSocket();
			// openSocket already retries for up to 2000 ms. If it still fails, this attempt sends
			// nothing, pauses 100 ms and moves on.
			if(openSocket(socket, this.mIpAddress) != 0)
			{
				try
				{
					Thread.sleep(100L);
				}
				catch(InterruptedException e)
				{
					// Restores the interrupt flag and stops retrying, returning the code from the
					// last completed exchange.
					Thread.currentThread().interrupt();
					break;
				}
				continue;
			}

			boolean isChmp = (socket instanceof ChmpSocket);
			if(isChmp)
			{
				ChmpSocket chmpSocket = (ChmpSocket)socket;
				// Only CHMP sockets get the 20000 ms no-content timeout; BJNP sockets are used as
				// created.
				chmpSocket.setTimeoutForNoContent(new Timeout(TIME_OUT_FOR_NO_CONTENT));
			}

			result = setConfigurationWithoutStartJobWithResponseDetail(socket, param);
			socket.close();
			// Stops on success, and also when a CHMP exchange hit its no-content timeout, so that
			// case is not repeated. Any other failure, such as a reply whose response is not 1, is
			// retried.
			if(result == SUCCESS || isChmp && ((ChmpSocket)socket).isTimeoutForNoContent())
			{
				break;
			}
			try
			{
				Thread.sleep(100L);
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		return result;
	}

	/**
	 * Send runConnectivityCheck and get a detail result.
	 *
	 * @return A result code like {@link #SUCCESS}.<br> If the result is not {@link #SUCCESS}, please resend.
	 */
	public int sendRunConnectivityCheckAndGetResponse()
	{
		int result = FAILURE_OTHER;
		// Same flow as the configuration loop, but with 3 attempts and the connectivity-check
		// exchange.
		for(int i = 0; i < RETRY_TIMES_RUN_CONNECTIVITY_CHECK; i++)
		{
			IjSocket socket = createSocket();
			if(openSocket(socket, this.mIpAddress) != 0)
			{
				try
				{
					Thread.sleep(100L);
				}
				catch(InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
				continue;
			}

			boolean isChmp = (socket instanceof ChmpSocket);
			if(isChmp)
			{
				ChmpSocket chmpSocket = (ChmpSocket)socket;
				chmpSocket.setTimeoutForNoContent(new Timeout(TIME_OUT_FOR_NO_CONTENT));
			}

			result = getResponseRunConnectivityCheckWithResponseDetail(socket);
			socket.close();
			if(result == SUCCESS || isChmp && ((ChmpSocket)socket).isTimeoutForNoContent())
			{
				break;
			}
			try
			{
				Thread.sleep(100L);
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		return result;
	}

	/**
	 * Send setConfigurationWithoutStartJob
	 *
	 * @param param param of setConfigurationWithoutStartJob
	 * @return True if succeeded, False if failed.
	 */
	public boolean setConfigurationWithoutStartJob(CLSSSetConfigurationWithoutStartJobParam param)
	{
		return setConfigurationWithoutStartJobWithResponseDetail(param) == SUCCESS;
	}

	/**
	 * Send runConnectivityCheck.
	 *
	 * @return True if succeeded, False if failed.
	 */
	public boolean isSendRunConnectivityCheckAndGetResponseSuccess()
	{
		return sendRunConnectivityCheckAndGetResponse() == SUCCESS;
	}

	private IjSocket createSocket()
	{
		// The constructor allows only 0 or 2, so the IllegalStateException below cannot be reached
		// for a constructed sender. CHMP sockets are built with argument 0.
		switch(this.mProtocol)
		{
		case 0:
			return new BjnpSocket();
		case 2:
			return new ChmpSocket(0);
		default:
			break;
		}

		throw new IllegalStateException();
	}

	private int openSocket(IjSocket socket, String ipAddress)
	{
		int result;
		Timeout timeout = new Timeout(TIMEOUT_SOCKET_OPEN);
		// Loops without any pause while open returns -1 and less than 2000 ms have passed. Any
		// other return, including other negative codes, ends the loop at once and is returned
		// unchanged.
		while(true)
		{
			result = socket.open(ipAddress);
			// retry only while opening fails with -1 and time remains
			if(!((result == -1) && (!timeout.isOver())))
			{
				break;
			}
		}
		return result;
	}

	private int setConfigurationWithoutStartJobWithResponseDetail(IjSocket socket, CLSSSetConfigurationWithoutStartJobParam param)
	{
		CLSSResponseCommon response = getResponseSetConfigurationWithoutStartJob(socket, param);
		if(null == response)
		{
			return FAILURE_OTHER;
		}
		// A response of 1 means success. Otherwise the printer's responseDetail is passed back to
		// the caller as the result.
		if(response.response == 1)
		{
			return SUCCESS;
		}
		return response.responseDetail;
	}

	private CLSSResponseCommon getResponseSetConfigurationWithoutStartJob(IjSocket socket, CLSSSetConfigurationWithoutStartJobParam param)
	{
		String writeString;
		String readString;
		CLSSMakeCommand clss = new CLSSMakeCommand();

		// create setConfigurationWithoutStartJob
		try
		{
			writeString = clss.getSetConfigurationWithoutStartJob(param);
		}
		catch(CLSS_Exception e)
		{
			return null;
		}

		// If the socket writes fewer bytes than the command holds, the command is treated as not
		// sent. null makes the caller return FAILURE_OTHER.
		byte[] wd = writeString.getBytes(CoreSpec.DEFAULT_CHARSET);
		int r = socket.write(wd, 0, wd.length);
		if(r != wd.length)
		{
			return null;
		}
		// Puts adjacent tags on separate lines only in the debug log; the bytes sent are
		// unchanged.
		Mes.d("wrote: " + writeString.replace("><", ">\n<"));

		// read setConfigurationWithoutStartJob response
		byte[] readData = socket.read();
		if(readData == null)
		{
			Mes.e("");
			return null;
		}

		readString = new String(readData, 0, readData.length, CoreSpec.DEFAULT_CHARSET);
		Mes.d("response xml is ... " + readString);

		CLSSResponseCommon clssResp = null;
		try
		{
			// A reply that does not parse gives null, which the caller also maps to FAILURE_OTHER.
			clssResp = new CLSSResponseCommon(readString);
		}
		catch(CLSS_Exception e)
		{
			return null;
		}

		return clssResp;
	}

	private int getResponseRunConnectivityCheckWithResponseDetail(IjSocket socket)
	{
		CLSSResponseCommon response = getResponseRunConnectivityCheck(socket);
		// ijresponse 2 means the check did not succeed at all
		if(null == response || response.ijresponse == 2)
		{
			return FAILURE_OTHER;
		}
		// Reached only after the ijresponse test, so a reply with ijresponse 2 fails even when its
		// response is 1.
		if(response.response == 1)
		{
			return SUCCESS;
		}
		return response.responseDetail;
	}

	/**
	 * Same write, read and parse steps as getResponseSetConfigurationWithoutStartJob, but the
	 * request and reply text are not logged.
	 */
	private CLSSResponseCommon getResponseRunConnectivityCheck(IjSocket socket)
	{
		String writeString;
		String readString;

		CLSSMakeCommand clss = new CLSSMakeCommand();

		// create runConnectivityCheck
		try
		{
			writeString = clss.getRunConnectivityCheck();
		}
		catch(CLSS_Exception e)
		{
			return null;
		}

		byte[] wd = writeString.getBytes(CoreSpec.DEFAULT_CHARSET);
		int r = socket.write(wd, 0, wd.length);
		if(r != wd.length)
		{
			return null;
		}

		byte[] readData = socket.read();
		if(readData == null)
		{
			Mes.e("");
			return null;
		}

		readString = new String(readData, 0, readData.length, CoreSpec.DEFAULT_CHARSET);

		CLSSResponseCommon clssResp = null;
		try
		{
			clssResp = new CLSSResponseCommon(readString);
		}
		catch(CLSS_Exception e)
		{
			return null;
		}

		return clssResp;
	}
}
