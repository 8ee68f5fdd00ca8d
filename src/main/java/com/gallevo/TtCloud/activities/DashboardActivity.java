/*
 * Runs the main tabbed screen, with five directory tabs whose header (a TabHost) and swipeable
 * content (a ViewPager) are kept in step by the inner DashboardAdapter, which listens to both. On
 * tablets a side area holds preview, image and video fragments, and the show methods switch
 * between them so that one is visible at a time, with fragmentCurrent tracking it. The action bar
 * offers a new-folder dialog, a reload of the current tab's list, and a settings submenu that
 * starts other activities. currentTabPosition and currentTabName are written by the adapter's page
 * and tab callbacks and read by getCurrentFragment, key handling, menu actions and the new-folder
 * listener.
 */
package com.gallevo.TtCloud.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.actionbarsherlock.view.SubMenu;
import com.gallevo.TtCloud.App;
import com.gallevo.TtCloud.R;
import com.gallevo.TtCloud.dialogs.InputDialog;
import com.gallevo.TtCloud.dialogs.NewFolderDialog;
import com.gallevo.TtCloud.factories.NodeManagerFactory;
import com.gallevo.TtCloud.fragments.AudioDirectoryFragment;
import com.gallevo.TtCloud.fragments.AudioPlayerFragment;
import com.gallevo.TtCloud.fragments.BaseDirectoryFragment;
import com.gallevo.TtCloud.fragments.BaseSherlockFragment;
import com.gallevo.TtCloud.fragments.DeviceDirectoryFragment;
import com.gallevo.TtCloud.fragments.ImageDirectoryFragment;
import com.gallevo.TtCloud.fragments.PagerImageFragment;
import com.gallevo.TtCloud.fragments.PreviewFragment;
import com.gallevo.TtCloud.fragments.VideoDirectoryFragment;
import com.gallevo.TtCloud.fragments.VideoPlayerFragment;
import com.gallevo.TtCloud.fragments.WebdavDirectoryFragment;
import com.gallevo.TtCloud.items.Node;
import com.gallevo.TtCloud.managers.NodeManager;
import com.gallevo.TtCloud.utils.CompatibilityUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.videolan.libvlc.LibVlcException;
import org.videolan.vlc.Util;

public class DashboardActivity extends SherlockFragmentActivity {
    /**
     * Tab captions by position; onCreate overwrites all five with localized strings before any tab
     * is built. Index order must match tabIcons, the addTab calls and the name checks in getItem.
     * Being static, the array is shared by every instance of the activity.
     */
    private static final String[] tabNames = new String[] { "WiFiHuber", "Photos", "Music", "Videos", "My Folder" };
    /**
     * Icon resources, parallel to tabNames by index.
     */
    private static final Integer[] tabIcons = new Integer[] { R.drawable.tab_wedav, R.drawable.tab_image, R.drawable.tab_audio, R.drawable.tab_video, R.drawable.tab_device };

    private TabHost tabHost;
    private String currentTabName;
    /**
     * Position of the selected tab, 0 to 4, set by onPageSelected and onTabChanged; it indexes the
     * adapter's fragments list.
     */
    public int currentTabPosition;

    /**
     * Same object as this; the adapter uses it to look up tab name strings.
     */
    private DashboardActivity context;

    private ViewPager pager;
    private DashboardAdapter adapter;

    private FrameLayout framePreview;
    private PreviewFragment fragmentPreview;

    private FrameLayout frameImage;
    private PagerImageFragment fragmentImage;

    private FrameLayout frameVideo;
    private VideoPlayerFragment fragmentVideo;

    private FrameLayout frameAudio;
    private AudioPlayerFragment fragmentAudio;

    /**
     * Side-pane fragment now visible on tablets; each show method calls onHide on it before
     * switching and onShow on its replacement.
     */
    private BaseSherlockFragment fragmentCurrent;

    private MenuItem menuNewFolder;
    private MenuItem menuReload;

    private DeviceDirectoryFragment frag;

    public String getCurrentTabName() {
        return currentTabName;
    }

    public PagerImageFragment getFragmentImage() {
        return fragmentImage;
    }

    public AudioPlayerFragment getFragmentMusic() {
        return fragmentAudio;
    }

    public PreviewFragment getFragmentPreview() {
        return fragmentPreview;
    }

    /**
     * menuNewFolder is only assigned in onCreateOptionsMenu, so before the menu exists this does
     * nothing.
     */
    public void hideNewFolderButton() {
        if (menuNewFolder != null) {
            menuNewFolder.setVisible(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Passes the change to the selected tab's fragment first, if that page has been built yet.
        Fragment fragment = adapter.getCurrentFragment();
        if (fragment != null) {
            fragment.onConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The LibVLC instance is set up before anything else; a failure is only printed and
        // creation goes on.
        try {
            Util.getLibVlcInstance();
        }
        catch (LibVlcException e) {
            e.printStackTrace();
        }

        // Must run before the adapter is built, because getItem picks each fragment by comparing
        // tabNames[position] with these same strings.
        tabNames[0] = getString(R.string.tab_webdav);
        tabNames[1] = getString(R.string.tab_photo);
        tabNames[2] = getString(R.string.tab_music);
        tabNames[3] = getString(R.string.tab_video);
        tabNames[4] = getString(R.string.tab_device);

        super.onCreate(savedInstanceState);

        // enable strict mode checks on API 11 and above
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            // Disk and network access on the main thread is logged only.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
            // Leaked SQLite or closable objects are logged and then kill the process because of
            // penaltyDeath.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().penaltyDeath().build());
        }

        if (App.isTP81200QC()) {
            setContentView(R.layout.activity_dashboard_large);
        } else {
            setContentView(R.layout.activity_dashboard);
        }

        // False when there is no saved state or the key is absent, so the side fragments are
        // created on a fresh start.
        boolean created = savedInstanceState != null ? savedInstanceState.getBoolean("created", false) : false;

        // All three side fragments go into their frames in one transaction, with image and video
        // hidden so the preview is what shows first. fragmentCurrent is set here because every
        // show method calls onHide on it.
        if (CompatibilityUtil.isTablet() && !created) {
            fragmentPreview = PreviewFragment.newInstance();
            fragmentImage = PagerImageFragment.newInstance();
            fragmentVideo = VideoPlayerFragment.newInstance();

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.preview_frag, fragmentPreview);
            ft.replace(R.id.image_frag, fragmentImage);
            ft.replace(R.id.video_frag, fragmentVideo);
            ft.hide(fragmentImage);
            ft.hide(fragmentVideo);
            ft.commit();

            fragmentCurrent = fragmentPreview;
        }

        context = this;

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() is needed before tabs can be added to a TabHost found by id.
        tabHost.setup();

        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            // setShowDividers exists only from API 11.
            tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }

        pager = (ViewPager) findViewById(R.id.pager);

        framePreview = (FrameLayout) findViewById(R.id.preview_frag);
        frameImage = (FrameLayout) findViewById(R.id.image_frag);
        frameVideo = (FrameLayout) findViewById(R.id.video_frag);

        // The constructor makes the adapter the pager's adapter and the listener of both the tab
        // host and the pager.
        adapter = new DashboardAdapter(this, tabHost, pager);

        // The order of these calls fixes tab positions 0 to 4, which must match the indices of
        // tabNames and tabIcons. For example, the Music tab added third has position 2 and
        // tabNames[2].
        adapter.addTab(tabHost.newTabSpec(tabNames[0]).setIndicator(createTabView(tabNames[0], tabIcons[0])), WebdavDirectoryFragment.class, null);
        adapter.addTab(tabHost.newTabSpec(tabNames[1]).setIndicator(createTabView(tabNames[1], tabIcons[1])), ImageDirectoryFragment.class, null);
        adapter.addTab(tabHost.newTabSpec(tabNames[2]).setIndicator(createTabView(tabNames[2], tabIcons[2])), AudioDirectoryFragment.class, null);
        adapter.addTab(tabHost.newTabSpec(tabNames[3]).setIndicator(createTabView(tabNames[3], tabIcons[3])), VideoDirectoryFragment.class, null);
        adapter.addTab(tabHost.newTabSpec(tabNames[4]).setIndicator(createTabView(tabNames[4], tabIcons[4])), DeviceDirectoryFragment.class, null);

        // currentTabPosition keeps its default of 0, matching this first tab.
        currentTabName = tabNames[0];

        if (savedInstanceState != null) {
            // The tag is the tab's name string saved by onSaveInstanceState; selecting it goes
            // through onTabChanged, which moves the pager to that tab as well.
            tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
        }

        // show the preview pane first (tablets only)
        showPreviewFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // New folder button
        menuNewFolder = menu.add(getString(R.string.menu_new_folder));
        // Menu items keep references in fields so the new-folder button can be shown or hidden
        // later.
        menuNewFolder.setIcon(R.drawable.menu_new_folder);
        menuNewFolder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        final DashboardActivity activity = this;
        menuNewFolder.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Its OK handler, dialogNewFolderListener, creates the folder and refreshes the
                // current tab.
                NewFolderDialog diag = new NewFolderDialog(activity);
                diag.setInputDialogListener(dialogNewFolderListener);
                diag.show();
                return false;
            }
        });

        // Reload button
        menuReload = menu.add(getString(R.string.menu_reload));
        menuReload.setIcon(R.drawable.menu_reload);
        menuReload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuReload.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Refreshes only the selected tab's fragment, taken from currentTabPosition.
                adapter.getCurrentFragment().refreshList();
                return false;
            }
        });

        // Settings submenu
        SubMenu subMenuSettings = menu.addSubMenu(R.string.menu_settings);
        subMenuSettings.setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
        // The string resource ids double as item ids. Each settings item starts its own activity
        // with an explicit intent.
        MenuItem menuAbout = subMenuSettings.add(0, R.string.menu_about_me, 0, getString(R.string.menu_about_me));
        MenuItem menuStatus = subMenuSettings.add(0, R.string.menu_status, 0, getString(R.string.menu_status));
        MenuItem menuSystem = subMenuSettings.add(0, R.string.menu_system, 0, getString(R.string.menu_system));
        MenuItem menuNetWork = subMenuSettings.add(0, R.string.menu_network, 0, getString(R.string.menu_network));
        MenuItem menuApClient = subMenuSettings.add(0, R.string.menu_wifi_brage, 0, getString(R.string.menu_wifi_brage));
        MenuItem menuSecurity = subMenuSettings.add(0, R.string.menu_security, 0, getString(R.string.menu_security));

        menuAbout.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent();
                intent.setClass(DashboardActivity.this, SettingsActivityAboutMe.class);
                startActivity(intent);
                return false;
            }
        });

        menuNetWork.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent();
                intent.setClass(DashboardActivity.this, SettingsActivityNetwork.class);
                startActivity(intent);
                return false;
            }
        });

        menuStatus.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent();
                intent.setClass(DashboardActivity.this, SettingsActivitStatus.class);
                startActivity(intent);
                return false;
            }
        });

        menuSystem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent();
                intent.setClass(DashboardActivity.this, SettingsActivitSystem.class);
                startActivity(intent);
                return false;
            }
        });

        menuSecurity.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent();
                intent.setClass(DashboardActivity.this, SettingSecurityActivity.class);
                startActivity(intent);
                return false;
            }
        });

        menuApClient.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent apClient = new Intent();
                apClient.setClass(DashboardActivity.this, ApClientModeActivity.class);
                startActivity(apClient);
                return false;
            }
        });

        // Keeps the settings submenu in the action bar instead of the overflow.
        subMenuSettings.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While in full screen, Back only restores the normal layout and is consumed. Otherwise
        // the selected tab's fragment gets the key first, and default handling runs only if it
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK && App.isFullScreen()) {
            // leave full screen mode
            Window window = getWindow();

            if (CompatibilityUtil.isTablet()) {
                final ActionBar actionBar = getSupportActionBar();
                LinearLayout containerMountFragment = (LinearLayout) findViewById(R.id.mount_frag_container);
                // On tablets the mount container and action bar were hidden for full screen, so
                // they are shown again.
                containerMountFragment.setVisibility(View.VISIBLE);
                actionBar.show();
            }

            if (fragmentImage != null) {
                fragmentImage.resetImageView();
            }

            // Adding FORCE_NOT_FULLSCREEN and clearing FULLSCREEN brings the status bar back.
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Records that the normal layout is active again, so a later Back is not taken as
            // leaving full screen.
            App.currentLayout = App.NORMAL_LAYOUT;
            return true;
        } else {
            BaseDirectoryFragment fragment = adapter.getCurrentFragment();
            if (fragment != null) {
                if (fragment.onKeyDown(keyCode, event)) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Tablets play audio in the video pane; on phones this does nothing.
     */
    public void showAudioFragment() {
        if (CompatibilityUtil.isTablet()) {
            showVideoFragment();
        }
    }

    /**
     * Order matters: onHide on the old fragment, switch frame visibility, repoint fragmentCurrent,
     * then show or hide the fragments and call onShow on the new one. The frames change at once,
     * while the committed transaction runs later.
     */
    public void showImageFragment() {
        if (CompatibilityUtil.isTablet()) {
            fragmentCurrent.onHide();

            framePreview.setVisibility(View.GONE);
            frameImage.setVisibility(View.VISIBLE);
            frameVideo.setVisibility(View.GONE);

            fragmentCurrent = fragmentImage;

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.hide(fragmentPreview);
            ft.show(fragmentImage);
            ft.hide(fragmentVideo);
            ft.commit();

            fragmentCurrent.onShow();
        }
    }

    /**
     * Requires onCreateOptionsMenu to have run, since menuNewFolder is assigned there.
     */
    public void showNewFolderButton() {
        menuNewFolder.setVisible(true);
    }

    /**
     * Same steps as showImageFragment, with the preview frame and fragment made visible.
     */
    public void showPreviewFragment() {
        if (CompatibilityUtil.isTablet()) {
            fragmentCurrent.onHide();

            framePreview.setVisibility(View.VISIBLE);
            frameImage.setVisibility(View.GONE);
            frameVideo.setVisibility(View.GONE);

            fragmentCurrent = fragmentPreview;

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.show(fragmentPreview);
            ft.hide(fragmentImage);
            ft.hide(fragmentVideo);
            ft.commit();

            fragmentCurrent.onShow();
        }
    }

    /**
     * Same steps as showImageFragment, with the video frame and fragment made visible; the audio
     * fragment also uses this pane.
     */
    public void showVideoFragment() {
        if (CompatibilityUtil.isTablet()) {
            fragmentCurrent.onHide();

            framePreview.setVisibility(View.GONE);
            frameImage.setVisibility(View.GONE);
            frameVideo.setVisibility(View.VISIBLE);

            fragmentCurrent = fragmentVideo;

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.hide(fragmentPreview);
            ft.hide(fragmentImage);
            ft.show(fragmentVideo);
            ft.commit();

            fragmentCurrent.onShow();
        }
    }

    @Override
    protected void onDestroy() {
        // Deletes only the entries directly inside the cache directory; File.delete fails on a
        // subdirectory that still has files.
        if (App.cacheDirectory.isDirectory()) {
            for (File f : App.cacheDirectory.listFiles()) {
                f.delete();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        App.d("Dashboard Resume");

        // Phones are held in portrait, while other devices follow the sensor.
        if (CompatibilityUtil.isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // The selected tab's fragment gets onResume here before the activity's own super.onResume.
        Fragment fragment = adapter.getCurrentFragment();
        if (fragment != null) {
            fragment.onResume();
        }

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this tag back to reselect the tab.
        outState.putString("tab", tabHost.getCurrentTabTag());
    }

    /**
     * Builds a tab header from the shared layout, with the caption and icon; it is inflated with
     * no parent because TabHost attaches it.
     */
    private View createTabView(final String text, final int resId) {
        View view = LayoutInflater.from(this).inflate(R.layout.background_tabhost, null);

        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);

        ImageView iv = (ImageView) view.findViewById(R.id.tabsIcon);
        iv.setImageResource(resId);

        return view;
    }

    /**
     * Feeds tab fragments to the pager and keeps the tab host and pager on the same position: a
     * swipe calls onPageSelected, which moves the tab host, and a tab tap calls onTabChanged,
     * which moves the pager. Fragments are created lazily in getItem and cached by position in
     * fragments.
     */
    class DashboardAdapter extends FragmentStatePagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
        protected static final String ACTION_SHOW_PROGRESSBAR = "org.videolan.vlc.gui.ShowProgressBar";
        protected static final String ACTION_HIDE_PROGRESSBAR = "org.videolan.vlc.gui.HideProgressBar";
        protected static final String ACTION_SHOW_TEXTINFO = "org.videolan.vlc.gui.ShowTextInfo";
        private static final String PREF_FIRST_RUN = "first_run";

        private static final String PREF_SHOW_INFO = "show_info";
        private static final int ACTIVITY_RESULT_PREFERENCES = 1;

        private static final int ACTIVITY_SHOW_INFOLAYOUT = 2;

        private final Context mContext;

        private final TabHost mTabHost;
        private final ViewPager mViewPager;

        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        private final ArrayList<BaseDirectoryFragment> fragments = new ArrayList<BaseDirectoryFragment>();

        /**
         * TabHost needs content for each tab, so each tab gets an empty zero-sized view; the
         * visible content comes from the pager.
         */
        class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);

                return v;
            }
        }

        /**
         * Record of an added tab; getCount uses the number of these records.
         */
        final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;

            TabInfo(String _tag, Class<?> _class, Bundle _args) {
                tag = _tag;
                clss = _class;
                args = _args;
            }
        }

        public DashboardAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mTabHost = tabHost;
            mViewPager = pager;

            mTabHost.setOnTabChangedListener(this);
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);

            // Five null slots let getItem and getCurrentFragment address positions 0 to 4 with get
            // and set before any fragment exists.
            fragments.add(0, null);
            fragments.add(1, null);
            fragments.add(2, null);
            fragments.add(3, null);
            fragments.add(4, null);
        }

        /**
         * Each tab is recorded, then added to the host, and the pager is told the count changed so
         * it can show the new page.
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mContext));
            String tag = tabSpec.getTag();

            TabInfo info = new TabInfo(tag, clss, args);
            mTabs.add(info);
            mTabHost.addTab(tabSpec);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        /**
         * Returns the cached fragment for currentTabPosition, or null if that page has not been
         * built. An out-of-range position is logged and also gives null.
         */
        public BaseDirectoryFragment getCurrentFragment() {
            BaseDirectoryFragment fragment = null;
            try {
                fragment = fragments.get(currentTabPosition);
            }
            catch (Exception e) {
                App.printStackTrace(e);
            }
            return fragment;
        }

        /**
         * Returns the cached fragment, or creates one by matching the localized tab name. For
         * example, position 2 holds the music name, so an AudioDirectoryFragment is made. setName
         * stores the name that onPageSelected compares against, and the slot is filled so a later
         * call reuses the same instance.
         */
        @Override
        public Fragment getItem(int position) {
            App.d("tabHost getItem:" + position);
            BaseDirectoryFragment fragment = fragments.get(position);
            if (fragment == null) {
                if (tabNames[position].equals(context.getString(R.string.tab_device))) {
                    fragment = DeviceDirectoryFragment.newInstance();
                } else if (tabNames[position].equals(context.getString(R.string.tab_webdav))) {
                    fragment = WebdavDirectoryFragment.newInstance();
                } else if (tabNames[position].equals(context.getString(R.string.tab_music))) {
                    fragment = AudioDirectoryFragment.newInstance();
                } else if (tabNames[position].equals(context.getString(R.string.tab_video))) {
                    fragment = VideoDirectoryFragment.newInstance();
                } else if (tabNames[position].equals(context.getString(R.string.tab_photo))) {
                    fragment = ImageDirectoryFragment.newInstance();
                }
                fragment.setName(tabNames[position]);
                fragments.set(position, fragment);
            }
            return fragment;
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Unimplemented
        }

        public void onPageScrollStateChanged(int state) {
            // Unimplemented
        }

        /**
         * Updates the shared position and name, then calls onHide on every built fragment whose
         * name differs and onShow on the selected one.
         */
        public void onPageSelected(int position) {
            currentTabName = tabNames[position];
            currentTabPosition = position;

            App.d("onPageSelected to " + currentTabName);

            // hide other tabs
            App.d("--------------------");

            for (BaseDirectoryFragment fragment : fragments) {
                App.d("fragment:" + fragment);

                if (fragment == null) {
                    continue;
                }

                if (fragment.getName().equals(currentTabName)) {
                    continue;
                }

                fragment.onHide();
            }
            App.d("--------------------");

            // show current tab
            if (fragments.size() > position) {
                BaseDirectoryFragment fragment = fragments.get(position);
                App.d("ready to show fragment:[" + position + "]" + fragment);
                if (fragment != null) {
                    fragment.onShow();
                }
            }

            // block descendant focus while switching the tab
            TabWidget widget = mTabHost.getTabWidget();
            int oldFocusability = widget.getDescendantFocusability();
            widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mTabHost.setCurrentTab(position);
            widget.setDescendantFocusability(oldFocusability);
        }

        /**
         * A tap on a tab updates the shared state and moves the pager; the pager's onPageSelected
         * then handles hiding and showing fragments.
         */
        public void onTabChanged(String tabId) {
            App.d("onTabChanged");
            int position = mTabHost.getCurrentTab();
            currentTabPosition = position;
            currentTabName = tabNames[position];

            App.d("onTabChanged to " + currentTabName);

            mViewPager.setCurrentItem(position);
        }
    }

    /**
     * Cancel does nothing, so no folder is created and the list stays unchanged.
     */
    InputDialog.InputDialogListener dialogNewFolderListener = new InputDialog.InputDialogListener() {
                                                    @Override
                                                    public void onCancelClick(DialogInterface dialog, String inputText) {

                                                    }

                                                    @Override
                                                    public void onOkClick(DialogInterface dialog, String inputText) {
                                                        // The folder is created under the node the manager
                                                        // currently points at, and then the current tab's
                                                        // list is reloaded. A failure is only logged,
                                                        // and the list is left as it was.
                                                        NodeManager manager = NodeManagerFactory.create();
                                                        Node node = manager.getCurrentNode();

                                                        try {
                                                            Node newFolder = manager.createNode(node, inputText);
                                                            manager.create(newFolder);

                                                            // The tab to refresh is the one selected when OK is
                                                            // pressed; an exception from this step, such as a
                                                            // null fragment, also falls into the catch below.
                                                            BaseDirectoryFragment parentFragment = adapter.getCurrentFragment();
                                                            parentFragment.refreshList();
                                                        }
                                                        catch (IOException | RuntimeException e) {
                                                            App.printStackTrace(e);
                                                        }
                                                    }
                                                };
}
