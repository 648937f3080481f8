/*
 * Runs the server list, an ExpandableListView that onStart looks up in the activity's view tree
 * and wires with group toggling, key filtering and selection handling. The selection handling
 * moves D-pad focus between group header rows and grid rows. onPause writes the expanded groups,
 * scroll offset and selection positions to the activity's profile through saveGroups, and onResume
 * reapplies the expansion and scroll through restoreGroups. Expanded groups are stored as their
 * getGroup values joined with '|'. On Android TV, focus can leave the list upward and downward to
 * fixed buttons.
 */
package zone.trust.vpn;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.List;

public class FragmentServers extends Fragment {
    private final String TAG = FragmentServers.class.getSimpleName();
    public MainActivity activity;
    public ExpandableListView listView = null;
    /**
     * Time of the last key-up, in milliseconds, which onKey compares against the next key-down.
     */
    private long timeActionUp = 0;

    /**
     * List position of the last selected row, saved to the profile as mServersGroupsSelected.
     */
    private int selectedPosition = 0;

    /**
     * Position inside a grid row, set from outside through setSelectedItemPosition and reset to 0
     * when a header row is selected.
     */
    private int selectedItemPosition = 0;

    public FragmentServers() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_servers, container, false);
        activity = (MainActivity) requireActivity();
        // Registers this instance with the activity, which calls refresh and uses the list from
        // outside.
        activity.mFragmentServer = this;
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        listView = activity.findViewById(R.id.fragment_servers_list);

        if (Utils.isAndroidTV(activity)) {
            // On TV, moving up or down off the list goes to these buttons.
            listView.setNextFocusUpId(R.id.btnServers);
            listView.setNextFocusDownId(R.id.btnExit);
        }
        listView.setOnGroupClickListener(this::onGroupClick);
        listView.setOnKeyListener(this::onKey);
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItem, long id) {
                onItemSelect(parent, itemSelected, selectedItem, id);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Runs once after the first layout pass, when the list has its size; the listener then
        // removes itself.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activity.setIndicatorBounds(listView);
                listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        activity.updateUI();
    }

    // Swallows a repeated confirm key that follows a key-up within 50 ms
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            long timeActionDown = System.currentTimeMillis();
            Integer[] allowedKeyCodes = {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_NUMPAD_ENTER};
            // If a key-up came at 1000 ms and an ENTER key-down comes at 1040 ms, the 40 ms gap is
            // within 50 ms and the event is consumed; at 1060 ms it passes. Other keys are not
            // filtered.
            if (timeActionDown - timeActionUp <= 50 && Arrays.asList(allowedKeyCodes).contains(keyCode)) {
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            timeActionUp = System.currentTimeMillis();
        }
        return false;
    }

    public void onItemSelect(AdapterView<?> parent, View itemSelected, int selectedItem, long id) {
        if (itemSelected != null) {
            selectedPosition = selectedItem;
            // A header row blocks focus from entering its children, and the grids lose their
            // selection once the current event finishes. A grid row lets focus pass into the grid
            // and takes focus.
            if (itemSelected instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) itemSelected;
                parent.setDescendantFocusability(AdapterView.FOCUS_BLOCK_DESCENDANTS);
                itemSelected.post(() -> clearGridSelection(parent));
                layout.setSelected(true);
                selectedItemPosition = 0;
            } else if (itemSelected instanceof ExpandableHeightGridView) {
                ExpandableHeightGridView gridview = (ExpandableHeightGridView) itemSelected;
                parent.setDescendantFocusability(AdapterView.FOCUS_AFTER_DESCENDANTS);
                gridview.setSelected(false);
                gridview.setFocusable(true);
                gridview.requestFocus();
            }
        }
    }

    /**
     * Only walks the children currently attached to the list, turning off selection and
     * focusability on each grid and on each of the grid's cells.
     */
    static private void clearGridSelection(AdapterView parent) {
        for (int group = 0; group < parent.getChildCount(); group++) {
            View childGroup = parent.getChildAt(group);
            if (childGroup instanceof ExpandableHeightGridView) {
                ExpandableHeightGridView gridview = (ExpandableHeightGridView) childGroup;
                gridview.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                gridview.setSelected(false);
                gridview.setFocusable(false);
                gridview.clearFocus();
                for (int favorite = 0; favorite < gridview.getChildCount(); favorite++) {
                    gridview.getChildAt(favorite).setSelected(false);
                    gridview.getChildAt(favorite).setFocusable(false);
                    gridview.getChildAt(favorite).clearFocus();
                }
            }
        }
    }

    public void setSelectedItemPosition(int selectedItem) {
        selectedItemPosition = selectedItem;
    }

    public void refresh() {
        activity.mServerArrayAdapter.updateFavs();
        activity.mServerArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles the group by hand and returns true so the list does not run its own expand or
     * collapse as well. On TV the selection stays on the clicked group.
     */
    private boolean onGroupClick(ExpandableListView parent, View view, int pos, long id) {
        if (listView.isGroupExpanded(pos)) {
            listView.collapseGroup(pos);
        } else {
            listView.expandGroup(pos);
        }
        if (Utils.isAndroidTV(activity)) {
            listView.setSelectedGroup(pos);
        }
        return true;
    }

    public void restoreGroups() {
        ServersArrayAdapter arrayAdapter = (ServersArrayAdapter) listView.getExpandableListAdapter();
        if (arrayAdapter != null) {
            String listGroups = activity.mProfile.mServersGroupsExpanded;
            // An empty saved string leaves both expansion and scroll as they are. For example,
            // "A|C" expands the groups whose getGroup value equals A or C and collapses every
            // other group.
            if (!TextUtils.isEmpty(listGroups)) {
                List<String> exps = Arrays.asList(listGroups.split("\\|"));
                for (int group = 0; group < arrayAdapter.getGroupCount(); group++) {
                    if (exps.contains(arrayAdapter.getGroup(group))) {
                        listView.expandGroup(group);
                    } else {
                        listView.collapseGroup(group);
                    }
                }
                // Scrolls back to the saved first visible position and its pixel offset from the
                // top.
                listView.setSelectionFromTop(activity.mProfile.mServersGroupIndex, activity.mProfile.mServersGroupTop);
            }
        }
    }

    public void saveGroups() {
        ServersArrayAdapter arrayAdapter = (ServersArrayAdapter) listView.getExpandableListAdapter();
        if (arrayAdapter != null) {
            StringBuilder listGroups = new StringBuilder();
            for (int group = 0; group < arrayAdapter.getGroupCount(); group++) {
                if (listView.isGroupExpanded(group)) {
                    if (listGroups.length() > 0) {
                        listGroups.append("|");
                    }
                    listGroups.append(arrayAdapter.getGroup(group));
                }
            }
            // Nothing is saved when there is no profile. The offset is the first child's top minus
            // the top padding: a child top of 8 with a padding of 20 stores -12.
            if (activity.mProfile != null) {
                View v = listView.getChildAt(0);
                activity.mProfile.mServersGroupTop = (v == null) ? 0 : v.getTop() - listView.getPaddingTop();
                activity.mProfile.mServersGroupIndex = listView.getFirstVisiblePosition();
                activity.mProfile.mServersGroupsExpanded = listGroups.toString();
                activity.mProfile.mServersGroupsSelected = selectedPosition;
                activity.mProfile.mServersGroupsItemSelected = selectedItemPosition;
                activity.saveProfile();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the state that onPause saved.
        restoreGroups();
        activity.setTitle(R.string.servers);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveGroups();
    }
}
