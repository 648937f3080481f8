/*
 * Gives each test class a fresh Host and helpers that drive MainActivity. The @Before method first
 * resets the static state of ProfileManager, VpnStatus and GoogleUpdate through reflection, then
 * clears the app locales and builds the Host. Tests then call startApp or signedIn, and wait on
 * conditions with await, which pumps the host. The @After method shuts down the activity before
 * the host.
 */
package zone.trust.vpn;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Collection;
import java.util.function.BooleanSupplier;

import zone.trust.vpn.core.ConnectionStatus;
import zone.trust.vpn.core.ProfileManager;
import zone.trust.vpn.core.VpnStatus;
import zone.trust.vpn.stubs.Host;

// Starts the app as Android would, with the stand-ins running; the statics of one run are cleared
public abstract class AppTestBase {
    protected Host host;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startHost() throws Exception {
        // These statics outlive a test's activity and host. Clearing the singleton, the last VPN
        // state, level and IP, and every listener list makes each test start from the same values.
        setStatic(ProfileManager.class, "instance", null);
        setStatic(VpnStatus.class, "mLaststate", "NOPROCESS");
        setStatic(VpnStatus.class, "mLastLevel", ConnectionStatus.LEVEL_NOTCONNECTED);
        setStatic(VpnStatus.class, "connectedIP", "");
        for (String list : new String[]{"stateListener", "byteCountListener", "logListener", "logbuffer"})
            ((Collection<?>) getStatic(VpnStatus.class, list)).clear();
        ((Collection<?>) getStatic(GoogleUpdate.class, "downloadListener")).clear();
        // Settings tests change the application locales; an empty list returns to the default.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList());
        host = new Host(RuntimeEnvironment.getApplication());
    }

    // The screens stop listening before the daemon is stopped, so nothing of this run reaches the next
    @After
    public void stopHost() {
        // controller stays null when a test never starts the app.
        if (controller != null)
            controller.pause().stop().destroy();
        host.stop();
        // Waits up to 5000 for the VPN to become inactive; the result is not checked, so a slow
        // stop does not fail the test.
        host.pumpUntil(() -> !VpnStatus.isVPNActive(), 5000);
    }

    protected MainActivity startApp() {
        // setup runs create, start and resume; the pump then lets the work those steps queued run
        // before the test reads the views.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        host.pump();
        return activity;
    }

    protected String subscribedAccount(String email) {
        host.accounts.register(email, "secret");
        host.accounts.subscribe(email, LocalDate.now().plusYears(1), 0);
        return email;
    }

    /**
     * Only fills the fields and presses the button; callers wait for the result themselves.
     */
    protected void signIn(String email, String password) {
        View root = activity.mFragmentLogin.getView();
        ((EditText) root.findViewById(R.id.editEmail)).setText(email);
        ((EditText) root.findViewById(R.id.editEmailPassword)).setText(password);
        root.findViewById(R.id.buttonSignIn).performClick();
    }

    // Signs in through the login page and waits for the server list
    protected void signedIn(String email) {
        startApp();
        signIn(email, "secret");
        // More than one group means the server list has loaded beyond the Favorites group.
        await(() -> activity.mProfile != null && activity.mServerArrayAdapter != null && activity.mServerArrayAdapter.getGroupCount() > 1);
    }

    protected void await(BooleanSupplier condition) {
        // Fails with "timed out" if the condition is still false after pumping up to 20000.
        assertTrue("timed out", host.pumpUntil(condition, 20000));
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The field is static, so get and set take null as the owner.
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
