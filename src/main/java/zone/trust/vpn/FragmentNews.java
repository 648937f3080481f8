/*
 * Swaps the pager to the news adapter and restores the previous adapter and tab on back. show
 * saves the adapter and tab that back restores, and a back-press callback registered in onCreate
 * calls back.
 */
package zone.trust.vpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

public class FragmentNews extends Fragment {

    private final String TAG = "FragmentNews";
    MainActivity activity;
    MainActivity.Tabs oldTab;
    PagerAdapter oldPagerAdapter;

    /**
     * Relies on show having run first, because oldPagerAdapter and oldTab are set only there.
     */
    public void back() {
        activity.mPager.setAdapter(oldPagerAdapter);
        activity.setCurrentFragment(oldTab);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_news, container, false);
        activity = (MainActivity) requireActivity();
        activity.mFragmentNews = this;
        // Loads the news image from a fixed address into the imageNews view.
        ImageLoader imgLoader = new ImageLoader(activity);
        imgLoader.DisplayImage("https://vpn-news.example/images/news-v2113-2.gif", layout.findViewById(R.id.imageNews));
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.setTitle(R.string.news);
        // Enables the action bar up arrow while the news page is visible.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                back();
            }
        };
        // Tying the callback to this fragment's lifecycle limits the back interception to when the
        // fragment is at least started.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Saves the adapter and tab before installing the news adapter, so back can return exactly
     * where the user was.
     */
    public void show(MainActivity activity) {
        oldPagerAdapter = activity.mPager.getAdapter();
        oldTab = activity.getCurrentTab();
        activity.mPager.setAdapter(activity.mPagerAdapterNews);
    }

}
