/*
 * A lazily created singleton over one SharedPreferences file, taken from ApplicationState's
 * application context. Every call fetches the preferences again, so the object itself holds no
 * state. The setters are overloaded by boxed value type and each commits its own edit. The single
 * getter returns whatever type was stored, and the caller must cast it.
 */
package com.belmetor.money.make.cash.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belmetor.money.make.cash.ApplicationState;
import com.belmetor.money.make.cash.entity.User;

import java.util.Set;

/**
 * The app's stored values, on the "UserPrefs" SharedPreferences of the application context.
 * Writes are committed at once.
 */
public class Settings {

    /**
     * Made on the first getInstance call. Since Settings has no fields, any instance behaves the
     * same.
     */
    private static Settings instance = null;

    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        return ApplicationState.getAppContext().getSharedPreferences(User.UserPREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value as it was stored, or defaultValue when the key holds nothing.
     */
    public Object getObjectPreference(String key, Object defaultValue) {
        // getAll lets one method serve every type. A key stored through the Integer setter comes
        // back as an Integer, and a missing key gives defaultValue.
        Object value = getPreferences().getAll().get(key);
        return value != null ? value : defaultValue;
    }

    public void setObjectPreference(String key, Boolean value) {
        // The boxed argument is unboxed for the typed put, so a null Boolean, Integer, Long or
        // Float throws NullPointerException. The same holds for the next three setters.
        getPreferences().edit().putBoolean(key, value).commit();
    }

    public void setObjectPreference(String key, Integer value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    public void setObjectPreference(String key, Long value) {
        getPreferences().edit().putLong(key, value).commit();
    }

    public void setObjectPreference(String key, Float value) {
        getPreferences().edit().putFloat(key, value).commit();
    }

    public void setObjectPreference(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public void setObjectPreference(String key, Set<String> value) {
        getPreferences().edit().putStringSet(key, value).commit();
    }

    public boolean contains(String key) {
        return getPreferences().contains(key);
    }

    public void removeObjectPreference(String key) {
        // Removing a key makes contains return false and makes getObjectPreference fall back to
        // its default.
        getPreferences().edit().remove(key).commit();
    }

    public void clearAll() {
        getPreferences().edit().clear().commit();
    }
}
