/*
 * Saves the user's language choice as an integer preference and applies it to a context's
 * resources. Three values map to locales: English, Simplified Chinese, and any other value, which
 * means the system default. setLocale writes the choice, and updateResource applies it;
 * VellaraService calls updateResource when it attaches its base context.
 */
package cn.vellara.driverapp.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * 国际化语言工具类
 */
public class LanguageUtil {

    //0: System, 1: English, 2: Simplified Chinese
    private static final String LOCALESETTING = "localesetting";

    public static Locale getCurrentLocaleSetting(Context context) {
        // A missing key reads as 0, so the system default locale is used.
        int index = new PreferenceHelper(context).getIntKey(LOCALESETTING, 0);

        switch (index){
            case 1:
                return Locale.ENGLISH;
            case 2:
                return Locale.SIMPLIFIED_CHINESE;
            default:
                return Locale.getDefault();
        }
    }

    public static String getCurrentLocalSettingString(Context context) {
        Locale curLocale = getCurrentLocaleSetting(context);
        // Locale.ENGLISH has no country, so it gives "en_"; Simplified Chinese gives "zh_CN".
        return curLocale.getLanguage() + "_" + curLocale.getCountry();
    }

    public static void setLocale(Context context, Locale locale) {
        if (locale.equals(Locale.ENGLISH)) {
            new PreferenceHelper(context).setIntKey(LOCALESETTING, 1);
        } else if (locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            new PreferenceHelper(context).setIntKey(LOCALESETTING, 2);
        }else {
            // Any other locale removes the key, so the getter falls back to the system default.
            new PreferenceHelper(context).removePreferenceKey(LOCALESETTING);
        }
    }

    public static void updateResource(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // The resources' shared Configuration is changed in place and then applied with
        // updateConfiguration.
        configuration.setLocale(getCurrentLocaleSetting(context));
        resources.updateConfiguration(configuration, displayMetrics);
    }

    public static boolean isChinese(Context context) {
        Locale local = getCurrentLocaleSetting(context);
        // Only the language is compared, so a system default of zh in any region also counts as
        // Chinese.
        return local.getLanguage().equals(new Locale("zh").getLanguage());

    }
}
