/*
 * Runs the app's main screen: a ViewPager whose adapter depends on login state, a row of tab
 * buttons kept in step with the pager, and the links to the VPN service, the server-list refresh,
 * the public-IP lookup and in-app update progress. onCreate builds the fragments and adapters and
 * then calls updateUI. The first updateUI run picks the adapter and starts a server refresh; later
 * runs fill the server list and restore the saved tab. Tab changes go through setCurrentFragment
 * or the pager listener, and both write mTab and persist it. mProfile is the shared state: null
 * means the login page, and the broadcast receiver rewrites it from server updates. The IP lookup
 * and server update run on plain threads, and onStop interrupts the IP thread and closes its open
 * stream.
 */
package zone.trust.vpn;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Keep;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;

import zone.trust.vpn.core.OpenVPNService;
import zone.trust.vpn.core.ProfileManager;
import zone.trust.vpn.core.SslClient;
import zone.trust.vpn.core.VpnStatus;

public class MainActivity extends AppCompatActivity implements GoogleUpdate.DownloadListener
{
    /**
     * Pager positions are not taken from the ordinal; setCurrentFragment and onPageSelected map
     * each constant to a page index by hand, and TAB_UNKNOWN maps to none.
     */
    public enum Tabs
    {
        TAB_SERVERS, TAB_STATUS, TAB_MAIN, TAB_SETTINGS, TAB_EXIT,
        TAB_LOG, TAB_UNKNOWN, TAB_LOGIN, TAB_REGISTER, TAB_NEWS, TAB_MESSAGE,
    }

    /**
     * Filled from the "error" extra whenever the receiver accepts a new server list.
     */
    @Keep String mError = "";
    boolean mInitialized = false;
    /**
     * Chooses PagerAdapterLog (six pages) over PagerAdapterMain (five) in the first updateUI run,
     * and permits TAB_LOG in setCurrentFragment; it survives recreation through the saved state.
     */
    boolean mLogEnabled = false;
    /**
     * Cleared by the pager listener whenever a page other than index 4 (exit) is selected.
     */
    boolean mExitLogout = false;
    private GoogleUpdate googleUpdate;
    private GoogleReview googleReview;
    /**
     * Set only while the OpenVPNService binding is connected; disconnect() and stopVPN() do
     * nothing through it while it is null.
     */
    private zone.trust.vpn.core.IOpenVPNServiceInternal mService;

    private static final String TAG = "MainActivity";

    /**
     * Marks a profile that has no usable server list yet. connect() refuses to start when mServers
     * equals it by value, and the receiver writes it back when an account is expired or deleted.
     */
    public static final String defaultServers = "Favorites|VPN|VPN|gateway.example|1";
    private boolean mReceiverRegistered = false;
    private SslClient mSslClient;
    ServersArrayAdapter mServerArrayAdapter;
    public TZApplicationClass mApplication;
    VpnProfile mProfile;
    Handler mUpdateAppHandler = new Handler(Looper.getMainLooper());
    Runnable mRunnableUpdateApp;
    /**
     * Volatile because the UI thread replaces and interrupts it while the lookup thread runs.
     */
    volatile Thread mUpdateIPThread;

    public Notifications notifications;
    private Storage storage;

    PagerAdapterMain mPagerAdapterMain;
    PagerAdapterLog mPagerAdapterLog;
    PagerAdapterLogin mPagerAdapterLogin;
    PagerAdapterRegister mPagerAdapterRegister;
    PagerAdapterNews mPagerAdapterNews;
    PagerAdapterMessage mPagerAdapterMessage;

    public FragmentMain mFragmentMain;
    public FragmentStatus mFragmentStatus;
    public FragmentServers mFragmentServer;
    public FragmentSettings mFragmentSettings;
    public FragmentLog mFragmentLog;
    public FragmentExit mFragmentExit;
    public FragmentLogin mFragmentLogin;
    public FragmentRegister mFragmentRegister;
    public FragmentNews mFragmentNews;
    public FragmentMessage mFragmentMessage;

    RelativeLayout mMainInitialization;
    LinearLayout mMainContainer;
    LinearLayout mCommands;
    ViewPager mPager;
    boolean pagerAnimation = true;

    private ImageView homePageMenuImage;
    private Tabs mTab = Tabs.TAB_UNKNOWN;

    View mUpdating;
    View mUpdatingProgress;
    ProgressBar mUpdatingProgressBar;
    TextView mUpdatingProgressText;
    View mUpdatingDone;
    View mButtonUpdatingDone;

    /**
     * Holds the most recent lookup response stream so updateIpThreadStop can close it from another
     * thread and unblock a pending read.
     */
    private volatile InputStream ipInputStream = null;

    static {
        // A failed load of the native library is caught here, so the class still loads.
        try {
            System.loadLibrary("sslwrapper");
        } catch (final UnsatisfiedLinkError e) {
            e.getMessage();
        }
    }

    /**
     * Bound in onStart with BIND_AUTO_CREATE and unbound in onDestroy; it only keeps the AIDL
     * proxy in mService.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {

            mService = zone.trust.vpn.core.IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * Clears the application's activity reference only when it still points to this instance, so a
     * newer activity that registered itself is left in place.
     */
    private void clearReferences(){
        if (equals(mApplication.getCurrentActivity()))
            mApplication.setCurrentActivity(null);
    }

    /**
     * Prefers an instance already held by the fragment manager, which keeps restored fragment
     * state, and otherwise creates a fresh one. It returns null only for a class outside the
     * listed ten.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T findFragment(List<Fragment> fragments, Class<T> clazz)
    {
        for(Fragment fragment:fragments)
            if(clazz.isInstance(fragment))
                return (T) fragment;

        if(FragmentMain.class.equals(clazz))
            return (T) new FragmentMain();
        else if(FragmentLog.class.equals(clazz))
            return (T) new FragmentLog();
        else if(FragmentStatus.class.equals(clazz))
            return (T) new FragmentStatus();
        else if(FragmentServers.class.equals(clazz))
            return (T) new FragmentServers();
        else if(FragmentMessage.class.equals(clazz))
            return (T) new FragmentMessage();
        else if(FragmentLogin.class.equals(clazz))
            return (T) new FragmentLogin();
        else if(FragmentRegister.class.equals(clazz))
            return (T) new FragmentRegister();
        else if(FragmentSettings.class.equals(clazz))
            return (T) new FragmentSettings();
        else if(FragmentExit.class.equals(clazz))
            return (T) new FragmentExit();
        else if(FragmentNews.class.equals(clazz))
            return (T) new FragmentNews();

        return null;
    }

    private String[] getIP(String url, int timeout)
    {
        InputStream stream = getInputStream(url, timeout);
        if (stream == null)
            return null;
        Scanner s = new Scanner(stream, "UTF-8").useDelimiter("\\|");
        String ip;
        String country = null;
        try {
            ip = s.next();
            if(s.hasNext())
                country = s.next();
        } finally {
            s.close();
        }

        // While the VPN is up, an answer that differs from the tunnel's address is treated as
        // wrong and discarded, so the caller tries the next source.
        if((VpnStatus.isVPNConnected() && !ip.equals(VpnStatus.connectedIP)))
            return null;

        if(country == null)
        {
            stream = getInputStream("https://ip-api.com/line/" + ip + "?fields=countryCode", timeout);
            if(stream == null)
                return null;
            // The character class splits on CR, LF and '|', so only the first line of the reply,
            // the bare country code, is taken.
            s = new Scanner(stream, "UTF-8").useDelimiter("[\\r|\\n]");
            try {
                country = s.next();
            } finally {
                s.close();
            }
        }
        return new String[]{ip, country};
    }

    /**
     * Adds one second to the given timeout, so attempt 0 of updateIpThread still gets 1000 ms for
     * both connect and read.
     */
    private InputStream getInputStream(String url, int timeout)
    {
        timeout += 1000;
        HttpURLConnection urlConnection = null;
        try {
            URL connectURL = new URL(url);
            urlConnection = (HttpURLConnection) connectURL.openConnection();
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);
            // Tags this thread's socket traffic with the thread id so network statistics can
            // attribute it.
            TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
            // The stream is also stored in ipInputStream so that a stop request can close it.
            return ipInputStream = urlConnection.getInputStream();
        }
        catch (IOException ioe) {
        } catch (Exception ex) {
        }
        // Reached only after an exception, so the half-open connection is dropped before null is
        // returned.
        if(urlConnection != null)
            urlConnection.disconnect();
        return null;
    }

    /**
     * Returns null for any view that is not one of the five bottom buttons. setCurrentFragment
     * then finds no pager index for it and leaves mTab as it was.
     */
    private Tabs getTab(View view)
    {
        int id = view.getId();

        if(id == R.id.btnServers)
            return Tabs.TAB_SERVERS;
        else if(id == R.id.btnStatus)
            return Tabs.TAB_STATUS;
        else if(id == R.id.btnMain)
            return Tabs.TAB_MAIN;
        else if(id == R.id.btnSettings)
            return Tabs.TAB_SETTINGS;
        else if(id == R.id.btnExit)
            return Tabs.TAB_EXIT;

        return null;
    }

    /**
     * Back steps through the login or register web view history first, then closes that web view.
     * From a tab it goes to the exit page, and from the exit page, or before a profile is loaded,
     * it exits.
     */
    private void handleBackPressed() {
        if (mTab == Tabs.TAB_LOGIN && mFragmentLogin.isWebView) {
            if (mFragmentLogin.webView.canGoBack()) {
                mFragmentLogin.webView.goBack();
            } else {
                mFragmentLogin.hideWebView();
            }
            return;
        }

        if (mTab == Tabs.TAB_REGISTER && mFragmentRegister.isWebView) {
            if (mFragmentRegister.webView.canGoBack()) {
                mFragmentRegister.webView.goBack();
            } else {
                mFragmentRegister.hideWebView();
            }
            return;
        }

        if (mTab != Tabs.TAB_EXIT && mInitialized && mProfile != null) {
            setCurrentFragment(Tabs.TAB_EXIT);
        } else {
            FragmentExit.exit(this.getMainActivity());
        }
    }

    /**
     * Pads the root view by the system-bar insets, so edge-to-edge content is not drawn under the
     * status and navigation bars.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        int left = systemBars.left;
        int top = systemBars.top;
        int right = systemBars.right;
        int bottom = systemBars.bottom;

        // Apply the insets as a padding to the view.
        view.setPadding(left, top, right, bottom);

        return insets;
    }

    private void updateIpOnThread()
    {
        updateIpThread(0, false);
    }

    /**
     * Runs on the worker thread started by updateServersService.
     */
    private void updateServersOnThread()
    {
        SslClient sslClient = getSslClient();
        sslClient.UpdateServers();
    }

    /**
     * Asks at most once per profile: the flag is saved before the prompt appears, so a dismissed
     * prompt is not shown again.
     */
    private void askBatteryOptimizations() {
        if (!mProfile.mIgnoringBatteryOptimizationsAsk && !notifications.isIgnoringBatteryOptimizations()) {
            mProfile.mIgnoringBatteryOptimizationsAsk = true;
            saveProfile();
            notifications.askBatteryOptimizationsPermission(null);
        }
    }

    private void onClick(View view) {
        setCurrentFragment(getTab(view));
    }

    private void onFocusChange(View view, boolean hasFocus) {
        view.setPressed(mTab == getTab(view));
    }

    /**
     * Returning true consumes every touch, so a finger selects the tab on ACTION_DOWN and the
     * click listener is left to keys and D-pad. The pressed state is cleared on UP or CANCEL.
     */
    private boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            view.setPressed(true);
            setCurrentFragment(getTab(view));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.setPressed(false);
        }
        return true;
    }

    /**
     * LaunchVPN finds the profile by the UUID extra; the reason text goes along with the start
     * request.
     */
    private void startVPN(VpnProfile profile) {
        Intent intent = new Intent(getBaseContext(), LaunchVPN.class);
        intent.putExtra("zone.trust.vpn.shortcutProfileUUID", profile.getUUID().toString());
        intent.putExtra("zone.trust.vpn.start_reason", "Connected from main tab.");
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * The profile is marked disconnected before the service call. A RemoteException from the
     * service is rethrown unchecked.
     */
    private void stopVPN() {
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null) {
            try {
                mService.stopVPN(false);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void toolBar() {
        Toolbar toolbar = findViewById(R.id.myToolbar);
        toolbar.setTitle("Android Toolbar");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Keeps a running score capped at 20, for example 19 → 20 and 20 → 20, and then offers a
     * review with a true argument.
     */
    public void addSuccessConnection()
    {
        int count = Math.min(storage.getInt("successConnections", 0)+1, 20);
        storage.set("successConnections", count);
        googleReview.checkForAppReview(true);
    }

    public void autoconnect()
    {
        mFragmentMain.Autoconnect();
    }

    /**
     * Returns false without starting when there is no profile, when it is expired, or when it
     * still has only defaultServers; the last two also switch to the status tab. An expired
     * profile also has autoconnect turned off and saved, so the next launch does not retry.
     */
    public boolean connect()
    {
        if (mProfile == null)
            return false;

        // A tab that was never set means the UI has not been laid out yet, so updateUI runs first
        // to choose the adapter.
        if (getCurrentTab() == Tabs.TAB_UNKNOWN)
            updateUI();

        if (mProfile.mIsExpired || Objects.equals(mProfile.mServers, defaultServers))
        {
            if (mProfile.mIsExpired && mProfile.mAutoconnect) {
                mProfile.mAutoconnect = false;
                saveProfile();
            }
            setCurrentFragment(Tabs.TAB_STATUS);
            return false;
        }

        // The log is cleared only on a real start attempt, after all the refusal checks.
        VpnStatus.clearLog();

        startVPN(mProfile);
        return true;
    }

    /**
     * Reports true only when a tunnel is active and the service is bound.
     */
    public boolean disconnect() {
        if (VpnStatus.isVPNActive() && mService != null) {
            stopVPN();
            return true;
        }
        return false;
    }

    /**
     * Shows the "done" panel. Its button hides the whole update overlay and then asks the update
     * helper to finish installing.
     */
    @Override
    public void downloadComplete() {
        mUpdating.setVisibility(View.VISIBLE);
        mUpdatingProgress.setVisibility(View.GONE);
        mUpdatingDone.setVisibility(View.VISIBLE);
        mButtonUpdatingDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUpdating.setVisibility(View.GONE);
                mUpdatingProgress.setVisibility(View.GONE);
                mUpdatingDone.setVisibility(View.GONE);
                googleUpdate.completeUpdate();
            }
        });
    }

    @Override
    public void downloadProgress(int progress) {
        mUpdating.setVisibility(View.VISIBLE);
        mUpdatingProgress.setVisibility(View.VISIBLE);
        mUpdatingDone.setVisibility(View.GONE);
        mUpdatingProgressBar.setProgress(progress);
        // The downloading string is formatted with the integer progress, for example 40 into its
        // placeholder.
        mUpdatingProgressText.setText(String.format(getString(R.string.downloading), progress));
    }

    public Tabs getCurrentTab()
    {
        return mTab;
    }

    public ProfileManager getPM()
    {
        return ProfileManager.getInstance(this);
    }

    /**
     * Treats a profile without a username the same as no profile, so the screen falls back to the
     * login page.
     */
    public VpnProfile getProfile() {
        VpnProfile profile = getPM().getProfileByName("Trust.Zone VPN");
        if (profile == null || TextUtils.isEmpty(profile.mUsername)) {
            return null;
        }
        return profile;
    }

    /**
     * Created lazily and then reused. Credentials are set only at creation, so a later profile
     * change reaches the client only through a new instance, while the language is refreshed on
     * every call.
     */
    public SslClient getSslClient() {
        if (mSslClient == null) {
            mSslClient = new SslClient(Locale.getDefault().getLanguage(), this);
            if (mProfile != null) {
                mSslClient.setUser(mProfile.mUsername, mProfile.mPassword);
            }
        }
        mSslClient.setLanguage(LanguageUtils.currentLanguage(this));
        return mSslClient;
    }

    /**
     * Does nothing when no update is needed. Otherwise it passes true only while the VPN status is
     * null, ready or connected, and false in any other state.
     */
    public void googleUpdate()
    {
        if (!googleUpdate.isNeedUpdate()) {
            return;
        } else if (mApplication.mVpnStatus == TZApplicationClass.VpnStatus.STATUS_NULL ||
                mApplication.mVpnStatus == TZApplicationClass.VpnStatus.STATUS_READY ||
                mApplication.mVpnStatus == TZApplicationClass.VpnStatus.STATUS_CONNECTED) {
            googleUpdate.checkForAppUpdate(true);
            return;
        } else {
            googleUpdate.checkForAppUpdate(false);
        }
    }

    /**
     * Replaces any stored profile of the fixed name with a fresh one. The new profile carries
     * defaultServers, so connect() refuses until the receiver supplies a real server list.
     */
    public void newProfile(String username, String password)
    {
        VpnProfile prof = getPM().getProfileByName("Trust.Zone VPN");
        if (prof != null) {
            getPM().removeProfile(this, prof);
            getPM().saveProfileList(this);
        }

        mProfile = new VpnProfile("Trust.Zone VPN");
        mProfile.mUsername = username;
        mProfile.mPassword = password;
        mProfile.mServers = defaultServers;
        saveProfile();

        getPM().addProfile(mProfile);
        getPM().saveProfileList(mApplication);
    }

    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        googleUpdate.onActivityResult(requestCode, resultCode, data);
        notifications.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    @SuppressLint("MissingInflatedId")
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge: set up the system bars with the helper for this API level
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The two flags survive recreation. The bundle is emptied after they are read.
            mExitLogout = savedInstanceState.getBoolean("exitLogout");
            mLogEnabled = savedInstanceState.getBoolean("logEnabled");
            savedInstanceState.clear();
        }
        setContentView(R.layout.main);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), MainActivity::applyWindowInsets);

        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();

        // Every fragment the manager restored is removed, but the list was captured first, so
        // findFragment below can still hand back those same instances as pager items.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        FragmentNews fragmentNews = new FragmentNews();
        transaction.attach(fragmentNews);

        for (Fragment fragment : fragments) {
            transaction.remove( fragment);
        }
        transaction.commit();

        mFragmentMain = findFragment(fragments, FragmentMain.class);
        mFragmentServer = findFragment(fragments, FragmentServers.class);
        mFragmentLogin = findFragment(fragments, FragmentLogin.class);
        mFragmentRegister = findFragment(fragments, FragmentRegister.class);
        mFragmentNews = findFragment(fragments, FragmentNews.class);
        mFragmentMessage = findFragment(fragments, FragmentMessage.class);

        mFragmentStatus = findFragment(fragments, FragmentStatus.class);
        mFragmentExit = findFragment(fragments, FragmentExit.class);
        mFragmentSettings = findFragment(fragments, FragmentSettings.class);
        mFragmentLog = findFragment(fragments, FragmentLog.class);
        // The profile is read before the helpers and views exist. Everything after this line
        // assumes mApplication is set.
        mApplication = (TZApplicationClass) getApplication();
        mProfile = getProfile();

        storage = new Storage(getBaseContext());
        notifications = new Notifications(this);
        googleReview = new GoogleReview(this);
        googleUpdate = new GoogleUpdate(this);

        // After a crash the review score is reset to its floor of -20, the update check time is
        // zeroed, and the flag is cleared so this runs once per crash.
        if (storage.getBoolean("appCrashed", false)) {
            googleReview.checkForAppReview(false);
            storage.set("checkUpdateTime", 0L);
            storage.set("successConnections", -20);
            storage.set("appCrashed", false);
        }
        googleUpdate();

        mMainInitialization = findViewById(R.id.main_initialization);
        mMainContainer = findViewById(R.id.main_container);
        mCommands = findViewById(R.id.commandTable);
        mPager = findViewById(R.id.pager);
        // Six pages kept on each side covers every page of the largest adapter, so the pager does
        // not destroy fragments while swiping.
        mPager.setOffscreenPageLimit(6);

        mUpdating = findViewById(R.id.main_updating);
        mUpdatingProgress = findViewById(R.id.updatingProgress);
        mUpdatingProgressBar = findViewById(R.id.updatingProgressBar);
        mUpdatingProgressText = findViewById(R.id.updatingProgressText);
        mUpdatingDone = findViewById(R.id.updatingDone);
        mButtonUpdatingDone = findViewById(R.id.btnUpdatingDone);

        mPagerAdapterMain = new PagerAdapterMain(fragmentManager);
        mPagerAdapterLogin = new PagerAdapterLogin(fragmentManager);
        mPagerAdapterLog = new PagerAdapterLog(fragmentManager);
        mPagerAdapterRegister = new PagerAdapterRegister(fragmentManager);
        mPagerAdapterNews = new PagerAdapterNews(fragmentManager);
        mPagerAdapterMessage = new PagerAdapterMessage(fragmentManager);

        // This first call runs the uninitialized branch and must come after the adapters and views
        // above exist.
        updateUI();

        for(final View button:new View[]{findViewById(R.id.btnServers), findViewById(R.id.btnStatus), findViewById(R.id.btnMain),
                findViewById(R.id.btnSettings), findViewById(R.id.btnExit)})
        {
            // On TV the buttons must take focus so that D-pad navigation reaches them.
            if (Utils.isAndroidTV(this))
                button.setFocusable(true);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.onClick(view);
                }
            });
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return MainActivity.this.onTouch(view, event);
                }
            });
            button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    MainActivity.this.onFocusChange(v, hasFocus);
                }
            });
        }

        homePageMenuImage = findViewById(R.id.menuHomePageImage);

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // Without a profile only the login adapter is shown, so the tab bar stays hidden
                // and the tab is forced to login.
                if(mProfile == null)
                {
                    mCommands.setVisibility(View.GONE);
                    mTab = Tabs.TAB_LOGIN;
                    return;
                }

                // Leaving the exit page drops any pending logout choice.
                if(position != 4)
                    setLogout(false);

                mCommands.setVisibility(View.VISIBLE);

                // Position 2 and any position past 5 map to the main tab, for example 5 gives
                // TAB_LOG and 2 gives TAB_MAIN.
                mTab = position==0 ? Tabs.TAB_SERVERS :
                    position==1 ? Tabs.TAB_STATUS :
                        position==2 ? Tabs.TAB_MAIN :
                                position==3 ? Tabs.TAB_SETTINGS :
                                        position==4 ? Tabs.TAB_EXIT :
                                                position==5 ? Tabs.TAB_LOG : Tabs.TAB_MAIN;
                saveCurrentTab(mTab);
                selectTab(mTab);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        };
        mPager.addOnPageChangeListener(pageChangeListener);

        super.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MainActivity.this.handleBackPressed();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Add the main menu to the Action Bar
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * The broadcast receiver is unregistered here, not in onStop, and only if the flag shows it
     * was registered. unbindService throws IllegalArgumentException when the service was never
     * bound, and that is ignored.
     */
    @Override
    public void onDestroy() {
        mApplication.mStarted = false;
        clearReferences();
        if(mReceiverRegistered) {
            unregisterReceiver(serversMessageReceiver);
            mReceiverRegistered = false;
        }
        try {
            unbindService(mConnection);
        } catch (IllegalArgumentException ignore) {}
        googleUpdate.onDestroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.myMessage) {
            MyToast.show(this, "Our Overflow menu works! Fantastic!");
            return true;
        } else if (itemId == R.id.anotherMessage) {
            MyToast.show(this, "Another item in our Overflow menu! Fantastic!");
            return true;
        } else {
            //handle the case when the current menu item doesn't handled
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only the email and the password toggle are restored; the password fields are always set to
     * empty because onSaveInstanceState never stores them.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mFragmentLogin != null) {
            mFragmentLogin.setEmail(savedInstanceState.getString("loginEmail"));
            mFragmentLogin.setPassword("");
            mFragmentLogin.setTogglePassword(savedInstanceState.getBoolean("loginTogglePassword"));
        }
        if (mFragmentRegister != null) {
            mFragmentRegister.setEmail(savedInstanceState.getString("registerEmail"));
            mFragmentRegister.setPassword("");
            mFragmentRegister.setTogglePassword(savedInstanceState.getBoolean("registerTogglePassword"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        googleUpdate.checkNewAppVersionState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("exitLogout", mExitLogout);
        outState.putBoolean("logEnabled", mLogEnabled);
        outState.putString("loginEmail", mFragmentLogin.getEmail());
        outState.putBoolean("loginTogglePassword", mFragmentLogin.getTogglePassword());
        outState.putString("registerEmail", mFragmentRegister.getEmail());
        outState.putBoolean("registerTogglePassword", mFragmentRegister.getTogglePassword());
    }

    @Override
    public void onStart() {
        super.onStart();

        mApplication.setCurrentActivity(this);
        mApplication.mStarted = true;

        // From Android 13 the receiver is registered as not exported. Older versions instead
        // require senders to hold the app's internal broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.registerReceiver(this,
                    serversMessageReceiver, new IntentFilter("zone.trust.vpn.ServersSSL"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(serversMessageReceiver,
                    new IntentFilter("zone.trust.vpn.ServersSSL"), "zone.trust.vpn.permission.INTERNAL_BROADCAST", null);
        }
        mReceiverRegistered = true;

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("zone.trust.vpn.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        GoogleUpdate.addStateListener(this);
    }

    /**
     * Stops the IP lookup and any pending update runnable when the screen leaves view. The
     * receiver and binding stay until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        updateIpThreadStop();
        mUpdateAppHandler.removeCallbacks(mRunnableUpdateApp);
        GoogleUpdate.removeStateListener(this);
    }

    /**
     * Indicator bounds depend on the list width, which is known only after layout, so they are
     * recomputed on each focus change.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(mFragmentServer != null)
            setIndicatorBounds(mFragmentServer.listView);
    }

    /**
     * Each failure costs 3 points, with -20 as the floor, for example 2 → -1 and -19 → -20.
     */
    public void removeFailedConnection()
    {
        int count = Math.max(storage.getInt("successConnections", 0)-3, -20);
        storage.set("successConnections", count);
        googleReview.checkForAppReview(false);
    }

    /**
     * Stores the enum name, which updateUI reads back with Tabs.valueOf, so only names from this
     * enum ever reach that call.
     */
    public void saveCurrentTab(Tabs tabs)
    {
        storage.set("tab", tabs.toString());
    }

    public void saveProfile() {
        ProfileManager.saveProfile(this, mProfile);
    }

    /**
     * Only the five bar tabs have a button. For any other tab every button is deselected. Focus is
     * cleared on every button so a focused button does not look active.
     */
    public void selectTab(Tabs tab)
    {
        View activeView = null;
        switch (tab)
        {
            case TAB_SERVERS:
                activeView = findViewById(R.id.btnServers);
                break;
            case TAB_MAIN:
                activeView = findViewById(R.id.btnMain);
                break;
            case TAB_SETTINGS:
                activeView = findViewById(R.id.btnSettings);
                break;
            case TAB_STATUS:
                activeView = findViewById(R.id.btnStatus);
                break;
            case TAB_EXIT:
                activeView = findViewById(R.id.btnExit);
                break;
        }
        for(int i=0; i<mCommands.getChildCount(); ++i)
        {
            View view = mCommands.getChildAt(i);
            if(view != activeView)
            {
                view.setSelected(false);
                view.clearFocus();
            }
        }
        if(activeView != null)
        {
            activeView.setSelected(true);
            activeView.clearFocus();
        }
    }

    /**
     * The bar is hidden for login, register, news and message. Login and register with a profile,
     * and the log without logging enabled, fall back to main, so page 5 is reached only under the
     * six-page log adapter. TAB_UNKNOWN has no index, so the pager does not move and mTab keeps
     * its value, which is still saved.
     */
    public void setCurrentFragment(Tabs tab)
    {
        mCommands.setVisibility(needHideCommands(tab) ? View.GONE : View.VISIBLE);

        if(((mProfile != null) && (tab == Tabs.TAB_LOGIN)) ||
            ((mProfile != null) && (tab == Tabs.TAB_REGISTER)) ||
            ((!mLogEnabled) && (tab == Tabs.TAB_LOG)))
            tab = Tabs.TAB_MAIN;

        int pagerIndex = -1;
        switch (tab) {
            case TAB_EXIT:
                pagerIndex = 4;
                break;
            case TAB_SETTINGS:
                pagerIndex = 3;
                break;
            case TAB_STATUS:
                pagerIndex = 1;
                break;
            case TAB_SERVERS:
                pagerIndex = 0;
                break;
            case TAB_MAIN:
                pagerIndex = 2;
                break;
            case TAB_LOG:
                pagerIndex = 5;
                break;
            // These tabs are shown on single-page adapters, so index 0 is their only page.
            case TAB_LOGIN:
            case TAB_REGISTER:
            case TAB_NEWS:
            case TAB_MESSAGE:
                pagerIndex = 0;
                break;
        }

        if(pagerIndex >= 0) {
            mPager.setCurrentItem(pagerIndex, pagerAnimation);
            mTab = tab;
        }

        // Hidden-bar tabs such as news are never saved, so a restart restores the last bar tab.
        if(needHideCommands(mTab))
            return;

        saveCurrentTab(mTab);
        selectTab(mTab);
    }

    private boolean needHideCommands(Tabs t)
    {
        return t == Tabs.TAB_LOGIN || t == Tabs.TAB_REGISTER || t == Tabs.TAB_NEWS || t == Tabs.TAB_MESSAGE;
    }

    public void setHomePageMenuImage(int flag)
    {
        homePageMenuImage.setImageResource(flag);
    }

    /**
     * Posted so the list has been measured. For example, at 1 px per dp a 400 px list gives an end
     * of 385 and a start of 345, placing the group arrow 15 dp in from the right edge with a width
     * of 40 dp.
     */
    public void setIndicatorBounds(ExpandableListView expandableListView) {
        if (expandableListView != null)
            expandableListView.post(() -> {
                int w = expandableListView.getWidth() - (int) Utils.dpToPx(this, 15);

                int indicatorStart = w - (int) Utils.dpToPx(this, 40);

                expandableListView.setIndicatorBoundsRelative(indicatorStart, w);
            });
    }

    public void setLogout(boolean b)
    {
        mExitLogout = b;
    }

    /**
     * Shows the tunnel's address at once with flag -1, cancels any running lookup, and starts a
     * fresh one.
     */
    public void updateIp() {
        mFragmentMain.updateIpText(VpnStatus.connectedIP,  -1);
        updateIpThreadStop();

        mUpdateIPThread = new Thread(this::updateIpOnThread);
        mUpdateIPThread.start();
    }

    /**
     * Tries up to 11 times (attempts 0 to 10) by recursion and gives up when the activity is
     * finishing or destroyed. The per-request timeout is attempts × 1000 ms, plus one second in
     * getInputStream. It sleeps 100 ms before a retry that follows a failed lookup, but waits the
     * full timeout when the device was offline: attempt 3 after being offline waits 3000 ms and
     * then uses 4000 ms timeouts.
     */
    public void updateIpThread(int attempts, boolean newThread) {

        if (attempts > 10) {
            return;
        }
        if (isFinishing() || isDestroyed()) {
            return;
        }

        int timeout = attempts * 1000; // milliseconds per attempt
        long delayTime = newThread ? timeout : 100;
        try {
            // An interrupt from updateIpThreadStop during the sleep ends the whole chain.
            Thread.sleep(delayTime);
        } catch (InterruptedException ie) {
            return;
        }
        try {
            if (!Utils.deviceOnline(mApplication.getApplicationContext())) {
                updateIpThread(attempts + 1, true);
                return;
            }

            // Makes the lookup connections use IPv4 in preference to IPv6.
            System.setProperty("java.net.preferIPv4Stack", "true");
            // Three sources are tried in order, and only when all three fail is the attempt
            // counted and retried.
            String[] ipCountry = getIP("https://geo.example/ip_geo", timeout);

            if (ipCountry == null)
            {
                ipCountry = getIP("https://backup.example/ip_geo", timeout);

                if (ipCountry == null)
                {
                    ipCountry = getIP("https://api.ipify.org", timeout);
                    if (ipCountry == null)
                    {
                        updateIpThread(attempts + 1, false);
                        return;
                    }
                }
            }

            // A reply without a country cannot select a flag, so it counts as a failed attempt.
            if(ipCountry[1] == null || ipCountry[1].isEmpty()) {
                updateIpThread(attempts + 1, false);
                return;
            }

            // The country code becomes a drawable name, so "DE" looks up "drawable/deflags".
            // getIdentifier returns 0 when there is no such drawable.
            int flag = mApplication.getResources().getIdentifier("drawable/" + ipCountry[1].toLowerCase(Locale.ENGLISH) + "flags",
                    null, mApplication.getPackageName());

            mFragmentMain.updateIpText(ipCountry[0], flag);
        } catch (Exception ex) {
            updateIpThread(attempts + 1, false);
        }
    }

    /**
     * Interrupting the thread alone cannot stop a blocking read, so the stored response stream is
     * also closed, which makes the read fail and the lookup return.
     */
    public void updateIpThreadStop() {
        if (mUpdateIPThread != null && !mUpdateIPThread.isInterrupted()) mUpdateIPThread.interrupt();
        if(ipInputStream != null)
            try {
                ipInputStream.close();
            } catch (Exception ignore) {}
    }

    public void updateServersService() {
        // Update servers
        new Thread(this::updateServersOnThread).start();
    }

    /**
     * Receives server-update results as extras. Nothing is done without a profile.
     */
    private final BroadcastReceiver serversMessageReceiver =new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            if ((bundle == null) || (mProfile == null))
                return;

            boolean update = false;
            // A new note from the server opens the news page
            boolean news = !TextUtils.isEmpty(bundle.getString("note")) && !Objects.equals(bundle.getString("note"), mProfile.mNote);

            // The account fields are copied only when a non-empty server list arrives. Missing
            // long extras read as 0.
            if (bundle.getString("servers") != null && !Objects.requireNonNull(bundle.getString("servers")).isEmpty())
            {
                mProfile.mServers = bundle.getString("servers");
                mError = bundle.getString("error");
                mProfile.mNote = bundle.getString("note");
                mProfile.mExpire = bundle.getString("expire");
                mProfile.mDownload = bundle.getLong("download");
                mProfile.mDownloadLimit = bundle.getLong("download_limit");
                mProfile.mUpload = bundle.getLong("upload");
                mProfile.mUploadLimit = bundle.getLong("upload_limit");
                update = true;
            }

            // A missing key reads as 0, so sending only "isexpired" also clears the deleted flag.
            // An expired or deleted account has its servers reset to defaultServers, which makes
            // connect() refuse.
            if (bundle.containsKey("isexpired") || bundle.containsKey("isdeleted")) {
                mProfile.mIsDeleted = bundle.getInt("isdeleted") == 1;
                mProfile.mIsExpired = bundle.getInt("isexpired") == 1;
                if (mProfile.mIsExpired || mProfile.mIsDeleted)
                    mProfile.mServers = defaultServers;
                update = true;
            }

            if (!Objects.equals(bundle.getString("log_error"), "") && bundle.getString("log_error") != null)
                Objects.requireNonNull(bundle.getString("log_error"));

            // The profile is saved and redrawn once, after both blocks have run.
            if (update) {
                saveProfile();
                updateUI();
            }
            if (news) {
                mFragmentNews.show(MainActivity.this);
                setCurrentFragment(Tabs.TAB_NEWS);
            }
        }
    };

    /**
     * Always runs on the UI thread. The first call sets mInitialized, picks the adapter and starts
     * a server refresh, leaving the initialization overlay visible. Each later call hides the
     * overlay, rebuilds the server list and restores the tab.
     */
    public void updateUI()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInitialized)
                {
                    mCommands.setVisibility(View.VISIBLE);
                    mMainInitialization.setVisibility(View.GONE);

                    mServerArrayAdapter = new ServersArrayAdapter(MainActivity.this);

                    ExpandableListView listView = mFragmentServer.listView;
                    if (listView != null)
                    {
                        listView.setAdapter(mServerArrayAdapter);

                        for (int i = 0; i < mServerArrayAdapter.getGroupCount(); i++)
                            mFragmentServer.listView.expandGroup(i);

                        mFragmentServer.restoreGroups();
                    }
                    // An expired account is always sent to the status tab. Otherwise the stored
                    // tab is restored, defaulting to TAB_UNKNOWN.
                    if (mProfile.mIsExpired)
                        mTab = Tabs.TAB_STATUS;
                    else
                        mTab = Tabs.valueOf(storage.getString("tab", Tabs.TAB_UNKNOWN.toString()));
                    setCurrentFragment(mTab);
                } else {
                    mInitialized = true;

                    PagerViewModel viewModel = new ViewModelProvider(getViewModelStore(),
                            getDefaultViewModelProviderFactory(),
                            getDefaultViewModelCreationExtras())
                            .get(PagerViewModel.class);

                    // Without a profile only the login page is shown, and the server refresh and
                    // permission prompts are skipped.
                    if(mProfile == null) {
                        mPager.setAdapter(mPagerAdapterLogin);
                        mMainContainer.setVisibility(View.VISIBLE);
                        mCommands.setVisibility(View.GONE);
                        return;
                    }
                    else if (mLogEnabled)
                        mPager.setAdapter(mPagerAdapterLog);
                    else
                        mPager.setAdapter(mPagerAdapterMain);

                    mMainContainer.setVisibility(View.VISIBLE);
                    mCommands.setVisibility(View.VISIBLE);
                    mMainInitialization.setVisibility(View.VISIBLE);

                    updateServersService();

                    // With a tunnel already active there is no need to wait, so the
                    // now-initialized branch runs right away to build the list and tabs.
                    if (VpnStatus.isVPNActive())
                        updateUI();

                    // The battery prompt is chained after the notification permission result and
                    // posted back to the UI thread.
                    notifications.askPostNotificationPermission(
                            () -> runOnUiThread(MainActivity.this::askBatteryOptimizations));

                }
            }
        });
    }

    @Override
    public void downloadCancel() {
    }

    public MainActivity getMainActivity()
    {
        return this;
    }

    /**
     * Five pages whose positions match the indexes used by setCurrentFragment and onPageSelected;
     * any other position returns the main fragment.
     */
    public class PagerAdapterMain extends FragmentStatePagerAdapter {

        FragmentManager fm = null;

        public PagerAdapterMain(FragmentManager fm) {
            // Only the visible page reaches the resumed state; the offscreen pages stay started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.fm = fm;
        }

        @Override
        public int getCount() { return 5; }

        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
                case 0:
                    return mFragmentServer;
                case 1:
                    return mFragmentStatus;
                case 2:
                    return mFragmentMain;
                case 3:
                    return mFragmentSettings;
                case 4:
                    return mFragmentExit;
            }
            return mFragmentMain;
        }
    }

    /**
     * A single page that always returns the login fragment, matching index 0 for TAB_LOGIN.
     */
    public class PagerAdapterLogin extends FragmentStatePagerAdapter {

        public PagerAdapterLogin(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() { return 1; }

        @Override
        public Fragment getItem(int position)
        {
            return mFragmentLogin;
        }
    }

    /**
     * Six pages; position 2 falls through to the default and returns the main fragment, and
     * position 5 is the log.
     */
    public class PagerAdapterLog extends FragmentStatePagerAdapter {

        public PagerAdapterLog(FragmentManager fm)
        {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() { return 6; }

        @Override
        public Fragment getItem(int position)
        {
            switch (position)
            {
                case 0:
                    return mFragmentServer;
                case 1:
                    return mFragmentStatus;
                case 3:
                    return mFragmentSettings;
                case 4:
                    return mFragmentExit;
                case 5:
                    return mFragmentLog;
            }
            return mFragmentMain;
        }
    }

    /**
     * A single page that always returns the register fragment.
     */
    public class PagerAdapterRegister extends FragmentStatePagerAdapter {

        public PagerAdapterRegister(FragmentManager fm)
        {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() { return 1; }

        @Override
        public Fragment getItem(int position)
        {
            return mFragmentRegister;
        }
    }

    /**
     * A single page that always returns the news fragment.
     */
    public class PagerAdapterNews extends FragmentStatePagerAdapter {

        public PagerAdapterNews(FragmentManager fm)
        {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() { return 1; }

        @Override
        public Fragment getItem(int position)
        {
            return mFragmentNews;
        }
    }

    /**
     * A single page that always returns the message fragment.
     */
    public class PagerAdapterMessage extends FragmentStatePagerAdapter {

        public PagerAdapterMessage(FragmentManager fm)
        {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() { return 1; }

        @Override
        public Fragment getItem(int position)
        {
            return mFragmentMessage;
        }
    }

}
