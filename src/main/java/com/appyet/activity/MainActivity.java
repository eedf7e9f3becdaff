package com.appyet.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.core.util.ErrorLogger;
import app.feed.core.Types.DisplayType;
import app.feed.list.FeedItemListFragment;
import app.feed.list.TabHostFragment;
import app.feed.list.adapter.ListConfig;
import app.feed.widget.FragmentCallbacks;
import app.forum.topic.ForumTopicFragment;

import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.petro.gas.reading.R;

import java.util.List;

/** The main screen: a navigation drawer of the modules, the toolbar, and the list in main_content_frame. */
public class MainActivity extends AppCompatActivity implements FeedItemListFragment.FeedListHost,
        ForumTopicFragment.OnTopicSelectedListener {
    public static final int REQUEST_SIGN_IN = 3;
    public static final int REQUEST_SIGN_UP = 7;

    private ApplicationContext app;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private View tabFrame;
    private View bottomBar;
    private TextView bottomBarText;
    private FragmentCallbacks fragmentCallback;
    private final ListConfig listConfig = new ListConfig();
    private Long currentModuleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        tabFrame = findViewById(R.id.home_tab_frame);
        bottomBar = findViewById(R.id.bottom_bar);
        bottomBarText = findViewById(R.id.bottom_bar_text);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(item -> {
            onNavigationItem(item);
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        });
        refreshNavigationMenu();
        if (savedInstanceState == null) {
            Uri link = Intent.ACTION_VIEW.equals(getIntent().getAction()) ? getIntent().getData() : null;
            showFragment(link == null ? new FeedItemListFragment() : previewFragment(link.toString()));
        }
    }

    /** A feed link handed to the app (ACTION_VIEW) opens as a preview of its items. */
    private static FeedItemListFragment previewFragment(String link) {
        FeedItemListFragment fragment = new FeedItemListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Preview");
        args.putString("PreviewLink", link);
        args.putString("PreviewTitle", link);
        fragment.setArguments(args);
        return fragment;
    }

    private void onNavigationItem(MenuItem item) {
        if (item.getItemId() == R.id.nav_all) {
            currentModuleId = null;
            showFragment(new FeedItemListFragment());
        } else if (item.getItemId() == R.id.nav_downloads) {
            currentModuleId = null;
            showFragment(listFragment("Download", 0L));
        } else {
            Module module = app.dao.getModule((long) item.getItemId());
            if (module != null) {
                openModule(module.getType(), module.getModuleId(), module.getGuid(), false, false);
            }
        }
    }

    /** The navigation: All items, each active module with its unread count, and Downloads. */
    public void refreshNavigationMenu() {
        Menu menu = navigationView.getMenu();
        menu.clear();
        menu.add(Menu.NONE, R.id.nav_all, Menu.NONE, getString(R.string.all_items));
        try {
            for (Module module : app.dao.getModules()) {
                if (!module.getIsActive()) {
                    continue;
                }
                String title = module.getName();
                if (!"Forum".equals(module.getType())) {
                    int unread = app.dao.getUnreadCount(module);
                    if (unread > 0) {
                        title += " (" + unread + ")";
                    }
                }
                menu.add(Menu.NONE, module.getModuleId().intValue(), Menu.NONE, title);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        menu.add(Menu.NONE, R.id.nav_downloads, Menu.NONE, getString(R.string.downloads));
    }

    private static FeedItemListFragment listFragment(String displayType, Long moduleId) {
        FeedItemListFragment fragment = new FeedItemListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", displayType);
        args.putLong("ModuleId", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment")
                .commitAllowingStateLoss();
    }

    /** Opens a module: a forum module in its tabs, any other as its item list. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean animate) {
        currentModuleId = moduleId;
        Fragment fragment;
        if ("Forum".equals(type)) {
            fragment = TabHostFragment.newInstance(moduleId);
        } else {
            String displayType = "Media".equals(type) || "FeedGroup".equals(type) || "FeedQuery".equals(type) ? type : "Module";
            fragment = listFragment(displayType, moduleId);
        }
        if (addToBackStack) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content_frame, fragment, "ContentFrameFragment")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        } else {
            showFragment(fragment);
        }
    }

    /** Rebuilds a module's screen, after a sign-in, sign-up or sign-out. */
    public void reloadModule(boolean force, boolean addToBackStack, long moduleId) {
        Module module = app.dao.getModule(moduleId);
        if (module != null) {
            openModule(module.getType(), module.getModuleId(), module.getGuid(), addToBackStack, false);
        }
    }

    /** Opens the chosen item: its link, in the browser. */
    @Override
    public void loadFeedItems(List<FeedItem> items, Module module, DisplayType dt, String searchTerm, int pageNumber, boolean endReached, int itemPosition, Long moduleId) {
        FeedItem item = itemPosition >= 0 && itemPosition < items.size() ? items.get(itemPosition) : null;
        if (item != null && item.getLink() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    /** Opens the topic: its page on the forum's site. */
    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ForumSearchActivity.openTopic(this, moduleId, forumId, topicId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_SIGN_IN || requestCode == REQUEST_SIGN_UP) && currentModuleId != null) {
            reloadModule(true, false, currentModuleId);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (fragmentCallback == null || !fragmentCallback.onBackPressed()) {
            // A forum board opened from a tab sits on the tab host's own back stack.
            Fragment content = getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
            if (content != null && content.getChildFragmentManager().getBackStackEntryCount() > 0) {
                content.getChildFragmentManager().popBackStack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /** Search runs in the list's SearchView, which the search item expands itself; no system search dialog. */
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    public void setFragmentCallback(FragmentCallbacks callback) {
        fragmentCallback = callback;
    }

    public void setTabStripVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    public void updateMainMenu() {
        invalidateOptionsMenu();
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public ListConfig getListConfig() {
        return listConfig;
    }

    public boolean isToolbarShown() {
        return toolbar.getVisibility() == View.VISIBLE;
    }

    public void hideToolbar(View anchor) {
        toolbar.setVisibility(View.GONE);
    }

    public void showToolbar(View anchor) {
        toolbar.setVisibility(View.VISIBLE);
        ((AppBarLayout) findViewById(R.id.appBarLayout)).setExpanded(true);
    }

    public boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public void hideBottomBar(View anchor) {
        bottomBar.setVisibility(View.GONE);
    }

    public void showBottomBar(View anchor) {
        bottomBar.setVisibility(View.VISIBLE);
    }

    /** The bottom bar tells whether syncs run. */
    public void refreshState() {
        int syncs = app.getActiveSyncCount();
        bottomBarText.setText(syncs > 0 ? getString(R.string.syncing, syncs) : getString(R.string.app_name));
    }

    /** The sign-in of the forum module shown. */
    public void signin() {
        if (currentModuleId != null) {
            Intent intent = new Intent(this, com.appyet.activity.forum.ForumSignInActivity.class);
            intent.putExtra("ARG_MODULE_ID", currentModuleId.longValue());
            startActivityForResult(intent, REQUEST_SIGN_IN);
        }
    }
}
