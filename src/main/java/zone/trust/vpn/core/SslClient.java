/*
 * Each public call posts a form to the API address saved in Storage, or the default, and blocks
 * until the answer arrives. The result goes out as a broadcast limited to this app's package,
 * using the LoginSSL, RegistrationSSL or ServersSSL action. Network and JSON failures are not
 * thrown; they become the broadcast's error extra. A successful sign-in stores the returned
 * username and password, which UpdateServers then sends. Because the calls block on the network,
 * Android requires them to run off the main thread.
 */
package zone.trust.vpn.core;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import zone.trust.vpn.Storage;

// The account API client: sign-in, registration and the server list, answered by app-only broadcasts
public class SslClient {
    /**
     * Storage key under which a different API base address can be saved.
     */
    public static final String API_ADDRESS = "apiAddress";
    public static final String DEFAULT_API_ADDRESS = "https://api.vpn-provider.example";

    private final Context context;
    private String language;
    private String username = "";
    private String password = "";

    /**
     * The language is sent as the lang field of every request.
     */
    public SslClient(String language, Context context) {
        this.language = language;
        this.context = context.getApplicationContext();
    }

    public void setUser(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The username and password extras are null when the answer lacks them, and error is "" when
     * absent. If a username comes without a password, getString throws and the catch overwrites
     * error with the JSON message.
     */
    public void Login(String email, String password) {
        Intent intent = new Intent("zone.trust.vpn.LoginSSL");
        try {
            JSONObject answer = post("/login", "email", email, "password", password);
            intent.putExtra("username", answer.optString("username", null));
            intent.putExtra("password", answer.optString("password", null));
            intent.putExtra("error", answer.optString("error"));
            if (answer.has("username"))
                setUser(answer.getString("username"), answer.getString("password"));
        } catch (IOException | JSONException e) {
            // error carries only the exception message, which can be null; log_error adds the
            // exception type for logging.
            intent.putExtra("error", e.getMessage());
            intent.putExtra("log_error", e.toString());
        }
        send(intent);
    }

    public void Registration(String email, String password) {
        Intent intent = new Intent("zone.trust.vpn.RegistrationSSL");
        try {
            // Only the error field is passed on; an empty string means the server reported none.
            intent.putExtra("error", post("/register", "email", email, "password", password).optString("error"));
        } catch (IOException | JSONException e) {
            intent.putExtra("error", e.getMessage());
        }
        send(intent);
    }

    public void UpdateServers() {
        Intent intent = new Intent("zone.trust.vpn.ServersSSL");
        try {
            JSONObject answer = post("/servers", "username", username, "password", password);
            intent.putExtra("error", answer.optString("error"));
            // Plan details are included only alongside a servers list. Missing numbers become 0
            // and missing text becomes "".
            if (answer.has("servers")) {
                intent.putExtra("servers", answer.getString("servers"));
                intent.putExtra("note", answer.optString("note"));
                intent.putExtra("expire", answer.optString("expire"));
                intent.putExtra("download", answer.optLong("download"));
                intent.putExtra("download_limit", answer.optLong("download_limit"));
                intent.putExtra("upload", answer.optLong("upload"));
                intent.putExtra("upload_limit", answer.optLong("upload_limit"));
            }
            // isexpired and isdeleted are added only when present, so receivers need a default for
            // their absence.
            if (answer.has("isexpired"))
                intent.putExtra("isexpired", answer.getInt("isexpired"));
            if (answer.has("isdeleted"))
                intent.putExtra("isdeleted", answer.getInt("isdeleted"));
        } catch (IOException | JSONException e) {
            intent.putExtra("error", e.getMessage());
            intent.putExtra("log_error", e.toString());
        }
        send(intent);
    }

    // Form fields go as name, value pairs; the answer is a JSON object, errors included
    private JSONObject post(String path, String... fields) throws IOException, JSONException {
        // Builds a body like lang=en&email=a%40b.c&password=p. Only values are URL-encoded, names
        // are used as given, and fields must hold an even count.
        StringBuilder body = new StringBuilder("lang=" + URLEncoder.encode(language, "UTF-8"));
        for (int i = 0; i < fields.length; i += 2)
            body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        String address = new Storage(context).getString(API_ADDRESS, DEFAULT_API_ADDRESS);
        HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Status 400 and above reads the error stream, so a JSON error body still reaches the
            // caller. A missing stream becomes an IOException carrying the code.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null)
                throw new IOException("HTTP " + code);
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                for (int n; (n = stream.read(buffer)) != -1; )
                    answer.write(buffer, 0, n);
            }
        } finally {
            // Runs whether or not the exchange succeeded, releasing the connection.
            connection.disconnect();
        }
        // A body that is not a JSON object, such as an HTML error page, throws JSONException,
        // which each caller turns into the error extra.
        return new JSONObject(answer.toString("UTF-8"));
    }

    private void send(Intent intent) {
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
