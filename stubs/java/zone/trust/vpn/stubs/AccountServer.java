// Stand-in for the Trust.Zone account API server (sign-in, registration, server list), the
// IP-geo services and the news image host. Accounts live in memory; a new account has no
// subscription, and only a test's own call to subscribe() gives it one.
package zone.trust.vpn.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {
    static class Account {
        final String password;
        final String vpnUser;
        final String vpnPassword;
        LocalDate expire;
        long downloadLimit;

        Account(String password, String vpnUser) {
            this.password = password;
            this.vpnUser = vpnUser;
            this.vpnPassword = UUID.randomUUID().toString().substring(0, 12);
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final File stubs;
    private final HttpServer server;
    volatile VpnServer vpn;
    // The news note the server list carries; empty: no news
    public volatile String note = "";

    public AccountServer(File stubs) throws IOException {
        this.stubs = stubs;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", this::login);
        server.createContext("/register", this::register);
        server.createContext("/servers", this::servers);
        server.createContext("/ip_geo", this::ipGeo);
        server.createContext("/images/", this::image);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // The only way to give an account a subscription: a test's own call
    public void subscribe(String email, LocalDate expire, long downloadLimit) {
        Account account = accounts.get(email);
        account.expire = expire;
        account.downloadLimit = downloadLimit;
    }

    // The VPN servers accept the credentials of an account whose subscription runs
    boolean acceptsVpnUser(String user, String password) {
        Account account = byVpnUser(user);
        return account != null && account.vpnPassword.equals(password)
                && account.expire != null && !account.expire.isBefore(LocalDate.now());
    }

    private Account byVpnUser(String user) {
        for (Account account : accounts.values())
            if (account.vpnUser.equals(user))
                return account;
        return null;
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        Account account = accounts.get(form.get("email"));
        if (account == null || !account.password.equals(form.get("password")))
            answer(exchange, "{\"error\":\"Wrong e-mail or password\"}");
        else
            answer(exchange, "{\"username\":" + quote(account.vpnUser) + ",\"password\":" + quote(account.vpnPassword) + "}");
    }

    // False when the e-mail is taken
    public synchronized boolean register(String email, String password) {
        return accounts.putIfAbsent(email, new Account(password, "tz" + (accounts.size() + 1))) == null;
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        answer(exchange, register(form.get("email"), form.get("password")) ? "{\"error\":\"\"}" : "{\"error\":\"This e-mail is already registered\"}");
    }

    private void servers(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        Account account = byVpnUser(form.get("username"));
        if (account == null || !account.vpnPassword.equals(form.get("password"))) {
            answer(exchange, "{\"error\":\"Unknown user\",\"isdeleted\":1}");
        } else if (account.expire == null) {
            answer(exchange, "{\"error\":\"\",\"isexpired\":0,\"isdeleted\":0}");
        } else if (account.expire.isBefore(LocalDate.now())) {
            answer(exchange, "{\"error\":\"\",\"isexpired\":1,\"isdeleted\":0}");
        } else {
            String list = new String(Files.readAllBytes(new File(stubs, "servers.txt").toPath()), StandardCharsets.UTF_8);
            answer(exchange, "{\"error\":\"\",\"servers\":" + quote(list) + ",\"note\":" + quote(note) + ",\"expire\":" + quote(account.expire.toString())
                    + ",\"download\":0,\"download_limit\":" + account.downloadLimit + ",\"upload\":0,\"upload_limit\":0,\"isexpired\":0,\"isdeleted\":0}");
        }
    }

    // The address the internet would see: the VPN server's while a tunnel is up, else the caller's
    private void ipGeo(HttpExchange exchange) throws IOException {
        String ip = vpn != null && vpn.activeAddress() != null ? vpn.activeAddress() : exchange.getRemoteAddress().getAddress().getHostAddress();
        String country = "";
        for (String line : Files.readAllLines(new File(stubs, "geo.txt").toPath()))
            if (line.startsWith(ip + "|"))
                country = line.substring(ip.length() + 1);
        answer(exchange, ip + "|" + country);
    }

    private void image(HttpExchange exchange) throws IOException {
        byte[] body = Files.readAllBytes(new File(stubs, "news.gif").toPath());
        exchange.getResponseHeaders().set("Content-Type", "image/gif");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
