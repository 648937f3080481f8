/*
 * Shows a message page; with the default tab it is the check-your-email page, whose OK button
 * moves the pager to the login adapter and logs in with the credentials entered on the register
 * fragment. While started, it registers the login fragment's receiver for the LoginSSL broadcast
 * and unregisters it in onStop.
 */
package zone.trust.vpn;

import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class FragmentMessage extends Fragment {

    private final String TAG = "FragmentMessage";
    private MainActivity activity;
    /**
     * Because tab starts at 1, the mail page is shown unless setTab picks another value before
     * onCreateView.
     */
    int MESSAGE_MAIL = 1;
    private String email, password;
    private int tab = 1;

    private void onMailClick(View v){
        activity.mPager.setAdapter(activity.mPagerAdapterLogin);
        activity.setCurrentFragment(MainActivity.Tabs.TAB_LOGIN);
        activity.mFragmentLogin.login(email, password);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_message, container, false);

        activity = (MainActivity) requireActivity();

        activity.mFragmentMessage = this;

        TextView messsageText = layout.findViewById(R.id.messsageText);
        ImageView messsageImage = layout.findViewById(R.id.messsageImage);
        TextView buttonOk = layout.findViewById(R.id.buttonOk);

        if (tab == MESSAGE_MAIL) {
            messsageText.setText(activity.getString(R.string.check_email));
            messsageImage.setImageResource(R.drawable.img_mail);
            buttonOk.setOnClickListener(this::onMailClick);
            email = activity.mFragmentRegister.getEmail();
            password = activity.mFragmentRegister.getPassword();
        }

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The credentials are read again on every resume, so values entered after the view was
        // created are still used on OK.
        email = activity.mFragmentRegister.getEmail();
        password = activity.mFragmentRegister.getPassword();
    }

    @Override
    public void onStart() {
        super.onStart();
        // From API 33, ContextCompat registers the receiver as not exported. Older versions use
        // the permission form, so only senders holding that permission can deliver the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(activity, activity.mFragmentLogin.loginMessageReceiver, new IntentFilter("zone.trust.vpn.LoginSSL"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(activity.mFragmentLogin.loginMessageReceiver, new IntentFilter("zone.trust.vpn.LoginSSL"),"zone.trust.vpn.permission.INTERNAL_BROADCAST",null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so each start and stop registers and removes the
        // receiver once.
        activity.unregisterReceiver(activity.mFragmentLogin.loginMessageReceiver);
    }

    /**
     * tab is read only in onCreateView, so setTab affects the page only when called before the
     * view is created.
     */
    public void setTab(int tab){
        this.tab = tab;
    }
}
