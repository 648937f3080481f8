package zone.trust.vpn;

import a.Bd;
import a.Nq;
import a.Vq;
import a.Xq;
import a.e1;
import a.er;
import a.g4;
import a.h4;
import a.hm;
import a.hr;
import a.im;
import a.lr;
import a.or;
import a.pr;
import a.qn;
import a.qr;
import a.rq;
import a.ud;
import a.vd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Vector;

public class GoogleUpdate {
    private static final String TAG = "GoogleUpdate";

    public static final int REQ_CODE_VERSION_UPDATE = 530;
    public static final long CHECK_UPDATE_INTERVAL = 43_200_000; // 12 hours
    public static final long IDLE_INTERVAL = 5_000;

    private final Handler mUpdateAppHandler = new Handler(Looper.getMainLooper());
    private Runnable mRunnableUpdateApp;
    private final Activity activity;
    private final Context context;
    private final Storage storage;
    private h4 appUpdateManager;
    private vd installStateUpdatedListener;
    private boolean isUpdateProcess = false;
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

    public synchronized static void addStateListener(DownloadListener listener) {
        if (!downloadListener.contains(listener)) {
            downloadListener.add(listener);
        }
    }

    public synchronized static void removeStateListener(DownloadListener listener) {
        downloadListener.remove(listener);
    }

    public void checkForAppUpdate(boolean is) {

        if (!is) {
            mUpdateAppHandler.removeCallbacks(mRunnableUpdateApp);
            return;
        }

        mUpdateAppHandler.removeCallbacks(mRunnableUpdateApp);
        mRunnableUpdateApp = () -> checkForAppUpdate();
        mUpdateAppHandler.postDelayed(mRunnableUpdateApp, IDLE_INTERVAL);

    }

    public boolean isNeedUpdate() {
        return Storage.getPreferences(context).getLong("checkUpdateTime", 0)
                - System.currentTimeMillis() <= 0;
    }

    //region [Method: Check for app update]

    public void checkForAppUpdate() {

        if (!isNeedUpdate() || isUpdateProcess) return;

        appUpdateManager = (appUpdateManager != null) ? appUpdateManager : Bd.s(context);

        installStateUpdatedListener = state -> {
            if (((rq) state).a == 2) {
                int progress = 0;

                if (((rq) state).c > 0) {
                    progress = (int) (((rq) state).b * 100 / ((rq) state).c);
                }

                for (DownloadListener item : downloadListener) {
                    item.downloadProgress(progress);
                }
            }
            if (((rq) state).a == 11) {
                updateDownloadingComplete();
            }
        };

        or appUpdateInfoTask = ((Nq) appUpdateManager).a();
        hr listeners = appUpdateInfoTask.b;
        lr executor = im.a;
        listeners.a(new Vq(executor, info -> handleUpdateInfo((g4) info), (byte) 0));
        appUpdateInfoTask.f();
        listeners.a(new Vq(executor, error -> handleUpdateCheckError((Exception) error)));
        appUpdateInfoTask.f();
    }

    private void handleUpdateInfo(g4 info) {

        if (info.a == 2) {

            if (!isUpdateProcess) {

                isUpdateProcess = true;

                if (info.a(qr.a(0).a()) != null
                        && (info.c <= 3)) {
                    Nq manager = (Nq) appUpdateManager;
                    synchronized (manager) {
                        manager.b.a(installStateUpdatedListener);
                    }
                    startAppUpdateFlexible(info);
                } else if (info.a(qr.a(1).a()) != null) {
                    startAppUpdateImmediate(info);
                }

            }
        }

        if (info.a == 1) {
            storage.set("checkUpdateTime", CHECK_UPDATE_INTERVAL + System.currentTimeMillis());
        }
    }
    //endregion

    //region [Method: Check update state]

    public void checkNewAppVersionState() {

        if (!isNeedUpdate()) return;

        appUpdateManager = (appUpdateManager != null) ? appUpdateManager : Bd.s(context);

        or appUpdateInfoTask = ((Nq) appUpdateManager).a();
        hr listeners = appUpdateInfoTask.b;
        lr executor = im.a;
        listeners.a(new Vq(executor, info -> handleVersionStateUpdate((g4) info), (byte) 0));
        appUpdateInfoTask.f();
        listeners.a(new Vq(executor, error -> handleVersionStateError((Exception) error)));
        appUpdateInfoTask.f();
    }

    private void handleVersionStateUpdate(g4 info) {
        if (info.b == 11) {
            updateDownloadingComplete();
        }

        if (info.a == 3) {
            startAppUpdateImmediate(info);
        }
    }

    private void handleVersionStateError(Exception ignored) {
        storage.set("checkUpdateTime", CHECK_UPDATE_INTERVAL + System.currentTimeMillis());
    }
    //endregion

    public void completeUpdate() {

        isUpdateProcess = false;

        Nq manager = (Nq) appUpdateManager;
        er updateService = manager.a_3;
        String packageName = manager.c.getPackageName();
        pr serviceConnection = updateService.a_3;
        if (serviceConnection == null) {
            e1 logger = er.e;
            Object[] args = {-9};
            if (Log.isLoggable("PlayCore", 6)) {
                e1.f(logger.b, "onError(%d)", args);
            }
            qn.x(new ud(-9));
            return;
        }
        er.e.d("completeUpdate(%s)", packageName);
        hm completer = new hm();
        Xq completeTask = new Xq(updateService, completer, completer, packageName, 1);
        Xq postedTask = new Xq(serviceConnection, completer, completer, completeTask, 2);
        serviceConnection.a().post(postedTask);
    }

    private void startAppUpdateFlexible(g4 appUpdateInfo) {
        try {
            ((Nq) appUpdateManager).b(appUpdateInfo, activity,
                    qr.a(0).a());
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            unregisterInstallStateUpdListener();
        }
    }

    private void startAppUpdateImmediate(g4 appUpdateInfo) {
        try {
            ((Nq) appUpdateManager).b(appUpdateInfo,
                    activity,
                    qr.a(1).a());
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void unregisterInstallStateUpdListener() {
        if (appUpdateManager != null && installStateUpdatedListener != null) {
            Nq manager = (Nq) appUpdateManager;
            synchronized (manager) {
                manager.b.b(installStateUpdatedListener);
            }
        }
    }

    private void updateDownloadingComplete() {
        unregisterInstallStateUpdListener();

        for (DownloadListener item : downloadListener) {
            item.downloadComplete();
        }
    }

    public void onDestroy() {
        unregisterInstallStateUpdListener();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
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
        storage.set("checkUpdateTime", CHECK_UPDATE_INTERVAL + System.currentTimeMillis());
    }
}
