package welraria;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Locale;

/**
 * A printer known to the app: its device category, address, MAC address and model name, saved to
 * and loaded from one SharedPreferences file per printer.
 */
public abstract class Printer {

    /**
     * PrinterManager reads these keys directly to choose the factory before load is called.
     */
    private static final String KEY_DEVICE_CATEGORY = "key_device_category";
    private static final String KEY_IP_ADDRESS = "key_ip_address";
    private static final String KEY_MAC_ADDRESS = "key_mac_address";
    private static final String KEY_MODEL_NAME = "key_model_name";

    private int mDeviceCategory;
    private String mIpAddress;
    private String mMacAddress;
    private String mModelName;

    public int getDeviceCategory() {
        return mDeviceCategory;
    }

    public void setDeviceCategory(int deviceCategory) {
        mDeviceCategory = deviceCategory;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public abstract String getNickname();

    public abstract void setNickname(String nickname);

    public abstract List<SettingItem> getSettings(Context activity, int settingController);

    public abstract Class<?> getSettingClass(int settingFlag);

    public abstract Class<?> getFunctionClass(int functionFlag);

    public abstract List<FunctionItem> getFunctions(Context activity);

    public abstract boolean supports(int flag);

    public void save(SharedPreferences preferences) {
        preferences.edit()
                .putInt(KEY_DEVICE_CATEGORY, mDeviceCategory)
                .putString(KEY_IP_ADDRESS, mIpAddress)
                .putString(KEY_MAC_ADDRESS, mMacAddress)
                .putString(KEY_MODEL_NAME, mModelName)
                .apply();
    }

    /**
     * A key that is missing leaves its value unchanged.
     */
    public void load(SharedPreferences preferences) {
        mDeviceCategory = preferences.getInt(KEY_DEVICE_CATEGORY, mDeviceCategory);
        mIpAddress = preferences.getString(KEY_IP_ADDRESS, mIpAddress);
        mMacAddress = preferences.getString(KEY_MAC_ADDRESS, mMacAddress);
        mModelName = preferences.getString(KEY_MODEL_NAME, mModelName);
    }

    /**
     * Subclasses compare MAC addresses without regard to case, so the hash does the same.
     */
    @Override
    public int hashCode() {
        return (mMacAddress == null) ? 0 : mMacAddress.toLowerCase(Locale.ENGLISH).hashCode();
    }
}
