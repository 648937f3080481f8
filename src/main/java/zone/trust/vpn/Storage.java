/*
 * Wraps a single private SharedPreferences file. It offers typed getters that take defaults, plus
 * set overloads that write through apply. The public constants are the key names callers pass in.
 */
package zone.trust.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class Storage {
    public static final String ALWAYS_ON_VPN_PROFILE = "alwaysOnVpn";
    // storage keys
    public static final String IS_APP_CRASHED = "appCrashed";
    public static final String CHECK_UPDATE_TIME = "checkUpdateTime";
    public static final String CHECK_REVIEW_TIME = "checkReviewTime";
    public static final String CONNECTION_TIME = "connectTime";
    public static final String SUCCESS_CONNECTIONS = "successConnections";
    public static final String TAB = "tab";
    public static final String IS_RESTART_ON_BOOT = "restartvpnonboot";
    public static final String IS_SCREEN_OFF = "screenoff";
    /**
     * The constructor, getPreferences and exists all open this one name, so they read and write
     * the same store.
     */
    private static final String STORAGE_NAME = "TrustZoneStorage";

    private Context context;
    private SharedPreferences prefs;

    public Storage(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives callers the same preferences without creating a Storage instance.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns true when the key holds a value of any type.
     */
    public boolean exists(String key) {
        SharedPreferences preferences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        return preferences.contains(key);
    }


    private void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so
        // failures are not reported to the caller.
        editor.apply();
    }

    private void setInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void setLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private void setString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    private void setStringSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public Set<String> getStringSet(String key, Set<String> defValue) {
        return prefs.getStringSet(key, defValue);
    }

    /**
     * The overload is chosen by the static type of the value. set(k, 5) stores an int, so reading
     * it back with getLong(k, 0) throws ClassCastException.
     */
    public void set(String key, int value) {
        setInt(key, value);
    }

    public void set(String key, long value) {
        setLong(key, value);
    }

    public void set(String key, String value) {
        setString(key, value);
    }

    public void set(String key, Set<String> value) {
        setStringSet(key, value);
    }

    public void set(String key, boolean value) {
        setBoolean(key, value);
    }
}
