/*
 * Builds and shows a one-button alert with a given message, keeping the last dialog so callers can
 * later ask whether it is still on screen or dismiss it.
 */
package zone.trust.vpn;

import android.app.Activity;
import android.app.AlertDialog;

// The sign-in and registration error dialog
public class InfoDialog {

    public interface OnShown {
        void onShown(boolean shown);
    }

    private AlertDialog dialog;

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * A finishing or destroyed activity gets no dialog, and the method returns false without
     * calling the listener. Otherwise the listener and the return value both report whether the
     * dialog ended up showing.
     */
    public boolean showDialog(Activity activity, String message, OnShown listener) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        listener.onShown(dialog.isShowing());
        return dialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
        }
    }
}
