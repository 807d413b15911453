/*
 * Singleton wrapper over the private sogou SharedPreferences file, with typed getters and setters
 * plus named accessors for single app settings. Each setter opens its own editor and calls apply,
 * so each write lands in memory at once and on disk in the background. getInstance rebuilds the
 * backing prefs if the static field has been cleared.
 */
package com.evrovan.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrovan.log.DeviceIds;

public class SogouPreferences {
    private static SogouPreferences instance = null;
    private static SharedPreferences prefs = null;

    private SogouPreferences() {
        prefs = createPreferences();
    }

    public static synchronized SogouPreferences getInstance() {
        if (instance == null) {
            instance = new SogouPreferences();
        }
        if (prefs == null) {
            prefs = createPreferences();
        }
        return instance;
    }

    private static SharedPreferences createPreferences() {
        return SogouApplication.getInstance().getSharedPreferences("sogou", Context.MODE_PRIVATE);
    }

    /**
     * Returns a fresh editor; nothing is saved until the caller calls apply or commit on it.
     */
    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * The primitive long is boxed into a Long on return.
     */
    public Long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public boolean isCollectAlertShowed() {
        // Defaults to false, so the alert counts as not yet shown until the setter stores true.
        return getBoolean("collect_alert_if_showed", false);
    }

    public void setCollectAlertShowed(boolean flag) {
        setBoolean("collect_alert_if_showed", flag);
    }

    // 是否开启隐私模式，未设置时取record_history的反值
    public boolean isPrivateControl() {
        // Once privateControlV32 is stored, it decides alone. While it is unset, the result is the
        // inverse of record_history, which defaults to true: with nothing stored the result is
        // false, and with record_history stored as false it is true.
        return getBoolean("privateControlV32", !getBoolean("record_history", true));
    }

    public void setPrivateControl(boolean flag) {
        setBoolean("privateControlV32", flag);
    }

    public boolean isChannelManagerPageIntro(boolean flags) {
        return getBoolean("channel_manager_page_intro", flags);
    }

    public void setChannelManagerPageIntro(boolean flags) {
        setBoolean("channel_manager_page_intro", flags);
    }

    public void setChannelListNotifyShown(boolean flags) {
        setBoolean("channel_list_notify_shown", flags);
    }

    public boolean isChannelDataUpload() {
        // Channel data upload counts as on until false is stored.
        return getBoolean("flag_is_channel_data_upload", true);
    }

    public void setChannelDataUpload(boolean flag) {
        setBoolean("flag_is_channel_data_upload", flag);
    }

    // 切换城市之前的城市SUBID
    public int getSwitchBeforeCitySubId() {
        // -1 is returned when no city id has been stored; getSwitchedCitySubId uses the same
        // default.
        return getInt("switch_before_city_subid", -1);
    }

    public void setSwitchBeforeCitySubId(int switchBeforeCitySubId) {
        setInt("switch_before_city_subid", switchBeforeCitySubId);
    }

    // 已切换到的城市SUBID
    public int getSwitchedCitySubId() {
        return getInt("switched_city_subid", -1);
    }

    public void setSwitchedCitySubId(int switcheCitySubId) {
        setInt("switched_city_subid", switcheCitySubId);
    }

    // 切换城市时间戳
    public String getCityChangedTimeAnchor() {
        return getString("check_is_city_changed_time_anchor", "");
    }

    public void setCityChangedTimeAnchor(String cityChangedTimeAnchor) {
        setString("check_is_city_changed_time_anchor", cityChangedTimeAnchor);
    }

    public void setAutoUpdate(boolean b) {
        setBoolean("autoUpdate", b);
    }

    public boolean isAutoUpdate() {
        // The default for an unset value follows AppConfig.autoUpdateDefault; a stored value
        // always wins.
        if (AppConfig.autoUpdateDefault) {
            return getBoolean("autoUpdate", true);
        } else {
            return getBoolean("autoUpdate", false);
        }
    }

    public int getReadListFavoriteSelectionShowCount() {
        return getInt("read_list_favorite_selection_show_count", 0);
    }

    public void setReadListFavoriteSelectionShowCount(int count) {
        setInt("read_list_favorite_selection_show_count", count);
    }

    public static String scanApkKey() {
        // The key combines both channel values, so a different source channel or channel gives a
        // different key.
        return "scan_apk_" + DeviceIds.getSourceChannel(SogouApplication.getInstance()) + "_"
                + DeviceIds.getChannel(SogouApplication.getInstance());
    }

    public void incrementEnterEntryActCount() {
        int count = getEnterEntryActCount();
        // Caps the stored count at 4: values 0 to 3 are raised by one, and after the call that
        // stores 4 every later call returns here.
        if (count > 3) {
            return;
        }
        setInt("enter_entry_act_count", ++count);
    }

    private int getEnterEntryActCount() {
        return getInt("enter_entry_act_count", 0);
    }

    public void markRedDotsShown() {
        // Goes through getInstance rather than this, which is the same object because only
        // getInstance creates one; each flag is applied as a separate write.
        SogouPreferences.getInstance().setBoolean("setting_feedback_show_red", true);
        SogouPreferences.getInstance().setBoolean("entry_profile_show_red", true);
        SogouPreferences.getInstance().setBoolean("profile_frag_setting_show_red", true);
    }
}
