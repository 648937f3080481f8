/*
 * Tests MainActivity's account flows end to end. Before startApp, each test seeds host.accounts
 * with register and subscribe calls, drives the real views and waits on the activity's fields
 * through AppTestBase's await. The dialog helpers read the latest AlertDialog that Robolectric
 * recorded. Checks that change tabs pump the host so fragment transactions finish before their
 * views are read.
 */
package zone.trust.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.LocalDate;

import zone.trust.vpn.core.ProfileManager;
import zone.trust.vpn.core.VpnStatus;

// Sign-in, registration, server list, favourites, subscription, public IP and news, through the account stand-in
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * Returns null while no AlertDialog has been shown; otherwise it returns the message of the
     * latest one.
     */
    private String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Waits until the latest dialog carries this exact message, then dismisses it. Each test
     * passes a message that differs from the one before it, so each wait can only end on the new
     * dialog.
     */
    private void awaitDialog(String message) {
        await(() -> message.equals(dialogMessage()));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).dismiss();
    }

    /**
     * The server groups are read from the adapter the servers fragment's list currently holds,
     * cast to the app's own adapter type.
     */
    private ServersArrayAdapter servers() {
        return (ServersArrayAdapter) activity.mFragmentServer.listView.getExpandableListAdapter();
    }

    /**
     * Fills the registration page and presses its button; that page reuses the sign-in layout's
     * ids for the e-mail, password and button. The page is returned so its fields can be read.
     */
    private View register(String email, String password) {
        View register = activity.mFragmentRegister.getView();
        ((EditText) register.findViewById(R.id.editEmail)).setText(email);
        ((EditText) register.findViewById(R.id.editEmailPassword)).setText(password);
        register.findViewById(R.id.buttonSignIn).performClick();
        return register;
    }

    @Test
    public void signInChecksFieldsAndPassword() {
        subscribedAccount("ann@example.org");
        startApp();
        // The checks run in this order: an empty e-mail, then an empty password, then a wrong
        // password that host.accounts refuses. After each one no profile exists and the tab bar
        // stays hidden.
        signIn("", "secret");
        awaitDialog("Please enter your e-mail");
        signIn("ann@example.org", "");
        awaitDialog("Please enter your password");
        signIn("ann@example.org", "wrong");
        awaitDialog("Wrong e-mail or password");
        assertNull(activity.mProfile);
        assertEquals(View.GONE, activity.mCommands.getVisibility());

        signIn("ann@example.org", "secret");
        await(() -> activity.mProfile != null);
        assertEquals(View.VISIBLE, activity.mCommands.getVisibility());
        assertEquals(MainActivity.Tabs.TAB_MAIN, activity.getCurrentTab());
        // The expected user names follow registration order in these tests: here the only account
        // is tz1, and in the registration test the second account registered is tz2.
        assertEquals("tz1", activity.getProfile().mUsername);
        // A non-empty file list shows that signing in wrote the profile to the app's private
        // files.
        assertTrue(activity.fileList().length > 0);
        // Three groups: Favorites, Europe and America, as the server list test reads them.
        await(() -> activity.mServerArrayAdapter != null && activity.mServerArrayAdapter.getGroupCount() == 3);
    }

    @Test
    public void accountServerDownShowsTheError() {
        // The account server is stopped before the app starts, so the sign-in request fails and
        // the dialog shows the connection error text.
        host.accounts.stop();
        startApp();
        signIn("ann@example.org", "secret");
        await(() -> dialogMessage() != null && dialogMessage().contains("Connection refused"));
        assertNull(activity.mProfile);
    }

    @Test
    public void profileIsReadBackAfterARestart() throws Exception {
        signedIn(subscribedAccount("ann@example.org"));
        // The activity is destroyed and the ProfileManager singleton is cleared, so the profile
        // can only come back by being read from storage.
        controller.pause().stop().destroy();
        setStatic(ProfileManager.class, "instance", null);
        startApp();
        assertEquals(View.VISIBLE, activity.mCommands.getVisibility());
        assertEquals("tz1", activity.getProfile().mUsername);
    }

    @Test
    public void registrationChecksFieldsThenSignsIn() {
        // The account is registered beforehand so that the third attempt gets the "already
        // registered" answer.
        host.accounts.register("taken@example.org", "secret");
        startApp();
        activity.mFragmentLogin.getView().findViewById(R.id.linkSignUpFree).performClick();
        host.pump();
        register("", "secret");
        awaitDialog("Please enter your e-mail");
        register("bob@example.org", "");
        awaitDialog("Please enter your password");
        register("taken@example.org", "secret");
        awaitDialog("This e-mail is already registered");

        register("bob@example.org", "pass1");
        // A successful registration shows the message tab rather than signing in straight away;
        // pressing OK there completes the sign-in.
        await(() -> activity.getCurrentTab() == MainActivity.Tabs.TAB_MESSAGE);
        View message = activity.mFragmentMessage.getView();
        assertEquals("Please check your e-mail to confirm the registration.", text(message, R.id.messsageText));
        message.findViewById(R.id.buttonOk).performClick();
        await(() -> activity.mProfile != null && activity.mCommands.getVisibility() == View.VISIBLE);
        assertEquals("tz2", activity.mProfile.mUsername);
    }

    @Test
    public void serverListGroupsAreRememberedAndDisabledServersIgnored() {
        signedIn(subscribedAccount("ann@example.org"));
        ServersArrayAdapter adapter = servers();
        assertEquals(3, adapter.getGroupCount());
        assertEquals("Favorites", adapter.getGroup(0));
        assertEquals("Europe", adapter.getGroup(1));
        // The first child of the Favorites group is a favourite supplied with the server list, not
        // one the user chose.
        ServerRowItem first = (ServerRowItem) adapter.getChild(0, 0);
        assertTrue(first.isSystemFav);
        assertEquals("us1.vpn.example", activity.mProfile.mServerName);

        activity.setCurrentFragment(MainActivity.Tabs.TAB_SERVERS);
        host.pump();
        ExpandableListView list = activity.mFragmentServer.listView;
        for (int group = 0; group < 3; group++)
            list.expandGroup(group);
        // Clicks the header of group 2 while it is expanded, which collapses it. The flat position
        // is needed because performItemClick counts headers and children as one list.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), 2);
        assertFalse(list.isGroupExpanded(2));
        activity.setCurrentFragment(MainActivity.Tabs.TAB_MAIN);
        host.pump();
        // Leaving the servers tab saves the names of the groups still expanded, in group order and
        // joined by "|": with group 2 collapsed, "Favorites|Europe".
        assertEquals("Favorites|Europe", activity.getProfile().mServersGroupsExpanded);

        // A grid adapter is built straight on the list adapter's rows and filtered to the Europe
        // group; position 2 there is the disabled server.
        ServersGridAdapter europe = new ServersGridAdapter(activity, "Europe", adapter.values, activity);
        int disabled = 2;
        assertEquals("gb1.vpn.example", ((ServerRowItem) europe.getItem(disabled)).Domain);
        View item = View.inflate(activity, R.layout.fragment_servers_item, null);
        europe.updateServerFlag(disabled, item);
        // A disabled server is drawn at half opacity, and clicking it leaves the chosen server
        // unchanged and starts no VPN.
        assertEquals(0.5f, item.getAlpha(), 0.01f);
        europe.onItemClick(disabled, item, null);
        assertEquals("us1.vpn.example", activity.getProfile().mServerName);
        assertFalse(VpnStatus.isVPNActive());

        // A view that showed the current server loses its highlight when it shows another one
        ServersGridAdapter america = new ServersGridAdapter(activity, "America", adapter.values, activity);
        item = View.inflate(activity, R.layout.fragment_servers_item, null);
        america.updateServerFlag(0, item);
        assertNotNull(item.getBackground());
        // The same item view is rebound, as a recycled grid cell would be: first to the current
        // server, then to another one.
        america.updateServerFlag(1, item);
        assertNull(item.getBackground());
    }

    @Test
    public void longPressTogglesAFavourite() {
        signedIn(subscribedAccount("ann@example.org"));
        activity.setCurrentFragment(MainActivity.Tabs.TAB_SERVERS);
        host.pump();
        ServersArrayAdapter adapter = servers();
        // A grid is created only to act as the parent that getView needs.
        ExpandableHeightGridView grid = new ExpandableHeightGridView(activity, null);
        ServersGridAdapter europe = new ServersGridAdapter(activity, "Europe", adapter.values, activity);
        View item = europe.getView(1, null, grid);
        assertEquals("nl1.vpn.example", ((ServerRowItem) europe.getItem(1)).Domain);
        // A long press adds the server's domain to mFavorites, which holds the user's favourites
        // as text; a second long press removes it again, leaving "".
        item.performLongClick();
        assertEquals("nl1.vpn.example", activity.getProfile().mFavorites);
        // The adapter is fetched again rather than reused, so the count reads the rows the list
        // holds after the change.
        adapter = servers();
        int favourites = 0;
        for (ServerRowItem row : adapter.values)
            if (row.Group.equals("Favorites") && row.Domain.equals("nl1.vpn.example") && row.isFav)
                favourites++;
        // Exactly one Favorites row for nl1 means the favourite was added once, with no duplicate
        // row.
        assertEquals(1, favourites);
        europe.updateServerFlag(1, item);
        assertEquals(View.VISIBLE, item.findViewById(R.id.fragment_servers_item_star).getVisibility());

        item.performLongClick();
        assertEquals("", activity.getProfile().mFavorites);
        europe.updateServerFlag(1, item);
        assertEquals(View.GONE, item.findViewById(R.id.fragment_servers_item_star).getVisibility());
    }

    @Test
    public void withoutSubscriptionConnectIsRefused() {
        // The account is registered without a subscription.
        host.accounts.register("ann@example.org", "secret");
        startApp();
        signIn("ann@example.org", "secret");
        await(() -> activity.mProfile != null && activity.mFragmentStatus != null);
        // The condition never holds, so this pumps for the full timeout and lets the status page
        // finish loading before connect is tried.
        host.pumpUntil(() -> false, 300);
        // connect returns false when it refuses and moves the user to the status tab, where the
        // reason is shown.
        assertFalse(activity.connect());
        assertEquals(MainActivity.Tabs.TAB_STATUS, activity.getCurrentTab());
        FragmentStatus status = activity.mFragmentStatus;
        assertEquals(View.VISIBLE, status.expiredText.getVisibility());
        assertEquals("You have no subscription. Buy one to connect.", status.expiredText.getText().toString());
    }

    @Test
    public void lapsedSubscriptionShowsTheExpiredView() {
        host.accounts.register("ann@example.org", "secret");
        // The subscription ended yesterday, with a traffic limit of 0.
        host.accounts.subscribe("ann@example.org", LocalDate.now().minusDays(1), 0);
        startApp();
        signIn("ann@example.org", "secret");
        await(() -> activity.mProfile != null && activity.mProfile.mIsExpired);
        assertEquals(MainActivity.Tabs.TAB_STATUS, activity.getCurrentTab());
        FragmentStatus status = activity.mFragmentStatus;
        assertEquals(View.VISIBLE, status.expiredText.getVisibility());
        // While the subscription is expired, the offline layout is hidden; in the subscribed test
        // below it is visible.
        assertEquals(View.GONE, status.offlineLayout.getVisibility());
        assertFalse(activity.connect());
    }

    @Test
    public void subscriptionShowsExpiryAndTrafficLimit() {
        String email = subscribedAccount("ann@example.org");
        // The second subscribe call sets an expiry of 2099-01-31 and a limit of 1L << 30 =
        // 1,073,741,824 bytes. The status page shows that limit as "1.0 GB" next to 0 bytes used,
        // and the date in year-month-day form.
        host.accounts.subscribe(email, LocalDate.of(2099, 1, 31), 1L << 30);
        signedIn(email);
        activity.setCurrentFragment(MainActivity.Tabs.TAB_STATUS);
        host.pump();
        FragmentStatus status = activity.mFragmentStatus;
        assertEquals("2099-01-31", status.expire.getText().toString());
        assertEquals("0 B of 1.0 GB", status.traffic.getText().toString());
        assertEquals(View.VISIBLE, status.offlineLayout.getVisibility());
        assertTrue(activity.connect());
    }

    @Test
    public void mainTabShowsThePublicIpBeforeAndAfterConnecting() {
        signedIn(subscribedAccount("ann@example.org"));
        activity.setCurrentFragment(MainActivity.Tabs.TAB_MAIN);
        FragmentMain main = activity.mFragmentMain;
        await(() -> main.ipText.getText().toString().equals("127.0.0.1")
                && shadowOf(main.ipFlag.getDrawable()).getCreatedFromResId() == R.drawable.gbflags);
        main.imageShield.performClick();
        await(() -> main.ipText.getText().toString().equals("127.0.0.11")
                && shadowOf(main.ipFlag.getDrawable()).getCreatedFromResId() == R.drawable.usflags);
    }

    @Test
    public void newsPageShowsTheImageAndBackReturns() throws Exception {
        // The note is set before sign-in, so the news tab opens by itself once the account is
        // read.
        host.accounts.note = "news-v2113-2";
        signedIn(subscribedAccount("ann@example.org"));
        await(() -> activity.getCurrentTab() == MainActivity.Tabs.TAB_NEWS);
        assertEquals(View.GONE, activity.mCommands.getVisibility());
        ImageView image = activity.mFragmentNews.getView().findViewById(R.id.imageNews);
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        // 120 is the pixel width of the image that host.accounts serves.
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // Lists the process's open file descriptors under /proc/self/fd. None may resolve into the
        // files/news/ folder, so the image file must be closed after it has been decoded.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse("image file left open", fd.getCanonicalPath().contains("/files/news/"));
        // Back from the news tab returns to the main tab, shows the tab bar again and leaves the
        // main fragment's view in place.
        activity.getOnBackPressedDispatcher().onBackPressed();
        host.pump();
        assertEquals(MainActivity.Tabs.TAB_MAIN, activity.getCurrentTab());
        assertEquals(View.VISIBLE, activity.mCommands.getVisibility());
        assertNotNull(activity.mFragmentMain.getView());
    }
}
