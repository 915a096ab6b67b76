/*
 * Stores the device name, device UUID, e-mail and auth token in one private SharedPreferences
 * file, behind a singleton. initialize must create it before getInstance, which throws otherwise.
 * Each getter returns null for a key that was never written. Each setter writes one key and saves
 * with apply, which writes to disk in the background but updates the in-memory values at once, so
 * a read right after a set sees the new value.
 */
package se.dorrelio.services;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsSession {

    private static SettingsSession instance;

    private final SharedPreferences preferences;


    private SettingsSession(Context context) {
        preferences = context.getSharedPreferences(
                "DorreLioSettings", Context.MODE_PRIVATE);
    }

    public static synchronized SettingsSession getInstance() {
        if (instance == null) {
            throw new RuntimeException("Settings session not setup yet");
        }
        return instance;
    }

    /**
     * Later calls return the first instance and ignore the new context.
     */
    public static synchronized SettingsSession initialize(Context context) {
        if (instance == null) {
            instance = new SettingsSession(context);
        }
        return instance;
    }

    public String getDeviceName() {
        return preferences.getString("DeviceName", null);
    }

    public String getDeviceUuid() {
        return preferences.getString("DeviceUUID", null);
    }

    public String getEmail() {
        return preferences.getString("EMail", null);
    }

    public String getToken() {
        return preferences.getString("Token", null);
    }

    public void setDeviceName(String deviceName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DeviceName", deviceName);
        editor.apply();
    }

    public void setDeviceUuid(String deviceUuid) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DeviceUUID", deviceUuid);
        editor.apply();
    }

    public void setEmail(String email) {
        String existingEmail = getEmail();
        // The write is skipped only when the stored e-mail is non-null and equal. Passing null
        // removes the key, as putString with null does.
        if (existingEmail != null && existingEmail.equals(email)) {
            // No changes. Leave it alone.
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("EMail", email);
        editor.apply();
    }

    public void setToken(String authToken) {
        // A null token removes the key, so getToken returns null again afterwards.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Token", authToken);
        editor.apply();
    }

}
