/*
 * Encrypts strings into Base64 text and back with an AES key kept in the Android KeyStore. encrypt
 * turns the string into bytes and runs encrypt2, which asks prepareKey2 to load the store and
 * create the AES/CBC key under its alias on first use, then Base64-encodes the result; decrypt
 * reverses each step through decrypt2. An RSA-OAEP key-pair path (prepareKey with the byte-array
 * encrypt and decrypt) is built the same way, beside AES helpers that take raw key bytes. The
 * public methods turn any exception into an empty string instead of throwing.
 */
package jp.co.fenrovex.oip.android.opal.ccsatp.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * A wrapper for encrypt/decrypt data.
 */
public class CryptoUtility {
    // Log tag
    private static final String LOG_TAG = "CryptoUtility";

    // AES/CBC key alias and transformation in the Android KeyStore
    private static final String CRYPT_KEY_ALIAS2 = "LIBCCSATPKEY2";
    /**
     * Must name the same block mode and padding the key is authorised for at 353, because a
     * KeyStore key rejects a Cipher whose mode or padding it was not created with.
     */
    private static final String CRYPT_ALGORITHM2 =
            KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/"
            + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    /**
     * RSA key pair alias and transformation in the Android KeyStore.
     */
    private static final String CRYPT_KEY_ALIAS = "LIBCCSATPKEY";
    /**
     * SHA-256 here is one of the two digests the RSA key is authorised for at 281.
     */
    private static final String CRYPT_ALGORITHM =
            "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    /**
     * Initial Vector value for encryption/decryption using AES.
     */
    private static final byte[] CRYPT_IV = new byte[]{
            (byte) 0x1B, (byte) -0x1A, (byte) 0x46, (byte) 0x22,
            (byte) -0x20, (byte) -0x4A, (byte) -0x3d, (byte) 0x1F,
            (byte) 0x03, (byte) 0x1E, (byte) 0x2F, (byte) 0x3A,
            (byte) -0xA, (byte) 0x27, (byte) 0x31, (byte) 0x21};

    private static final String CRYPT_SEED = "fOdRqqvvqIOZhQz6h0WLAAgcGku9"
                                 + "yvEI40xkvkmTzNMe5ZPeM5VnK3LnlrGuE/"
                                 + "sIvpdpIg";

    /**
     * データ暗号化
     *
     * @param value 暗号化する文字列
     * @return Base64形式の暗号文。失敗時は空文字列
     */
    public static String encrypt(String value) {
        // Encrypt
        try {
            // getBytes uses the platform default charset, and decrypt rebuilds the string with
            // that same default, so the round trip depends on both sides sharing one charset.
            final byte[] bytes = value.getBytes();
            // A null value throws at 204 and ends in the catch; PKCS7 pads to the next 16-byte
            // multiple, so a 5-byte string gives 16 bytes and a 16-byte string gives 32.
            byte[] encrypted = encrypt2(bytes);
            // Base64.DEFAULT wraps long lines and ends with a newline, so 16 bytes become 24
            // characters plus a newline; decrypt decodes with the same flag.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            // The failure is only logged at debug level; the caller sees nothing but the empty
            // return below.
            Log.d(LOG_TAG, "encrypt failed", e);
        }

        // Never a valid ciphertext, since encrypting any input, even an empty string, yields at
        // least one 16-byte block.
        return "";
    }

    /**
     * データ復号
     *
     * @param value Base64形式の暗号文
     * @return 復号した文字列。失敗時は空文字列
     */
    public static String decrypt(String value) {
        // Convert to byte
        try {
            // Base64.decode throws IllegalArgumentException on malformed text, which the catch
            // turns into an empty result.
            byte[] encrypted = Base64.decode(value.getBytes(), Base64.DEFAULT);
            // Text not produced by encrypt with this device's key fails here with a padding or
            // block size exception.
            byte[] bytes = decrypt2(encrypted);

            String decrypted = new String(bytes);
            return decrypted;
        } catch (Exception e) {
            Log.d(LOG_TAG, "decrypt failed", e);
        }

        // A caller cannot tell this failure from a real result, since decrypting the encryption of
        // an empty string also returns an empty string.
        return "";
    }

    /**
     * Derives AES key bytes by seeding a SHA1PRNG SecureRandom and passing it to a KeyGenerator
     * set to 128 bits.
     */
    private static byte[] getRawKey(byte[] seed) throws
            NoSuchAlgorithmException, NoSuchProviderException {
        // 鍵生成器の取得
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");

        // シードの設定
        SecureRandom securtiyRandom = SecureRandom.getInstance("SHA1PRNG");
        securtiyRandom.setSeed(seed);
        // The generator is initialised only after the seed is set at 242, so key generation draws
        // from the seeded source.
        keyGenerator.init(128, securtiyRandom);
        SecretKey key = keyGenerator.generateKey();
        // Returns the 16 raw key bytes that the two-argument encrypt and decrypt wrap in a
        // SecretKeySpec.
        return key.getEncoded();
    }

    /**
     * The bare "AES" transformation leaves mode and padding to the provider defaults, so only the
     * two-argument decrypt under the same defaults can read the output.
     */
    private static byte[] encrypt(byte[] raw, byte[] clear) throws
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    /**
     * Reverses the two-argument encrypt with the same raw key and the same default transformation.
     */
    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws
            NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    /**
     * On the first call on a device this creates an RSA key pair under CRYPT_KEY_ALIAS; later
     * calls find the alias and reuse the pair.
     */
    private static KeyStore prepareKey() throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException, NoSuchProviderException,
            InvalidAlgorithmParameterException {
        // KeyStoreを取得
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must run before any alias query, or the KeyStore methods throw because the
        // store is uninitialised.
        keyStore.load(null);

        // 既に暗号鍵が存在するかどうか
        boolean containsKeyStore = keyStore.containsAlias(CRYPT_KEY_ALIAS);
        if (!containsKeyStore) {
            // 暗号鍵が未作成の場合は新規で暗号鍵を作成
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            KeyGenParameterSpec keyGenParameterSpec =
                    new KeyGenParameterSpec.Builder(CRYPT_KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256,
                                    KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(
                                    KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                            .build();

            kpg.initialize(keyGenParameterSpec);
            // Generating stores the pair in the KeyStore under the alias, so the returned pair is
            // not kept.
            kpg.generateKeyPair();
        }

        return keyStore;
    }

    /**
     * The public key comes from the certificate the KeyStore keeps with the pair; with the default
     * 2048-bit RSA key and SHA-256 OAEP, at most 256 - 2*32 - 2 = 190 bytes fit, and doFinal at
     * 313 throws on larger input.
     */
    private static byte[] encrypt(byte[] clear) throws CertificateException,
            NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException,
            InvalidAlgorithmParameterException, IOException, NoSuchPaddingException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        KeyStore keyStore = prepareKey();

        // 暗号鍵より公開鍵を取得して暗号化に使用
        // KeyStoreからCertificateを取得
        Certificate certificate = keyStore.getCertificate(CRYPT_KEY_ALIAS);
        // 公開鍵を取り出す
        PublicKey publicKey = certificate.getPublicKey();

        // 暗号化
        Cipher cipher = Cipher.getInstance(CRYPT_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = cipher.doFinal(clear);

        return encrypted;
    }

    /**
     * Needs a ciphertext from the byte-array encrypt; the private key is read with a null
     * password, as KeyStore entries here are stored without one.
     */
    private static byte[] decrypt(byte[] encrypted) throws NoSuchPaddingException,
            NoSuchAlgorithmException, CertificateException,
            InvalidAlgorithmParameterException, NoSuchProviderException,
            KeyStoreException, IOException, InvalidKeyException,
            UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException {
        KeyStore keyStore = prepareKey();

        // 秘密鍵を取得して複合化に使用
        // KeyStoreから秘密鍵を取得
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(
                CRYPT_KEY_ALIAS, null);

        // 秘密鍵を使用して複合化
        Cipher cipher = Cipher.getInstance(CRYPT_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] clear = cipher.doFinal(encrypted);

        return clear;
    }

    /**
     * Same pattern as prepareKey, but for an AES key under CRYPT_KEY_ALIAS2 limited to CBC with
     * PKCS7 padding.
     */
    private static KeyStore prepareKey2() throws
            NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, KeyStoreException,
            IOException, CertificateException {
        // KeyStoreを取得
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // 既に暗号鍵が存在するかどうか
        boolean containsKeyStore = keyStore.containsAlias(CRYPT_KEY_ALIAS2);
        if (!containsKeyStore) {
            // 暗号鍵が未作成の場合は新規で暗号鍵を作成
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            // setRandomizedEncryptionRequired(false) is what lets encrypt2 pass its own IV; with
            // the default of true the KeyStore refuses a caller-supplied IV in encrypt mode.
            KeyGenParameterSpec keyGenParameterSpec =
                    new KeyGenParameterSpec.Builder(CRYPT_KEY_ALIAS2,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setCertificateSubject(
                                    new X500Principal("CN=" + CRYPT_KEY_ALIAS2))
                            .setCertificateSerialNumber(
                                    BigInteger.ONE)
                            .setRandomizedEncryptionRequired(false)
                            .build();
            keyGenerator.init(keyGenParameterSpec);
            // The key is kept in the store under the alias; callers fetch it from the returned
            // KeyStore.
            keyGenerator.generateKey();
        }

        return keyStore;
    }

    private static byte[] encrypt2(byte[] clear) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException,
            NoSuchProviderException, InvalidAlgorithmParameterException,
            UnrecoverableKeyException, NoSuchPaddingException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        KeyStore keyStore = prepareKey2();
        // getKey with a null password returns a KeyStore key handle that the Cipher uses in place.
        SecretKey secretKey = (SecretKey) keyStore.getKey(CRYPT_KEY_ALIAS2, null);

        // 暗号化
        IvParameterSpec iv = new IvParameterSpec(CRYPT_IV);
        Cipher cipher = Cipher.getInstance(CRYPT_ALGORITHM2);
        // CRYPT_IV is passed here and in decrypt2, so the ciphertext carries no IV and both sides
        // must use these same 16 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        byte[] encrypted = cipher.doFinal(clear);

        return encrypted;
    }

    private static byte[] decrypt2(byte[] encrypted) throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException,
            UnrecoverableKeyException, NoSuchProviderException,
            InvalidAlgorithmParameterException, NoSuchPaddingException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        KeyStore keyStore = prepareKey2();
        // Same key as encrypt2; prepareKey2 would create a fresh key if the alias were gone, and
        // older ciphertexts then fail to decrypt.
        SecretKey secretKey = (SecretKey) keyStore.getKey(CRYPT_KEY_ALIAS2, null);

        // 秘密鍵を使用して複合化
        IvParameterSpec iv = new IvParameterSpec(CRYPT_IV);
        Cipher cipher = Cipher.getInstance(CRYPT_ALGORITHM2);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        // Input length must be a multiple of 16 or doFinal throws IllegalBlockSizeException; a
        // wrong key or altered data shows up as BadPaddingException.
        byte[] clear = cipher.doFinal(encrypted);

        return clear;
    }
}
