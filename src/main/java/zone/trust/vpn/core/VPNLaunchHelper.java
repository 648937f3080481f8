/*
 * Starts OpenVPNService with the profile's UUID and a start reason. The service looks the profile
 * up again through ProfileManager, so it must already be loaded there.
 */
package zone.trust.vpn.core;

import android.content.Context;
import android.content.Intent;

import zone.trust.vpn.VpnProfile;

public class VPNLaunchHelper {
    public static final String EXTRA_PROFILE_UUID = "zone.trust.vpn.profileUUID";
    public static final String EXTRA_START_REASON = "zone.trust.vpn.startReason";

    public static void startOpenVpn(VpnProfile profile, Context context, String startReason) {
        Intent startVPN = new Intent(context, OpenVPNService.class);
        startVPN.putExtra(EXTRA_PROFILE_UUID, profile.getUUIDString());
        startVPN.putExtra(EXTRA_START_REASON, startReason);
        context.startService(startVPN);
    }
}
