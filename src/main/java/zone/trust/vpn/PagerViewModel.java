/*
 * Keeps the selected tab index and one pager adapter per screen in a ViewModel, so they outlive
 * activity recreation.
 */
package zone.trust.vpn;

import androidx.lifecycle.ViewModel;
import androidx.viewpager.widget.PagerAdapter;

public class PagerViewModel extends ViewModel {
    public int currentTab = 0;
    PagerAdapter mPagerAdapterMain;
    PagerAdapter mPagerAdapterMessage;
    PagerAdapter mPagerAdapterLog;
    PagerAdapter mPagerAdapterNews;
    PagerAdapter mPagerAdapterLogin;
    PagerAdapter mPagerAdapterRegister;
}
