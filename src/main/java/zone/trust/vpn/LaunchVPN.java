/*
 * Looks up the profile whose UUID is in the launching intent, gets the system's VPN consent, and
 * hands the profile to VPNLaunchHelper together with the start reason from the intent. It finishes
 * right away when no profile matches, and finishes once the consent result is handled, so the
 * activity never stays on screen.
 */
package zone.trust.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import zone.trust.vpn.core.ConnectionStatus;
import zone.trust.vpn.core.ProfileManager;
import zone.trust.vpn.core.VPNLaunchHelper;
import zone.trust.vpn.core.VpnStatus;

// Asks the system for the VPN permission, then starts the VPN for the profile in the intent
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "zone.trust.vpn.shortcutProfileUUID";
    public static final String EXTRA_START_REASON = "zone.trust.vpn.start_reason";
    private static final int START_VPN_PROFILE = 70;

    private VpnProfile mSelectedProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedProfile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        if (mSelectedProfile == null) {
            finish();
            return;
        }
        // prepare returns null when consent was already given. In that case the result handler is
        // called directly with RESULT_OK, so both routes reach the service start through
        // onActivityResult.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, START_VPN_PROFILE);
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                VPNLaunchHelper.startOpenVpn(mSelectedProfile, getBaseContext(), getIntent().getStringExtra(EXTRA_START_REASON));
            } else {
                // A refused consent starts nothing and is published through VpnStatus at the
                // not-connected level.
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            }
            finish();
        }
    }
}
