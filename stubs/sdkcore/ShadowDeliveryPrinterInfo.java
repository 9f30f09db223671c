/*
 * Stand-in for libsdk-core's printer-info encoder (the native library can't be had): a Robolectric shadow of
 * DeliveryPrinterInfo. Encoding packs the fifteen values into bytes and has the Java callback encode() cipher
 * them with AES under a key drawn from the characteristic ID the caller gives (the random IV is the parameter
 * block); decoding has dencode() decipher them and set(String x 15) take them back.
 */
package sdkcore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import jp.co.fenrovex.bsd.ad.sdk.core.util.DeliveryPrinterInfo;

@Implements(DeliveryPrinterInfo.class)
public class ShadowDeliveryPrinterInfo {
    private static final String[] FIELDS = {"mStrTimeStamp", "mMacAddress", "mDeviceId", "mStrIsSettingByApmode",
            "mStrConnectionType", "mNickname", "mStrProtocolSearching", "mStrProtocolGettingstatus",
            "mStrProtocolPrinting", "mStrProtocolScanning", "mXmlCapPrint", "mXmlConfPrint", "mXmlCapDevice",
            "mXmlConfDevice", "mStrScanType"};
    private static final String TRANSFORM = "AES/CBC/PKCS5Padding";

    @RealObject
    private DeliveryPrinterInfo real;

    @Implementation
    protected int WrapperEncodePrinterInfo() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String name : FIELDS) {
            Field f = DeliveryPrinterInfo.class.getDeclaredField(name);
            f.setAccessible(true);
            byte[] v = f.get(real) == null ? null : ((String) f.get(real)).getBytes(StandardCharsets.UTF_8);
            out.writeInt(v == null ? -1 : v.length);
            out.write(v == null ? new byte[0] : v);
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        call("encode", new Class<?>[] {byte[].class, byte[].class, byte[].class, byte[].class, String.class, String.class},
                bytes.toByteArray(), key(), iv, iv, "AES", TRANSFORM);
        return real.mData == null ? -1 : 0;
    }

    @Implementation
    protected int WrapperDencodePrinterInfo() throws Exception {
        call("dencode", new Class<?>[] {byte[].class, byte[].class, byte[].class, String.class, String.class},
                real.mData, key(), real.mParms, "AES", TRANSFORM);
        if (real.mData == null) {
            return -1;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(real.mData));
        Object[] values = new Object[FIELDS.length];
        for (int i = 0; i < values.length; i++) {
            int n = in.readInt();
            values[i] = n < 0 ? null : new String(in.readNBytes(n), StandardCharsets.UTF_8);
        }
        Class<?>[] types = new Class<?>[FIELDS.length];
        Arrays.fill(types, String.class);
        call("set", types, values);
        return 0;
    }

    private byte[] key() throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] digest = sha.digest(String.valueOf(real.mCharacteristicId).getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(digest, 16);
    }

    private void call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = DeliveryPrinterInfo.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(real, args);
    }
}
