package zone.trust.vpn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shows one category's servers as a grid and handles selection and favorites. The constructor
 * keeps only the rows whose Group matches, sharing the row objects with the caller's list. The
 * first getView installs key, click, long-click and selection listeners on the parent grid. A
 * click makes the server current, saves the profile, shows the main tab, then disconnects and
 * connects. A long-click toggles the domain in the profile's pipe-separated mFavorites, saves the
 * profile, and asks the server fragment to refresh. updateServerFlag draws the star, a background
 * based on connection state, the labels and the flag.
 */
public class ServersGridAdapter extends BaseAdapter {

    private final String TAG = ServersGridAdapter.class.getSimpleName();
    /**
     * Holds the same row objects as the caller's list rather than copies, so isFav changes made
     * here show there too.
     */
    List<ServerRowItem> values;
    Context context;
    MainActivity activity;
    /**
     * Counts ACTION_DOWN events since the last ACTION_UP. onKey reads it to detect repeated
     * presses.
     */
    long downCounter = 0;
    /**
     * Times in milliseconds of the last key down and the last key up, compared against a 50 ms
     * window.
     */
    long timeActionDown = 0;
    long timeActionUp = 0;
    View selectedView;
    int selectedPosition = 0;

    ExpandableHeightGridView grid;


    public ServersGridAdapter(Context context, String group, List<ServerRowItem> values, MainActivity activity) {
        this.context = context;
        this.activity = activity;
        this.values = new ArrayList<ServerRowItem>();
        for (int i = 0; i < values.size(); i++) {
            ServerRowItem item = values.get(i);
            if (item.Group.equals(group)) {
                this.values.add(item);
            }
        }
    }

    /**
     * Converts the AdapterView listener signature into the position-based handler, passing the
     * grid as parent.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onItemClick(position, view, grid);
    }


    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return onItemLongClick(position, view, grid);
    }


    @Override
    public int getCount() {
        return values.size();
    }

    /**
     * Reads the first row's Group, so the adapter must hold at least one row.
     */
    public String getGroup() {
        return values.get(0).Group;
    }

    @Override
    public Object getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Does nothing if the domain is already listed, and otherwise appends it with a "|" separator.
     * Example: "a" becomes "a|b", and "" becomes "b". The profile is not saved here;
     * onItemLongClick saves it.
     */
    public void addFavs(String domain) {
        String favs = this.activity.mProfile.mFavorites;
        List<String> listFavs = Arrays.asList(favs.split("\\|"));
        if (listFavs.contains(domain)) {
            return;
        }

        if (!favs.isEmpty()) {
            favs = favs + "|";
        }
        favs = favs + domain;
        this.activity.mProfile.mFavorites = favs;
    }

    public void deleteFavs(String domain) {
        // Rebuilds the string without every occurrence of the domain. Example: deleting a from
        // "a|b|a" gives "b".
        List<String> listFavs = Arrays.asList(activity.mProfile.mFavorites.split("\\|"));

        if (!listFavs.contains(domain)) {
            return;
        }

        StringBuilder favorites = new StringBuilder();
        for (int p = 0; p < listFavs.size(); p++) {
            if (!listFavs.get(p).equals(domain)) {
                if (favorites.length() > 0) {
                    favorites.append("|");
                }
                favorites.append(listFavs.get(p));
            }
        }
        activity.mProfile.mFavorites = favorites.toString();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // grid is null until the first bind, so the listeners are installed once. The parent must
        // be an ExpandableHeightGridView.
        if (grid == null) {
            grid = (ExpandableHeightGridView) parent;
            grid.setOnKeyListener(this::onKey);
            grid.setOnItemClickListener(this::onItemClick);
            grid.setOnItemLongClickListener(this::onItemLongClick);
            grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    activity.mFragmentServer.setSelectedItemPosition(i);
                    selectedPosition = i;
                    selectedView = view;
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }


        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.fragment_servers_item, grid, false);
        }

        // v is an effectively final alias for the lambdas. Listeners are set again on every bind,
        // so a recycled cell always reports its current position.
        View v = view;
        view.setOnClickListener(clicked -> onItemClick(position, v, grid));


        view.setOnLongClickListener(clicked -> onItemLongClick(position, v, grid));


        updateServerFlag(position, view);

        return view;
    }

    /**
     * For Enter, Space and numpad Enter, a down that comes within 50 ms of the last up is consumed
     * and counted twice. Every other down is counted and left unconsumed. On up, the event is
     * consumed unless exactly one down arrived since the previous up, and the counter resets.
     * Example: a single press gives a count of 1, so the up passes through and the grid handles
     * it. A held key that repeats gives 3, so the up is consumed.
     */
    public  boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            downCounter++;
            timeActionDown = System.currentTimeMillis();
            Integer [] keysOK = new Integer[]{KeyEvent.KEYCODE_ENTER,KeyEvent.KEYCODE_SPACE,KeyEvent.KEYCODE_NUMPAD_ENTER};
            if ((timeActionDown-timeActionUp)<=50  && Arrays.asList(keysOK).contains(keyCode)) {
            // simulating down
                downCounter++;
                return true;
            }
        } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            timeActionUp = System.currentTimeMillis();

            boolean doublePress =downCounter!=1;
            downCounter  = 0;

            return doublePress;
        }


        return false;
    }


    public void updateServerFlag(int position, View root) {
        ServerRowItem item = values.get(position);

        // Star

        ImageView star = root.findViewById(R.id.fragment_servers_item_star);
        // Only non-system favorites show the star.
        if (item.isSystemFav) {
            star.setVisibility(View.GONE);
        } else if (item.isFav) {
            star.setImageResource(R.drawable.ico_star);
            star.setVisibility(View.VISIBLE);
        } else {
            star.setVisibility(View.GONE);
        }

        // Set background
        if (activity.mProfile.mServerName.equals(item.Domain)) {
            if (activity.mApplication.mVpnStatus == TZApplicationClass.VpnStatus.STATUS_CONNECTED) {
                root.setBackgroundResource(R.drawable.tz_grid_item_connected);
            } else if (activity.mApplication.mVpnStatus == TZApplicationClass.VpnStatus.STATUS_FAILED) {
                root.setBackgroundResource(R.drawable.tz_grid_item_disconnected);
            } else {
                root.setBackgroundResource(R.drawable.tz_grid_item_current);
            }
        } else {
            root.setBackground(null);
        }

        // update labels and flag image
        TextView titleText = root.findViewById(R.id.fragment_servers_item_text);
        TextView countryText = root.findViewById(R.id.fragment_servers_item_country);

        String title = "";
        String domain = "";
        // If Name contains a comma, the text before it is upper-cased as the title and the trimmed
        // rest becomes the subtitle, so "fr, Paris" gives "FR" and "Paris". Otherwise the title is
        // the first dot-separated label of Domain, upper-cased ("ab.cd" gives "AB"), and the
        // subtitle is the whole Name.
        int nameEnd = item.Name.indexOf(",");
        if (nameEnd >= 0) {
            title = item.Name.substring(0, nameEnd);
            title = title.toUpperCase(Locale.ENGLISH);
            domain = item.Name.substring(nameEnd + 1);
            domain=domain.trim();
        } else {
            String[] domainParts = item.Domain.split("\\.");
            if (domainParts.length > 0) {
                title = domainParts[0].toUpperCase(Locale.ENGLISH);
            }
            domain = item.Name;
        }

        if (titleText != null) {
            titleText.setText(title);
        }
        if (countryText != null) {
            countryText.setText(domain);
        }

        ImageView iv = root.findViewById(R.id.fragment_servers_item_icon);
        if (iv != null) {
            // The drawable is looked up by the name Flag plus "flags". getIdentifier returns 0
            // when no such resource exists.
            int resId = activity.getResources().getIdentifier(item.Flag + "flags", "drawable", activity.getPackageName());
            iv.setImageResource(resId);
        }

        // Disabled servers are drawn at half opacity and made non-focusable and non-clickable.
        // onItemClick ignores them too.
        if (!item.isEnabled) {
            root.setAlpha(0.5f);
            root.setFocusable(false);
            root.setSelected(false);
            root.setClickable(false);
        } else {
            root.setAlpha(1f);
        }
    }


    /**
     * A long-click toggles favorite state only for non-system rows, then saves the profile and
     * refreshes the fragment. It returns true so the long-press is consumed.
     */
    private boolean onItemLongClick(int position, View view, ViewGroup parent) {
        ServerRowItem item = values.get(position);

        if (!item.isSystemFav) {

            if (item.isFav) {
                deleteFavs(item.Domain);
                item.isFav = false;
            } else {
                addFavs(item.Domain);
                item.isFav = true;
            }

            values.set(position, item);
            activity.saveProfile();

            activity.mFragmentServer.refresh();
        }

        return true;
    }

    public void onItemClick(int position, View view, ViewGroup parent) {
        ServerRowItem item = values.get(position);


        if (!item.isEnabled) {
            return;
        }

        // The server is switched when another server is picked, or when the same server is picked
        // while the status is neither in progress nor connected. Tapping the current server while
        // it is connecting or connected only redraws the cell.
        if (!activity.mProfile.mServerName.equals(item.Domain) ||
                ((activity.mApplication.mVpnStatus != TZApplicationClass.VpnStatus.STATUS_PROGRESS) &&
                        (activity.mApplication.mVpnStatus != TZApplicationClass.VpnStatus.STATUS_CONNECTED))) {

            activity.mProfile.mServerName = item.Domain;
            activity.mProfile.mServerTitle = item.Name;
            activity.saveProfile();

            activity.setCurrentFragment(MainActivity.Tabs.TAB_MAIN);

            activity.disconnect();

            // still busy after disconnect: connect after a short delay
            if ((activity.mApplication.mVpnStatus != TZApplicationClass.VpnStatus.STATUS_PROGRESS) &&
                    (activity.mApplication.mVpnStatus != TZApplicationClass.VpnStatus.STATUS_CONNECTED)) {
                activity.connect();
            } else {
                // The delay is a fixed 500 ms on the main looper, and the status is not checked
                // again before connect runs.
                new Handler(Looper.getMainLooper()).postDelayed(() -> activity.connect(), 500);
            }
        }

        // Redraws the clicked cell so its background reflects the new current server and status.
        updateServerFlag(position, view);
    }
}
