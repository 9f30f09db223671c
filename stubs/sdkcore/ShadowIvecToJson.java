/*
 * Stand-in for libsdk-core's settings-list maker (the native library can't be had): a Robolectric shadow of
 * IvecToJson that turns the capability reply (CLSSMakeCommand's XML form) into a JSON object holding each
 * settings list the printer offers under its CLSSPrintSettingsInfo field name, with the model and device type.
 */
package sdkcore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSPrintSettingsInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.util.IvecToJson;

@Implements(IvecToJson.class)
public class ShadowIvecToJson {
    @Implementation
    protected static String WrapperGetAvailableSettingList(String xml, int Devicetype, String modelName) throws Exception {
        if (xml == null) {
            return null;
        }
        Element cap = Xml.parse(xml);
        JSONObject json = new JSONObject();
        json.put("modelName", modelName);
        json.put("deviceType", Devicetype);
        for (Field f : CLSSPrintSettingsInfo.class.getDeclaredFields()) {
            long[] values = Xml.longs(cap, f.getName());
            if (Modifier.isPublic(f.getModifiers()) && values != null) {
                JSONArray list = new JSONArray();
                for (long v : values) {
                    list.put(v);
                }
                json.put(f.getName(), list);
            }
        }
        return json.toString();
    }
}
