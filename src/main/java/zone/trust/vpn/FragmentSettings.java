/*
 * Shows the VPN connection settings and keeps them in step with the active VpnProfile that
 * MainActivity supplies. onCreateView inflates the layout, wires a listener to every checkbox and
 * spinner, then copies the profile's values into them. Most widget changes go through SaveProfile,
 * which writes the widget state back into the profile, reacts when always-on or autoconnect is
 * switched on, and persists the result. The initialized flag only becomes true in onResume, so the
 * setChecked and setSelection calls made while the view is being built neither save the profile
 * nor open the battery prompt.
 */
package zone.trust.vpn;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

import zone.trust.vpn.core.ProfileManager;

/**
 * A simple {@link Fragment} subclass.
 */
public class FragmentSettings extends Fragment {

    private final String TAG = "FragmentSettings";
    private static final int ALWAYS_ON_REQUEST_CODE = 11;

    public CheckBox autoconnect;
    public CheckBox alwaysOn;

    public Spinner language;
    public Spinner port;
    public Spinner protocol;
    public CheckBox ignoreBatteryOptimizations;

    /**
     * Looked up with indexOf when a profile is loaded, and the index found is passed straight to
     * the port spinner as its position.
     */
    public String[] ports =  { "21", "22", "80", "1194"};
    /**
     * Same order as the protocol index rule used when loading and saving: position 0 is TCP and
     * position 1 is UDP.
     */
    public String[] protocols = { "TCP", "UDP" };

    public MainActivity activity;

    /**
     * False until the first onResume; SaveProfile and ignoreBatteryChanged do nothing while it is
     * false.
     */
    private boolean initialized = false;

    public FragmentSettings() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, /*attachToParent*/false);

        activity = (MainActivity) requireActivity();
        // Publishes this instance to the activity through its mFragmentSettings field.
        activity.mFragmentSettings = this;

        VpnProfile profile = activity.getProfile();

        autoconnect = view.findViewById(R.id.autoconnect);
        autoconnect.setOnCheckedChangeListener(this::autoconnectChanged);

        alwaysOn = view.findViewById(R.id.alwaysOn);
        alwaysOn.setOnCheckedChangeListener(this::alwaysOnChanged);

        ignoreBatteryOptimizations = view.findViewById(R.id.ignoreBatteryOptimizations);
        // The battery option needs API 23 or later and is not used on TV; otherwise it is hidden
        // and gets no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Utils.isAndroidTV(activity)) {
            ignoreBatteryOptimizations.setChecked(activity.notifications.isIgnoringBatteryOptimizations());
            ignoreBatteryOptimizations.setOnCheckedChangeListener(this::ignoreBatteryChanged);
        } else {
            ignoreBatteryOptimizations.setVisibility(View.GONE);
        }

        String currentLanguage = LanguageUtils.currentLanguage(this.requireContext());
        language = view.findViewById(R.id.spinnerLanguages);
        language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Child 0 is the view showing the selected item; it can be null before the spinner
                // is laid out, hence the check.
                TextView currentSelectedSpinnerValue =(TextView) parent.getChildAt(0);
                if (currentSelectedSpinnerValue != null)
                    currentSelectedSpinnerValue.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.text));

                // Set language to SelectLanguage
                String selectedLanguage = LanguageUtils.languages[pos];
                // Skips updateLocale when the chosen entry equals the language read at creation,
                // for example when the loop below preselects it.
                if (!selectedLanguage.equals(currentLanguage))
                    LanguageUtils.updateLocale(requireContext(),selectedLanguage);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Selects the spinner position whose entry in LanguageUtils.languages equals the current
        // language; if none match, the spinner keeps its default position.
        for (int i = 0; i < LanguageUtils.languages.length; i++) {
            if (LanguageUtils.languages[i].equals(currentLanguage)) {
                language.setSelection(i);
                break;
            }
        }

        //spinner ports
        port = view.findViewById(R.id.spinnerPort);
        port.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                TextView currentSelectedSpinnerValue =(TextView) arg0.getChildAt(0);
                if (currentSelectedSpinnerValue != null)
                    currentSelectedSpinnerValue.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.text));

                // Programmatic selections also end up here, and SaveProfile ignores them until
                // initialized is set.
                SaveProfile();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        //spinner protocols
        protocol = view.findViewById(R.id.spinnerProtocol);
        protocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                TextView currentSelectedSpinnerValue =(TextView) arg0.getChildAt(0);
                if (currentSelectedSpinnerValue != null)
                    currentSelectedSpinnerValue.setTextColor(ContextCompat.getColor(activity.getBaseContext(), R.color.text));

                SaveProfile();
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        if (profile != null) {
            // Compares the profile's port string with the array entries, e.g. "1194" gives index 3
            // and an unlisted port gives -1.
            int indexPort = Arrays.asList(this.ports).indexOf(profile.mServerPort);
            if (indexPort != -1 && port.getSelectedItem() != null ) {
                port.setSelection(indexPort);
            } else {
                // An unknown port falls back to the default and overwrites the profile's port in
                // memory; it is stored later, by the next SaveProfile that gets past its checks.
                port.setSelection(Arrays.asList(this.ports).indexOf(VpnProfile.DEFAULT_PORT));
                profile.mServerPort = VpnProfile.DEFAULT_PORT;
            }

            // UDP maps to position 1 and TCP to position 0, matching the protocols order.
            int indexProtocol = profile.mUseUdp ? 1 : 0;
            protocol.setSelection(indexProtocol);

            autoconnect.setChecked(profile.mAutoconnect);
            alwaysOn.setChecked(profile.mAlwaysOn);
            ignoreBatteryOptimizations.setChecked(activity.notifications.isIgnoringBatteryOptimizations());
        }

        activity.mFragmentSettings = this;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // From this point on, widget changes are saved into the profile.
        this.initialized = true;
        this.activity.setTitle(R.string.settings);

        // Reread on every resume because the system setting can change outside the app. The
        // listener that fires here finds the checkbox already matching the system state, so no
        // prompt opens.
        ignoreBatteryOptimizations.setChecked(activity.notifications.isIgnoringBatteryOptimizations());
    }

    private void autoconnectChanged(CompoundButton buttonView, boolean isChecked) {
        SaveProfile();
    }

    private void alwaysOnChanged(CompoundButton buttonView, boolean isChecked) {
        SaveProfile();
    }

    private void ignoreBatteryChanged(CompoundButton buttonView, boolean isChecked) {
        // Asks only when the checkbox disagrees with the system state: checked while not ignoring,
        // or unchecked while ignoring. The checkbox is not reverted here; onResume syncs it again
        // with the real state.
        if (this.initialized && (activity.notifications.isIgnoringBatteryOptimizations() && !isChecked || !activity.notifications.isIgnoringBatteryOptimizations() && isChecked)) {
            activity.notifications.askBatteryOptimizationsPermission();
        }
    }

    /**
     * Does nothing on TV or below API 24. Otherwise it shows a dialog whose neutral button opens
     * the system VPN settings, and a toast asks the user to do it by hand if no activity can
     * handle that intent.
     */
    private void setAlwaysOn() {
        if (Utils.isAndroidTV(activity)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AlertDialog.Builder alert = new AlertDialog.Builder(requireContext());
            alert.setMessage(R.string.use_alwayson_vpn);
            alert.setNeutralButton(R.string.vpn_settings, (dialog, which) -> {
                try {
                    // Open VPN settings
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent("android.net.vpn.SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    MyToast.show(activity, activity.getString(R.string.manually_set_alwayson));
                }
            });
            alert.setPositiveButton(android.R.string.ok, null);
            alert.show();
        }
    }

    /**
     * Needs initialized, a profile and a selected item in both spinners. Port and protocol are
     * copied on every call, while always-on and autoconnect start extra work only when they change
     * from off to on.
     */
    public void SaveProfile() {
        if (initialized) {
            VpnProfile profile = activity.getProfile();
            if (profile != null && port.getSelectedItem() != null && protocol.getSelectedItem() != null) {

                profile.mServerPort = port.getSelectedItem().toString();
                profile.mUseUdp = protocol.getSelectedItem().toString().equals("UDP");

                // The always-on dialog appears only when the box turns on while the profile still
                // has it off; turning it off just updates the flag below.
                if (alwaysOn.isChecked() && !profile.mAlwaysOn) {
                    profile.mAlwaysOn = alwaysOn.isChecked();
                    setAlwaysOn();
                }
                profile.mAlwaysOn = alwaysOn.isChecked();

                // A connection is started only when autoconnect changes from off to on and the VPN
                // is neither connected nor connecting.
                if (autoconnect.isChecked() && !profile.mAutoconnect
                        && activity.mApplication.mVpnStatus != TZApplicationClass.VpnStatus.STATUS_CONNECTED
                        && activity.mApplication.mVpnStatus != TZApplicationClass.VpnStatus.STATUS_PROGRESS) {
                    activity.autoconnect();
                }
                profile.mAutoconnect = autoconnect.isChecked();

                //save settings in Storage
                Storage storage = new Storage(activity.getBaseContext());
                // Writes the always-on choice under "restartvpnonboot" and the profile's UUID
                // string under "alwaysOnVpn" in Storage.
                storage.set("restartvpnonboot", profile.mAlwaysOn);
                storage.set("alwaysOnVpn", profile.getUUIDString());

                ProfileManager.saveProfile(activity, profile);
            }
        }
    }

    /**
     * Resets the widgets to their defaults. setChecked fires the listeners only when the state
     * actually changes, so after onResume a reset reaches SaveProfile through them.
     */
    public void init() {
        autoconnect.setChecked(false);
        alwaysOn.setChecked(false);

        port.setSelection(Arrays.asList(this.ports).indexOf(VpnProfile.DEFAULT_PORT));
        protocol.setSelection(0);
    }
}
