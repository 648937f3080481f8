/*
 * On each start command it looks up the profile, stops any earlier daemon, and writes a config
 * that points the daemon's management interface at a loopback socket this service listens on. It
 * then launches the native daemon and starts a thread that accepts that one connection. The thread
 * answers hold and password queries with the profile's credentials and turns state, byte-count and
 * log notifications into VpnStatus calls. A fresh token object in mCurrent marks the latest start,
 * and threads holding an older token stop reporting. Stopping sends SIGINT over the management
 * link when there is one; otherwise it destroys the process.
 */
package zone.trust.vpn.core;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import zone.trust.vpn.R;
import zone.trust.vpn.Storage;
import zone.trust.vpn.VpnProfile;

// Runs the OpenVPN daemon for a profile and turns its management interface into VpnStatus updates
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "zone.trust.vpn.START_SERVICE";
    /**
     * Executable name, looked up in the app's native library folder.
     */
    static final String DAEMON = "libovpnexec.so";

    private volatile Process mProcess;
    /**
     * Writer to the current daemon's management socket. Only the thread holding the current token
     * sets it, and it is cleared by stopVPN or when that thread ends.
     */
    private volatile PrintWriter mManagement;
    // Each start gets a token: lines from a daemon that was replaced are not reported
    private volatile Object mCurrent;

    /**
     * Returned only for bind intents with the START_SERVICE action. stopVPN ignores
     * replaceConnection and returns whether a signal went over the management link.
     */
    private final IBinder mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {
        }

        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return OpenVPNService.this.stopVPN();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction()))
            return mBinder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or an unknown UUID stops here without starting
        // anything.
        VpnProfile profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(VPNLaunchHelper.EXTRA_PROFILE_UUID));
        if (profile == null)
            return START_NOT_STICKY;
        // Any earlier daemon is asked to stop before the new one is set up.
        stopVPN();
        VpnStatus.logInfo(intent.getStringExtra(VPNLaunchHelper.EXTRA_START_REASON));
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", R.string.state_connecting, ConnectionStatus.LEVEL_START);
        ProfileManager.setConnectedVpnProfile(this, profile);

        // The chosen server is copied into the first Connection, which is what buildConfig reads.
        Connection connection = profile.mConnections[0];
        connection.mServerName = profile.mServerName;
        connection.mServerPort = profile.mServerPort;
        connection.mUseUdp = profile.mUseUdp;
        try {
            // Port 0 lets the system pick a free port, with a backlog of 1 and bound to loopback.
            // The chosen port goes into the config so the daemon connects back to this socket.
            ServerSocket management = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            try {
                File config = new File(getCacheDir(), "android.conf");
                try (Writer writer = new FileWriter(config)) {
                    writer.write(buildConfig(connection, management.getLocalPort()));
                }
                File daemon = new File(getApplicationInfo().nativeLibraryDir, DAEMON);
                Object current = new Object();
                // The token is replaced before the daemon starts, so the new thread's messages
                // count as current and any older thread goes quiet.
                mCurrent = current;
                mProcess = new ProcessBuilder(daemon.getPath(), "--config", config.getPath()).inheritIO().start();
                new Thread(() -> manage(management, profile, current), "OpenVPNManagementThread").start();
            } catch (IOException e) {
                // If writing the config or starting the process fails, no thread will own the
                // socket, so it is closed here before the outer handler reports no process.
                management.close();
                throw e;
            }
        } catch (IOException e) {
            VpnStatus.logInfo("Starting the OpenVPN daemon failed: " + e.getMessage());
            VpnStatus.updateStateString("NOPROCESS", "No process running.", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        // Reached only after a profile was found. If the system restarts the service it passes a
        // null intent, which returns at the profile check.
        return START_STICKY;
    }

    static String buildConfig(Connection connection, int managementPort) {
        return "client\n"
                + "dev tun\n"
                + "proto " + (connection.mUseUdp ? "udp" : "tcp-client") + "\n"
                + "remote " + connection.mServerName + " " + connection.mServerPort + "\n"
                + "connect-retry 2\n"
                + "auth-user-pass\n"
                + "management 127.0.0.1 " + managementPort + "\n"
                + "management-client\n"
                + "management-hold\n"
                + "management-query-passwords\n";
    }

    /**
     * Owns the server socket and closes it on exit. It waits up to 10 seconds for the daemon to
     * connect, and a timeout lands in the IOException branch.
     */
    private void manage(ServerSocket server, VpnProfile profile, Object current) {
        try (ServerSocket ignored = server) {
            server.setSoTimeout(10000);
            try (Socket socket = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"))) {
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                if (mCurrent == current)
                    mManagement = out;
                // Requests byte counts every 2 seconds and has state and log notifications pushed
                // as they happen.
                out.println("bytecount 2");
                out.println("state on");
                out.println("log on");
                for (String line; (line = in.readLine()) != null; )
                    if (mCurrent == current)
                        processLine(line, profile, out);
            }
        } catch (IOException e) {
            VpnStatus.logInfo("Management interface: " + e.getMessage());
        }
        // Only the thread of the latest start clears the writer and reports no process, so a
        // replaced daemon ending late cannot overwrite the new connection's state.
        if (mCurrent == current) {
            mManagement = null;
            VpnStatus.updateStateString("NOPROCESS", "No process running.", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    /**
     * Notifications look like ">NAME:argument"; anything not starting with ">" is ignored. The
     * name is the text between ">" and the first colon.
     */
    private void processLine(String line, VpnProfile profile, PrintWriter out) {
        if (!line.startsWith(">"))
            return;
        int colon = line.indexOf(':');
        String command = line.substring(1, colon), argument = line.substring(colon + 1);
        switch (command) {
            case "HOLD":
                // Releasing the hold lets the daemon begin connecting.
                out.println("hold release");
                break;
            case "PASSWORD":
                // A verification failure is reported as an authentication failure. A "Need 'Auth'"
                // query is answered with the profile's username and password, each quoted and
                // escaped.
                if (argument.startsWith("Verification Failed")) {
                    VpnStatus.updateStateString("AUTH_FAILED", argument, 0, ConnectionStatus.LEVEL_AUTH_FAILED);
                } else if (argument.startsWith("Need 'Auth'")) {
                    out.println("username \"Auth\" " + escape(profile.mUsername));
                    out.println("password \"Auth\" " + escape(profile.mPassword));
                }
                break;
            case "STATE":
                // A limit of -1 keeps trailing empty fields, so the field indexes stay fixed.
                processState(argument.split(",", -1));
                break;
            case "BYTECOUNT":
                String[] counts = argument.split(",");
                // The daemon sends cumulative totals in and out; VpnStatus works out the
                // differences.
                VpnStatus.updateByteCount(Long.parseLong(counts[0]), Long.parseLong(counts[1]));
                break;
            case "LOG":
                // LOG arguments are time, flags and message. A limit of 3 keeps commas inside the
                // message. A D flag maps to verbose, anything else to info.
                String[] log = argument.split(",", 3);
                VpnStatus.newLogItem(new LogItem(log[1].contains("D") ? LogItem.VERBOSE : LogItem.INFO, log[2]));
                break;
            default:
        }
    }

    // STATE fields: time, name, description, local tunnel address, remote address, remote port
    private void processState(String[] state) {
        String name = state[1];
        // The remote address is set before the state update; updateStateString keeps it only at
        // the connected level. The connection start time is saved here too.
        if (name.equals("CONNECTED")) {
            VpnStatus.connectedIP = state[4];
            new Storage(this).set(Storage.CONNECTION_TIME, System.currentTimeMillis());
        }
        VpnStatus.updateStateString(name, state[2], 0, getLevel(name));
    }

    /**
     * Maps daemon state names to levels. For example, "RESOLVE" means no server reply yet,
     * "ASSIGN_IP" means the server replied, and any unlisted name such as "EXITING" means not
     * connected.
     */
    static ConnectionStatus getLevel(String state) {
        switch (state) {
            case "CONNECTING":
            case "WAIT":
            case "RECONNECTING":
            case "RESOLVE":
            case "TCP_CONNECT":
                return ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
            case "AUTH":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
            case "AUTH_PENDING":
                return ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
            case "CONNECTED":
                return ConnectionStatus.LEVEL_CONNECTED;
            case "AUTH_FAILED":
                return ConnectionStatus.LEVEL_AUTH_FAILED;
            default:
                return ConnectionStatus.LEVEL_NOTCONNECTED;
        }
    }

    /**
     * Wraps the value in double quotes after doubling backslashes and then escaping quotes, so
     * a\"b becomes "a\\\"b". Backslashes go first; the other order would double the backslashes
     * just added before quotes.
     */
    private static String escape(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Takes and clears the writer first, so a second call does not signal again. With a management
     * link it sends SIGINT and returns true; otherwise it destroys a still running process and
     * returns false.
     */
    private boolean stopVPN() {
        PrintWriter management = mManagement;
        mManagement = null;
        if (management != null) {
            management.println("signal SIGINT");
            return true;
        }
        if (mProcess != null && mProcess.isAlive())
            mProcess.destroy();
        return false;
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }

    /**
     * For speeds the value is multiplied by 8 and scaled by 1000: 1500 B/s gives 12000 bits,
     * exponent 1, "12.0 kbit/s". Sizes scale by 1024: 1536 gives "1.5 kB". The decimal separator
     * follows the default locale.
     */
    public static String humanReadableByteCount(long bytes, boolean speed, Resources res) {
        if (speed)
            bytes = bytes * 8;
        int unit = speed ? 1000 : 1024;
        if (bytes < unit)
            return bytes + (speed ? " bit/s" : " B");
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = "kMGTPE".charAt(exp - 1) + "";
        return String.format(Locale.getDefault(), "%.1f %s%s", bytes / Math.pow(unit, exp), prefix, speed ? "bit/s" : "B");
    }

    /**
     * Example: 3725000 ms is 3725 s, giving "01:02:05". Hours do not wrap at 24.
     */
    public static String humanReadableTime(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
