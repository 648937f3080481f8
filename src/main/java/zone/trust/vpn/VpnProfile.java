/*
 * Serializable account-and-settings record that ProfileManager stores as a file. A random UUID,
 * fixed at construction, is its key. All other data are public fields filled from the account API
 * answers and the settings screens.
 */
package zone.trust.vpn;

import java.io.Serializable;
import java.util.UUID;

import zone.trust.vpn.core.Connection;

public class VpnProfile implements Serializable {
    /**
     * Must stay fixed for stored profiles to deserialize; changing it makes existing saved files
     * fail to load.
     */
    private static final long serialVersionUID = 7085688938959334563L;

    public static final String DEFAULT_PORT = "1194";

    private UUID mUuid;
    public String mName;

    // account
    public String mUsername = "";
    public String mPassword = "";

    // server list and subscription, as the account API sends them
    public String mServers;
    public String mNote;
    public String mExpire;
    public long mDownload;
    public long mDownloadLimit;
    public long mUpload;
    public long mUploadLimit;
    public boolean mIsExpired = false;
    public boolean mIsDeleted = false;

    // chosen server and settings
    public String mServerName = "";
    public String mServerTitle = "";
    public String mServerPort = DEFAULT_PORT;
    public boolean mUseUdp = false;
    public boolean mAutoconnect = false;
    public boolean mAlwaysOn = false;
    public boolean mIgnoringBatteryOptimizationsAsk = false;
    public String mFavorites = "";

    // servers tab state
    public String mServersGroupsExpanded = "";
    public int mServersGroupIndex = 0;
    public int mServersGroupTop = 0;
    public int mServersGroupsSelected = 0;
    public int mServersGroupsItemSelected = 0;

    /**
     * Starts with one empty Connection. OpenVPNService copies the chosen server, port and UDP flag
     * into element 0 before each start, and buildConfig reads only that element.
     */
    public Connection[] mConnections = new Connection[]{new Connection()};

    public VpnProfile(String name) {
        mUuid = UUID.randomUUID();
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    public String getName() {
        return mName;
    }
}
