package jp.co.fenrovex.bsd.ad.sdk.core.network;

import jp.co.fenrovex.bsd.ad.sdk.core.util.Timeout;

/**
 * JNI socket of network mode
 */
public class ChmpSocket implements IjSocket
{
    public static final int TYPE_CONTROL = 0;
    public static final int TYPE_SCAN = 1;
    public static final int TYPE_MASTER = 2;
    public static final int TYPE_RESOURCE = 3;
    private long mWorkAddress;

    /**
     * Socket type
     */
    private int mType;

    /**
     * Buffer for reading data
     */
    private byte[] mReadBuffer;

    /**
     * Contructor of ChmpSocket
     * @param type socket type. CONTROL, SCAN, MASTER or RESOURCE
     * @throws IllegalArgumentException is thrown when invalid type parameter is passed
     */
    public ChmpSocket(int type)
    {
        // Only the four TYPE_ values get past here, so mType always holds one of them and open's
        // default branch is reached only by TYPE_MASTER.
        if(type != TYPE_CONTROL && type != TYPE_SCAN && type != TYPE_MASTER && type != TYPE_RESOURCE){
            throw new IllegalArgumentException("Invalid type " + type);
        }
        mType = type;
    }


    /**
     * Open a socket
     * @param identifier is IP address of the target printer or is printer's name
     * @return int 0 on success. Negative number is returned on failure
     */
    @Override
    public int open(String identifier)
    {
        int ret = OPEN_OK;
        // The native openers report only true or false, so this returns OPEN_OK or OPEN_ERROR and
        // never the more specific IjSocket codes.
        switch (mType) {
            case TYPE_CONTROL:
                ret = OpenCHMPControl(identifier) ? OPEN_OK : OPEN_ERROR;
                break;
            case TYPE_SCAN:
                ret = OpenCHMPScan(identifier) ? OPEN_OK : OPEN_ERROR;
                break;
            case TYPE_RESOURCE:
                ret = OpenCHMPResource(identifier) ? OPEN_OK : OPEN_ERROR;
                break;
            default:
                ret = OpenCHMPMaster(identifier) ? OPEN_OK : OPEN_ERROR;
                break;
        }

        return ret;
    }

    /**
     * Read data from the socket
     * @return byte array of the received data
     */
    @Override
    public byte[] read()
    {
        // mReadBuffer is assigned only in setData, so a successful read returns whatever array was
        // last stored there, or null if setData was never called.
        if(ReadCHMP()){
            return mReadBuffer;
        } else {
            return null;
        }
    }

    /**
     * Write data to the socket
     * @param buf bytes to write
     * @param offset offset of valid data in @param buf
     * @param len length of data bytes to wite
     * @return int number of bytes written. Negative number is returned on failure
     */
    @Override
    public int write(byte[] buf, int offset, int len)
    {
        if (offset != 0) {
            byte[] part = new byte[len];
            System.arraycopy(buf, offset, part, 0, len);
            buf = part;
        }
        return WriteCHMP(buf, len);
    }

    /**
     * Close the socket
     */
    @Override
    public void close()
    {
        CloseCHMP();
    }

    /**
     * Copy data to mReadBuffer byte array
     * @param data data to copy
     * @param len length of data
     */
    public void setData(byte[] data, int len){
        // Copies exactly len bytes into a new array, so later changes to data do not reach
        // mReadBuffer. A negative len or one larger than data.length throws.
        mReadBuffer = new byte[len];
        System.arraycopy(data, 0, mReadBuffer, 0, len);
    }

    /**
     * Timeout for read
     */
    private Timeout mTimeoutForNoContent = null;

    /**
     * set timeout for read socket
     * @param timeout Timeout object
     */
    public void setTimeoutForNoContent(Timeout timeout){
        // Passing null turns the check off, so isTimeoutForNoContent then always reports false.
        mTimeoutForNoContent = timeout;
    }

    /**
     * Check if socket read is time over
     * @return true if time is up
     */
    public boolean isTimeoutForNoContent(){
        if(mTimeoutForNoContent == null)
            return false;
        return mTimeoutForNoContent.isOver();
    }

    /*
     * Make a socket to control channel
     * @param addr IP address of printer
     * @return boolean true on success, false on failure
     */
    public native boolean OpenCHMPControl(String addr);

    /*
     * Make a socket to scan channel
     * @param addr IP address of printer
     * @return boolean true on success, false on failure
     */
    public native boolean OpenCHMPScan(String addr);

    /*
     * Make a socket to resource channel
     * @param addr IP address of printer
     * @return boolean true on success, false on failure
     */
    public native boolean OpenCHMPResource(String addr);

    /*
     * Make a socket to master channel
     * @param addr IP address of printer
     * @return boolean true on success, false on failure
     */
    public native boolean OpenCHMPMaster(String addr);

    /*
     * Read data from the native socket
     * @return boolean true on success, false on failure
     */
    public native boolean ReadCHMP();

    /*
     * Write data to the socket
     * @param buf bytes to write
     * @param len length of data to write
     * @return int number of bytes written. Negative number is returned on failure
     */
    public native int WriteCHMP(byte[] buf, int len);

    /*
     * Close the native socket
     * @return boolean Success: return TRUE: Failure: return FALSE
     */
    public native boolean CloseCHMP();
}
