/*
 * Feeds VpnStatus log entries into a ListView as plain text rows. The adapter registers as a log
 * listener and hands each new entry to a Handler on the main looper, so that path changes the
 * entry vectors and notifies observers on the main thread. allEntries keeps the unfiltered
 * history, capped by rotation. currentLevelEntries holds the subset at or below mLogLevel, and
 * getCount, getItem and getView read it. Messages containing "bytecount", in any case, are kept
 * out of both lists and out of the shared text.
 */
package zone.trust.vpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.os.BundleCompat;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import zone.trust.vpn.core.LogItem;
import zone.trust.vpn.core.VpnStatus;

class LogListAdapter implements ListAdapter, VpnStatus.LogListener, Handler.Callback {
    private static final int MESSAGE_NEWLOG = 0;
    private static final int MESSAGE_CLEARLOG = 1;
    private static final int MESSAGE_NEWTS = 2;
    private static final int MESSAGE_NEWLOGLEVEL = 3;

    public static final int TIME_FORMAT_NONE = 0;
    public static final int TIME_FORMAT_SHORT = 1;
    public static final int TIME_FORMAT_ISO = 2;

    /**
     * Cap on allEntries; going past it trims the oldest 50 entries in one step.
     */
    private static final int MAX_STORED_LOG_ENTRIES = 1000;

    Activity activity;
    private Handler mHandler;
    private final String TAG = "LogListAdapter";
    // Stores all entries, does it's own "rotation"
    private Vector<LogItem> allEntries = new Vector<>();
    private final Vector<LogItem> currentLevelEntries = new Vector<>();

    private final Vector<DataSetObserver> observers = new Vector<>();
    int mTimeFormat = TIME_FORMAT_NONE;
    /**
     * Verbosity threshold: entries whose level is at most this value are shown, and 4 shows every
     * entry when the visible list is rebuilt.
     */
    int mLogLevel = 3;

    public LogListAdapter(MainActivity activity) {
        this.activity = activity;
        // The snapshot is loaded before the listener is registered, so entries arriving afterwards
        // come only through newLog.
        initLogBuffer();
        if (mHandler == null) {
            // The null check always passes in the constructor; this adapter is the handler's
            // callback, so handleMessage runs on the main thread.
            mHandler = new Handler(Looper.getMainLooper(), this);
        }
        VpnStatus.addLogListener(this);
    }

    /**
     * Returns true only when the visible list may have changed and observers should be told.
     */
    private boolean addLogMessage(LogItem le) {
        String m = le.getString(activity).toLowerCase();
        if (m.contains("bytecount")) {
            return false;
        }
        allEntries.add(le);
        // Example: the 1001st entry triggers rotation; indices 50 to 1000 are copied, leaving at
        // most 951 entries, and the visible list is rebuilt from them, which also picks up the new
        // entry.
        if (allEntries.size() > MAX_STORED_LOG_ENTRIES) {
            // Do some rotation
            Vector<LogItem> allentriesold = allEntries;
            this.allEntries = new Vector<>(allentriesold.size());
            for (int i = 50; i < allentriesold.size(); i++) {
                String mm = allentriesold.elementAt(i).getString(activity).toLowerCase();
                if (!mm.contains("bytecount")) {
                    this.allEntries.add(allentriesold.elementAt(i));
                }
            }
            initCurrentMessages();
            return true;
        } else {
            // Without rotation the new entry is appended to the visible list only if its level
            // passes the threshold; otherwise nothing visible changed.
            if (le.getVerbosityLevel() <= mLogLevel) {
                currentLevelEntries.add(le);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the shared text from every stored entry regardless of the current level, each line
     * prefixed by an ISO timestamp whatever mTimeFormat is.
     */
    private String getLogStr() {
        StringBuilder builder = new StringBuilder();
        for (LogItem logItem : allEntries) {
            String msg = logItem.getString(activity).toLowerCase();
            if (!msg.contains("bytecount")) {
                builder.append(getTime(logItem, TIME_FORMAT_ISO));
                builder.append(logItem.getString(activity));
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    /**
     * Returns the time prefix with a trailing space, or an empty string for TIME_FORMAT_NONE; the
     * short form follows the device's 12 or 24 hour setting.
     */
    private String getTime(LogItem le, int format) {
        if (format != TIME_FORMAT_NONE) {
            String timestring;
            Date d = new Date(le.getLogtime());

            if (format == TIME_FORMAT_ISO) {
                @SuppressLint("SimpleDateFormat") SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                timestring = s.format(d);
            } else {
                timestring = android.text.format.DateFormat.getTimeFormat(activity).format(d);
            }
            return timestring + " ";
        }
        return "";
    }

    private void initCurrentMessages() {
        // Collect the entries that pass the current log level
        currentLevelEntries.clear();
        for (LogItem logItem : allEntries) {
            String msg = logItem.getString(activity).toLowerCase();
            int l = logItem.getVerbosityLevel();
            if ((l <= mLogLevel || mLogLevel == 4) && !msg.contains("bytecount")) {
                currentLevelEntries.add(logItem);
            }
        }
    }

    private void initLogBuffer() {
        allEntries.clear();

        Collections.addAll(allEntries, VpnStatus.getlogbuffer());

        initCurrentMessages();
    }

    /**
     * Posts a clear message; its handler invalidates observers and reloads whatever VpnStatus then
     * holds.
     */
    public void clearLog() {
        VpnStatus.clearLog();
        VpnStatus.logInfo(R.string.logCleared);
        mHandler.sendEmptyMessage(MESSAGE_CLEARLOG);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return currentLevelEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return currentLevelEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the entry's hashCode, which hasStableIds declares stable.
        return currentLevelEntries.get(position).hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView logEntry;

        // A recycled row can be cast to TextView because getView only creates TextViews and there
        // is a single view type.
        if (convertView == null) {
            logEntry = new TextView(activity);
        } else {
            logEntry = (TextView) convertView;
        }

        LogItem le = currentLevelEntries.get(position);
        String msg = le.getString(activity);
        String logmsg = getTime(le, mTimeFormat) + msg;

        logEntry.setText(new SpannableString(logmsg));
        return logEntry;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return currentLevelEntries.isEmpty();
    }

    @Override
    public void newLog(LogItem logItem) {
        // Forward to the main thread
        Message msg = Message.obtain();
        msg.what = MESSAGE_NEWLOG;
        Bundle bundle = new Bundle();
        bundle.putParcelable("logmessage", logItem);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg) {

        if (msg.what == MESSAGE_NEWLOG) {
            if (addLogMessage(BundleCompat.getParcelable(msg.getData(), "logmessage", LogItem.class))) {
                // New data has been added
                for (DataSetObserver observer : observers) {
                    observer.onChanged();
                }
            }
        } else if (msg.what == MESSAGE_CLEARLOG) {
            for (DataSetObserver observer : observers) {
                observer.onInvalidated();
            }
            initLogBuffer();
        } else if (msg.what == MESSAGE_NEWTS) {
            for (DataSetObserver observer : observers) {
                observer.onInvalidated();
            }
        } else if (msg.what == MESSAGE_NEWLOGLEVEL) {
            initCurrentMessages();
            for (DataSetObserver observer : observers) {
                observer.onChanged();
            }
        }
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    public void setLogLevel(int logLevel) {
        // The field is written on the caller's thread; the visible list is rebuilt later on the
        // main thread when the message is handled.
        mLogLevel = logLevel;
        mHandler.sendEmptyMessage(MESSAGE_NEWLOGLEVEL);
    }

    public void shareLog() {
        // The chooser receives plain text from getLogStr with the localized log file name as
        // subject.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getLogStr());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.vpn_log_file));
        shareIntent.setType("text/plain");
        activity.startActivity(Intent.createChooser(shareIntent, "Send Logfile"));
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
