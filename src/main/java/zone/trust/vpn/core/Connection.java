/*
 * Serializable server endpoint (host, port and transport) that OpenVPNService turns into the
 * daemon's remote and proto settings.
 */
package zone.trust.vpn.core;

import java.io.Serializable;

public class Connection implements Serializable {
    private static final long serialVersionUID = 92031902903829089L;

    public String mServerName = "";
    public String mServerPort = "1194";
    public boolean mUseUdp = false;
}
