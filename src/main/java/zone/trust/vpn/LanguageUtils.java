/*
 * Resolves and switches the app's UI language, keeping the user's choice in the default
 * preferences file under the key "language". currentLanguage reads that saved value first. It then
 * falls back to AppCompat's application locales, then to the device locale. updateLocale writes
 * the value and applies it. On API 24 and later it goes through AppCompatDelegate; on older
 * versions it patches the resource configuration and recreates the activity.
 */
package zone.trust.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

public class LanguageUtils {
    /**
     * Codes the device locale must match to be used as a fallback; saved or AppCompat locales are
     * not checked against this list.
     */
    public static String[] languages = { "en", "fr", "de", "es", "tr", "ru" };

    public static void recreateActivity(Activity activity) {
        restartActivity(activity);
    }

    public static String currentLanguage(Context base) {
        String currentLocale = "";
        String preferences = base.getPackageName()+"_preferences";
        SharedPreferences sp = base.getSharedPreferences(preferences, Context.MODE_PRIVATE);
        String savedLanguage = sp.getString("language", "");
        if (savedLanguage.isEmpty()) {
            LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
            if (!locales.isEmpty()) {
                // Retrieve the first locale in the list
                Locale firstLocale = locales.get(0);
                if (firstLocale != null) {
                    currentLocale = firstLocale.getLanguage();
                }
            }
        } else {
            currentLocale = savedLanguage;
        }

        // Example: nothing saved and no application locales, with device language "de", gives
        // "de"; device language "it" is not listed, so the result is "en".
        if (currentLocale.isEmpty()) {
            String phoneLang = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                phoneLang = base.getResources().getConfiguration().getLocales().get(0).getLanguage();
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
        SharedPreferences sp = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new value, so an immediate currentLanguage call returns it.
        sp.edit().putString("language", language).apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleListCompat locales = LocaleListCompat.forLanguageTags(language);
            AppCompatDelegate.setApplicationLocales(locales);
        } else {
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            Locale locale = new Locale(language);

            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            // With a non-Activity context only the resource configuration is changed and nothing
            // is recreated.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.runOnUiThread(() -> recreateActivity(activity));
            }
        }
        // The same context object is returned unchanged on both paths.
        return context;
    }

}
