/*
 * Wraps the app's default SharedPreferences with typed get and set methods keyed by string. If the
 * helper was built with a null Context, every getter returns the caller's default and every setter
 * and removal does nothing. Writes use apply, so later reads see new values at once while the disk
 * write finishes in the background. Instances hold no state beyond the Context and preferences
 * handle, so several can be made freely, and each reads the same default file.
 */
package cn.vellara.driverapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * perferences帮助类
 */

public class PreferenceHelper {
    protected Context mContext = null;
    /**
     * Null only when the constructor got a null Context; every method tests it before use.
     */
    public SharedPreferences mPrefs = null;


    public PreferenceHelper(Context context) {
        mContext = context;
        if (null != context) {
            // We can change a preferences' name.
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public String getStringKey(String key, String dValue) {
        if (null != mPrefs) {
            return mPrefs.getString(key, dValue);
        }
        return dValue;
    }

    /**
     * Each setter opens its own editor and applies one change; writing several keys together would
     * need one shared editor.
     */
    public void setStringKey(String key, String value) {
        if (null != mPrefs) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    public int getIntKey(String key, int dValue) {
        if (null != mPrefs) {
            return mPrefs.getInt(key, dValue);
        }
        return dValue;
    }

    public void setIntKey(String key, int value) {
        if (null != mPrefs) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }

    public long getLongKey(String key, long dValue) {
        if (null != mPrefs) {
            return mPrefs.getLong(key, dValue);
        }
        return dValue;
    }

    public void setLongKey(String key, long value) {
        if (null != mPrefs) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong(key, value);
            editor.apply();
        }
    }

    public boolean getBooleanKey(String key, boolean dValue) {
        if (null != mPrefs) {
            return mPrefs.getBoolean(key, dValue);
        }
        return dValue;
    }

    public void setBooleanKey(String key, boolean value) {
        if (null != mPrefs) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    public float getFloatKey(String key, float dValue) {
        if (null != mPrefs) {
            return mPrefs.getFloat(key, dValue);
        }
        return dValue;
    }

    public void setFloatKey(String key, float value) {
        if (null != mPrefs) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putFloat(key, value);
            editor.apply();
        }
    }

    /**
     * Reads an int that was stored as a string. A missing key gives null and parseInt throws, as
     * it does for text like "abc", so both cases return dValue, while "42" returns 42. A value
     * written with setIntKey is not a string, so getString throws ClassCastException, which is
     * also caught and gives dValue.
     */
    public int getIntStringKey(String key, int dValue) {
        int value = dValue;
        try {
            String sValue = getStringKey(key, null);
            value = Integer.parseInt(sValue);
        } catch (Exception e) {
        }
        return value;
    }

    public Set<String> getStringSetKey(String key, Set<String> dVals) {
        if (null != mPrefs) {
            return mPrefs.getStringSet(key, dVals);
        }
        return dVals;
    }

    public void setStringSetKey(String key, Set<String> vals) {
        if (null != mPrefs) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putStringSet(key, vals);
            editor.apply();
        }
    }

    /**
     * Removing a key that is not there does no harm; a later getter simply returns its default.
     */
    public void removePreferenceKey(String key) {
        if (null != mPrefs) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.remove(key);
            editor.apply();
        }
    }
}
