/*
 * A lazily created singleton keeps profiles in memory, keyed by UUID string. When it is first
 * built, it reads the UUID set stored under "vpnlist" and deserializes each "<uuid>.vp" file.
 * addProfile and removeProfile change only memory (removal also deletes the file). saveProfile
 * writes one file and saveProfileList rewrites the set, so a new profile survives a restart only
 * after both are called. The UUID of the last started profile is kept separately under
 * onBootProfile.
 */
package zone.trust.vpn.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import zone.trust.vpn.Storage;
import zone.trust.vpn.VpnProfile;

// Profiles live as serialized files in the app's files folder, listed in the "VPNList" preferences
public class ProfileManager {
    private static final String PREFS_NAME = "VPNList";
    private static final String ONBOOTPROFILE = "onBootProfile";
    private static ProfileManager instance;

    private final HashMap<String, VpnProfile> profiles = new HashMap<>();
    private final Context context;

    private ProfileManager(Context context) {
        // The application context is kept, so the singleton never holds an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so only one instance is built and loaded. Later calls ignore the context they
     * pass.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager(context);
            instance.loadVPNList();
        }
        return instance;
    }

    private void loadVPNList() {
        Set<String> uuids = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getStringSet("vpnlist", new HashSet<>());
        for (String uuid : uuids) {
            // A missing or unreadable file is logged and skipped. A loaded profile is keyed by its
            // own stored UUID, not by the set entry.
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                profiles.put(profile.getUUIDString(), profile);
            } catch (IOException | ClassNotFoundException e) {
                VpnStatus.logInfo("Loading the profile " + uuid + " failed: " + e);
            }
        }
    }

    /**
     * Linear scan that returns null when no name matches. With duplicate names, whichever the map
     * yields first is returned.
     */
    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values())
            if (profile.getName().equals(name))
                return profile;
        return null;
    }

    public static VpnProfile get(Context context, String uuid) {
        return getInstance(context).profiles.get(uuid);
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    /**
     * The stored UUID set is not touched. Until saveProfileList runs, the UUID stays listed, and
     * at the next start its load fails and is logged.
     */
    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        context.deleteFile(profile.getUUIDString() + ".vp");
    }

    public void saveProfileList(Context context) {
        // A copy of the key set is stored, so later map changes do not reach the set handed to the
        // editor.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet("vpnlist", new HashSet<>(profiles.keySet())).apply();
    }

    public static void saveProfile(Context context, VpnProfile profile) {
        // Rewrites the whole file on each call. A failure is logged, not thrown.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.getUUIDString() + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (IOException e) {
            VpnStatus.logInfo("Saving the profile failed: " + e);
        }
    }

    // The profile chosen in Settings for always-on and for the connectivity receiver
    public VpnProfile getDefaultProfile() {
        // Returns null when no profile was chosen or its UUID is not loaded.
        String uuid = new Storage(context).getString(Storage.ALWAYS_ON_VPN_PROFILE, null);
        return uuid == null ? null : profiles.get(uuid);
    }

    /**
     * Records the UUID of the profile being started; setConntectedVpnProfileDisconnected removes
     * it.
     */
    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(ONBOOTPROFILE, profile.getUUIDString()).apply();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(ONBOOTPROFILE).apply();
    }
}
