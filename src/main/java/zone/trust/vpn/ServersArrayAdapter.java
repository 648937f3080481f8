/*
 * Builds the server list for an expandable list view from the profile's newline-separated server
 * lines and pipe-separated favorites. Each category is one group, and its single child is a grid
 * of that category's servers. The constructor parses the lines and picks the default server,
 * saving the profile if it changed. It then orders values as first-group rows, then favorite
 * copies placed in that first group, then every other row. updateFavs rebuilds values after the
 * favorites string changes. getChildView hands values and a group label to a fresh
 * ServersGridAdapter, which filters the rows by Group.
 */
package zone.trust.vpn;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ServersArrayAdapter extends BaseExpandableListAdapter {
    private final String TAG = ServersArrayAdapter.class.getSimpleName();
    private final Context context;
    /**
     * Distinct Group values in order of first appearance in values. The index in this list is the
     * group position.
     */
    private final List<String> categories;
    /**
     * A flat list of rows across all categories. Grid adapters select from it by matching Group.
     */
    public List<ServerRowItem> values;
    public MainActivity activity;
    public ExpandableListView listView;


    public ServersArrayAdapter(MainActivity activity) {
        this.activity = activity;
        this.context = this.activity.getBaseContext();
        // A null mServers falls back to a single line in the Group|Name|Flag|Domain|Enabled
        // layout. Null favorites become an empty string.
        String servers = Objects.toString(this.activity.mProfile.mServers,
                "Favorites|VPN|VPN|vpn.service.example|1");
        String favs = Objects.toString(this.activity.mProfile.mFavorites, "");


        categories = new ArrayList<>();
        values = new ArrayList<>();
        // 1 until the default server has been picked
        int i = 1;
        // number of groups seen so far; the first group holds the system favorites
        int groupCount = 0;
        String group = "";

        if (!TextUtils.isEmpty(servers)) {
            ArrayList<ServerRowItem> items = new ArrayList<>();
            String[] serversList = servers.split("\n");
            List<String> listFavs = Arrays.asList(favs.split("\\|"));

            ServerRowItem def = new ServerRowItem();

            for (String line : serversList) {
                // Lines with fewer than five pipe fields are skipped, and extra fields are
                // ignored. Example: "G|N|FR|D|1" gives Flag "fr", Domain "d" and enabled true.
                String[] parts = line.trim().split("\\|");
                if (parts.length < 5) {
                    continue;
                }

                ServerRowItem item = new ServerRowItem();
                item.isGroup = false;
                item.isExpanded = true;
                item.isSystemFav = false;
                item.isFav = false;
                item.Group = parts[0].trim();
                item.Name = parts[1].trim();
                item.Flag = parts[2].toLowerCase(Locale.ENGLISH).trim();
                item.Domain = parts[3].toLowerCase(Locale.ENGLISH).trim();
                // Only a field of exactly "1", after trimming, enables the server.
                item.isEnabled = parts[4].trim().equals("1");


                // The first parsed row becomes the default. Because i is then 0, later rows
                // replace it only when their domain equals mServerName, so the last matching row
                // wins, or else the first row stays.
                if (i == 1 || Objects.equals(this.activity.mProfile.mServerName, item.Domain)) {
                    def = item;
                    i = 0;
                }

                // Groups are counted on each change between consecutive lines. A group name that
                // reappears after another group therefore counts as a new group.
                if (!item.Group.equals(group)) {
                    groupCount++;
                    group = item.Group;
                }

                // Rows from the first run of lines are system favorites and go straight into
                // values. Other rows are flagged isFav when their domain is listed. Every row,
                // system or not, also goes into items.
                if (groupCount == 1) {
                    item.isSystemFav = true;
                    values.add(item);
                } else if (listFavs.contains(item.Domain)) {
                    item.isFav = true;
                }
                items.add(item);
            }


            // If mServerName matched no row, the profile switches to the chosen default and is
            // saved.
            if (!Objects.equals(this.activity.mProfile.mServerName, def.Domain)) {
                this.activity.mProfile.mServerName = def.Domain;
                this.activity.mProfile.mServerTitle = def.Name;
                this.activity.saveProfile();
            }

            // Holds the domains already copied, so a domain repeated in the favorites string is
            // copied only once.
            ArrayList<String> added = new ArrayList<>();
            // Adding favorites to top list
            for (int idx = 0; idx < listFavs.size(); idx++) {
                String fav = listFavs.get(idx);
                if (added.contains(fav)) {
                    continue;
                }

                // Each listed favorite copies only the first non-system row with that domain. The
                // copy takes the group of values[0], which is the first system group, or
                // "Favorites" when there are no system rows.
                for (int it = 0; it < items.size(); it++) {
                    ServerRowItem item = items.get(it);
                    if (!item.isSystemFav && item.Domain.equals(fav)) {
                        ServerRowItem copy = item.duplicate();

                        if (values.isEmpty()) {
                            copy.Group = "Favorites";
                        } else {
                            copy.Group = values.get(0).Group;
                        }

                        copy.isSystemFav   = false;
                        copy.isFav         = true;

                        this.values.add(copy);
                        added.add(fav);
                        break;
                    }
                }
            }

            // Every non-system row is appended in file order. A favorite therefore appears both in
            // the top group and in its own group.
            for (int it = 0; it < items.size(); it++) {
                ServerRowItem item = items.get(it);

                if (!item.isSystemFav) {
                    ServerRowItem copy = item.duplicate();
                    this.values.add(copy);
                }
            }

            // Example: groups A, A, B, C with a C domain in favorites give values A1, A2, C-copy
            // (group A), B1, C1 and categories [A, B, C].
            for (int k = 0; k < values.size(); k++) {
                ServerRowItem item = values.get(k);
                if (!categories.contains(item.Group)) {
                    categories.add(item.Group);
                }
            }
        }
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.fragment_servers_grid, parent, false);
        }

        // A new grid adapter is built on every bind, filtered by this group's label. childPosition
        // is ignored because each group has one child.
        String label = categories.get(groupPosition);
        ExpandableHeightGridView grid = view.findViewById(R.id.fragment_servers_grid);
        grid.setAdapter(new ServersGridAdapter(this.context, label, values, this.activity));
        // On Android TV, the grid of the last group sends downward focus to the exit button.
        if (groupPosition == categories.size() - 1 && Utils.isAndroidTV(this.activity)) {
            grid.setNextFocusDownId(R.id.btnExit);
        }

        return view;
    }

    // get child
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Walks values and counts rows of this group, returning the childPosition-th one. It
        // returns null when the group has fewer rows than that.
        String group = categories.get(groupPosition);
        int i = 0;
        for (int s = 0; s < values.size(); s++) {

            ServerRowItem item = values.get(s);
            if (item.Group.equals(group)) {
                if (i == childPosition) {
                    return item;
                }
                i++;
            }
        }
        return null;
    }

    // get child id
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    // get count child
    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has one child: the grid view that holds all of its servers.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.fragment_servers_group, parent, false);
        }

        // The parent ExpandableListView is captured on the first group bind.
        if (listView == null) {
            listView = (ExpandableListView) parent;
        }


        TextView tv = view.findViewById(R.id.fragment_servers_group_text);
        if (tv != null) {
            String label = categories.get(groupPosition);

            TextView descriptionText = view.findViewById(R.id.fragment_servers_group_description);

            // Only the group labelled exactly "Favorites" shows the edit-favorites hint.
            if (Objects.equals(label, "Favorites")) {
                if (descriptionText != null) {
                    descriptionText.setText(this.activity.getString(R.string.edit_favorites));
                    descriptionText.setVisibility(View.VISIBLE);
                }
            } else {
                descriptionText.setVisibility(View.GONE);
            }
            tv.setText(label);
        }

        return view;
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Rebuilds values from the current mFavorites. The result is Favorites-group rows first, then
     * new Favorites copies, then all other rows. categories is not recomputed here.
     */
    public void updateFavs() {
        String favs = this.activity.mProfile.mFavorites;

        ArrayList<ServerRowItem> favorites = new ArrayList<>();
        ArrayList<ServerRowItem> duplicatedFavorites = new ArrayList<>();
        ArrayList<ServerRowItem> list = new ArrayList<>();

        List<String> listFavs = Arrays.asList(favs.split("\\|"));
        ArrayList<String> fixedDuplicates = new ArrayList<>();

        for (ServerRowItem item : values) {

            // A row is kept if it is a system favorite, sits outside the "Favorites" group, or has
            // a domain still in the list. Favorites copies whose domains were removed are dropped.
            if (item.isSystemFav || !item.Group.equals("Favorites") || listFavs.contains(item.Domain)) {
                // Fixing Favorites
                if (!item.isSystemFav && item.Group.equals("Favorites") && item.isFav) {
                    if (listFavs.contains(item.Domain)) {
                        fixedDuplicates.add(item.Domain);
                    }
                }

                // A listed non-system row outside Favorites is marked isFav and gets one Favorites
                // copy, unless a copy already exists. Example: favorites "x|y" with an existing x
                // copy yields [x-copy, y-copy, x, y].
                if (!item.isSystemFav && !item.Group.equals("Favorites") && listFavs.contains(item.Domain)) {
                    item.isFav = true;
                    if (!fixedDuplicates.contains(item.Domain)) {
                        ServerRowItem copy = item.duplicate();
                        copy.Group = "Favorites";
                        duplicatedFavorites.add(copy);
                        fixedDuplicates.add(item.Domain);
                    }
                }

                // Rows whose domain was removed from the favorites string lose their isFav flag.
                if (item.isFav) {
                    if (!listFavs.contains(item.Domain)) {
                        item.isFav = false;
                    }
                }

                if (item.Group.equals("Favorites")) {
                    favorites.add(item);
                } else {
                    list.add(item);
                }
            }
        }

        favorites.addAll(duplicatedFavorites);
        favorites.addAll(list);
        this.values = favorites;
    }
}
