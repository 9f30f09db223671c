/*
 * Carries one printer's identity, connection and protocol settings, plus the byte buffers that two
 * native routines encode or decode. On the encode path, setEncodeParms copies fields from an
 * IjPrinter, adds the current time and a fresh UUID, and then excecuteEncode calls the native
 * encoder. On the decode path, setDencodeParms stores the data and parms arrays, and then
 * excecuteDecode calls the native decoder. Each setter returns this, so it can be chained straight
 * into its execute call after the fields are filled. The private encode and dencode methods run a
 * javax.crypto Cipher with a key, IV, algorithm and transformation from the caller, and write the
 * output into mData.
 */
package jp.co.fenrovex.bsd.ad.sdk.core.util;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;

public class DeliveryPrinterInfo {
    /**
     * Byte buffer and its length, kept in step by set(byte[], byte[]), encode and dencode; a
     * length of 0 goes with a null buffer after those methods reset it.
     */
    public byte[] mData;
    public int mDataLength;

    public byte[] mParms;
    public int mParmsLength;

    /**
     * Both execute methods append the native result code to this text when the native library
     * cannot be linked.
     */
    private String str_error =
            "load library Error( nothing code \" System.loadLibrary();\" or nothing JNI folder)";

    /**
     * Defaults mark a field as not set: 0 for the timestamp, -1 for the integer codes and null for
     * the strings.
     */
    public long mTimeStamp = 0;
    public String mMacAddress = null;
    public String mDeviceId = null;
    public int mIsSettingByApmode = -1;
    public int mConnectionType = -1;
    public String mNickname = null;
    public int mProtocolSearching = -1;
    public int mProtocolGettingstatus = -1;
    public int mProtocolPrinting = -1;
    public int mProtocolScanning = -1;
    public String mXmlCapPrint = null;
    public String mXmlConfPrint = null;
    public String mXmlCapDevice = null;
    public String mXmlConfDevice = null;
    public int mScanType = -1;
    /**
     * Decimal text of each numeric field, which both set overloads refresh together with the
     * numbers.
     */
    private String mStrTimeStamp = null;
    private String mStrIsSettingByApmode = null;
    private String mStrConnectionType = null;
    private String mStrProtocolSearching = null;
    private String mStrProtocolGettingstatus = null;
    private String mStrProtocolPrinting = null;
    private String mStrProtocolScanning = null;
    private String mStrScanType = null;

    /**
     * Filled by both setters; mUuid gets a new random UUID on every setter call, so two calls
     * never share one.
     */
    public String mCpisPackageName = null;
    public String mCharacteristicId = null;
    public String mUuid = null;

    //-----------------------------<native>------------------------------
    public native int WrapperEncodePrinterInfo();

    public native int WrapperDencodePrinterInfo();

    //-----------------------------</native>------------------------------
    public boolean equals(DeliveryPrinterInfo dpi) {
        // Compares the timestamp, the printer identity fields, the protocol codes, the XML strings
        // and the scan type, while mData, mParms, the package and characteristic IDs, mUuid and
        // the mStr text fields are left out.
        if (dpi == null) {
            return false;
        }
        if (this.mTimeStamp != dpi.mTimeStamp) {
            return false;
        }

        // String fields go through comareString, so a null field on one side matches an empty
        // string on the other.
        if (!this.comareString(this.mMacAddress, dpi.mMacAddress)) {
            return false;
        }

        if (!this.comareString(this.mDeviceId, dpi.mDeviceId)) {
            return false;
        }

        if (this.mIsSettingByApmode != dpi.mIsSettingByApmode) {
            return false;
        }

        if (this.mConnectionType != dpi.mConnectionType) {
            return false;
        }

        if (!this.comareString(this.mNickname, dpi.mNickname)) {
            return false;
        }

        if (this.mProtocolSearching != dpi.mProtocolSearching) {
            return false;
        }

        if (this.mProtocolGettingstatus != dpi.mProtocolGettingstatus) {
            return false;
        }

        if (this.mProtocolPrinting != dpi.mProtocolPrinting) {
            return false;
        }

        if (this.mProtocolScanning != dpi.mProtocolScanning) {
            return false;
        }

        if (!this.comareString(this.mXmlCapPrint, dpi.mXmlCapPrint)) {
            return false;
        }

        if (!this.comareString(this.mXmlConfPrint, dpi.mXmlConfPrint)) {
            return false;
        }

        if (!this.comareString(this.mXmlCapDevice, dpi.mXmlCapDevice)) {
            return false;
        }

        if (!this.comareString(this.mXmlConfDevice, dpi.mXmlConfDevice)) {
            return false;
        }

        if (this.mScanType != dpi.mScanType) {
            return false;
        }

        return true;
    }

    // null and "" are treated as equal
    private boolean comareString(String s_a, String s_b) {
        // Examples: (null, null) gives true, (null, "") gives true, ("", null) gives true, (null,
        // "a") gives false, and ("a", null) gives false because "a" is not empty.
        if (s_a == null) {
            if (s_a != s_b) {
                if (!"".equals(s_b)) {
                    return false;
                }
            }
        } else {
            if (!s_a.equals(s_b)) {
                // Here s_a is non-null and differs from s_b, so only the pair of an empty s_a and
                // a null s_b still counts as equal.
                if (!((s_a.length() == 0) && (s_b == null))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 暗号化{encode}用のパラメータを設定します
     *
     * @param mOwnerPrinter    :IjPrinter object
     * @param ab_rand          :value stored as the scan type
     * @param CpisPackageName  : Package name
     * @param CharacteristicId : characteristic id
     * @return DeliveryPrinterInfo
     */
    public DeliveryPrinterInfo setEncodeParms(IjPrinter mOwnerPrinter, int ab_rand, String CpisPackageName, String CharacteristicId) {
        // All three arguments are needed because the printer supplies every copied field and the
        // two IDs are stored as given.
        if (CpisPackageName == null || CharacteristicId == null || mOwnerPrinter == null) {
            throw new IllegalArgumentException();
        }

        this.mCpisPackageName = CpisPackageName;
        this.mCharacteristicId = CharacteristicId;
        // The timestamp is System.currentTimeMillis() at call time, so two calls for the same
        // printer give objects that fail equals.
        this.mUuid = UUID.randomUUID().toString();
        set(System.currentTimeMillis(),
                mOwnerPrinter.getMacAddress(),
                mOwnerPrinter.getDeviceId(),
                mOwnerPrinter.getSettingByApMode(),
                mOwnerPrinter.getConnectionType(),
                mOwnerPrinter.getNickname(),
                mOwnerPrinter.getProtocolSearching(),
                mOwnerPrinter.getProtocolGettingStatus(),
                mOwnerPrinter.getProtocolPrinting(),
                mOwnerPrinter.getProtocolScanning(),
                mOwnerPrinter.getXmlCapPrint(),
                mOwnerPrinter.getXmlConfigPrint(),
                mOwnerPrinter.getXmlCapDevice(),
                mOwnerPrinter.getXmlConfigDevice(),
                ab_rand);
        // Returns this so that excecuteEncode can be chained.
        return this;
    }

    /**
     * 復号化{dencode}用のパラメータを設定します
     *
     * @param _data            : data
     * @param _parms           : parms
     * @param CpisPackageName  : Package name
     * @param CharacteristicId : characteristic id
     * @return DeliveryPrinterInfo
     */
    public DeliveryPrinterInfo setDencodeParms(byte[] _data, byte[] _parms, String CpisPackageName, String CharacteristicId) throws IllegalArgumentException {
        // Both arrays are needed because set(byte[], byte[]) reads their lengths.
        if (CpisPackageName == null || CharacteristicId == null || _data == null || _parms == null) {
            throw new IllegalArgumentException();
        }
        this.mCpisPackageName = CpisPackageName;
        this.mCharacteristicId = CharacteristicId;
        this.mUuid = UUID.randomUUID().toString();

        set(_data, _parms);
        return this;
    }

    /**
     * Sets every numeric field together with its mStr decimal text; for example, a connectionType
     * of 2 gives mConnectionType 2 and mStrConnectionType "2".
     */
    private void set(long timeStamp, String macAddress, String deviceId, int isSettingByApmode, int connectionType, String nickname, int ProtocolSearching, int ProtocolGettingstatus,
                     int ProtocolPrinting, int ProtocolScanning, String xmlCapPrint, String xmlConfPrint, String xmlCapDevice, String xmlConfDevice, int scanType) {
        this.mTimeStamp = timeStamp;
        this.mMacAddress = macAddress;
        this.mDeviceId = deviceId;
        this.mIsSettingByApmode = isSettingByApmode;
        this.mConnectionType = connectionType;
        this.mNickname = nickname;

        this.mProtocolSearching = ProtocolSearching;
        this.mProtocolGettingstatus = ProtocolGettingstatus;
        this.mProtocolPrinting = ProtocolPrinting;
        this.mProtocolScanning = ProtocolScanning;

        this.mXmlCapPrint = xmlCapPrint;
        this.mXmlConfPrint = xmlConfPrint;
        this.mXmlCapDevice = xmlCapDevice;
        this.mXmlConfDevice = xmlConfDevice;
        this.mScanType = scanType;

        this.mStrTimeStamp = String.valueOf(this.mTimeStamp);
        this.mStrIsSettingByApmode = String.valueOf(this.mIsSettingByApmode);
        this.mStrConnectionType = String.valueOf(this.mConnectionType);
        this.mStrProtocolSearching = String.valueOf(this.mProtocolSearching);
        this.mStrProtocolGettingstatus = String.valueOf(this.mProtocolGettingstatus);
        this.mStrProtocolPrinting = String.valueOf(this.mProtocolPrinting);
        this.mStrProtocolScanning = String.valueOf(this.mProtocolScanning);
        this.mStrScanType = String.valueOf(this.mScanType);

    }

    /**
     * Reverse of the numeric overload: it parses each text value, turning null into the 0 or -1
     * default, so "3" gives 3 and null gives -1. Text that is not a number makes Long.valueOf or
     * Integer.valueOf throw NumberFormatException.
     */
    private void set(String strTimeStamp, String strMacAddress, String strDeviceId, String strIsSettingByApmode, String strConnectionType, String strNickname,
                     String strProtocolSearching, String strProtocolGettingstatus,
                     String strProtocolPrinting, String strProtocolScanning, String strXmlCapPrint, String strXmlConfPrint, String strXmlCapDevice, String strXmlConfDevice,
                     String strScanType) {
        this.mStrTimeStamp = newString(strTimeStamp);
        this.mTimeStamp = this.mStrTimeStamp == null ? 0 : Long.valueOf(this.mStrTimeStamp);

        this.mMacAddress = newString(strMacAddress);
        // Unlike the other strings, the device ID is stored as given rather than passed through
        // newString.
        this.mDeviceId = strDeviceId;

        this.mStrIsSettingByApmode = newString(strIsSettingByApmode);
        this.mIsSettingByApmode = this.mStrIsSettingByApmode == null ? -1 : Integer.valueOf(this.mStrIsSettingByApmode);

        this.mStrConnectionType = newString(strConnectionType);
        this.mConnectionType = this.mStrConnectionType == null ? -1 : Integer.valueOf(this.mStrConnectionType);

        this.mNickname = newString(strNickname);

        this.mStrProtocolSearching = newString(strProtocolSearching);
        this.mProtocolSearching = this.mStrProtocolSearching == null ? -1 : Integer.valueOf(this.mStrProtocolSearching);

        this.mStrProtocolGettingstatus = newString(strProtocolGettingstatus);
        this.mProtocolGettingstatus = this.mStrProtocolGettingstatus == null ? -1 : Integer.valueOf(this.mStrProtocolGettingstatus);

        this.mStrProtocolPrinting = newString(strProtocolPrinting);
        this.mProtocolPrinting = this.mStrProtocolPrinting == null ? -1 : Integer.valueOf(this.mStrProtocolPrinting);

        this.mStrProtocolScanning = newString(strProtocolScanning);
        this.mProtocolScanning = this.mStrProtocolScanning == null ? -1 : Integer.valueOf(this.mStrProtocolScanning);

        this.mXmlCapPrint = newString(strXmlCapPrint);
        this.mXmlConfPrint = newString(strXmlConfPrint);

        this.mXmlCapDevice = newString(strXmlCapDevice);
        this.mXmlConfDevice = newString(strXmlConfDevice);

        this.mStrScanType = newString(strScanType);
        this.mScanType = this.mStrScanType == null ? -1 : Integer.valueOf(this.mStrScanType);

    }

    /**
     * Returns a new String object with the same characters, null for null input, and null if the
     * copy throws.
     */
    private String newString(String src){
        if(src == null){
            return null;
        }
        try{
           return new String(src);

        }catch(Exception e){
            return null;
        }

    }
    /**
     * Precondition: both arrays are non-null, or reading .length throws NullPointerException.
     */
    private void set(byte[] data, byte[] parms) {
        this.mData = data;
        this.mDataLength = data.length;
        this.mParms = parms;
        this.mParmsLength = parms.length;
    }

    public DeliveryPrinterInfo excecuteEncode() throws CLSS_Exception {
        // Starts at -1, so when the native call cannot be linked before assigning, the error text
        // ends in "-1".
        int result = -1;

        try {
            result = this.WrapperEncodePrinterInfo();
            // A negative native return counts as failure, and the message carries the code; zero
            // or a positive value lets the method return this.
            if (result < 0) {
                throw new CLSS_Exception("WrapperEncodePrinterInfo error: " + result);
            }
        } catch (UnsatisfiedLinkError e) {
            throw new CLSS_Exception(this.str_error + result);
        } catch (CLSS_Exception e) {
            // Rethrown unchanged so the caller sees the native error code; any other exception is
            // caught by the next clause, and the method still returns this.
            throw e;
        } catch (Exception e) {
        }

        return this;
    }

    public DeliveryPrinterInfo excecuteDecode() throws CLSS_Exception {
        int result = -1;

        try {
            // Same control flow as excecuteEncode: a negative return throws, a link failure throws
            // with str_error, and any other exception is ignored.
            result = this.WrapperDencodePrinterInfo();
            if (result < 0) {
                throw new CLSS_Exception("WrapperDencodePrinterInfo error: " + result);
            }
        } catch (UnsatisfiedLinkError e) {
            throw new CLSS_Exception(this.str_error + result);
        } catch (CLSS_Exception e) {
            throw e;
        } catch (Exception e) {
        }
        return this;
    }

    /**
     * この関数は暗号化{encode}について説明します
     *
     * @param rawData   :Plain Text
     * @param key       :key
     * @param iv        :	iv
     * @param parms     :parms
     * @param KeyAlg    :key algorithm
     * @param Transform :transformation
     */
    private void encode(byte[] rawData, byte[] key, byte[] iv, byte[] parms, String KeyAlg, String Transform) {
        // All four outputs are cleared first, so a null input or a cipher failure leaves null
        // buffers with zero lengths.
        this.mData = null;
        this.mDataLength = 0;
        this.mParms = null;
        this.mParmsLength = 0;

        // The parms array and the algorithm names are not checked here; a bad algorithm or
        // transformation name throws inside the try and leaves the cleared state.
        if ((rawData == null) || (key == null) || (iv == null)) {
            return;
        }
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec keySpec = new SecretKeySpec(key, KeyAlg);
            Cipher cph = Cipher.getInstance(Transform);
            cph.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // doFinal encrypts the whole input in one call, with the IV and key set up above.
            this.mData = cph.doFinal(rawData);
            this.mDataLength = this.mData.length;
            this.mParms = parms;
            // If parms is null, mParms becomes null, this line throws, and mParmsLength stays 0
            // while mData keeps the ciphertext.
            this.mParmsLength = this.mParms.length;
        } catch (Exception e) {
        }
    }

    /**
     * この関数は復帰化{dencode}について説明します
     *
     * @param encryptedText :Encrypt Text
     * @param key           :key
     * @param iv            :	iv
     * @param KeyAlg        :key algorithm
     * @param Transform     :transformation
     */
    private void dencode(byte[] encryptedText, byte[] key, byte[] iv, String KeyAlg, String Transform) {
        // Only mData and its length are reset; mParms and mParmsLength keep whatever they held
        // before.
        this.mData = null;
        this.mDataLength = 0;

        if ((encryptedText == null) || (key == null) || (iv == null)) {
            return;
        }
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec keySpec = new SecretKeySpec(key, KeyAlg);
            Cipher cph = Cipher.getInstance(Transform);
            cph.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            // On a failed decryption, such as a wrong key or bad padding, the exception is caught
            // and mData stays null with length 0.
            this.mData = cph.doFinal(encryptedText);
            this.mDataLength = this.mData.length;
        } catch (Exception e) {
        }
    }
}
