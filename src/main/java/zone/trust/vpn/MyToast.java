/*
 * Shows toasts through one shared static Toast and cancels the previous one first, so a new
 * message replaces it instead of queueing; the default duration is Toast.LENGTH_LONG.
 */
package zone.trust.vpn;

import android.content.Context;
import android.widget.Toast;

public class MyToast {
    private final static String TAG = "MyToast";
    private static Toast toast = null;

    public enum Status {
        STATUS_INFO, STATUS_DONE, STATUS_ERROR
    }

    public static void show(MainActivity activity, String message) {
        // Uses the context of the root view of the activity's mCommands view.
        show(activity.mCommands.getRootView().getContext(), message);
    }

    public static void show(Context context, String message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    public static void show(Context context, String message, int duration) {
        if (MyToast.toast != null) {
            MyToast.toast.cancel();
        }
        MyToast.toast = Toast.makeText(context, message, duration);
        MyToast.toast.show();
    }

}
