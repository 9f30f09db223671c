package jp.co.fenrovex.oip.android.opal.ccsatp;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 1 CCB Credential Config
 *
 */
public class CCBCredentialConfig {

    // CCB configuration encryption key
    private static final String keyA = "<KEY_PART_A>";
    private static final String keyB = "<KEY_PART_B>";
    private static final String keyC = "<KEY_PART_C>";
    private static final String keyD = "<KEY_PART_D>";

    // CCB configuration encryption initialization vector
    private static final String ivA = "Y2NzX2";
    private static final String ivB = "FuZHJv";
    private static final String ivC = "aWRfaX";
    private static final String ivD = "ZfXw==";

    // 1 Encryption information
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION_DECRYPT = "AES/CBC/PKCS5Padding";

    // Encrypted data
    private static final String encryptedDigestName = "VuefmT0bzU27Tcq87V1wJxoGJHyVCgvMepfD5ufsWsf9i0FVAdQbhLB3ex8sfAyd";
    private static final String encryptedDigestKey = "6ReFnqaXRfEj1JUUKD+WAg==";
    private static final String encryptedRelm = "pc9FY6EXDAeumzyOleJlEQ==";

    // 1 CCB configuration values (decrypted at class initialization)
    public static final String CCB_SERVER_CONFIG_URL = "https://ccb-ec1.srv.example";
    /**
     * These values are computed once, when the class initializes. A failed decryption yields an
     * empty string rather than an exception, so loading the class does not fail on bad key or
     * data.
     */
    public static final String CCB_SERVER_CONFIG_USERNAME = getDecryptData(encryptedDigestName, linkingString(keyA, keyB, keyC, keyD), linkingString(ivA, ivB, ivC, ivD));
    public static final String CCB_SERVER_CONFIG_PASSWORD = getDecryptData(encryptedDigestKey, linkingString(keyA, keyB, keyC, keyD), linkingString(ivA, ivB, ivC, ivD));
    public static final String CCB_SERVER_CONFIG_REALM = getDecryptData(encryptedRelm, linkingString(keyA, keyB, keyC, keyD), linkingString(ivA, ivB, ivC, ivD));


    /**
     * Decrypt data by key and IV
     * @param encryptedData
     * @param keyStr
     * @param ivStr
     * @return decrypted string
     */
    private static String getDecryptData(String encryptedData, String keyStr, String ivStr) {
        byte decrypted[] = null;
        try {
            byte[] encryptedByte = decodeBase64(encryptedData);
            byte[] key           = decodeBase64(keyStr);
            byte[] iv            = decodeBase64(ivStr);
            decrypted = decryptAes(key, iv, encryptedByte);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cipher errors make transform return null instead of throwing. Both that case and a
        // caught exception end here as an empty string.
        if (decrypted == null) {
            return "";
        }
        // The bytes are turned into a string with the platform default charset.
        return new String(decrypted);
    }

    /**
     * Concatenate four strings
     * @param a string 1
     * @param b string 2
     * @param c string 3
     * @param d string 4
     * @return concatenated string
     */
    private static String linkingString(String a, String b, String c, String d) {
        // The key and the IV are each stored in four parts and joined in A, B, C, D order before
        // decoding. Base64 decoding applies only to the joined string, so a single part need not
        // be valid base64 on its own.
        return a + b + c + d;
    }

    /**
     * Decoding base64 string with 2 setting
     * @param base64String base64 string
     * @return decoded byte array
     */
    private static byte[] decodeBase64(String base64String) {
        // The flag 2 is the value of Base64.NO_WRAP. Malformed input throws
        // IllegalArgumentException, which getDecryptData catches.
        return Base64.decode(base64String, 2);
    }

    /**
     * Decrypt byte array
     * @param key Decryption key
     * @param iv Initialization vector
     * @param encData Encryption data
     * @return decoded byte array
     */
    private static byte[] decryptAes(byte[] key, byte[] iv, byte[] encData) {
        return transform(Cipher.DECRYPT_MODE, TRANSFORMATION_DECRYPT, ALGORITHM, key, iv, encData);
    }

    /**
     * Encrypt / Decrypt byte array
     * @param mode encryption mode
     * @param trans Encryption method
     * @param algo Encryption algorithm
     * @param key encryption key
     * @param iv Initialization vector
     * @param inData Before encryption data
     * @return array
     */
    private static byte[] transform(int mode, String trans, String algo, byte[] key, byte[] iv, byte[] inData) {
        try {
            // A new Cipher is created on every call. The decoded key must be 16, 24 or 32 bytes
            // and the IV 16 bytes, or init throws and null is returned.
            Cipher cipher = Cipher.getInstance(trans);
            SecretKeySpec keySpec = new SecretKeySpec(key, algo);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(mode, keySpec, ivSpec);
            return cipher.doFinal(inData);

        } catch (NoSuchAlgorithmException e) {
            Log.e("transform", "e.toString()");
        } catch (NoSuchPaddingException e) {
            Log.e("transform", "e.toString()");
        } catch (InvalidKeyException e) {
            Log.e("transform", "e.toString()");
        } catch (InvalidAlgorithmParameterException e) {
            Log.e("transform", "e.toString()");
        } catch (BadPaddingException e) {
            Log.e("transform", "e.toString()");
        } catch (IllegalBlockSizeException e) {
            Log.e("transform", "e.toString()");
        }

        return null;
    }

}
