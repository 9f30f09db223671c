package jp.co.fenrovex.bsd.ad.sdk.core.util.struct;

/**
 * Encrypted data together with the cipher parameters needed to decrypt it.
 */
public class CipherData {

    private final byte[] mData;
    private final byte[] mParams;

    public CipherData(byte[] data, byte[] params) {
        mData = data;
        mParams = params;
    }

    public byte[] getData() {
        return mData;
    }

    public byte[] getParams() {
        return mParams;
    }
}
