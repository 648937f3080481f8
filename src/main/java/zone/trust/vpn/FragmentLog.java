/*
 * Shows the VPN log as a list through a LogListAdapter. The adapter's time format and verbosity
 * are restored from the activity's private preferences when the view is created and written back
 * on stop. Tapping the header shares the log, long-pressing an entry copies its text to the
 * clipboard, and a seek bar's position sets the verbosity. onDestroy unregisters the adapter from
 * the VpnStatus log listeners.
 */
package zone.trust.vpn;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import zone.trust.vpn.core.OpenVPNService;
import zone.trust.vpn.core.VpnStatus;

public class FragmentLog extends ListFragment implements SeekBar.OnSeekBarChangeListener {

    private static final String LOGTIMEFORMAT = "logtimeformat";
    private static final String VERBOSITYLEVEL = "verbositylevel";
    private LogListAdapter ladapter;
    private static final int START_VPN_CONFIG = 0;
    private final String TAG = "FragmentLog";
    MainActivity activity;

    public static void onShareClicked(FragmentLog self, View v) {
        self.handleShareClick(v);
    }

    private void handleShareClick(View v) {
        ladapter.shareLog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_log, container, false);
        activity = (MainActivity) requireActivity();
        activity.mFragmentLog = this;
        setHasOptionsMenu(true);

        ladapter = new LogListAdapter(activity);
        // Each stored value falls back to the adapter's current field, so a first run keeps the
        // adapter's own defaults.
        ladapter.mTimeFormat = activity.getPreferences(Context.MODE_PRIVATE).getInt(LOGTIMEFORMAT,
                ladapter.mTimeFormat);
        int verbosityLevel = activity.getPreferences(Context.MODE_PRIVATE).getInt(VERBOSITYLEVEL, ladapter.mLogLevel);
        ladapter.setLogLevel(verbosityLevel);
        setListAdapter(ladapter);

        View ll = v.findViewById(R.id.log_header);
        ll.setOnClickListener(clicked -> onShareClicked(this, clicked));
        ListView lv = v.findViewById(android.R.id.list);
        lv.setOnItemLongClickListener(this::onItemLongClick);

        return v;
    }

    @Override
    public void onDestroy() {
        VpnStatus.removeLogListener(ladapter);
        super.onDestroy();
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View
            view, int i, long l) {
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Assumes each list row view is a TextView, and copies the row's displayed text rather
        // than the underlying entry.
        ClipData clip = ClipData.newPlainText("Log Entry", ((TextView) view).getText());

        clipboard.setPrimaryClip(clip);

        MyToast.show(activity, activity.getString(R.string.copied_entry));
        // Returning true consumes the long press.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // The seek bar counts from zero while log levels start at one, so progress 0 selects level
        // 1 and progress 3 selects level 4.
        ladapter.setLogLevel(i + 1);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // The service intent is built but never sent
        Intent startVPN = new Intent(activity, OpenVPNService.class);
        startVPN.setAction("zone.trust.vpn.START_SERVICE");
    }

    @Override
    public void onStop() {
        super.onStop();
        // apply writes asynchronously, so the stop callback does not block. mLogLevel is saved as
        // whatever level the adapter currently holds, whether restored or set by the seek bar.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putInt(LOGTIMEFORMAT, ladapter.mTimeFormat)
                .putInt(VERBOSITYLEVEL, ladapter.mLogLevel).apply();
    }
}
