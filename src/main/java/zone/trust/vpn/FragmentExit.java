/*
 * Confirmation screen that either logs the user out or leaves the app, depending on the host
 * activity's mExitLogout flag. The flag is read when the prompt text is set on resume and again
 * when a button is tapped. onCreateView must run before any handler: it caches the host
 * MainActivity and registers this fragment there, and every handler reads that cached reference.
 * The static exit routine decides between sending the app to the background and shutting it down
 * fully.
 */
package zone.trust.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import zone.trust.vpn.core.OpenVPNService;

public class FragmentExit extends Fragment {

    /**
     * Saves the main tab as the one to restore. If the current profile is always-on, it only sends
     * the task to the back and finishes, leaving the service running. Otherwise, including when
     * there is no profile, it disconnects, stops the VPN service and removes the task.
     */
    public static void exit(MainActivity activity) {
        VpnProfile vp = activity.getProfile();
        activity.saveCurrentTab(MainActivity.Tabs.TAB_MAIN);
        if (vp != null && vp.mAlwaysOn) {
            activity.moveTaskToBack(true);
            activity.finish();
        } else {
            activity.disconnect();
            activity.stopService(new Intent(activity.getBaseContext(), OpenVPNService.class));

            activity.finishAndRemoveTask();
        }
    }

    private final String TAG = "FragmentExit";
    MainActivity activity;
    TextView textExit;

    public static void onOkClicked(FragmentExit self, View v) {
        self.handleOkClick(v);
    }

    /**
     * Logout path: clears the settings, deletes the current profile and persists the profile list.
     * It then swaps the pager to the login pages and resets the visible containers so that the
     * login tab shows.
     */
    private void handleOkClick(View v) {
        VpnProfile vp = activity.getProfile();
        if (activity.mExitLogout) {
            activity.mFragmentSettings.init();
            activity.getPM().removeProfile(activity, vp);
            activity.getPM().saveProfileList(activity);
            activity.mProfile = null;
            activity.mPager.setAdapter(activity.mPagerAdapterLogin);
            activity.disconnect();
            activity.mFragmentLogin.clearInputs();
            activity.mFragmentRegister.clearInputs();
            activity.mMainInitialization.setVisibility(View.GONE);
            activity.mMainContainer.setVisibility(View.VISIBLE);
            activity.mCommands.setVisibility(View.GONE);
            activity.setCurrentFragment(MainActivity.Tabs.TAB_LOGIN);
        } else {
            FragmentExit.exit(activity);
        }
    }

    public static void onCancelClicked(FragmentExit self, View v) {
        self.handleCancelClick(v);
    }

    /**
     * Cancel returns to the status tab when logging out and to the main tab when exiting.
     */
    private void handleCancelClick(View v) {
        if (activity.mExitLogout) {
            activity.setCurrentFragment(MainActivity.Tabs.TAB_STATUS);
        } else{
            activity.setCurrentFragment(MainActivity.Tabs.TAB_MAIN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exit, container, false);
        activity = (MainActivity) requireActivity();
        activity.mFragmentExit = this;
        textExit = v.findViewById(R.id.exitText);

        View okButton = v.findViewById(R.id.okButton);
        okButton.setOnClickListener(clicked -> onOkClicked(this, clicked));

        View cancelButton = v.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(clicked -> onCancelClicked(this, clicked));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity.mExitLogout) {
            textExit.setText(R.string.question_want_to_logout);
        } else {
            textExit.setText(R.string.question_want_to_exit);
        }
        activity.setTitle(R.string.exit);
    }
}
