package zone.trust.vpn;

import app.compat.AppLocaleManager;
import app.compat.LocaleCompat;
import app.compat.LocaleListCompat;
import app.compat.LocaleListConverter;
import app.compat.LocaleListWrapper;
import app.compat.LocaleManagerApi;
import app.compat.RecreateActivityRunnable;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LanguageUtils {
    public static String[] languages = { "en", "fr", "de", "es", "tr", "ru" };

    public static void recreateActivity(Activity activity) {
        restartActivity(activity);
    }

    public static String currentLanguage(Context base) {
        String currentLocale = "";
        String preferences = base.getPackageName()+"_preferences";
        SharedPreferences str = base.getSharedPreferences(preferences, 0);
        String str_language = str.getString("language", "");
        if (str_language.isEmpty()) {
            LocaleListCompat locales;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Object localeManager = AppLocaleManager.getLocaleManager();
                if (localeManager != null) {
                    LocaleList list = LocaleManagerApi.getApplicationLocales(localeManager);
                    locales = new LocaleListCompat(new LocaleListWrapper(list));
                } else {
                    locales = LocaleListCompat.EMPTY;
                }
            } else {
                locales = AppLocaleManager.requestedLocales;
                if (locales == null) {
                    locales = LocaleListCompat.EMPTY;
                }
            }
            if (!locales.impl.isEmpty()) {
                // Retrieve the first locale in the list
                Locale firstLocale = locales.impl.get(0);
                if (firstLocale != null) {
                    currentLocale = firstLocale.getLanguage();
                }
            }
        } else {
            currentLocale = str_language;
        }

        if (currentLocale.isEmpty()) {
            String phoneLang = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                phoneLang = LocaleCompat.getFirstLocale(base.getResources().getConfiguration().getLocales()).getLanguage();
            } else {
                phoneLang = Locale.getDefault().getLanguage();
            }
            for (int x = 0; x < languages.length; x++) {
                if (languages[x].equals(phoneLang)) {
                    currentLocale = phoneLang;
                    break;
                }
            }
            if (currentLocale.isEmpty()) {
                currentLocale = "en";
            }
        }
        return currentLocale;
    }

    private static void restartActivity(Activity activity) {
        // Recreate the activity
        activity.recreate();
        // Remove activity transitions
        activity.overridePendingTransition(0, 0);
    }

    public static Context updateLocale(Context context, String language) {
        String preferences = context.getPackageName()+"_preferences";
        SharedPreferences sp = context.getSharedPreferences(preferences, 0);
        sp.edit().putString("language", language).apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleListCompat locales = LocaleListCompat.forLanguageTags(language);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Object localeManager = AppLocaleManager.getLocaleManager();
                if (localeManager != null) {
                    LocaleManagerApi.setApplicationLocales(localeManager,
                            LocaleListConverter.fromLanguageTags(locales.impl.toLanguageTags()));
                    return context;
                }
            } else if (!locales.equals(AppLocaleManager.requestedLocales)) {
                synchronized (AppLocaleManager.localesLock) {
                    AppLocaleManager.requestedLocales = locales;
                    AppLocaleManager.applyRequestedLocales();
                    return context;
                }
            }
        } else {
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            Locale locale = new Locale(language);

            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.runOnUiThread(new RecreateActivityRunnable(activity, 1));
            }
        }
        return context;
    }

}
