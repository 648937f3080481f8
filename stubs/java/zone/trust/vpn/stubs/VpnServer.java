// Stand-in for the Trust.Zone VPN servers: listens over TCP and UDP on this machine's loopback
// address of each domain in the server list (as stubs/hosts maps them), checks the VPN
// credentials that the account stand-in issued, answers a tunnel address and echoes pings.
// Line protocol: "AUTH user password" -> "OK 10.8.0.n" or "AUTH_FAILED"; "PING x" -> "PONG x"; "EXIT".
package zone.trust.vpn.stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class VpnServer {
    private final AccountServer accounts;
    private final List<Closeable> sockets = new ArrayList<>();
    private final AtomicInteger nextTunnel = new AtomicInteger(2);
    private volatile String activeAddress;

    public VpnServer(AccountServer accounts, File stubs, int port) throws IOException {
        this.accounts = accounts;
        accounts.vpn = this;
        Map<String, String> hosts = new HashMap<>();
        for (String line : Files.readAllLines(new File(stubs, "hosts").toPath())) {
            String[] parts = line.trim().split("\\s+");
            hosts.put(parts[1], parts[0]);
        }
        Set<String> bound = new HashSet<>();
        for (String line : Files.readAllLines(new File(stubs, "servers.txt").toPath())) {
            String address = hosts.get(line.split("\\|")[3]);
            if (address == null || !bound.add(address))
                continue;
            ServerSocket tcp = new ServerSocket(port, 50, InetAddress.getByName(address));
            DatagramSocket udp = new DatagramSocket(new InetSocketAddress(address, port));
            sockets.add(tcp);
            sockets.add(udp);
            new Thread(() -> acceptTcp(tcp, address), "vpn-tcp-" + address).start();
            new Thread(() -> serveUdp(udp, address), "vpn-udp-" + address).start();
        }
    }

    // The server address of the tunnel that is up now, or null
    public String activeAddress() {
        return activeAddress;
    }

    public void stop() {
        for (Closeable socket : sockets)
            try {
                socket.close();
            } catch (IOException ignored) {
            }
    }

    private String answer(String line, String address, boolean authenticated) {
        String[] parts = line.split(" ", 3);
        if (parts[0].equals("AUTH") && parts.length == 3) {
            if (!accounts.acceptsVpnUser(parts[1], parts[2]))
                return "AUTH_FAILED";
            activeAddress = address;
            return "OK 10.8.0." + nextTunnel.getAndIncrement();
        }
        if (parts[0].equals("PING") && authenticated)
            return "PONG" + line.substring(4);
        return null;
    }

    private void acceptTcp(ServerSocket server, String address) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serveTcp(socket, address)).start();
            } catch (IOException ignored) {
            }
        }
    }

    private void serveTcp(Socket socket, String address) {
        boolean authenticated = false;
        try (Socket s = socket; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            for (String line; (line = in.readLine()) != null && !line.equals("EXIT"); ) {
                String reply = answer(line, address, authenticated);
                if (reply == null)
                    break;
                authenticated = authenticated || reply.startsWith("OK");
                out.println(reply);
            }
        } catch (IOException ignored) {
        }
        if (authenticated && address.equals(activeAddress))
            activeAddress = null;
    }

    private void serveUdp(DatagramSocket socket, String address) {
        byte[] buffer = new byte[2048];
        Set<SocketAddress> sessions = new HashSet<>();
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                SocketAddress peer = packet.getSocketAddress();
                if (line.equals("EXIT")) {
                    if (sessions.remove(peer) && address.equals(activeAddress))
                        activeAddress = null;
                    continue;
                }
                String reply = answer(line, address, sessions.contains(peer));
                if (reply == null)
                    continue;
                if (reply.startsWith("OK"))
                    sessions.add(peer);
                byte[] data = reply.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, peer));
            } catch (IOException ignored) {
            }
        }
    }
}
