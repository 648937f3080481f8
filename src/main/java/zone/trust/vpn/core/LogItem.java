/*
 * Immutable log entry holding a timestamp, a verbosity level and either literal text or a string
 * resource with format arguments. It is Parcelable: the parcel constructor must read the fields in
 * exactly the order writeToParcel writes them.
 */
package zone.trust.vpn.core;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

public class LogItem implements Parcelable {
    public static final int INFO = 2;
    public static final int VERBOSE = 3;

    private final long logtime;
    private final int level;
    private final String message;
    private final int resId;
    private final Object[] args;

    public LogItem(int level, String message) {
        this(level, message, 0, null);
    }

    public LogItem(int level, int resId, Object... args) {
        this(level, null, resId, args);
    }

    /**
     * The timestamp is taken at creation, so an entry records when it was logged, not when it was
     * shown.
     */
    private LogItem(int level, String message, int resId, Object[] args) {
        this.logtime = System.currentTimeMillis();
        this.level = level;
        this.message = message;
        this.resId = resId;
        this.args = args;
    }

    private LogItem(Parcel in) {
        logtime = in.readLong();
        level = in.readInt();
        message = in.readString();
        resId = in.readInt();
        // Reads the fields in the same order writeToParcel writes them. Adding or reordering a
        // field on only one side shifts every value after it.
        args = in.readArray(LogItem.class.getClassLoader());
    }

    public String getString(Context context) {
        if (message != null)
            return message;
        // Literal text wins. A resource is formatted with args only when there are some, so a
        // resource containing a percent sign is returned as is when no args were given.
        return (args == null || args.length == 0) ? context.getString(resId) : context.getString(resId, args);
    }

    public int getVerbosityLevel() {
        return level;
    }

    public long getLogtime() {
        return logtime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(logtime);
        dest.writeInt(level);
        dest.writeString(message);
        dest.writeInt(resId);
        dest.writeArray(args);
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in);
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };
}
