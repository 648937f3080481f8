/*
 * Unit tests of the rules in the core VPN code. They cover how daemon state names become
 * ConnectionStatus levels, what the generated daemon config holds, how byte counts and durations
 * are formatted, and how the static VpnStatus keeps the current state, connected IP, byte-count
 * differences and a bounded log. Further tests check that a LogItem keeps its text and time
 * through a Parcel, and that the default profile is the one stored as always-on. The tests call
 * the static methods directly, without the UI; VpnStatus state persists between calls within a
 * test, so their order matters.
 */
package zone.trust.vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import zone.trust.vpn.AppTestBase;
import zone.trust.vpn.R;
import zone.trust.vpn.Storage;
import zone.trust.vpn.VpnProfile;

// The rules under the VPN jobs: state levels, the daemon's config, status bookkeeping, log items, profiles
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest extends AppTestBase {

    @Test
    public void daemonStatesMapToLevels() {
        // Every state before the server has answered maps to the "no reply yet" level; the next
        // loop checks the states after a reply.
        for (String state : new String[]{"CONNECTING", "WAIT", "RECONNECTING", "RESOLVE", "TCP_CONNECT"})
            assertEquals(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, OpenVPNService.getLevel(state));
        for (String state : new String[]{"AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES"})
            assertEquals(ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, OpenVPNService.getLevel(state));
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, OpenVPNService.getLevel("CONNECTED"));
        assertEquals(ConnectionStatus.LEVEL_AUTH_FAILED, OpenVPNService.getLevel("AUTH_FAILED"));
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, OpenVPNService.getLevel("EXITING"));
    }

    @Test
    public void configFollowsTheProfilesProtocolAndPort() {
        Connection connection = new Connection();
        connection.mServerName = "de1.vpn.example";
        connection.mServerPort = "80";
        connection.mUseUdp = true;
        // 4711 is the management port written into the config. Each check wraps the line in
        // newlines, so it must appear as a whole line, and neither as the first nor the last one.
        String config = OpenVPNService.buildConfig(connection, 4711);
        assertTrue(config.contains("\nproto udp\n"));
        assertTrue(config.contains("\nremote de1.vpn.example 80\n"));
        assertTrue(config.contains("\nmanagement 127.0.0.1 4711\n"));
        connection.mUseUdp = false;
        assertTrue(OpenVPNService.buildConfig(connection, 4711).contains("\nproto tcp-client\n"));
    }

    @Test
    public void bytesAndTimesAreHumanReadable() {
        assertEquals("0 B", OpenVPNService.humanReadableByteCount(0, false, null));
        assertEquals("1023 B", OpenVPNService.humanReadableByteCount(1023, false, null));
        // 1536 / 1024 = 1.5, so the byte units step by 1024. 1 << 30 = 1073741824 bytes gives 1.0
        // GB.
        assertEquals("1.5 kB", OpenVPNService.humanReadableByteCount(1536, false, null));
        assertEquals("1.0 GB", OpenVPNService.humanReadableByteCount(1L << 30, false, null));
        // With the bits flag, 1000 bytes become 8000 bits, and 8000 / 1000 = 8.0 kbit/s, so rates
        // step by 1000.
        assertEquals("8.0 kbit/s", OpenVPNService.humanReadableByteCount(1000, true, null));
        // 3,723,000 ms is 3723 s, which is 1 h 2 min 3 s.
        assertEquals("01:02:03", OpenVPNService.humanReadableTime(3_723_000));
    }

    @Test
    public void statusKeepsTheLastStateCountsAndLog() {
        List<String> states = new ArrayList<>();
        VpnStatus.StateListener listener = new VpnStatus.StateListener() {
            public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
                states.add(state + "/" + level);
            }

            public void setConnectedVPN(String uuid) {
            }
        };
        // The state is set before the listener exists, yet states.get(0) holds it: adding a
        // listener replays the current state to it.
        VpnStatus.updateStateString("AUTH", "", 0, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        VpnStatus.addStateListener(listener);
        assertEquals("AUTH/LEVEL_CONNECTING_SERVER_REPLIED", states.get(0));
        assertTrue(VpnStatus.isVPNActive());
        assertFalse(VpnStatus.isVPNConnected());
        VpnStatus.connectedIP = "127.0.0.11";
        VpnStatus.updateStateString("CONNECTED", "SUCCESS", 0, ConnectionStatus.LEVEL_CONNECTED);
        assertTrue(VpnStatus.isVPNConnected());
        assertEquals("127.0.0.11", VpnStatus.connectedIP);
        // An AUTH_FAILED level makes the VPN inactive and clears connectedIP to the empty string.
        VpnStatus.updateStateString("AUTH_FAILED", "", 0, ConnectionStatus.LEVEL_AUTH_FAILED);
        assertFalse(VpnStatus.isVPNActive());
        assertEquals("", VpnStatus.connectedIP);

        long[] last = new long[4];
        VpnStatus.addByteCountListener((in, out, diffIn, diffOut) -> {
            last[0] = in;
            last[1] = out;
            last[2] = diffIn;
            last[3] = diffOut;
        });
        // Totals of 100/50 and then 180/60 give diffIn = 180 - 100 = 80 and diffOut = 60 - 50 =
        // 10.
        VpnStatus.updateByteCount(100, 50);
        VpnStatus.updateByteCount(180, 60);
        assertEquals(180, last[0]);
        assertEquals(80, last[2]);
        assertEquals(10, last[3]);

        for (int i = 0; i < 1100; i++)
            VpnStatus.logInfo("line " + i);
        LogItem[] log = VpnStatus.getlogbuffer();
        assertEquals(1000, log.length);
        assertEquals("line 1099", log[999].getString(host.app));
    }

    @Test
    public void logItemsSurviveAParcel() {
        // The item stores a string resource and its argument, and both are formatted only in
        // getString, also after the parcel round trip.
        LogItem item = new LogItem(LogItem.INFO, R.string.connected_to, "US, New York");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LogItem copy = LogItem.CREATOR.createFromParcel(parcel);
        assertEquals("Connected to US, New York", copy.getString(host.app));
        assertEquals(item.getLogtime(), copy.getLogtime());
        assertEquals(LogItem.INFO, copy.getVerbosityLevel());
    }

    @Test
    public void defaultProfileIsTheAlwaysOnOne() {
        ProfileManager manager = ProfileManager.getInstance(host.app);
        VpnProfile profile = new VpnProfile("Trust.Zone VPN");
        manager.addProfile(profile);
        // Adding a profile does not make it the default; getDefaultProfile finds it only once its
        // UUID is stored under ALWAYS_ON_VPN_PROFILE.
        assertNull(manager.getDefaultProfile());
        new Storage(host.app).set(Storage.ALWAYS_ON_VPN_PROFILE, profile.getUUIDString());
        assertEquals(profile, manager.getDefaultProfile());
    }
}
