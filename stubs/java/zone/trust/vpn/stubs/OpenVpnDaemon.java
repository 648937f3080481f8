// Stand-in for the OpenVPN daemon, the native binary that OpenVPNService runs. It reads the config
// the service wrote, connects back to the service's management interface (HOLD, PASSWORD, STATE,
// BYTECOUNT and LOG lines; "hold release", username/password, "signal SIGINT"), and really connects
// to the remote host and port over TCP or UDP, where the VPN server stand-in checks the credentials.
// No tun device is made: the tunnel carries only its own pings.
package zone.trust.vpn.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class OpenVpnDaemon {
    private static final int REPLY_TIMEOUT = 3000;

    private final Map<String, String> config = new HashMap<>();
    private final CountDownLatch holdReleased = new CountDownLatch(1);
    private final CountDownLatch credentials = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private PrintWriter management;
    private volatile String username, password;
    private volatile int bytecountInterval = 2;
    private Link link;
    private long bytesIn, bytesOut;

    // One tunnel connection to the VPN server, over TCP or UDP
    interface Link {
        void send(String line) throws IOException;

        String receive() throws IOException;

        void close();
    }

    public static void main(String[] args) throws Exception {
        OpenVpnDaemon daemon = new OpenVpnDaemon();
        // The second argument is taken as the config file whatever the first one is, and all other
        // arguments are ignored; OpenVPN parses every argument as an option.
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            String[] parts = line.trim().split("\\s+", 2);
            daemon.config.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        daemon.run();
        System.exit(0);
    }

    private void run() throws Exception {
        String[] address = config.get("management").split(" ");
        try (Socket socket = new Socket(address[0], Integer.parseInt(address[1]))) {
            management = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader commands = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            new Thread(() -> readCommands(commands)).start();
            send(">INFO:OpenVPN Management Interface Version 5 -- type 'help' for more info");
            if (config.containsKey("management-hold")) {
                send(">HOLD:Waiting for hold release:0");
                holdReleased.await();
            }
            send(">PASSWORD:Need 'Auth' username/password");
            credentials.await();
            while (stopped.getCount() > 0)
                connect();
            state("EXITING", "SIGINT", "", "", "");
        }
    }

    private void connect() throws InterruptedException {
        String[] remote = config.get("remote").split(" ");
        boolean udp = config.get("proto").startsWith("udp");
        int retry = Integer.parseInt(config.getOrDefault("connect-retry", "5"));
        try {
            state("RESOLVE", "", "", "", "");
            InetAddress host = InetAddress.getByName(remote[0]);
            int port = Integer.parseInt(remote[1]);
            if (!udp)
                state("TCP_CONNECT", "", "", "", "");
            link = udp ? udpLink(host, port) : tcpLink(host, port);
            state("WAIT", "", "", "", "");
            link.send("AUTH " + username + " " + password);
            String reply = link.receive();
            state("AUTH", "", "", "", "");
            // After AUTH_FAILED this stub waits until it is signalled, whereas OpenVPN with its
            // default auth-retry none exits on its own.
            if ("AUTH_FAILED".equals(reply)) {
                log("AUTH: Received control message: AUTH_FAILED");
                send(">PASSWORD:Verification Failed: 'Auth'");
                stopped.await();
                return;
            }
            String tunnel = reply.substring(3);
            state("GET_CONFIG", "", "", "", "");
            state("ASSIGN_IP", "", tunnel, "", "");
            state("ADD_ROUTES", "", "", "", "");
            state("CONNECTED", "SUCCESS", tunnel, host.getHostAddress(), remote[1]);
            for (int ping = 0; !stopped.await(bytecountInterval, TimeUnit.SECONDS); ping++) {
                link.send("PING " + ping);
                link.receive();
                send(">BYTECOUNT:" + bytesIn + "," + bytesOut);
            }
            link.send("EXIT");
        } catch (IOException | RuntimeException e) {
            log((udp ? "UDP" : "TCP") + ": connect to " + remote[0] + ":" + remote[1] + " failed: " + e);
            if (stopped.getCount() > 0)
                state("RECONNECTING", "connection-failed", "", "", "");
            stopped.await(retry, TimeUnit.SECONDS);
        } finally {
            if (link != null)
                link.close();
        }
    }

    private Link tcpLink(InetAddress host, int port) throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), REPLY_TIMEOUT);
        socket.setSoTimeout(REPLY_TIMEOUT);
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        return new Link() {
            public void send(String line) {
                out.println(line);
                bytesOut += line.length() + 1;
            }

            public String receive() throws IOException {
                String line = in.readLine();
                if (line == null)
                    throw new IOException("connection closed by the server");
                bytesIn += line.length() + 1;
                return line;
            }

            public void close() {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        };
    }

    private Link udpLink(InetAddress host, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        socket.connect(host, port);
        socket.setSoTimeout(REPLY_TIMEOUT);
        return new Link() {
            public void send(String line) throws IOException {
                byte[] data = line.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length));
                bytesOut += data.length;
            }

            public String receive() throws IOException {
                DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
                socket.receive(packet);
                bytesIn += packet.getLength();
                return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            }

            public void close() {
                socket.close();
            }
        };
    }

    private void readCommands(BufferedReader commands) {
        try {
            for (String line; (line = commands.readLine()) != null; ) {
                String[] parts = line.split(" ", 3);
                if (line.equals("hold release")) {
                    holdReleased.countDown();
                } else if (parts[0].equals("username")) {
                    username = unquote(parts[2]);
                } else if (parts[0].equals("password")) {
                    password = unquote(parts[2]);
                    credentials.countDown();
                } else if (parts[0].equals("bytecount")) {
                    // A count of 0 gives a one-second interval here, while OpenVPN's management
                    // interface takes 0 to switch the byte-count reports off.
                    bytecountInterval = Math.max(1, Integer.parseInt(parts[1]));
                } else if (parts[0].equals("signal")) {
                    // Any signal ends the daemon here and gets no SUCCESS reply, while OpenVPN
                    // answers the command and treats SIGHUP and SIGUSR1 as restarts, not as an
                    // exit.
                    break;
                }
                send("SUCCESS: " + parts[0]);
            }
        } catch (IOException ignored) {
        }
        stopped.countDown();
        holdReleased.countDown();
        credentials.countDown();
    }

    private static String unquote(String value) {
        if (!value.startsWith("\""))
            return value;
        return value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
    }

    private synchronized void send(String line) {
        management.println(line);
    }

    private void state(String name, String description, String local, String remote, String port) {
        send(">STATE:" + System.currentTimeMillis() / 1000 + "," + name + "," + description + "," + local + "," + remote + "," + port + ",,");
    }

    private void log(String message) {
        send(">LOG:" + System.currentTimeMillis() / 1000 + ",I," + message);
    }
}
