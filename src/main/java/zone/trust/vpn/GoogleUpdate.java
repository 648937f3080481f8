/*
 * Checks Google Play for a newer app version and drives the in-app update flow, throttled by a
 * stored "checkUpdateTime". checkForAppUpdate(boolean) debounces a 5-second main-thread timer that
 * leads to checkForAppUpdate(), which builds a progress listener and asks Play for AppUpdateInfo.
 * handleUpdateInfo then starts a flexible update, forwarding download progress to the static
 * DownloadListener set, or an immediate one. The isUpdateProcess flag blocks a second flow while
 * one is running; a failed launch, a non-OK activity result or completeUpdate() clears it.
 * checkNewAppVersionState picks up a finished download or an interrupted immediate update, and
 * onActivityResult handles results for request code 530.
 */
package zone.trust.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.Vector;

public class GoogleUpdate {
    private static final String TAG = "GoogleUpdate";

    /**
     * Passed to startUpdateFlowForResult and matched in onActivityResult.
     */
    public static final int REQ_CODE_VERSION_UPDATE = 530;
    /**
     * After "no update" or a failed check, the next check waits 12 hours.
     */
    public static final long CHECK_UPDATE_INTERVAL = 43_200_000; // 12 hours
    public static final long IDLE_INTERVAL = 5_000;

    private final Handler mUpdateAppHandler = new Handler(Looper.getMainLooper());
    private Runnable mRunnableUpdateApp;
    private final Activity activity;
    private final Context context;
    private final Storage storage;
    AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installStateUpdatedListener;
    /**
     * Set once a flow is chosen and cleared on launch failure, a non-OK result or completeUpdate;
     * it keeps two flows from starting.
     */
    private boolean isUpdateProcess = false;
    /**
     * Static, so listeners are shared by every GoogleUpdate instance.
     */
    private static final Vector<DownloadListener> downloadListener = new Vector<>();

    public GoogleUpdate(Activity activity) {
        this.activity = activity;
        this.context = activity.getBaseContext();
        this.storage = new Storage(context);
    }

    public interface DownloadListener {
        void downloadComplete();
        void downloadProgress(int bytesDownloaded);
        void downloadCancel();
    }

    /**
     * Synchronized on the class so the contains-then-add step is one unit; a listener added twice
     * is stored once.
     */
    public synchronized static void addStateListener(DownloadListener listener) {
        if (!downloadListener.contains(listener)) {
            downloadListener.add(listener);
        }
    }

    public synchronized static void removeStateListener(DownloadListener listener) {
        downloadListener.remove(listener);
    }

    /**
     * With true, any pending check is replaced by one 5 s out, so repeated calls postpone it; with
     * false, the pending check is only cancelled.
     */
    public void checkForAppUpdate(boolean is) {

        if (!is) {
            mUpdateAppHandler.removeCallbacks(mRunnableUpdateApp);
            return;
        }

        mUpdateAppHandler.removeCallbacks(mRunnableUpdateApp);
        mRunnableUpdateApp = () -> checkForAppUpdate();
        mUpdateAppHandler.postDelayed(mRunnableUpdateApp, IDLE_INTERVAL);

    }

    /**
     * Due when the stored time is at or before now; a missing value reads as 0, so a fresh install
     * is due at once.
     */
    public boolean isNeedUpdate() {
        return Storage.getPreferences(context).getLong("checkUpdateTime", 0)
                - System.currentTimeMillis() <= 0;
    }

    //region [Method: Check for app update]

    public void checkForAppUpdate() {

        // Skips when the check is not due or a flow from this instance is already running.
        if (!isNeedUpdate() || isUpdateProcess) return;

        // The manager is created once and reused, so the listener is registered and unregistered
        // on the same manager.
        appUpdateManager = (appUpdateManager != null) ? appUpdateManager : AppUpdateManagerFactory.create(context);

        // Progress is a whole percent, e.g. 3,000,000 of 12,000,000 bytes gives
        // 3,000,000*100/12,000,000 = 25. The total > 0 guard avoids dividing by zero and reports 0
        // until the size is known. downloadProgress receives this percentage, not a byte count.
        installStateUpdatedListener = state -> {
            if (state.installStatus() == InstallStatus.DOWNLOADING) {
                int progress = 0;

                if (state.totalBytesToDownload() > 0) {
                    progress = (int) (state.bytesDownloaded() * 100 / state.totalBytesToDownload());
                }

                for (DownloadListener item : downloadListener) {
                    item.downloadProgress(progress);
                }
            }
            // A finished download is only announced; installing it needs completeUpdate().
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                updateDownloadingComplete();
            }
        };

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(info -> handleUpdateInfo(info));
        appUpdateInfoTask.addOnFailureListener(error -> handleUpdateCheckError(error));
    }

    private void handleUpdateInfo(AppUpdateInfo info) {

        // Flexible is chosen when allowed and priority is at most 3; otherwise immediate, if
        // allowed. With priority 4 and both types allowed, the immediate flow starts.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {

            if (!isUpdateProcess) {

                isUpdateProcess = true;

                if (info.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE))
                        && (info.updatePriority() <= 3)) {
                    // The listener is registered before the flow starts, so no state change after
                    // the start is missed.
                    appUpdateManager.registerListener(installStateUpdatedListener);
                    startAppUpdateFlexible(info);
                } else if (info.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))) {
                    startAppUpdateImmediate(info);
                } else {
                    // Neither type is allowed, so the flag is cleared; the stored time stays
                    // unchanged, so the next check is due right away.
                    isUpdateProcess = false;
                }

            }
        }

        // Only "no update" backs off for 12 hours; an available update leaves the time unchanged.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
            storage.set("checkUpdateTime", CHECK_UPDATE_INTERVAL + System.currentTimeMillis());
        }
    }
    //endregion

    //region [Method: Check update state]

    public void checkNewAppVersionState() {

        // Only the due time is checked here, not isUpdateProcess.
        if (!isNeedUpdate()) return;

        appUpdateManager = (appUpdateManager != null) ? appUpdateManager : AppUpdateManagerFactory.create(context);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(info -> handleVersionStateUpdate(info));
        appUpdateInfoTask.addOnFailureListener(error -> handleVersionStateError(error));
    }

    /**
     * A download that finished while the app was away is announced to listeners, and an
     * interrupted immediate update is relaunched.
     */
    private void handleVersionStateUpdate(AppUpdateInfo info) {
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            updateDownloadingComplete();
        }

        if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startAppUpdateImmediate(info);
        }
    }

    private void handleVersionStateError(Exception ignored) {
        // A failed state query backs off for 12 hours.
        storage.set("checkUpdateTime", CHECK_UPDATE_INTERVAL + System.currentTimeMillis());
    }
    //endregion

    public void completeUpdate() {

        // Needs an earlier check to have created appUpdateManager; before that, the field is null.
        isUpdateProcess = false;

        appUpdateManager.completeUpdate();
    }

    private void startAppUpdateFlexible(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, activity,
                    AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE), REQ_CODE_VERSION_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            // If the launch fails, the flag is cleared and the progress listener removed, so a
            // later check can try again.
            e.printStackTrace();
            isUpdateProcess = false;
            unregisterInstallStateUpdListener();
        }
    }

    private void startAppUpdateImmediate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                    activity,
                    AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), REQ_CODE_VERSION_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            // The immediate path registers no listener, so only the flag is reset.
            isUpdateProcess = false;
        }
    }

    private void unregisterInstallStateUpdListener() {
        // The null checks let this run before any check has happened, e.g. from onDestroy.
        if (appUpdateManager != null && installStateUpdatedListener != null) {
            appUpdateManager.unregisterListener(installStateUpdatedListener);
        }
    }

    private void updateDownloadingComplete() {
        unregisterInstallStateUpdListener();

        for (DownloadListener item : downloadListener) {
            item.downloadComplete();
        }
    }

    /**
     * Detaches the progress listener so the manager stops calling into this instance.
     */
    public void onDestroy() {
        unregisterInstallStateUpdListener();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result for code 530 backs off 3 days (259,200,000 ms), clears the flag, drops
        // the progress listener, cancels a pending check and tells listeners the download was
        // cancelled; RESULT_OK changes nothing here.
        if (requestCode == REQ_CODE_VERSION_UPDATE) {
            if (resultCode != Activity.RESULT_OK) {
                storage.set("checkUpdateTime", 259_200_000L + System.currentTimeMillis());
                isUpdateProcess = false;
                unregisterInstallStateUpdListener();
                checkForAppUpdate(false);

                for (DownloadListener item : downloadListener) {
                    item.downloadCancel();
                }
            }
        }
    }

    private void handleUpdateCheckError(Exception ignored) {
        // A failed update check backs off for 12 hours.
        storage.set("checkUpdateTime", CHECK_UPDATE_INTERVAL + System.currentTimeMillis());
    }
}
