package zone.trust.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zone.trust.vpn.core.VpnStatus;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectTest extends AppTestBase {

    @Test
    public void shieldConnectsAndDisconnects() {
        signedIn(subscribedAccount("ann@example.org"));
        activity.setCurrentFragment(MainActivity.Tabs.TAB_MAIN);
        activity.mFragmentMain.imageShield.performClick();
        await(VpnStatus::isVPNConnected);
        await(() -> text(activity.mFragmentMain.getView(), R.id.textTouchToEnter).startsWith("Connected to"));
        assertEquals(TZApplicationClass.VpnStatus.STATUS_CONNECTED, activity.mApplication.mVpnStatus);
        activity.mFragmentMain.imageShield.performClick();
        await(() -> !VpnStatus.isVPNActive());
        assertTrue(true);
    }
}
