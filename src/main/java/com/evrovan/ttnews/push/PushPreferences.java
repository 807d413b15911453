/*
 * Wraps the application's private "pref_push" SharedPreferences in a lazily created singleton. It
 * offers typed get and put helpers plus named accessors for push settings. getInstance creates the
 * instance once under the class lock, and reloads the static prefs field whenever it is null.
 * Every put uses commit(), which writes to disk synchronously on the calling thread; its boolean
 * result is dropped.
 */
package com.evrovan.ttnews.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrovan.app.SogouApplication;

public class PushPreferences {
	private static PushPreferences instance = null;
	/**
	 * The field is static, set both by the constructor and by getInstance.
	 */
	private static SharedPreferences prefs;

	private PushPreferences() {
		prefs = getPrefs();
	}

	public static synchronized PushPreferences getInstance() {
		if (instance == null) {
			instance = new PushPreferences();

		}
		if(null == prefs)
			prefs = getPrefs();
		return instance;
	}

	private static SharedPreferences getPrefs() {
		return SogouApplication.getInstance().getSharedPreferences("pref_push", Context.MODE_PRIVATE);
	}

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public void  putLong(String key, long value){
        prefs.edit().putLong(key, value).commit();
    }

    /**
     * Returns a boxed Long. Callers that declare long, such as getLastReceiveTime, unbox it.
     */
    public Long getLong(String key, long def){
        return prefs.getLong(key, def);
    }

    //push的clientId
    public void setClientId(String clientId) {
        putString("push_clientId", clientId);
    }
    public String getClientId() {
        // Returns an empty string, not null, when no client id has been saved.
        return getString("push_clientId", "");
    }

    //小米push的regId
    public void setMiRegId(String regId) {
        putString("push_mi_reg_Id", regId);
    }
    public String getMiRegId() {
        return getString("push_mi_reg_Id", "");
    }

    public void saveLastReceiveTime(){
        // Stores wall-clock milliseconds. getLastReceiveTime gives 0 if this was never saved.
        putLong("push_receive_last_message_time", System.currentTimeMillis());
    }

    public long getLastReceiveTime(){
        return getLong("push_receive_last_message_time", 0);
    }

    //推送消息一天最大条数
    public void setMaxCountEveryday(int count){
    	putInt("push_message_max_count_everyday", count);

    }

    public int getMaxCountEveryday(){
        // Defaults to 10 messages per day when no limit has been stored.
        return getInt("push_message_max_count_everyday", 10);
    }

    public boolean isFilterPolicyEnabled() {
        return getBoolean("push_is_enable_filter_policy", false);
    }

    public void setFilterPolicyEnabled(boolean enabled){
        putBoolean("push_is_enable_filter_policy", enabled);
    }
}
