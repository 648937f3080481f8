// Stand-in for the parts of Android that Robolectric leaves to the caller: it runs the main looper,
// opens the activities and runs the services that the app starts, binds OpenVPNService, installs
// the OpenVPN daemon stand-in where the app looks for its native binary, and brings up the
// account and VPN server stand-ins. The app's fixed https URLs (IP-geo, news image) are routed to
// the account stand-in on this machine; the account API address is the app's own setting.
package zone.trust.vpn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import zone.trust.vpn.LaunchVPN;
import zone.trust.vpn.Storage;
import zone.trust.vpn.core.OpenVPNService;
import zone.trust.vpn.core.SslClient;

public class Host {
    public static final File STUBS = new File(System.getProperty("user.dir"), "stubs");

    public final Application app;
    public final AccountServer accounts;
    public final VpnServer vpn;
    public final OpenVPNService service;
    // Activities the app started that are not its own (browser, settings, chooser)
    public final List<Intent> startedActivities = new ArrayList<>();
    public boolean serviceStopped = false;
    public LaunchVPN launchVPN;

    public Host(Application app) throws IOException {
        this.app = app;
        accounts = new AccountServer(STUBS);
        vpn = new VpnServer(accounts, STUBS, 1194);
        routeHttps(accounts.port());
        new Storage(app).set(SslClient.API_ADDRESS, accounts.address());

        File daemon = new File(app.getCacheDir(), "lib/libovpnexec.so");
        daemon.getParentFile().mkdirs();
        Files.write(daemon.toPath(), ("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -Djdk.net.hosts.file='"
                + new File(STUBS, "hosts") + "' -cp '" + new File(System.getProperty("user.dir"), "target/test-classes")
                + "' zone.trust.vpn.stubs.OpenVpnDaemon \"$@\"\n").getBytes());
        daemon.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = daemon.getParent();

        // The device is online over Wi-Fi
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);

        // The user has allowed the VPN once: the system asks no more
        ShadowVpnService.setPrepareResult(null);
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));
    }

    // The fixed https URLs go to the stand-in, by path; the JVM takes one factory, so the port is a property
    private static void routeHttps(int port) {
        System.setProperty("stubs.port", String.valueOf(port));
        if (System.getProperty("stubs.routed") != null)
            return;
        System.setProperty("stubs.routed", "true");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", Integer.getInteger("stubs.port"), url.getFile()).openConnection();
            }
        });
    }

    // One turn of the system: run the main looper (its clock goes on as the sleep between turns),
    // open started activities, run started services
    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(LaunchVPN.class.getName()))
                launchVPN = Robolectric.buildActivity(LaunchVPN.class, intent).setup().get();
            else
                startedActivities.add(intent);
        }
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; )
            service.onStartCommand(intent, 0, 1);
        if (shadow.getNextStoppedService() != null) {
            serviceStopped = true;
            service.onDestroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Pumps until the condition holds; false when it did not within the time
    public boolean pumpUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public void stop() {
        // onDestroy runs here even when pump() already ran it, whereas Android calls it once per
        // service instance.
        service.onDestroy();
        vpn.stop();
        accounts.stop();
    }
}
