/*
 * Decides whether to ask the user for a Google Play in-app review, using a stored count of
 * successful connections and a stored next-check time. checkForAppReview(boolean) arms or cancels
 * a main-thread timer; when the timer fires, checkForAppReview() asks isNeedReview, moves the
 * next-check time a day ahead and requests a ReviewInfo. handleReviewResult then moves the time 30
 * days ahead and launches the review sheet over the stored Activity.
 */
package zone.trust.vpn;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class GoogleReview {
    private static final String TAG = "MainActivity";

    /**
     * A review is only considered once "successConnections" reaches this value or more; this class
     * reads that counter but never writes it.
     */
    private static final int SUCCESS_CONNECTIONS_REVIEW_LIMIT = 15;
    private static final long CHECK_REVIEW_INTERVAL = 86_400_000; // 1 day

    /**
     * Delay in ms (10 s) between arming the timer and running the check.
     */
    private static final long IDLE_INTERVAL = 10_000;
    private final Handler mReviewAppHandler = new Handler(Looper.getMainLooper());
    private Runnable mRunnableReviewApp;

    private final Storage storage;
    private final Activity activity;
    private final Context context;
    // The Play Store's when null; a test may hand in the library's FakeReviewManager
    ReviewManager reviewManager;

    public GoogleReview(Activity activity) {
        this.activity = activity;
        this.context = activity.getBaseContext();
        this.storage = new Storage(context);
    }

    /**
     * With true, any pending check is replaced by a fresh one 10 s out, so repeated calls keep
     * pushing the check back; with false, the pending check is only cancelled.
     */
    public void checkForAppReview(boolean is) {

        if (!is) {
            mReviewAppHandler.removeCallbacks(mRunnableReviewApp);
            return;
        }

        mReviewAppHandler.removeCallbacks(mRunnableReviewApp);
        mRunnableReviewApp = () -> checkForAppReview();
        mReviewAppHandler.postDelayed(mRunnableReviewApp, IDLE_INTERVAL);

    }

    /**
     * Due when the counter has reached 15 and the stored time is now or past. A missing time reads
     * as 0, so the first check after reaching 15 passes; with now+86,400,000 stored, timeDiff
     * stays positive and the answer is false for a day.
     */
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

        // Moving the next check a day ahead before the asynchronous request means a failed request
        // still waits a day, and calls made meanwhile return early.
        storage.set("checkReviewTime", CHECK_REVIEW_INTERVAL + System.currentTimeMillis());

        Context applicationContext = context.getApplicationContext();
        Context contextToUse = applicationContext != null ? applicationContext : context;

        // A new Play manager is created on each check unless one was injected.
        ReviewManager manager = (reviewManager != null) ? reviewManager : ReviewManagerFactory.create(contextToUse);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> handleReviewResult(manager, task));

    }

    private void handleReviewResult(ReviewManager manager, Task<ReviewInfo> task) {

        if (task.isSuccessful()) {
            // A successful request overrides the one-day value with 30 days (2,592,000,000 ms)
            // from now.
            storage.set("checkReviewTime", 2_592_000_000L + System.currentTimeMillis());
            final ReviewInfo info = task.getResult();
            Task<Void> reviewTask = manager.launchReviewFlow(activity, info);
            // The outcome of the review flow is not used.
            reviewTask.addOnCompleteListener(GoogleReview::ignoreReviewResult);
        } else {
            Throwable e = task.getException();
            if (e != null && e.getMessage() != null) {
                e.getMessage();
            }
        }
    }

    private static void ignoreReviewResult(Task<Void> task) {
    }

}
