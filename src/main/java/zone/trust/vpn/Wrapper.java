/*
 * Starts or stops an L2TP VPN session through a system VPN service that has no public API,
 * reaching it entirely by reflection. Each public method binds to the service by its action string
 * and returns at once with the bind result. The real work runs later in the connection callback.
 * That callback loads the service's stub class from the Settings package's code path, turns the
 * binder into a service proxy and calls connect or disconnect on it. Both methods share only the
 * stored context and the profile name.
 */
package zone.trust.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.lang.reflect.Method;

import dalvik.system.PathClassLoader;

public class Wrapper {

    private Context context = null;
    /**
     * Profile name given to every L2TP profile that connect builds.
     */
    private String name = "trust.zone";

    public Wrapper(Context ctx) {
        this.context = ctx;
    }

    /**
     * Returns true when the bind request was accepted, not when the VPN is up; the credentials are
     * captured by the callback and used only once the service connects.
     */
    public boolean connect(final String server, final String username, final String password) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Context ctx = context.getApplicationContext();
                try {
                    PackageManager pm = ctx.getPackageManager();
                    ApplicationInfo appInfo = pm.getApplicationInfo("com.android.settings", 0);
                    // The stub class is resolved from the Settings package's APK, so a loader over
                    // that path, parented to the system loader, is built for it.
                    ClassLoader cl = new PathClassLoader(appInfo.sourceDir, ClassLoader.getSystemClassLoader());

                    Class stub = Class.forName("android.net.vpn.IVpnService$Stub", true, cl);
                    Method asInterface = stub.getMethod("asInterface", IBinder.class);
                    // asInterface is static, hence the null receiver; it wraps the raw binder in a
                    // proxy object that the later reflective calls run on.
                    Object service = asInterface.invoke(null, binder);
                    Object profile = Class.forName("android.net.vpn.L2tpProfile").newInstance();
                    profile.getClass().getMethod("setServerName", String.class).invoke(profile, server);
                    profile.getClass().getMethod("setName", String.class).invoke(profile, Wrapper.this.name);
                    // Sets a fixed secret string on every profile.
                    profile.getClass().getMethod("setSecretString", String.class).invoke(profile, "vpn");
                    stub.getMethod("connect", Class.forName("android.net.vpn.VpnProfile"), String.class, String.class).invoke(service, profile, username, password);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        boolean connected = false;

        try {
            connected = this.context.bindService(new Intent("android.net.vpn.IVpnService"), connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connected;
    }

    public boolean disconnect() {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Context ctx = context.getApplicationContext();
                try {
                    PackageManager pm = ctx.getPackageManager();
                    ApplicationInfo appInfo = pm.getApplicationInfo("com.android.settings", 0);
                    ClassLoader cl = new PathClassLoader(appInfo.sourceDir, ClassLoader.getSystemClassLoader());

                    Class stub = Class.forName("android.net.vpn.IVpnService$Stub", true, cl);
                    Method asInterface = stub.getMethod("asInterface", IBinder.class);
                    Object service = asInterface.invoke(null, binder);
                    stub.getMethod("disconnect").invoke(service);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Unbinds after the disconnect attempt, whether it succeeded or threw, so this
                // binding lasts for one call only.
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        boolean connected = false;

        try {
            // Same bind as in connect; a false result here means the callback will not run.
            connected = this.context.bindService(new Intent("android.net.vpn.IVpnService"), connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connected;
    }
}
