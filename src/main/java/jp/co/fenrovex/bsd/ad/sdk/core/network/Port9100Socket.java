package jp.co.fenrovex.bsd.ad.sdk.core.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Mes;

/**
 * Print data connection to TCP port 9100 of a printer. Nothing is answered on it (status goes
 * over CHMP), so read() returns null.
 */
public class Port9100Socket implements IjSocket {

    private static final int PORT = 9100;
    private static final int TIMEOUT_CONNECT = 3000;

    private Socket mSocket;
    private OutputStream mOutput;

    /**
     * @return OPEN_OK, OPEN_ERROR_SESSION_BUSY (-1, worth retrying) when the printer does not
     *         accept the connection, OPEN_ERROR_INVALID_PARAMETER when ipAddress is null or the
     *         socket is already open
     */
    @Override
    public int open(String ipAddress) {
        if (ipAddress == null || mSocket != null) {
            return OPEN_ERROR_INVALID_PARAMETER;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ipAddress, PORT), TIMEOUT_CONNECT);
            socket.setTcpNoDelay(true);
            mOutput = socket.getOutputStream();
            mSocket = socket;
            return OPEN_OK;
        } catch (IOException e) {
            Mes.e(e.toString());
            try {
                socket.close();
            } catch (IOException ignored) {
                // already failed
            }
            return OPEN_ERROR_SESSION_BUSY;
        }
    }

    @Override
    public byte[] read() {
        return null;
    }

    /**
     * @return len when all bytes were sent, -1 when not open or the connection failed
     */
    @Override
    public int write(byte[] buf, int offset, int len) {
        if (mOutput == null || buf == null) {
            return -1;
        }
        try {
            mOutput.write(buf, offset, len);
            mOutput.flush();
            return len;
        } catch (IOException e) {
            Mes.e(e.toString());
            return -1;
        }
    }

    @Override
    public void close() {
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            Mes.e(e.toString());
        }
        mSocket = null;
        mOutput = null;
    }
}
