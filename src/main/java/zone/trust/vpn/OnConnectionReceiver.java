/*
 * Restarts the VPN when the device gains a non-VPN network and the default profile is marked
 * always-on. onReceive filters connectivity broadcasts, loads the default profile, and asks
 * needConnect whether to launch. needConnect returns false unless the application has started and
 * neither the application status nor VpnStatus reports an active tunnel. It then inspects the
 * active network: on API 23 and later through NetworkCapabilities transports, and on older
 * releases through the NetworkInfo type.
 */
package zone.trust.vpn;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import zone.trust.vpn.core.ProfileManager;
import zone.trust.vpn.core.VPNLaunchHelper;
import zone.trust.vpn.core.VpnStatus;

public class OnConnectionReceiver extends BroadcastReceiver {
    private final String TAG = OnConnectionReceiver.class.getSimpleName();

    /**
     * Returns true only when the active network type is Wi-Fi, mobile or ethernet. A null manager,
     * no active network, or a VPN-typed network gives false.
     */
    private static boolean legacyNeedConnect(ConnectivityManager connManager) {
        NetworkInfo ni = connManager != null ? connManager.getActiveNetworkInfo() : null;

        boolean isConnected = false;
        if (ni != null) {
            isConnected = (ni.getType() == ConnectivityManager.TYPE_WIFI ||
                    ni.getType() == ConnectivityManager.TYPE_MOBILE ||
                    ni.getType() == ConnectivityManager.TYPE_ETHERNET);
        }

        boolean isVpnConnected = false;
        if (ni != null) {
            isVpnConnected = (ni.getType() == ConnectivityManager.TYPE_VPN);
        }

        return !isVpnConnected && isConnected;
    }


    @TargetApi(Build.VERSION_CODES.M)
    public static boolean needConnect(Context context) {
        TZApplicationClass app = (TZApplicationClass) context.getApplicationContext();
        if (app == null) {
            return false;
        }

        // The application has not started yet, so no reconnect is attempted.
        if (!app.mStarted) {
            return false;
        }

        // Either status source reporting a live tunnel is enough to skip the launch.
        boolean isVpnConnected = ((app.mVpnStatus == TZApplicationClass.VpnStatus.STATUS_CONNECTED) ||
                VpnStatus.isVPNActive());

        if (isVpnConnected) {
            return false;
        }

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork and NetworkCapabilities need API 23, so older releases fall back to
        // NetworkInfo types.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return legacyNeedConnect(connManager);
        }

        // Android 6+
        boolean hasWifi = false;
        boolean hasEth = false;
        boolean hasVpn = false;
        boolean hasAnyNetwork = false;

        Network activeNw = connManager.getActiveNetwork();
        // A missing active network or missing capabilities means there is nothing to connect over,
        // so the result is false.
        if (activeNw == null) {
            return false;
        }

        NetworkCapabilities capabilities = connManager.getNetworkCapabilities(activeNw);
        if (capabilities == null) {
            return false;
        }

        hasWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        hasEth = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        // hasAnyNetwork is set only from the cellular transport.
        hasAnyNetwork = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);

        hasVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);

        // Example: a Wi-Fi network that also carries the VPN transport gives false, and a plain
        // cellular network gives true.
        return !hasVpn && (hasWifi || hasEth || hasAnyNetwork);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // EXTRA_NO_CONNECTIVITY defaults to false, so broadcasts that lack the extra still
            // continue.
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                ProfileManager manager = ProfileManager.getInstance(context);
                VpnProfile profile = manager.getDefaultProfile();

                if (profile != null) {
                    // A launch needs all three conditions: a default profile exists, it is flagged
                    // mAlwaysOn, and needConnect agrees.
                    if (profile.mAlwaysOn) {
                        if (needConnect(context)) {
                            VPNLaunchHelper.startOpenVpn(profile, context.getApplicationContext(), "on Connection receiver");
                        }
                    }
                }
            }
        }
    }
}
