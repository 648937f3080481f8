/*
 * Application subclass that holds app-wide state: its own status enum (separate from core
 * VpnStatus), a started flag and the activity last passed to setCurrentActivity. At startup it
 * installs a crash hook.
 */
package zone.trust.vpn;

import android.app.Activity;
import android.app.Application;

public class TZApplicationClass extends Application {

    public enum VpnStatus {
        STATUS_NULL, STATUS_READY, STATUS_PROGRESS, STATUS_CONNECTED, STATUS_DISCONNECT, STATUS_FAILED
    }

    public volatile VpnStatus mVpnStatus = VpnStatus.STATUS_NULL;
    public boolean mStarted = false;
    private Activity mCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // A crash is remembered: the next start postpones the review and update prompts
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is captured first and called after the flag is written, so the
        // usual crash handling still follows. commit writes synchronously, so the flag is stored
        // before the process dies.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            Storage.getPreferences(this).edit().putBoolean(Storage.IS_APP_CRASHED, true).commit();
            if (handler != null)
                handler.uncaughtException(thread, error);
        });
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
