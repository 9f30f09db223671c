/*
 * Stand-in for the printing app that shares its registered printer with this app (not installed here): its
 * content provider at canon.ij.printer.capability.data2 answers with one row (version, data, parms) holding
 * the stand-in printer's record (device ID, MAC, capability and configuration replies), encoded with the
 * printer SDK's DeliveryPrinterInfo for this device's ANDROID_ID, as that app does. Registered by share().
 */
package printer;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinter;
import jp.co.fenrovex.bsd.ad.sdk.core.printer.IjPrinterCapabilityData;
import jp.co.fenrovex.bsd.ad.sdk.core.util.DeliveryPrinterInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.Util;

public class SharedPrinterProvider extends ContentProvider {
    private static StandInPrinter shared;

    /** Makes the sharing app's provider offer this printer; gives the device an ANDROID_ID if it has none, as devices do. */
    public static void share(StandInPrinter printer) {
        shared = printer;
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        }
        Robolectric.setupContentProvider(SharedPrinterProvider.class, IjPrinterCapabilityData.CONTENT_URI.getAuthority());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        IjPrinter printer = new IjPrinter();
        printer.setMacAddress(Util.getMacAddress(shared.macAddress()));
        printer.setModelName(Util.parseDeviceId(shared.deviceId(), "MDL"));
        printer.setDeviceId(shared.deviceId());
        printer.setNickname(printer.getModelName());
        printer.setXmlCapPrint(shared.settingsReply(1, "0"));
        printer.setXmlCapDevice(shared.settingsReply(1, "1"));
        printer.setXmlConfPrint(shared.settingsReply(3, "0"));
        printer.setXmlConfDevice(shared.settingsReply(3, "1"));
        String androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "version", "data", "parms"});
        try {
            DeliveryPrinterInfo info = new DeliveryPrinterInfo()
                    .setEncodeParms(printer, 0, getClass().getName(), androidId).excecuteEncode();
            cursor.addRow(new Object[] {1, IjPrinterCapabilityData.DB_VERSION, info.mData, info.mParms});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
