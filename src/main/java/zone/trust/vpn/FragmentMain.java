/*
 * Drives the main VPN screen: a shield and status line that start or stop the tunnel, and a public
 * IP line with a country flag. Tunnel updates reach updateState through the VpnStatus listener
 * registered in onStart. They are mapped to the application-wide TZApplicationClass.VpnStatus by
 * setState and drawn on the UI thread by setStateOnUi and updateStateOnUi. The current status is
 * stored on the shared application object, so setState redraws only when that value changes. A
 * one-second Timer counts down and reconnects for autoconnect profiles, and a main-thread Handler
 * replays a heart animation every five seconds while the status is READY.
 */
package zone.trust.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import zone.trust.vpn.core.ConnectionStatus;
import zone.trust.vpn.core.VpnStatus;

public class FragmentMain extends Fragment implements VpnStatus.StateListener {

    private final String TAG = "FragmentMain";
    /**
     * Bound to the main looper, so posted heart callbacks run on the UI thread; they are removed
     * in onPause, onStop and Heart.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned only in Heart, so it stays unset until Heart first runs while the status is READY.
     */
    Runnable runnableHeartAnimation;
    ImageView imageShield, ipFlag;
    RelativeLayout heart;
    TextView textStatus, ipText, ipUpdating;
    ProgressBar progress;
    MainActivity activity;
    private TZApplicationClass application;
    /**
     * retry_max caps the run of consecutive LEVEL_CONNECTING_NO_SERVER_REPLY_YET updates counted
     * in retry_current; reaching the cap during a connection attempt marks it failed.
     */
    int retry_max = 7, retry_current = 0;
    /**
     * Volatile because updateState writes it and setStateOnUi reads it later, inside a
     * runOnUiThread task.
     */
    volatile ConnectionStatus _level;
    String _status;
    Animation animation;
    /**
     * Intent from the latest state update; while the VPN is active, tapping the shield launches it
     * instead of disconnecting.
     */
    private Intent mLastIntent;
    /**
     * Seconds left in the autoreconnect countdown shown in textStatus; Autoconnect resets it to 5.
     */
    private int _reconnectSeconds;
    private Timer _reconnectTimer;

    public FragmentMain() {
        _reconnectSeconds = 5;
    }

    /**
     * Re-posts its own runnable before animating, so each run schedules the next one 5000 ms
     * later; the loop continues until the callback is removed.
     */
    private void startHeartAnimation() {
        mHandler.postDelayed(runnableHeartAnimation, 5000);
        Utils.AnimationHeart(heart);
    }

    private void runHeartUpdateOnUi() {
        activity.runOnUiThread(this::startHeartAnimation);
    }

    private void onStatusClick(View v) {
        startOrStopVPN();
    }

    private void onShieldClick(View v) {
        startOrStopVPN();
    }

    private void onGoLeftClick(View v) {
        activity.setCurrentFragment(MainActivity.Tabs.TAB_STATUS);
    }

    private void onSettingsClick(View v) {
        activity.setCurrentFragment(MainActivity.Tabs.TAB_SETTINGS);
    }

    /**
     * Runs only through setState's runOnUiThread call, because it changes views; each case picks
     * the shield image, the menu image and, for idle states, the prompt text.
     */
    private void setStateOnUi(TZApplicationClass.VpnStatus status) {
        switch (status) {
            case STATUS_NULL:
            case STATUS_READY:
            case STATUS_DISCONNECT:
                imageShield.setImageResource(R.drawable.logostatus);
                activity.setHomePageMenuImage(R.drawable.btn3);
                textStatus.setText(activity.getString(R.string.touch_to_enter));
                Utils.AnimationStopVPN(imageShield, progress);
                activity.updateIp();
                break;
            case STATUS_CONNECTED:
                imageShield.setImageResource(R.drawable.logostatus_done);
                activity.setHomePageMenuImage(R.drawable.btn3_done);
                if (activity.mProfile != null) {
                    textStatus.setText(String.format(activity.getString(R.string.connected_to), Utils.formatServerTitle(activity, activity.mProfile.mServerTitle, activity.mProfile.mServerName)));
                }
                Utils.AnimationStopVPN(imageShield, progress);
                activity.updateIp();
                activity.addSuccessConnection();
                break;
            case STATUS_FAILED:
                imageShield.setImageResource(R.drawable.logostatus_fail);
                activity.setHomePageMenuImage(R.drawable.btn3_fail);
                Utils.AnimationStopVPN(imageShield, progress);
                activity.updateIp();
                activity.removeFailedConnection();
                break;
            case STATUS_PROGRESS:
                imageShield.setImageResource(R.drawable.logostatus);
                activity.setHomePageMenuImage(R.drawable.btn3);
                Utils.AnimationStartVPN(imageShield, progress);
                break;
            default:
        }

        // The server list adapter is notified after every status change, if the activity has
        // created it.
        if (activity.mServerArrayAdapter != null) {
            activity.mServerArrayAdapter.notifyDataSetChanged();
        }

        // Any settled non-connected state (NULL, READY, DISCONNECT, FAILED) starts the countdown
        // for an autoconnect profile, except when the last level was LEVEL_AUTH_FAILED, so an
        // authentication failure does not start a reconnect countdown.
        if (status != TZApplicationClass.VpnStatus.STATUS_PROGRESS && status != TZApplicationClass.VpnStatus.STATUS_CONNECTED && _level != ConnectionStatus.LEVEL_AUTH_FAILED) {
            VpnProfile profile = activity.getProfile();
            if (profile != null && profile.mAutoconnect) {
                Autoconnect();
            }
        }
    }


    /**
     * An empty ip hides the text and flag and shows the updating label. A positive resourceFlag
     * shows that flag and stops the rotation; zero or a negative value shows the loading image and
     * starts the rotation once.
     */
    private void updateIpTextOnUi(String ip, int resourceFlag) {
        if (!ip.isEmpty()) {
            ipUpdating.setVisibility(View.GONE);
            ipText.setVisibility(View.VISIBLE);
            ipFlag.setVisibility(View.VISIBLE);
            ipText.setText(ip);

            if (resourceFlag > 0) {
                updateIpStopAnimation();
                ipFlag.setBackground(activity.getDrawable(R.drawable.tz_flag_main_page));
                ipFlag.setImageResource(resourceFlag);
            } else {
                // The null check keeps later calls from restarting the rotation while it is
                // already running.
                if (animation == null) {
                    animation = AnimationUtils.loadAnimation(activity.getBaseContext(), R.anim.rotation);
                    ipFlag.startAnimation(animation);
                }
                ipFlag.setBackground(null);
                ipFlag.setImageResource(R.drawable.tz_flag_loading);
            }
        } else {
            updateIpStopAnimation();
            ipUpdating.setVisibility(View.VISIBLE);
            ipText.setVisibility(View.GONE);
            ipFlag.setVisibility(View.GONE);
        }
    }

    /**
     * Works in two passes: the first switch picks the status text, and the second moves the app
     * state for statuses that imply one. A status not listed leaves the current text unchanged,
     * unless the level is LEVEL_START.
     */
    private void updateStateOnUi(String status, ConnectionStatus level) {
        String connected_to = "";
        switch (status) {
            case "NONETWORK":
                connected_to = activity.getString(R.string.state_nonetwork);
                break;
            case "CONNECTED":
                if (activity.mProfile != null) {
                    connected_to = String.format(activity.getString(R.string.connected_to), Utils.formatServerTitle(activity, activity.mProfile.mServerTitle, activity.mProfile.mServerName));
                }
                break;
            case "WAIT":
                connected_to = activity.getString(R.string.state_wait);
                break;
            case "AUTH":
                connected_to = activity.getString(R.string.state_auth);
                break;
            case "GET_CONFIG":
                connected_to = activity.getString(R.string.state_get_config);
                break;
            case "ASSIGN_IP":
                connected_to = activity.getString(R.string.state_assign_ip);
                break;
            case "ADD_ROUTES":
                connected_to = activity.getString(R.string.state_add_routes);
                break;
            case "CONNECTING":
                connected_to = activity.getString(R.string.state_connecting);
                break;
            case "AUTH_PENDING":
                connected_to = activity.getString(R.string.state_auth_pending);
                break;
            case "RESOLVE":
                connected_to = activity.getString(R.string.state_resolve);
                break;
            case "VPN_GENERATE_CONFIG":
                connected_to = activity.getString(R.string.state_connecting);
                break;
            case "RECONNECTING":
                connected_to = activity.getString(R.string.state_reconnecting);
                break;
            case "DISCONNECTED":
                connected_to = activity.getString(R.string.state_disconnected);
                break;
            case "USER_VPN_PERMISSION_CANCELLED":
                if (activity.mProfile != null) {
                    connected_to = String.format(activity.getString(R.string.connect_failed), Utils.formatServerTitle(activity, activity.mProfile.mServerTitle, activity.mProfile.mServerName));
                }
                break;
            case "TCP_CONNECT":
                connected_to = activity.getString(R.string.state_tcp_connect);
                break;
            default:
        }
        // For example, an unlisted status arriving with LEVEL_START still shows the connecting
        // text instead of keeping the old one.
        if (connected_to.equals("") && level == ConnectionStatus.LEVEL_START) {
            connected_to = activity.getString(R.string.state_connecting);
        }
        if (!connected_to.equals("")) {
            textStatus.setText(connected_to);
        }
        switch (status) {
            case "ASSIGN_IP":
                if (activity.mProfile != null) {
                    activity.mProfile.toString();
                }
                break;
            case "USER_VPN_PERMISSION_CANCELLED":
                // A cancelled VPN permission prompt counts as a failed connection, which also
                // triggers setStateOnUi's autoconnect check.
                setState(TZApplicationClass.VpnStatus.STATUS_FAILED);
                break;
            case "RECONNECTING":
                setState(TZApplicationClass.VpnStatus.STATUS_PROGRESS);
                break;
            default:
        }
    }

    private void disconnectOnUi() {
        activity.disconnect();
    }

    /**
     * While the VPN is active, the last intent from the service takes priority over disconnecting;
     * while it is inactive, the tap always connects.
     */
    private void startOrStopVPN() {
        if (VpnStatus.isVPNActive()) {
            if (mLastIntent != null) {
                startActivity(mLastIntent);
            } else {
                activity.disconnect();
            }
        } else {
            activity.connect();
        }
    }

    /**
     * Cancels any earlier timer first, so only one countdown runs at a time.
     */
    public void Autoconnect() {
        if (_reconnectTimer != null) {
            _reconnectTimer.cancel();
            _reconnectTimer = null;
        }
        _reconnectSeconds = 5;
        _reconnectTimer = new Timer();
        // Counts down once per second, then reconnects unless a connection is already in progress
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread; the body moves to the UI thread
                // because it changes textStatus and reads shared state.
                activity.runOnUiThread(() -> {
                    // If a connection started or completed during the countdown, the timer stops
                    // without connecting.
                    if (application.mVpnStatus == TZApplicationClass.VpnStatus.STATUS_PROGRESS || application.mVpnStatus == TZApplicationClass.VpnStatus.STATUS_CONNECTED) {
                        if (_reconnectTimer != null) {
                            _reconnectTimer.cancel();
                            _reconnectTimer = null;
                        }
                    } else {
                        // With delay 0 and period 1000, ticks at 0, 1, 2, 3 and 4 s show 5, 4, 3,
                        // 2 and 1. The tick that shows 1 lowers the count to 0, cancels the timer
                        // and calls connect.
                        textStatus.setText(String.format(activity.getString(R.string.autoreconnect), _reconnectSeconds));
                        if (_reconnectTimer != null && _reconnectSeconds > 0) {
                            _reconnectSeconds--;
                        }
                        if (_reconnectSeconds == 0) {
                            if (_reconnectTimer != null) {
                                _reconnectTimer.cancel();
                                _reconnectTimer = null;
                            }
                            activity.connect();
                        }
                    }
                });
            }
        };
        _reconnectTimer.schedule(tt, 0, 1000);
    }

    /**
     * Called on every state update and on resume. Removing the pending callback first prevents
     * stacked loops, and any status other than READY stops the animation.
     */
    public void Heart() {
        if (application.mVpnStatus == TZApplicationClass.VpnStatus.STATUS_READY) {
            mHandler.removeCallbacks(runnableHeartAnimation);
            runnableHeartAnimation = this::runHeartUpdateOnUi;
            mHandler.postDelayed(runnableHeartAnimation, 5000);
        } else {
            mHandler.removeCallbacks(runnableHeartAnimation);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // requireActivity must return a MainActivity, or the cast throws; the fragment then stores
        // itself in activity.mFragmentMain.
        activity = (MainActivity) requireActivity();
        application = (TZApplicationClass) activity.getApplication();
        activity.mFragmentMain = this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_main, container, false);
        progress = layout.findViewById(R.id.connectProgressBar);
        imageShield = layout.findViewById(R.id.imageMainShield);
        heart = layout.findViewById(R.id.heart);
        textStatus = layout.findViewById(R.id.textTouchToEnter);
        ipFlag = layout.findViewById(R.id.connectFlagImage);
        ipText = layout.findViewById(R.id.connectIpText);
        ipUpdating = layout.findViewById(R.id.connectIpUpdating);
        imageShield.setOnClickListener(this::onShieldClick);
        textStatus.setOnClickListener(this::onStatusClick);
        View goLeftPage = layout.findViewById(R.id.goLeftPage);
        View goRightPage = layout.findViewById(R.id.goRightPage);
        // Only on TV are the left and right arrows shown; they switch to the status and settings
        // tabs, and on other devices they stay hidden with no listeners.
        if (Utils.isAndroidTV(activity)) {
            goLeftPage.setVisibility(View.VISIBLE);
            goRightPage.setVisibility(View.VISIBLE);
            goLeftPage.setOnClickListener(this::onGoLeftClick);
            goRightPage.setOnClickListener(this::onSettingsClick);
        } else {
            goLeftPage.setVisibility(View.GONE);
            goRightPage.setVisibility(View.GONE);
        }
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a pending tick from touching the views of a destroyed fragment.
        if (_reconnectTimer != null) {
            _reconnectTimer.cancel();
            _reconnectTimer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(runnableHeartAnimation);
    }

    @Override
    public void onResume() {
        super.onResume();
        Heart();
        activity.setTitle(R.string.app_name);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing the stored status to NULL before setState gets past setState's inequality
        // check, so the saved status is redrawn on the new views.
        if (application.mVpnStatus != TZApplicationClass.VpnStatus.STATUS_NULL) {
            TZApplicationClass.VpnStatus status = application.mVpnStatus;
            application.mVpnStatus = TZApplicationClass.VpnStatus.STATUS_NULL;
            setState(status);
        }
        // Paired with removeStateListener in onStop, so updates arrive only while the fragment is
        // started.
        VpnStatus.addStateListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mHandler.removeCallbacks(runnableHeartAnimation);
        VpnStatus.removeStateListener(this);
    }

    @Override
    public void setConnectedVPN(@NonNull String uuid) {

    }

    /**
     * Does nothing for an unchanged status. Otherwise it updates the application field at once on
     * the caller's thread and draws later on the UI thread, so checks made just after the call
     * already see the new value.
     */
    public void setState(TZApplicationClass.VpnStatus status) {
        if (application.mVpnStatus != status) {
            activity.googleUpdate();
            application.mVpnStatus = status;
            activity.runOnUiThread(() -> setStateOnUi(status));
        }
    }

    public void updateIpStopAnimation() {
        if (animation != null) {
            ipFlag.clearAnimation();
            animation.cancel();
            animation = null;
        }
    }

    /**
     * Posts to the UI thread, so callers on other threads can use it.
     */
    public void updateIpText(String ip, int resourceFlag) {
        activity.runOnUiThread(() -> updateIpTextOnUi(ip, resourceFlag));
    }

    @Override
    public void updateState(String state, String logMessage, int localized,
                            ConnectionStatus level, Intent intent) {
        _status = state;
        _level = level;
        mLastIntent = intent;
        // Counts consecutive "no server reply yet" updates
        if (level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET && retry_current < retry_max) {
            retry_current++;
        } else {
            retry_current = 0;
        }
        // A NOPROCESS update at LEVEL_NOTCONNECTED marks the app READY before the level switch
        // runs.
        if (Objects.equals(_status, "NOPROCESS") && _level == ConnectionStatus.LEVEL_NOTCONNECTED) {
            setState(TZApplicationClass.VpnStatus.STATUS_READY);
        }
        switch (level) {
            case LEVEL_CONNECTED:
                setState(TZApplicationClass.VpnStatus.STATUS_CONNECTED);
                break;
            case LEVEL_START:
                setState(TZApplicationClass.VpnStatus.STATUS_PROGRESS);
                break;
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                setState(TZApplicationClass.VpnStatus.STATUS_PROGRESS);
                // After the cap is reached, the attempt is marked FAILED and the tunnel is
                // disconnected on the UI thread.
                if (retry_current >= retry_max) {
                    if (application.mVpnStatus == TZApplicationClass.VpnStatus.STATUS_PROGRESS) {
                        setState(TZApplicationClass.VpnStatus.STATUS_FAILED);
                        activity.runOnUiThread(this::disconnectOnUi);
                    }
                }
                break;
            case LEVEL_AUTH_FAILED:
                // An authentication failure is ignored when the app is already idle (READY or
                // DISCONNECT).
                if (application.mVpnStatus != TZApplicationClass.VpnStatus.STATUS_READY && application.mVpnStatus != TZApplicationClass.VpnStatus.STATUS_DISCONNECT) {
                    setState(TZApplicationClass.VpnStatus.STATUS_FAILED);
                }
                break;
            default:
        }
        // The text update is queued after any setState work above, and Heart then starts or stops
        // the animation loop for the new status.
        activity.runOnUiThread(() -> updateStateOnUi(state, level));
        Heart();
    }
}
