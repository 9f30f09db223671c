/*
 * Carries the parameters for one block of image data: a job ID, a format code, a data size, width
 * and length, and an isContinue flag. The constructor fills these through set with null, 0xFFFF
 * and 0xFFFFFFFFL, and callers overwrite them with set or the single setters. The fields are
 * package-private with no getters, so only code in this package reads them.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.clss.struct;

/**
 * Definition of CLSSSendDataParam structure.<br>
 * Image Data setting information
 */

public class CLSSSendDataParam {

    String jobID;
    int format;
    /**
     * The three sizes are long so that their 0xFFFFFFFFL (4294967295) default fits.
     */
    long dataSize;
    long dataWidth;
    long dataLength;
    int isContinue;
    /** コンストラクタ */
    public CLSSSendDataParam() {
        set( null,
                0xFFFF,
                0xFFFFFFFFL,
                0xFFFFFFFFL,
                0xFFFFFFFFL,
                0xFFFF);
    }

    public void set(String jobID, int format, long dataSize,
                    long dataWidth, long dataLength, int isContinue) {
        this.jobID = jobID;
        this.format = format;
        this.dataSize = dataSize;
        this.dataWidth = dataWidth;
        this.dataLength = dataLength;
        this.isContinue = isContinue;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public void setDataWidth(long dataWidth) {
        this.dataWidth = dataWidth;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public void setIsContinue(int isContinue) {
        this.isContinue = isContinue;
    }
}
