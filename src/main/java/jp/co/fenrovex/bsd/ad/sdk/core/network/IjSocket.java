package jp.co.fenrovex.bsd.ad.sdk.core.network;

/**
 * Socket interface for communicating to Printer
 */
public interface IjSocket
{
    /**
     * constants to open method
     */
    int OPEN_OK = 0;
    /**
     * Every failure code is negative, so callers can test for ret < 0. ChmpSocket returns only
     * OPEN_ERROR. UsbSocket returns -1, -2 or -3.
     */
    int OPEN_ERROR_SESSION_BUSY = -1;
    int OPEN_ERROR_INVALID_PARAMETER = -2;
    int OPEN_ERROR_SOCKET = -3;
    int OPEN_ERROR = -4;

    /**
     * Open a socket
     * @param identifier is IP address of the target printer or is printer's name
     * @return int 0 on success. Negative number is returned on failure
     */
    int open(String identifier);

    /**
     * Read data from the socket
     * @return byte array of the received data
     */
    byte[] read();

    /**
     * Write data to the socket
     * @param buf bytes to write
     * @param offset offset of valid data in @param buf
     * @param len length of data bytes to wite
     * @return int number of bytes written. Negative number is returned on failure
     */
    int write(byte[] buf, int offset, int len);

    /**
     * Close the socket
     */
    void close();
}
