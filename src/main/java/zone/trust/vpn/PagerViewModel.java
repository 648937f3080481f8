package zone.trust.vpn;

import common.BaseViewModel;
import common.TabsPagerAdapter;

public class PagerViewModel extends BaseViewModel {
    public int currentTab = 0;
    TabsPagerAdapter mPagerAdapterMain;
    TabsPagerAdapter mPagerAdapterMessage;
    TabsPagerAdapter mPagerAdapterLog;
    TabsPagerAdapter mPagerAdapterNews;
    TabsPagerAdapter mPagerAdapterLogin;
    TabsPagerAdapter mPagerAdapterRegister;
}
