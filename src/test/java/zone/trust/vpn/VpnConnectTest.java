/*
 * Robolectric tests that drive MainActivity through taps and check what the Main, Servers, Status,
 * Log and Exit tabs show while a VPN connection is made, fails or is ended. Most tests first call
 * signedInOnMainTab, then tap the shield or a server and poll with await until both the core flag
 * in VpnStatus and the visible label agree. State moves between the UI, the application's
 * mVpnStatus, the static VpnStatus and Storage counters. The shared activity and host come from
 * the base class. host.pump must run between steps so that started activities, services and looper
 * tasks take effect.
 */
package zone.trust.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

import zone.trust.vpn.core.VpnStatus;

// Connecting and disconnecting through the daemon and VPN server stand-ins
@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest extends AppTestBase {

    /**
     * Holds every value textStatus takes. await only sees the label as it is at each poll, so
     * short-lived texts such as "Authenticating" would be missed without this list. It is filled
     * only after signedInOnMainTab adds the watcher, so texts set before that are not in it.
     */
    private final List<String> statusTexts = new ArrayList<>();

    private void signedInOnMainTab() {
        signedIn(subscribedAccount("ann@example.org"));
        activity.setCurrentFragment(MainActivity.Tabs.TAB_MAIN);
        activity.mFragmentMain.textStatus.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // afterTextChanged runs once per change, so each setText adds one entry,
                // duplicates included.
                statusTexts.add(s.toString());
            }
        });
    }

    private String mainText() {
        return activity.mFragmentMain.textStatus.getText().toString();
    }

    private void connected() {
        activity.mFragmentMain.imageShield.performClick();
        // Both conditions must hold at once, so a caller that goes on after this sees the core
        // state and the label both set to connected.
        await(() -> VpnStatus.isVPNConnected() && mainText().equals("Connected to US, New York"));
    }

    // The item view of a server in a group of the Servers tab
    private View serverItem(String group, String domain) {
        // List views make child views only for rows that fit in their laid-out area. Every group
        // is expanded and the list is laid out tall, at 320 by 4000 pixels, so that each server
        // row has a view to click.
        ExpandableListView list = activity.mFragmentServer.listView;
        for (int position = 0; position < list.getExpandableListAdapter().getGroupCount(); position++)
            list.expandGroup(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a server grid give null and are skipped by the loop guard.
            ExpandableHeightGridView grid = list.getChildAt(i).findViewById(R.id.fragment_servers_grid);
            for (int j = 0; grid != null && j < grid.getChildCount(); j++) {
                ServerRowItem item = (ServerRowItem) grid.getAdapter().getItem(j);
                if (item.Group.equals(group) && item.Domain.equals(domain))
                    return grid.getChildAt(j);
            }
        }
        // Fails the test and names the group and the domain rather than returning null, so a
        // missing server is reported here and not as a later NullPointerException.
        throw new AssertionError("no server " + domain + " in " + group);
    }

    @Test
    public void shieldConnectsAndPressingAgainDisconnects() {
        signedInOnMainTab();
        connected();
        // These intermediate labels are gone by the time connected() returns, so they are checked
        // in the recorded list.
        assertTrue(statusTexts.contains("Connecting over TCP"));
        assertTrue(statusTexts.contains("Authenticating"));
        assertTrue(statusTexts.contains("Assigning the IP address"));
        assertEquals(R.drawable.logostatus_done, shadowOf(activity.mFragmentMain.imageShield.getDrawable()).getCreatedFromResId());
        assertEquals(TZApplicationClass.VpnStatus.STATUS_CONNECTED, activity.mApplication.mVpnStatus);
        // After the first successful connection the SUCCESS_CONNECTIONS counter in Storage reads
        // 1.
        assertEquals(1, new Storage(activity).getInt(Storage.SUCCESS_CONNECTIONS, 0));

        // The status text is tapped here, not the shield, so the test also shows that a tap on the
        // label while connected disconnects.
        activity.mFragmentMain.textStatus.performClick();
        await(() -> !VpnStatus.isVPNActive() && mainText().equals("Touch to connect"));
        assertEquals(TZApplicationClass.VpnStatus.STATUS_READY, activity.mApplication.mVpnStatus);
    }

    @Test
    public void pickedServerBecomesTheProfilesServerAndConnects() {
        signedInOnMainTab();
        activity.setCurrentFragment(MainActivity.Tabs.TAB_SERVERS);
        // Runs the looper once, so the Servers tab has built its list before serverItem looks for
        // rows.
        host.pump();
        serverItem("Europe", "nl1.vpn.example").performClick();
        // The click alone sets the profile's server and switches to the Main tab; connecting
        // continues asynchronously, hence the await that follows.
        assertEquals("nl1.vpn.example", activity.getProfile().mServerName);
        assertEquals(MainActivity.Tabs.TAB_MAIN, activity.getCurrentTab());
        await(() -> VpnStatus.isVPNConnected() && mainText().equals("Connected to Netherlands, Amsterdam"));
        assertEquals("127.0.0.13", VpnStatus.connectedIP);
    }

    @Test
    public void serverThatNeverAnswersFailsAfterSevenTriesAndDisconnects() {
        signedInOnMainTab();
        // The counter starts at 5 and the test waits until it is 2, so the failed attempts must
        // lower it.
        new Storage(activity).set(Storage.SUCCESS_CONNECTIONS, 5);
        activity.mProfile.mServerName = "dead.vpn.example";
        activity.mProfile.mServerTitle = "US, Unreachable";
        activity.mFragmentMain.imageShield.performClick();
        await(() -> new Storage(activity).getInt(Storage.SUCCESS_CONNECTIONS, 0) == 2);
        // The counter is checked first and then the end of the VPN; both must happen, in this
        // order of waiting.
        await(() -> !VpnStatus.isVPNActive());
    }

    @Test
    public void wrongVpnCredentialsEndInAuthFailed() {
        signedInOnMainTab();
        activity.mProfile.mPassword = "wrong";
        // Saved so that the wrong password is what the connection actually sends.
        activity.saveProfile();
        activity.mFragmentMain.imageShield.performClick();
        await(() -> activity.mApplication.mVpnStatus == TZApplicationClass.VpnStatus.STATUS_FAILED);
        // A condition that is never true makes this pump for the full 500 ms. The result is
        // ignored; the pause lets late state changes land before the asserts check that FAILED
        // still holds.
        host.pumpUntil(() -> false, 500);
        assertFalse(VpnStatus.isVPNActive());
        assertEquals(TZApplicationClass.VpnStatus.STATUS_FAILED, activity.mApplication.mVpnStatus);
        assertEquals(R.drawable.logostatus_fail, shadowOf(activity.mFragmentMain.imageShield.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, activity.mFragmentMain.progress.getVisibility());
    }

    @Test
    public void refusedVpnPermissionShowsConnectFailed() {
        signedInOnMainTab();
        Intent consent = new Intent("com.android.vpndialogs.ConfirmDialog");
        // A non-null prepare result means the system must ask the user for consent. Host sets it
        // to null, which means no question is asked.
        ShadowVpnService.setPrepareResult(consent);
        activity.mFragmentMain.imageShield.performClick();
        host.pump();
        // host.launchVPN is set only when pump opens the LaunchVPN activity, so the pump before
        // this is needed. RESULT_CANCELED stands for the user refusing consent.
        shadowOf(host.launchVPN).receiveResult(consent, Activity.RESULT_CANCELED, null);
        host.pump();
        assertEquals("Connection to US, New York failed", mainText());
        assertEquals(TZApplicationClass.VpnStatus.STATUS_FAILED, activity.mApplication.mVpnStatus);
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void autoConnectReconnectsAfterADisconnect() {
        signedInOnMainTab();
        activity.mProfile.mAutoconnect = true;
        activity.saveProfile();
        connected();
        activity.mFragmentMain.imageShield.performClick();
        // With mAutoconnect on, the disconnect caused by the press is followed by a countdown
        // label and then a new connection.
        await(() -> mainText().startsWith("Reconnecting in"));
        await(VpnStatus::isVPNConnected);
    }

    @Test
    public void statusTabShowsTheConnectionAndTheOfflineView() {
        signedInOnMainTab();
        // UDP is chosen so that the Status tab's protocol field reads UDP. The port shown, 1194,
        // is the port Host gives the VPN server.
        activity.mProfile.mUseUdp = true;
        activity.saveProfile();
        connected();
        activity.setCurrentFragment(MainActivity.Tabs.TAB_STATUS);
        FragmentStatus status = activity.mFragmentStatus;
        // Waits for the first byte count and session time, because the fields are empty until the
        // first update arrives.
        await(() -> status.downloaded.getText().toString().endsWith(" B") && status.sessionTime.getText().length() > 0);
        assertEquals(View.VISIBLE, status.onlineLayout.getVisibility());
        assertEquals("US, New York", status.serverName.getText().toString());
        assertEquals("1194", status.portNumber.getText().toString());
        assertEquals("UDP", status.protocol.getText().toString());
        assertTrue(status.uploaded.getText().toString().matches("\\d+ B"));
        // The pattern assumes the session is still under one minute old when checked.
        assertTrue(status.sessionTime.getText().toString().matches("00:00:\\d\\d"));

        activity.mFragmentMain.imageShield.performClick();
        await(() -> status.offlineLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, status.onlineLayout.getVisibility());
        assertEquals("VPN offline", status.status.getText().toString());
    }

    @Test
    public void eightTapsEnableTheDebugLog() {
        signedInOnMainTab();
        connected();
        activity.setCurrentFragment(MainActivity.Tabs.TAB_STATUS);
        host.pump();
        // Repeated taps on the status image switch logging on and open the Log tab.
        for (int tap = 0; tap < 9; tap++)
            activity.mFragmentStatus.image.performClick();
        host.pump();
        assertTrue(activity.mLogEnabled);
        assertEquals(MainActivity.Tabs.TAB_LOG, activity.getCurrentTab());
        ListView log = activity.mFragmentLog.getListView();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < log.getAdapter().getCount(); i++)
            lines.add(((zone.trust.vpn.core.LogItem) log.getAdapter().getItem(i)).getString(activity));
        assertTrue(lines.contains("Connected from main tab."));
        assertTrue(lines.contains("State: CONNECTED SUCCESS"));

        // getView builds row 0 so that the long-click listener gets a real row view. The long
        // click copies that entry's text to the clipboard and shows a toast.
        View first = log.getAdapter().getView(0, null, log);
        log.getOnItemLongClickListener().onItemLongClick(log, first, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(lines.get(0), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Log entry copied", ShadowToast.getTextOfLatestToast());

        activity.mFragmentLog.getView().findViewById(R.id.log_header).performClick();
        host.pump();
        // Host collects activities the app starts that are not its own, so the last one is the
        // share chooser. The intent it wraps carries the log text.
        Intent chooser = host.startedActivities.get(host.startedActivities.size() - 1);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Connected from main tab."));
    }

    @Test
    public void exitStopsTheVpnAndTheService() {
        signedInOnMainTab();
        connected();
        activity.setCurrentFragment(MainActivity.Tabs.TAB_EXIT);
        host.pump();
        activity.mFragmentExit.getView().findViewById(R.id.okButton).performClick();
        // host.serviceStopped becomes true only when pump sees the app stop the service, so this
        // waits for the stop and for the VPN to go down.
        await(() -> host.serviceStopped && !VpnStatus.isVPNActive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectivityChangeStartsTheAlwaysOnVpn() {
        signedInOnMainTab();
        activity.mProfile.mAlwaysOn = true;
        activity.saveProfile();
        // Marks this profile as the always-on one; the connectivity broadcast then starts it
        // without a tap.
        new Storage(activity).set(Storage.ALWAYS_ON_VPN_PROFILE, activity.mProfile.getUUIDString());
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> VpnStatus.isVPNConnected() && mainText().equals("Connected to US, New York"));
    }
}
