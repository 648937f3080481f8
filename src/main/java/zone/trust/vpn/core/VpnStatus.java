/*
 * Process-wide static hub. OpenVPNService pushes state changes, byte totals and log entries in,
 * and registered listeners are called on the caller's thread while the class lock is held. The
 * last state, level and totals are kept, so new state and byte-count listeners immediately get
 * current values. Up to 1000 log entries are buffered for screens opened later.
 */
package zone.trust.vpn.core;

import android.content.Intent;

import java.util.LinkedList;
import java.util.Vector;

public class VpnStatus {
    /**
     * Log buffer cap: the oldest entry is dropped when the 1001st arrives.
     */
    private static final int MAXLOGENTRIES = 1000;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent Intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    private static final Vector<StateListener> stateListener = new Vector<>();
    private static final Vector<ByteCountListener> byteCountListener = new Vector<>();
    private static final Vector<LogListener> logListener = new Vector<>();
    private static final LinkedList<LogItem> logbuffer = new LinkedList<>();

    private static String mLaststatemsg = "";
    private static String mLaststate = "NOPROCESS";
    private static int mLastStateresid = 0;
    /**
     * volatile so isVPNActive and isVPNConnected can read it without the lock.
     */
    private static volatile ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static long mLastIn = 0, mLastOut = 0;

    // The tunnel's remote address while connected, as the daemon reports it
    public static volatile String connectedIP = "";

    /**
     * Any level other than authentication failure or not connected counts as active, connecting
     * stages included.
     */
    public static boolean isVPNActive() {
        return mLastLevel != ConnectionStatus.LEVEL_AUTH_FAILED && mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static boolean isVPNConnected() {
        return mLastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    /**
     * A listener already present is ignored. A new one gets the last state straight away, with a
     * null intent.
     */
    public static synchronized void addStateListener(StateListener sl) {
        if (!stateListener.contains(sl)) {
            stateListener.add(sl);
            sl.updateState(mLaststate, mLaststatemsg, mLastStateresid, mLastLevel, null);
        }
    }

    public static synchronized void removeStateListener(StateListener sl) {
        stateListener.remove(sl);
    }

    /**
     * Has no duplicate check, so adding a listener twice means two calls per update. The initial
     * call reports zero differences.
     */
    public static synchronized void addByteCountListener(ByteCountListener bcl) {
        bcl.updateByteCount(mLastIn, mLastOut, 0, 0);
        byteCountListener.add(bcl);
    }

    public static synchronized void removeByteCountListener(ByteCountListener bcl) {
        byteCountListener.remove(bcl);
    }

    /**
     * Log listeners receive only entries that arrive after registration; earlier ones come from
     * getlogbuffer.
     */
    public static synchronized void addLogListener(LogListener ll) {
        logListener.add(ll);
    }

    public static synchronized void removeLogListener(LogListener ll) {
        logListener.remove(ll);
    }

    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        mLaststate = state;
        mLaststatemsg = msg;
        mLastStateresid = resid;
        mLastLevel = level;
        // Any level other than connected clears the remote address, so connectedIP stays empty
        // except while connected.
        if (level != ConnectionStatus.LEVEL_CONNECTED)
            connectedIP = "";
        for (StateListener sl : stateListener)
            sl.updateState(state, msg, resid, level, null);
        // Every state change is also logged verbosely, e.g. "State: AUTH_FAILED bad password". msg
        // must not be null.
        newLogItem(new LogItem(LogItem.VERBOSE, "State: " + state + (msg.isEmpty() ? "" : " " + msg)));
    }

    public static synchronized void updateByteCount(long in, long out) {
        // Totals are cumulative, so each difference is against the previous call: 1000 then 1500
        // bytes in gives diffIn 500. If the counts restart from zero, the first difference is
        // negative.
        long diffIn = in - mLastIn, diffOut = out - mLastOut;
        mLastIn = in;
        mLastOut = out;
        for (ByteCountListener bcl : byteCountListener)
            bcl.updateByteCount(in, out, diffIn, diffOut);
    }

    /**
     * Returns a snapshot array, so callers can iterate while new entries are added.
     */
    public static synchronized LogItem[] getlogbuffer() {
        return logbuffer.toArray(new LogItem[0]);
    }

    public static synchronized void clearLog() {
        logbuffer.clear();
    }

    /**
     * Not synchronized itself; the locking happens in newLogItem.
     */
    public static void logInfo(String message) {
        newLogItem(new LogItem(LogItem.INFO, message));
    }

    public static void logInfo(int resourceId, Object... args) {
        newLogItem(new LogItem(LogItem.INFO, resourceId, args));
    }

    public static synchronized void newLogItem(LogItem logItem) {
        logbuffer.addLast(logItem);
        if (logbuffer.size() > MAXLOGENTRIES)
            logbuffer.removeFirst();
        for (LogListener ll : logListener)
            ll.newLog(logItem);
    }
}
