package zone.trust.vpn;

import a.Cq;
import a.Kq;
import a.Rq;
import a.Yq;
import a.e1;
import a.gm;
import a.hm;
import a.jr;
import a.ok;
import a.or;
import a.pk;
import a.qn;
import a.r3;
import a.tq;
import a.ud;
import a.uq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import java.util.HashMap;
import java.util.Locale;

public class GoogleReview {
    private static final String TAG = "MainActivity";

    private static final int SUCCESS_CONNECTIONS_REVIEW_LIMIT = 15;
    private static final long CHECK_REVIEW_INTERVAL = 86_400_000; // 1 day

    private static final long IDLE_INTERVAL = 10_000;
    private final Handler mReviewAppHandler = new Handler(Looper.getMainLooper());
    private Runnable mRunnableReviewApp;

    private final Storage storage;
    private final Activity activity;
    private final Context context;

    public GoogleReview(Activity activity) {
        this.activity = activity;
        this.context = activity.getBaseContext();
        this.storage = new Storage(context);
    }

    public void checkForAppReview(boolean is) {

        if (!is) {
            mReviewAppHandler.removeCallbacks(mRunnableReviewApp);
            return;
        }

        mReviewAppHandler.removeCallbacks(mRunnableReviewApp);
        mRunnableReviewApp = () -> checkForAppReview();
        mReviewAppHandler.postDelayed(mRunnableReviewApp, IDLE_INTERVAL);

    }

    public boolean isNeedReview() {
        storage.getInt("successConnections", 0);
        if (storage.getInt("successConnections", 0) >= SUCCESS_CONNECTIONS_REVIEW_LIMIT) {
            long timeDiff = storage.getLong("checkReviewTime", 0) - System.currentTimeMillis();
            return timeDiff <= 0;
        }
        return false;
    }

    // Google Play app review
    public void checkForAppReview() {

        boolean isNeedReview = isNeedReview();
        if (!isNeedReview) return;

        storage.set("checkReviewTime", CHECK_REVIEW_INTERVAL + System.currentTimeMillis());

        Context applicationContext = context.getApplicationContext();
        Context contextToUse = applicationContext != null ? applicationContext : context;

        r3 manager = new r3(new Rq(contextToUse));
        Rq reviewService = (Rq) manager.b;
        String packageName = reviewService.b;
        e1 logger = Rq.c;
        logger.c("requestInAppReview (%s)", packageName);
        jr serviceConnection = reviewService.a_3;
        or request;
        if (serviceConnection == null) {
            Object[] args = new Object[0];
            if (Log.isLoggable("PlayCore", 6)) {
                e1.e(logger.b, "Play Store app is either not installed or not the official version", args);
            }
            Locale locale = Locale.getDefault();
            Integer errorCode = -1;
            HashMap errorMessages = uq.a;
            Integer errorKey = -1;
            String message = String.format(locale, "Review Error(%d): %s", errorCode,
                    !errorMessages.containsKey(errorKey) ? ""
                    : (String) errorMessages.get(errorKey)
                    + " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#"
                    + (String) uq.b.get(errorKey) + ")");
            Status status = new Status(-1, message, null, null);
            request = qn.x(new ud(status));
        } else {
            hm completer = new hm();
            Kq callback = new Kq(reviewService, completer, completer);
            Yq requestTask = new Yq(serviceConnection, completer, completer, callback);
            serviceConnection.a().post(requestTask);
            request = completer.a;
        }
        request.d(task -> handleReviewResult(manager, task));

    }

    private void handleReviewResult(pk manager, gm task) {

        if (task.c()) {
            storage.set("checkReviewTime", 2_592_000_000L + System.currentTimeMillis());
            final ok info = (ok) task.b();
            Activity activity = this.activity;
            r3 helper = (r3) manager;
            or reviewTask;
            if (((tq) info).b) {
                reviewTask = new or();
                synchronized (reviewTask.a_3) {
                    reviewTask.e();
                    reviewTask.c = true;
                    reviewTask.d = null;
                }
                reviewTask.b.b(reviewTask);
            } else {
                Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
                intent.putExtra("confirmation_intent", ((tq) info).a);
                intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
                hm completer = new hm();
                intent.putExtra("result_receiver", new Cq(((Handler) helper.c), completer));
                activity.startActivity(intent);
                reviewTask = completer.a;
            }
            reviewTask.d(GoogleReview::ignoreReviewResult);
        } else {
            Throwable e = task.a();
            if (e != null && e.getMessage() != null) {
                e.getMessage();
            }
        }
    }

    private static void ignoreReviewResult(gm task1) {
    }

}
