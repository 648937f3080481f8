/*
 * Tests MainActivity's start, tab navigation, settings, links, menu, permission steps and the
 * in-app update and review flows. restart destroys the activity and starts a new one in the same
 * host, so only what was saved survives. Browser launches are read from host.startedActivities.
 * Play Core's fake managers are set into the activity's private update and review helpers through
 * reflection, and then Robolectric's main looper is idled forward past their delays.
 */
package zone.trust.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

// Start, tabs, settings, sign-in page links, menu, permissions, in-app update and review
@RunWith(RobolectricTestRunner.class)
public class AppTest extends AppTestBase {

    private void restart() {
        controller.pause().stop().destroy();
        startApp();
    }

    /**
     * True only if some started activity is an ACTION_VIEW whose data string equals the URL
     * exactly.
     */
    private boolean urlOpened(String url) {
        for (Intent intent : host.startedActivities)
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && url.equals(intent.getDataString()))
                return true;
        return false;
    }

    /**
     * Reads a private field by name. getDeclaredField looks only at the owner's own class, so a
     * field declared in a superclass is not found and throws NoSuchFieldException.
     */
    private Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void startShowsLoginWithoutProfileAndTabsWithOne() {
        startApp();
        assertEquals(View.GONE, activity.mCommands.getVisibility());
        assertTrue(activity.mFragmentLogin.isResumed());
        signIn(subscribedAccount("ann@example.org"), "secret");
        await(() -> activity.mProfile != null);
        // After a restart with a saved profile, the tab bar shows and the login fragment is not
        // added at all.
        restart();
        assertEquals(View.VISIBLE, activity.mCommands.getVisibility());
        assertFalse(activity.mFragmentLogin.isAdded());
        // The sign-in page's layout inflates without its maximum height too
        new MaxHeightLinearLayout(activity, Robolectric.buildAttributeSet().build());
    }

    @Test
    public void tabsSwitchAndBackAsksToExit() {
        signedIn(subscribedAccount("ann@example.org"));
        // The button order matches the pager pages 0 to 4, so the loop checks that each button
        // opens the page at its own index.
        int[] buttons = {R.id.btnServers, R.id.btnStatus, R.id.btnMain, R.id.btnSettings, R.id.btnExit};
        for (int page = 0; page < buttons.length; page++) {
            activity.findViewById(buttons[page]).performClick();
            host.pump();
            assertEquals(page, activity.mPager.getCurrentItem());
        }
        // Back on the main tab opens the exit page instead of closing the app. Cancel returns to
        // the main tab, and OK finishes the activity.
        activity.findViewById(R.id.btnMain).performClick();
        activity.getOnBackPressedDispatcher().onBackPressed();
        host.pump();
        assertEquals(MainActivity.Tabs.TAB_EXIT, activity.getCurrentTab());
        assertEquals("Do you want to exit?", text(activity.mFragmentExit.getView(), R.id.exitText));
        activity.mFragmentExit.getView().findViewById(R.id.cancelButton).performClick();
        assertEquals(MainActivity.Tabs.TAB_MAIN, activity.getCurrentTab());
        activity.getOnBackPressedDispatcher().onBackPressed();
        host.pump();
        activity.mFragmentExit.getView().findViewById(R.id.okButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutFromStatusReturnsToLogin() {
        signedIn(subscribedAccount("ann@example.org"));
        activity.setCurrentFragment(MainActivity.Tabs.TAB_STATUS);
        host.pump();
        // Logging out goes through the same exit page with another text. The profile is dropped
        // and stays gone after a restart, so the tab bar is hidden again.
        activity.mFragmentStatus.logout.performClick();
        host.pump();
        assertEquals("Do you want to log out?", text(activity.mFragmentExit.getView(), R.id.exitText));
        activity.mFragmentExit.getView().findViewById(R.id.okButton).performClick();
        host.pump();
        assertEquals(MainActivity.Tabs.TAB_LOGIN, activity.getCurrentTab());
        assertTrue(activity.mFragmentLogin.isResumed());
        assertNull(activity.getProfile());
        restart();
        assertEquals(View.GONE, activity.mCommands.getVisibility());
    }

    @Test
    public void settingsAreSavedAndLanguageApplied() {
        signedIn(subscribedAccount("ann@example.org"));
        activity.findViewById(R.id.btnSettings).performClick();
        host.pump();
        FragmentSettings settings = activity.mFragmentSettings;
        // Spinner position 2 of the port list gives "80" and position 1 of the protocol list
        // selects UDP; the pump lets the selection listeners run before the switches are set.
        settings.port.setSelection(2);
        settings.protocol.setSelection(1);
        host.pump();
        // Turning on always-on stores both the restart-on-boot flag and the profile's UUID in
        // Storage.
        settings.alwaysOn.setChecked(true);
        settings.autoconnect.setChecked(true);
        VpnProfile profile = activity.getProfile();
        assertEquals("80", profile.mServerPort);
        assertTrue(profile.mUseUdp && profile.mAlwaysOn && profile.mAutoconnect);
        Storage storage = new Storage(activity);
        assertTrue(storage.getBoolean(Storage.IS_RESTART_ON_BOOT, false));
        assertEquals(profile.getUUIDString(), storage.getString(Storage.ALWAYS_ON_VPN_PROFILE, null));
        restart();
        assertEquals("80", activity.getProfile().mServerPort);
        assertTrue(activity.getProfile().mUseUdp);

        activity.findViewById(R.id.btnSettings).performClick();
        host.pump();
        // Language position 1 is "fr". It is applied through AppCompatDelegate's application
        // locales, which AppTestBase resets to empty before each test.
        activity.mFragmentSettings.language.setSelection(1);
        host.pump();
        assertEquals("fr", LanguageUtils.currentLanguage(activity));
        assertEquals("fr", AppCompatDelegate.getApplicationLocales().toLanguageTags());
    }

    @Test
    public void passwordTogglesAndLinksOpenTheBrowser() {
        startApp();
        View login = activity.mFragmentLogin.getView();
        EditText password = login.findViewById(R.id.editEmailPassword);
        // Each press swaps the input type between visible and hidden password, so two presses
        // return it to the hidden type.
        login.findViewById(R.id.togglePassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        login.findViewById(R.id.togglePassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        login.findViewById(R.id.linkContactUs).performClick();
        host.pump();
        assertTrue(urlOpened("https://vpn-provider.example/contact"));

        login.findViewById(R.id.linkSignUpFree).performClick();
        host.pump();
        View register = activity.mFragmentRegister.getView();
        register.findViewById(R.id.togglePassword).performClick();
        // The registration page reports its toggle state through getTogglePassword.
        assertTrue(activity.mFragmentRegister.getTogglePassword());
        register.findViewById(R.id.linkTerms).performClick();
        host.pump();
        assertTrue(urlOpened("https://vpn-provider.example/terms"));
    }

    @Test
    public void onTvLinksOpenTheWebViewAndBackClosesIt() {
        UiModeManager uiMode = (UiModeManager) host.app.getSystemService(Context.UI_MODE_SERVICE);
        // In TV mode, links open in the fragment's own WebView instead of starting a browser, so
        // at the end no activity has been started.
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        startApp();
        activity.mFragmentLogin.getView().findViewById(R.id.linkContactUs).performClick();
        assertEquals(View.VISIBLE, activity.mFragmentLogin.webView.getVisibility());
        // The login page's WebView is closed directly, so the register link below can be reached.
        activity.mFragmentLogin.hideWebView();
        activity.mFragmentLogin.getView().findViewById(R.id.linkSignUpFree).performClick();
        host.pump();
        View register = activity.mFragmentRegister.getView();
        register.findViewById(R.id.linkTerms).performClick();
        assertEquals(View.VISIBLE, activity.mFragmentRegister.webView.getVisibility());
        // While the WebView shows, the page's content is hidden; back closes the WebView and
        // brings the content back before it does anything else.
        assertEquals(View.GONE, register.findViewById(R.id.content).getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, activity.mFragmentRegister.webView.getVisibility());
        assertEquals(View.VISIBLE, register.findViewById(R.id.content).getVisibility());
        assertTrue(host.startedActivities.isEmpty());
    }

    @Test
    public void overflowMenuItemsShowToasts() {
        startApp();
        shadowOf(activity).clickMenuItem(R.id.myMessage);
        // Both menu items only show a fixed toast each.
        assertEquals("Our Overflow menu works! Fantastic!", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.anotherMessage);
        assertEquals("Another item in our Overflow menu! Fantastic!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationPermissionThenBatteryOptimisationOnce() {
        signedIn(subscribedAccount("ann@example.org"));
        // After sign-in, the notification permission is asked first. A denial goes on to the
        // battery optimisation request and records in the profile that it was asked.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        host.pump();
        assertTrue(host.startedActivities.stream().anyMatch(
                intent -> Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())));
        assertTrue(activity.getProfile().mIgnoringBatteryOptimizationsAsk);

        // The started intents are cleared before the restart, so the check below sees only what
        // the second start launched; the flag stored in the profile stops a second battery
        // optimisation request.
        host.startedActivities.clear();
        restart();
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        host.pump();
        assertFalse(host.startedActivities.stream().anyMatch(
                intent -> Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())));
    }

    @Test
    public void batteryOptimisationIsAskedWhenNotificationsAreNotRequested() {
        // Notifications were refused before: they are not asked again, and the next step still runs
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        signedIn(subscribedAccount("ann@example.org"));
        assertTrue(host.startedActivities.stream().anyMatch(
                intent -> Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())));

        // A TV asks for no notification permission, and the next step still runs
        activity.getProfile().mIgnoringBatteryOptimizationsAsk = false;
        activity.saveProfile();
        UiModeManager uiMode = (UiModeManager) host.app.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        restart();
        assertTrue(activity.getProfile().mIgnoringBatteryOptimizationsAsk);
    }

    @Test
    public void updateCheckWithoutPlayStoreIsPostponed() {
        startApp();
        // Without the Play Store, the next check is set to now plus CHECK_UPDATE_INTERVAL. The
        // 60,000 ms margin allows for the time between that write and this read.
        long postponed = new Storage(activity).getLong(Storage.CHECK_UPDATE_TIME, 0) - System.currentTimeMillis();
        assertTrue(postponed > GoogleUpdate.CHECK_UPDATE_INTERVAL - 60_000 && postponed <= GoogleUpdate.CHECK_UPDATE_INTERVAL);
    }

    @Test
    public void flexibleUpdateDownloadsAndRestarts() throws Exception {
        startApp();
        GoogleUpdate update = (GoogleUpdate) field(activity, "googleUpdate");
        FakeAppUpdateManager fake = new FakeAppUpdateManager(activity);
        fake.setUpdateAvailable(78);
        // The private GoogleUpdate gets a FakeAppUpdateManager that reports an update. Setting
        // CHECK_UPDATE_TIME to 0 makes the check due at once.
        update.appUpdateManager = fake;
        new Storage(activity).set(Storage.CHECK_UPDATE_TIME, 0L);
        activity.googleUpdate();
        // The check runs only after IDLE_INTERVAL on the main looper, so the looper is moved
        // forward by that much before the dialog is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GoogleUpdate.IDLE_INTERVAL));
        assertTrue(fake.isConfirmationDialogVisible());
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        host.pump();
        assertEquals(View.VISIBLE, activity.mUpdatingProgress.getVisibility());
        // The progress text starts at 0% when the download starts; once it completes, the done
        // button hides the update panel and starts the install, which the fake shows as its
        // install splash screen.
        assertEquals("Downloading the update: 0%", activity.mUpdatingProgressText.getText().toString());
        fake.downloadCompletes();
        host.pump();
        assertEquals(View.VISIBLE, activity.mUpdatingDone.getVisibility());
        activity.mButtonUpdatingDone.performClick();
        assertEquals(View.GONE, activity.mUpdating.getVisibility());
        assertTrue(fake.isInstallSplashScreenVisible());
    }

    @Test
    public void reviewFlowRunsAfterFifteenGoodConnections() throws Exception {
        signedIn(subscribedAccount("ann@example.org"));
        GoogleReview review = (GoogleReview) field(activity, "googleReview");
        review.reviewManager = new FakeReviewManager(activity);
        Storage storage = new Storage(activity);
        // The counter starts at 13. The first call brings it to 14 and leaves CHECK_REVIEW_TIME at
        // 0; the second reaches 15 and runs the review flow.
        storage.set(Storage.SUCCESS_CONNECTIONS, 13);
        activity.addSuccessConnection();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, storage.getLong(Storage.CHECK_REVIEW_TIME, 0));
        activity.addSuccessConnection();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.pump();
        long next = storage.getLong(Storage.CHECK_REVIEW_TIME, 0) - System.currentTimeMillis();
        // After the review, the next one is set 30 days ahead: 30 × 86,400,000 = 2,592,000,000 ms,
        // less 60,000 ms for elapsed time.
        assertTrue("review shown, next in 30 days", next > 2_592_000_000L - 60_000);
    }
}
