/*
 * Asks the user for notification permission and for exemption from battery optimizations, then
 * runs a caller's Runnable when each prompt is done. The constructor registers an ActivityResult
 * permission launcher on the activity, so it must be built before the activity reaches STARTED.
 * RunCallback is shared, and each ask call overwrites it. It runs after the permission result,
 * after onActivityResult for the battery screens, or at once when no prompt is shown. The activity
 * must forward onActivityResult here for the battery callback to fire.
 */
package zone.trust.vpn;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class Notifications {
    /**
     * Request code matched in onActivityResult.
     */
    final private int BATTERY_OPTIMIZATION = 1;
    final private int SHOW_NOTIFICATIONS = 2;
    Activity context;
    private Runnable RunCallback = null;
    private ActivityResultLauncher<String> requestPermissionLauncher;

    public Notifications(MainActivity c) {
        this.context = c;
        registerPermissionReceiver();
    }

    // Entry point for the permission result callback
    public static void dispatchPermissionResult(Notifications notifications, Boolean isGranted) {
        notifications.handlePermissionResult(isGranted);
    }

    /**
     * The callback runs whether or not the permission was granted.
     */
    private void handlePermissionResult(Boolean isGranted) {
        if (RunCallback != null)
            RunCallback.run();
    }

    private void registerPermissionReceiver() {
        this.requestPermissionLauncher = ((ActivityResultCaller) context).registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), isGranted -> dispatchPermissionResult(this, isGranted));
    }

    public void askBatteryOptimizationsPermission() {
        askBatteryOptimizationsPermission(null);
    }

    public void askBatteryOptimizationsPermission(Runnable run) {
        RunCallback = run;
        // Apps already exempt get the general battery optimization list; others get the direct
        // request dialog for this package.
        askBatteryOptimizationsPermission(isIgnoringBatteryOptimizations());
    }

    public void askBatteryOptimizationsPermission(boolean showAllSettings) {
        // Below API 23 or on Android TV nothing is launched, so a callback passed in never runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Utils.isAndroidTV(context)) {
            if (showAllSettings) {
                context.startActivityForResult(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), BATTERY_OPTIMIZATION);
            } else {
                context.startActivityForResult(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName())), BATTERY_OPTIMIZATION);
            }
        }
    }

    public void askPostNotificationPermission(Runnable run) {
        RunCallback = run;
        // Below API 33 or on Android TV no runtime request is made and the callback runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Utils.isAndroidTV(context)) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                if (RunCallback != null)
                    RunCallback.run();
            } else {
                // The system dialog is requested only when no rationale is due; when one is, the
                // callback runs immediately without asking.
                boolean show = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.POST_NOTIFICATIONS);
                if (!show)
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                else if (RunCallback != null)
                    RunCallback.run();
            }

        } else if (RunCallback != null)
            RunCallback.run();
    }

    public boolean isIgnoringBatteryOptimizations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Utils.isAndroidTV(context)) {
            PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerMgr.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        // Reports false below API 23 and on Android TV, the same as not exempt.
        return false;
    }

    public boolean isPostNotificationPermission() {
        // From API 26 notifications count as allowed only if they are enabled for the app and no
        // channel is blocked with IMPORTANCE_NONE; an app with no channels passes once enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.areNotificationsEnabled()) {
                for (NotificationChannel channel : notificationManager.getNotificationChannels()) {
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        } else
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only BATTERY_OPTIMIZATION is handled; the result code is ignored, so the callback runs
        // whether or not the user granted the exemption.
        switch (requestCode) {
            case BATTERY_OPTIMIZATION:
                if (RunCallback != null)
                    RunCallback.run();
                break;
        }
    }

    public void showPostNotificationIntent() {
        if (!Utils.isAndroidTV(context)) {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            }
            // These extras are set on every API level, alongside EXTRA_APP_PACKAGE on API 26 and
            // later.
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            context.startActivity(intent);
        }
    }

}
