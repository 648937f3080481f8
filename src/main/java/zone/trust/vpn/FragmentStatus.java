/*
 * Shows the VPN status screen: online or offline state, traffic counters, session time and the
 * account details from the active profile. While resumed it listens to VpnStatus for byte counts
 * and state changes. Those callbacks post their view updates through runOnUiThread. updateState
 * picks one of three view states: connected, offline with a usable subscription, or expired or
 * without a subscription. It rebuilds the whole screen from the profile and from the counters
 * cached in the status_* fields. Tapping the status image quickly several times in a row turns on
 * the log tab.
 */
package zone.trust.vpn;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Objects;

import zone.trust.vpn.core.ConnectionStatus;
import zone.trust.vpn.core.OpenVPNService;
import zone.trust.vpn.core.VpnStatus;

/**
 * Registered with VpnStatus only between onResume and onPause.
 */
public class FragmentStatus extends Fragment implements VpnStatus.ByteCountListener, VpnStatus.StateListener {

    private final String TAG = "FragmentStatus";

    public TextView status;
    public TextView uploaded;
    public TextView downloaded;
    public TextView sessionTime;
    public ImageView image;
    public Button renew;
    public TextView serverName;
    public TextView portNumber;
    public TextView protocol;
    public TextView serverNameOffline;
    public TextView portNumberOffline;
    public TextView protocolOffline;
    public TextView autoconnect;
    public TextView logout;
    public TextView expire;
    public TextView expiredText;
    public TextView version;
    public TextView subscription;
    public TextView vpnuser;
    public TextView traffic;

    public TextView expireNameCaptionText;
    public TextView trafficNameCaptionText;

    public MainActivity activity;

    public LinearLayout onlineLayout;
    public LinearLayout offlineLayout;

    /**
     * Written by updateByteCount and read again by updateState, so a state refresh keeps the last
     * values; they stay null until the first byte count arrives while the VPN is active.
     */
    public String status_uploaded;
    public String status_downloaded;
    public String status_session_time;

    /**
     * Tap-sequence state for handleVersionClick: the number of quick taps so far and the time of
     * the last tap in milliseconds.
     */
    public int clickCount = 0;
    public long startTime;

    public long mConnecttime;
    /**
     * Taps less than this many milliseconds apart count as part of one sequence.
     */
    public static final int MAX_DURATION = 500; // 0.5 second

    public FragmentStatus() {
        // Required empty public constructor
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    /**
     * Opens the shop's price page in a browser and shows a toast if no app can handle ACTION_VIEW.
     */
    private void handleRenewClick(View v) {
        try {
            String url = "https://shop.vpn-provider.example/prices";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            MyToast.show(activity , "No application can handle this request. Please install a webbrowser");
            e.printStackTrace();
        }
    }

    /**
     * Sets the activity's logout flag first, then switches to the exit tab.
     */
    private void handleLogoutClick(View v) {
        activity.setLogout(true);
        activity.setCurrentFragment(MainActivity.Tabs.TAB_EXIT);
    }

    /**
     * Once logging is on, every tap jumps straight to the log tab. Otherwise quick taps are
     * counted. Starting with startTime 0, the first tap resets the count to 0 and the next eight
     * quick taps raise it from 1 to 8, so nine rapid taps in all turn on logging.
     */
    private void handleVersionClick(View v) {
        if (activity.mLogEnabled) {
            activity.mPager.setAdapter(activity.mPagerAdapterLog);
            activity.setCurrentFragment(MainActivity.Tabs.TAB_LOG);
        }

        long now = System.currentTimeMillis();
        long duration = now - startTime;
        // Reset on every tap, so each gap is measured from the tap just before it.
        startTime = System.currentTimeMillis();

        // Check if the duration between clicks is within the maximum allowed duration
        if (duration < MAX_DURATION) {
            // Increment the click count
            clickCount++;
            // Shows the taps still needed (8 minus the count), i.e. 3, 2 and 1 at counts 5, 6 and
            // 7, and only while logging is off.
            if (clickCount >= 5 && clickCount < 8 && !activity.mLogEnabled) {
                String message = String.format(activity.getString(R.string.debug_taps_counter), 8 - clickCount);
                MyToast.show(activity, message);
            }
        } else {
            // Reset the click count if the maximum duration is exceeded
            clickCount = 0;
        }

        // Check if the click count reaches the secret code sequence
        if (clickCount >= 8 ) {
            // The first time the count reaches 8, logging is turned on and the pager switches to
            // the adapter that has the log tab; then the count starts again from 0.
            if (!activity.mLogEnabled) {
                MyToast.show(activity, activity.getString(R.string.debug_enabled));
                activity.mLogEnabled = true;
                activity.mPager.setAdapter(activity.mPagerAdapterLog);
            }
            activity.setCurrentFragment(MainActivity.Tabs.TAB_LOG);
            clickCount = 0; // Reset the click count
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_status, container, /*attachToParent*/false);

        activity = (MainActivity) this.requireActivity();
        // Publishes this instance to the activity through its mFragmentStatus field.
        activity.mFragmentStatus = this;

        image = view.findViewById(R.id.imageVpnStatus);
        logout = view.findViewById(R.id.vpnuserLogout);
        status = view.findViewById(R.id.statusTextMain);
        uploaded = view.findViewById(R.id.uploadedText);
        downloaded = view.findViewById(R.id.downloadedText);
        sessionTime = view.findViewById(R.id.sessionTimeText);
        protocol = view.findViewById(R.id.protocolText);
        portNumber = view.findViewById(R.id.portNumberText);
        serverName = view.findViewById(R.id.serverNameText);
        protocolOffline = view.findViewById(R.id.protocolOfflineText);
        portNumberOffline = view.findViewById(R.id.portNumberOfflineText);
        serverNameOffline = view.findViewById(R.id.serverNameOfflineText);

        //offline
        expiredText = view.findViewById(R.id.statusTextExpired);

        expireNameCaptionText = view.findViewById(R.id.expireNameCaptionText);
        trafficNameCaptionText = view.findViewById(R.id.trafficNameCaptionText);

        version = view.findViewById(R.id.version);
        subscription = view.findViewById(R.id.subscription);
        vpnuser = view.findViewById(R.id.vpnuserNameText);
        traffic = view.findViewById(R.id.trafficNameText);
        expire = view.findViewById(R.id.expireNameText);
        onlineLayout = view.findViewById(R.id.onlineState);
        offlineLayout = view.findViewById(R.id.offlineState);
        autoconnect = view.findViewById(R.id.autoconnectText);

        renew = view.findViewById(R.id.renew);
        renew.setOnClickListener(this::handleRenewClick);
        logout.setOnClickListener(this::handleLogoutClick);
        //tap to version
        image.setOnClickListener(this::handleVersionClick);

        activity.mFragmentStatus = this;

        // Runs only after every view field above is bound, because updateState writes to all of
        // them.
        updateState();

        subscription.setText(activity.getString(R.string.subscription_none));
        version.setText(activity.getString(R.string.app_version, "77"));

        return view;
    }

    @Override
    public void onPause() {
        // Listeners are removed on pause and added again in onResume, so no callbacks update the
        // views while the fragment is paused.
        VpnStatus.removeByteCountListener(this);
        VpnStatus.removeStateListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        VpnStatus.addByteCountListener(this);
        VpnStatus.addStateListener(this);
        // Refreshes at once, because the state may have changed while the fragment was paused and
        // no callback was received.
        updateState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // Counts are formatted only while the VPN is active; otherwise the cached strings keep
        // their old values.
        if (VpnStatus.isVPNActive()) {
            status_uploaded = OpenVPNService.humanReadableByteCount(out, false, getResources());
            status_downloaded = OpenVPNService.humanReadableByteCount(in, false, getResources());

            Storage storage = new Storage(activity.getBaseContext());

            // The connect time is read from Storage under "connectTime"; a missing value or 0
            // leaves the old session time in place.
            mConnecttime = storage.getLong("connectTime", 0);
            if (mConnecttime > 0) { // Check for valid connection time
                long now = System.currentTimeMillis();
                // The session length is now minus the stored connect time in milliseconds, e.g.
                // 90000 for a session of one and a half minutes.
                status_session_time = OpenVPNService.humanReadableTime(now - mConnecttime);
            }

            // The strings are built on the calling thread, and only the view updates are posted to
            // the UI thread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    uploaded.setText(status_uploaded);
                    downloaded.setText(status_downloaded);
                    sessionTime.setText(status_session_time);
                }

            });
        }
    }

    public void updateState() {
        Boolean VPNConnected = VpnStatus.isVPNConnected();
        VpnProfile profile = activity.getProfile();

        // Index 1 of this resource array is shown for UDP and index 0 for TCP.
        String[] protocols = activity.getResources().getStringArray(R.array.spinnerItemsProtocol);

        if (profile != null) {
            vpnuser.setText(profile.mUsername);
            // While connected, the first connection entry supplies the port and protocol in use;
            // while offline, the profile's own configured port and protocol are shown.
            if (VPNConnected) {
                serverName.setText(Utils.formatServerTitle(activity, profile.mServerTitle, profile.mServerName));
                portNumber.setText(String.valueOf(profile.mConnections[0].mServerPort));
                protocol.setText(profile.mConnections[0].mUseUdp ? protocols[1] : protocols[0]);
            } else {
                serverNameOffline.setText(Utils.formatServerTitle(activity, profile.mServerTitle, profile.mServerName));
                portNumberOffline.setText(String.valueOf(profile.mServerPort));
                protocolOffline.setText(profile.mUseUdp ? protocols[1] : protocols[0]);
            }
            if (profile.mAutoconnect) {
                autoconnect.setText(activity.getString(R.string.yes));
            } else {
                autoconnect.setText(activity.getString(R.string.no));
            }
            //show traffic only with a DownloadLimit
            if (profile.mDownloadLimit > 0) {
                traffic.setText(String.format(
                        activity.getString(R.string.traffic_used),
                        OpenVPNService.humanReadableByteCount(0, false, this.getResources()), OpenVPNService.humanReadableByteCount(profile.mDownloadLimit, false, this.getResources())
                ));
            } else {
                traffic.setText(activity.getString(R.string.unlimited));
            }
            // Null, empty or "0" counts as not yet known and shows the updating placeholder.
            if (profile.mExpire != null && !profile.mExpire.isEmpty() && !profile.mExpire.equals("0")) {
                expire.setText(profile.mExpire);
            } else {
                expire.setText(activity.getString(R.string.updating));
            }
        }

        // Chooses one of the three view states; the connected state also shows the cached upload,
        // download and session strings.
        if (VPNConnected){
            onlineLayout.setVisibility(View.VISIBLE);
            offlineLayout.setVisibility(View.GONE);
            status.setVisibility(View.VISIBLE);
            expiredText.setVisibility(View.GONE);
            expire.setVisibility(View.VISIBLE);
            traffic.setVisibility(View.VISIBLE);
            expireNameCaptionText.setVisibility(View.VISIBLE);
            trafficNameCaptionText.setVisibility(View.VISIBLE);
            subscription.setVisibility(View.VISIBLE);

            image.setImageResource(R.drawable.online);
            status.setText(activity.getString(R.string.vpn_online));
            status.setTextColor(ContextCompat.getColor(activity, R.color.online_color));

            uploaded.setText(status_uploaded);
            downloaded.setText(status_downloaded);
            sessionTime.setText(status_session_time);
        } else {
            // Reads the activity's mProfile field directly; if it is null, the views keep whatever
            // state they had before.
            VpnProfile mprofile = activity.mProfile;
            if (mprofile != null) {
                // Offline with a subscription needs a profile that is not expired and a server
                // list different from MainActivity.defaultServers.
                if (!mprofile.mIsExpired &&
                        !Objects.equals(mprofile.mServers, MainActivity.defaultServers)) {
                    onlineLayout.setVisibility(View.GONE);
                    offlineLayout.setVisibility(View.VISIBLE);
                    status.setVisibility(View.VISIBLE);
                    expiredText.setVisibility(View.GONE);
                    expire.setVisibility(View.VISIBLE);
                    traffic.setVisibility(View.VISIBLE);
                    expireNameCaptionText.setVisibility(View.VISIBLE);
                    trafficNameCaptionText.setVisibility(View.VISIBLE);
                    subscription.setVisibility(View.VISIBLE);

                    image.setImageResource(R.drawable.offline);
                    status.setText(activity.getString(R.string.vpn_offline));
                    status.setTextColor(ContextCompat.getColor(activity, R.color.offline_color));
                } else {
                    onlineLayout.setVisibility(View.GONE);
                    offlineLayout.setVisibility(View.GONE);
                    status.setVisibility(View.GONE);
                    expiredText.setVisibility(View.VISIBLE);
                    expire.setVisibility(View.GONE);
                    traffic.setVisibility(View.GONE);
                    expireNameCaptionText.setVisibility(View.GONE);
                    trafficNameCaptionText.setVisibility(View.GONE);
                    subscription.setVisibility(View.GONE);
                    // The no-subscription text replaces the expired text only when the profile
                    // still has the default servers.
                    if (Objects.equals(activity.mProfile.mServers, MainActivity.defaultServers)) {
                        expiredText.setText(R.string.description_none_subscription);
                    }
                }
            }
        }
    }

    /**
     * Ignores the arguments and posts a full updateState to the UI thread, so each state change
     * redraws the whole screen.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateState();
            }
        });
    }
}
