/*
 * Shows feed items in a RecyclerView for the source named by the fragment arguments: all items, a
 * module, a feed group, a saved query, a search, downloads, media or a remote feed preview. It
 * runs star, read, played, delete, download, mark-all-read and sync actions on those items.
 * BackgroundTask subclasses do the DAO work. ReloadItemsTask rebuilds the module, feed and
 * metadata lookups and the first page, LoadMoreItemsTask appends 50-item pages for the endless
 * scroll listener, and the toggle and delete tasks patch or reload the adapter afterwards.
 * setupLayout builds the adapter and the grid from the module's layout string and the screen
 * width.
 */
package app.feed.list;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.petro.gas.reading.R;

import app.feed.core.Types.DisplayType;
import app.feed.core.Types.Screen;
import app.feed.db.ActivityHelper;
import app.core.common.BackgroundTask;
import app.core.common.MenuItemTinter;
import app.feed.helper.TitleFormatter;
import app.feed.list.adapter.FeedItemAdapter;
import app.feed.model.FeedGroup;
import app.feed.parser.xml.AtomParser;
import app.feed.parser.xml.FeedParseResult;
import app.feed.parser.xml.RdfParser;
import app.feed.parser.xml.RssParser;
import app.feed.receiver.DownloadReceiver;
import app.feed.receiver.ListActionsListener;
import app.core.util.ColorParser;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.feed.widget.FragmentCallbacks;
import app.feed.widget.ThemedBottomSheetDialog;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own search, refresh, scroll, item-action and layout-select listener. onAttach casts
 * the host activity to FeedListHost and onCreate casts it to MainActivity, so the fragment only
 * works inside an activity that is both.
 */
public class FeedItemListFragment extends Fragment implements ListActionsListener,
        FragmentCallbacks, ObservableScrollViewCallbacks, LayoutSelectFragment.OnLayoutSelectedListener,
        SearchView.OnCloseListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SwipeRefreshLayout.OnRefreshListener {
    public static final Uri PIXEL_IMAGE_URI = Uri.parse("assets://html/pixel.webp");
    /**
     * Host activity, cast in onAttach. openItem hands it the whole loaded list, the paging state
     * and the clicked position, so the host can page on from where this list stopped.
     */
    public FeedListHost listener;
    /**
     * Current module, looked up by moduleId in ReloadItemsTask, or null when moduleId is null or
     * has no row. A preview load replaces it with a new empty Module. Its layout string drives
     * setupLayout, addPlaceholders, menu visibility and the mark-read branch.
     */
    public com.appyet.data.Module module;
    /**
     * Layout-manager state captured in onPause, onSaveInstanceState, onResume and orientation
     * changes. The next layout manager that setupLayout creates restores it once, and then
     * setupLayout clears it so the same state is not applied twice.
     */
    public Parcelable savedListState;
    /**
     * Running reload, if any. reloadData only starts a new one when this is null or FINISHED, so
     * overlapping reload requests collapse into one. onPostExecute clears it again.
     */
    public ReloadItemsTask reloadTask;
    /**
     * Running state sync. It follows the same single-task rule as reloadTask, enforced in
     * syncItemStates, and is cleared at the end of its own onPostExecute.
     */
    public SyncItemStatesTask stateSyncTask;
    public ApplicationContext app;
    public MainActivity mainActivity;
    public ObservableRecyclerView recyclerView;
    public FeedItemAdapter adapter;
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    public TextView emptyView;
    /**
     * Used only by onRefresh, to switch the pull-to-refresh spinner off one second after a pull,
     * whatever the loaders are still doing.
     */
    public final Handler uiHandler = new Handler();
    /**
     * Null when the arguments carry no DisplayType. When DisplayType is present, Bundle.getLong
     * returns 0 if ModuleId is missing, so 0 also means "no module" here.
     */
    public Long moduleId = null;
    /**
     * Selects the query branch in every loader task. It stays null when the DisplayType argument
     * matches none of the known strings, and then no switch branch loads items.
     */
    public DisplayType displayType;
    /**
     * True unless the arguments say otherwise. onActivityCreated only ever hides the tab strip
     * with it and never shows it.
     */
    public boolean hideTabStrip = true;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public AppBarLayout appBarLayout;
    public TextView appBarSearchView;
    /**
     * Feed lookup by feed id, filled by ReloadItemsTask and shared with the adapter and
     * app.moduleStore.feeds. Entries are added or overwritten on each reload and cleared only when
     * the DAO returns a null feed list.
     */
    public Hashtable<Long, Feed> feedsById;
    /**
     * Module lookup by module id, kept the same way as feedsById. Entries persist across reloads
     * unless getModules returns null.
     */
    public Hashtable<Long, com.appyet.data.Module> modulesById;
    public String searchTerm;
    public MenuItem searchMenuItem = null;
    public SearchView searchView;
    /**
     * Width in px of 150 dp on tablets (R.bool.is_tablet) or 130 dp otherwise, computed in
     * onCreate from the app display metrics.
     */
    public int itemWidthPx;
    /**
     * Spacing from 0 dp. It enters the column-count thresholds in setupLayout and addPlaceholders
     * as twice its value.
     */
    public int spacingPx;
    public int smallSpacingPx;
    /**
     * pauseOnScroll and pauseOnFling default to false and true. onSaveInstanceState stores them
     * and onActivityCreated restores them, so they survive recreation.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    public DownloadReceiver downloadReceiver;
    /**
     * Count of tasks that called beginRefresh. The delayed spinner check shows the spinner only
     * while this is above 0. resetRefreshCount sets it straight to 0 rather than decrementing it,
     * so one finishing task clears it for all.
     */
    public int pendingRefreshes = 0;
    /**
     * After a reload, the number of real items before the header and placeholders are added. After
     * a load-more, the adapter row count including null rows.
     */
    public int itemCount = 0;
    /**
     * -1 until onActivityCreated reads the configuration. onResume and onConfigurationChanged
     * compare it with the current orientation to decide whether the layout must be rebuilt.
     */
    public int orientation = -1;
    /**
     * Size of the first page and the offset where load-more pages begin. For example, with
     * pageSize 50 the first load-more reads items 50 to 99, and the next reads 100 to 149.
     */
    public long pageSize;
    /**
     * 0 after a reload or a scroll-listener rebuild. LoadMoreItemsTask increments it before
     * building its offset, so page 1 starts right after the first pageSize items.
     */
    public int pageNumber = 0;
    /**
     * Stops load-more queries once a page comes back with fewer than 50 items or empty. onCreate
     * and each reload reset it to false.
     */
    public boolean endReached = true;
    /**
     * Last load-more task. onLoadMore starts a new one only when this is null, PENDING or
     * FINISHED, so two pages never load at once.
     */
    public LoadMoreItemsTask loadMoreTask = null;
    public EndlessScrollListener scrollListener;
    /**
     * previewLink, previewTitle and previewImages come from the arguments of a Preview list.
     * ReloadItemsTask parses previewLink and uses the title and the first image for the temporary
     * feed.
     */
    public String previewLink;
    public String previewTitle;
    public List<String> previewImages;
    /**
     * Set true in onPause. onResume runs syncItemStates only when it is true, so the first resume
     * after creation does not sync and later resumes pick up state changes made elsewhere.
     */
    public boolean paused = false;
    /**
     * Posts the first run of visibleItemsUpdater in onResume. onPause clears every callback and
     * message queued on it.
     */
    public Handler handler = new Handler();
    /**
     * Periodic job that refreshes download and playback badges of the visible rows.
     * updateVisibleItems reschedules it on the root view every 1000 ms.
     */
    public final Runnable visibleItemsUpdater = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }

    };
    /**
     * Reloads the list whenever the activity's bottom sheet becomes hidden or collapsed. onResume
     * registers it on R.id.bottom_sheet_frame and onPause removes it, so only a resumed list
     * reacts.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // A failure in reloadData is only logged, so a bad reload cannot break the bottom
            // sheet's state change.
            try {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    reloadData();
                }
                else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    reloadData();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    };
    /**
     * Needs app and mainActivity from onCreate and the inflated root view. Finds the shared app
     * bar views, wires the RecyclerView and the refresh layout, decodes the arguments, and then
     * either starts a reload or, for an adapter that survived recreation, only rebuilds the layout
     * around it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            //View
            View rootView = getView();

            //Tab layout
            appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
            tabLayout = (TabLayout) getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = (RelativeLayout) getActivity().findViewById(R.id.home_tab_frame);

            //Get views
            emptyView = (TextView) rootView.findViewById(R.id.empty);
            // The empty-state text uses the dark or light footer colour so it stays readable on
            // either theme background.
            if (app.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
            }

            //Get recyclerview
            this.recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.feeditem_recycler);
            // setHasFixedSize(true) lets the RecyclerView skip relayout of its own size when
            // adapter contents change.
            this.recyclerView.setHasFixedSize(true);
            // Routes scroll gestures to onUpOrCancelMotionEvent, which hides or shows the bottom
            // bar and player.
            this.recyclerView.setScrollViewCallbacks(this);
            this.recyclerView.setVerticalFadingEdgeEnabled(false);

            //Set recycler pool
            recyclerView.setRecycledViewPool(app.recycledViewPool);

            //Get & Setup swipe refresh layout
            this.swipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
            this.swipeRefreshLayout.setOnRefreshListener(this);
            this.swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Pull-to-refresh may start from the list, from the empty container or from the empty
            // text, so an empty list can still be refreshed.
            this.swipeRefreshLayout.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

            Bundle bundle = this.getArguments();
            // Maps the DisplayType argument onto the enum. "Feed" maps to DisplayType.Module and
            // is then loaded by module id. Search reads SearchTerm and Preview reads PreviewLink,
            // PreviewTitle and PreviewImages.
            if (bundle != null && bundle.containsKey("DisplayType")) {
                String dt = bundle.getString("DisplayType");
                this.moduleId = bundle.getLong("ModuleId");
                if (dt.equals(FeedItemListFragment.DISPLAYTYPE_MODULE)) {
                    this.displayType = DisplayType.Module;
                } else if (dt.equals(FeedItemListFragment.DISPLAYTYPE_SEARCH)) {
                    this.displayType = DisplayType.Search;
                    this.searchTerm = bundle.getString("SearchTerm");
                } else if (dt.equals(FeedItemListFragment.DISPLAYTYPE_FEEDQUERY)) {
                    this.displayType = DisplayType.FeedQuery;
                } else if (dt.equals(FeedItemListFragment.DISPLAYTYPE_FEED)) {
                    this.displayType = DisplayType.Module;
                } else if (dt.equals(FeedItemListFragment.DISPLAYTYPE_FEED_GROUP)) {
                    this.displayType = DisplayType.FeedGroup;
                } else if (dt.equals(FeedItemListFragment.DISPLAYTYPE_PREVIEW)) {
                    this.displayType = DisplayType.Preview;
                    this.previewLink = bundle.getString("PreviewLink");
                    this.previewTitle = bundle.getString("PreviewTitle");
                    this.previewImages = bundle.getStringArrayList("PreviewImages");
                } else if (dt.equals(FeedItemListFragment.DISPLAYTYPE_DOWNLOAD)) {
                    this.displayType = DisplayType.Download;
                } else if (dt.equals(FeedItemListFragment.DISPLAYTYPE_MEDIA)) {
                    this.displayType = DisplayType.Media;
                }
            } else {
                // Without a DisplayType argument the list shows all items and moduleId stays null.
                this.displayType = DisplayType.All;
            }

            if (bundle != null && bundle.containsKey("HideTabStrip")) {
                this.hideTabStrip = bundle.getBoolean("HideTabStrip");
            } else {
                this.hideTabStrip = true;
            }

            if (this.hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }
            //Update main menu
            if (!(getParentFragment() instanceof TabHostFragment)) {
                mainActivity.updateMainMenu();
            }

            // Restores the pause flags only when the saved state contains them. Otherwise the
            // field defaults stay.
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_SCROLL)) {
                this.pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
            }
            if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PAUSE_ON_FLING)) {
                this.pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
            }

            //Mark current view
            app.tracker.trackScreen("FeedArticleList");

            //Get orientation
            orientation = getActivity().getResources().getConfiguration().orientation;

            //Get data
            if (adapter == null) {
                // First creation: the list is built asynchronously, and ReloadItemsTask creates
                // the adapter through setupLayout.
                reloadData();
            } else {
                // The adapter survived, for example in a retained search fragment. Only a missing
                // layout manager is recreated, and the adapter's current rows decide between the
                // empty view and the list.
                setupLayout(false, null, false, false);

                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            // Cleared so the next onResume, which follows creation, skips syncItemStates.
            paused = false;
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The ClassCastException is rethrown with the activity in the message, so attaching to
            // a host that does not implement FeedListHost fails at once.
            listener = (FeedListHost) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Reapplies activity-wide configuration before the list is laid out again.
            ActivityHelper.applyConfiguration(getActivity());

            //Calculate visible item
            if (recyclerView.getLayoutManager() != null && adapter != null) {
                // Records the id of the first fully visible item as the scroll anchor. The cast
                // holds because setupLayout only ever installs GridLayoutManager instances.
                int actualFirstVisiblePosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                FeedItem firstVisibleItem = adapter.getItem(actualFirstVisiblePosition);
                if (firstVisibleItem != null) {
                    scrollAnchorItemId = firstVisibleItem.getFeedItemId();
                }
            }

            // Only a real orientation change rebuilds the grid. Clearing the layout manager makes
            // setupLayout create a new one with the new column count, and the saved state is
            // restored into it.
            if (newConfig.orientation != orientation) {
                orientation = newConfig.orientation;

                //Save state first
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
                }

                //Remove layout manager
                recyclerView.setLayoutManager(null);

                // Placeholder spacing depends on span, so all null rows are removed and
                // reinserted. Because that also strips the header null at index 0, the header is
                // added back afterwards.
                if (adapter != null && adapter.getItems() != null && !app.placeholdersDisabled) {
                    //Add placeholder
                    addPlaceholders(adapter.getItems(), true, false);

                    //Add header
                    adapter.getItems().add(0, null);
                }
            }

            setupLayout(false, null, false, false);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            // getItemIndex maps a menu position to an adapter index one to one.
            int position = getItemIndex(info.position);

            if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStar(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleRead(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayed(position);
                return true;
            } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItem(position);
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application must be an ApplicationContext and the host a MainActivity, or these
        // casts throw.
        this.app = (ApplicationContext) getActivity().getApplicationContext();
        this.mainActivity = (MainActivity) getActivity();
        // Paging starts fresh, with no end reached and no scroll anchor.
        this.pageNumber = 0;
        this.endReached = false;
        this.scrollAnchorItemId = null;

        setHasOptionsMenu(true);

        // Reloads stored settings before they are read in onActivityCreated and the menu
        // callbacks.
        app.settings.reload();

        // TypedValue converts the dp width to px using the application's display metrics.
        this.itemWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (app.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130), app.getResources().getDisplayMetrics());
        this.spacingPx = DisplayUtils.dpToPx(app, 0);
        this.smallSpacingPx = DisplayUtils.dpToPx(app, 2);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Rows without an item, such as the header or a placeholder, get no context menu.
            FeedItem feedItem = getFeedItem(getItemIndex(info.position));
            if (feedItem == null) {
                return;
            }

            if (feedItem.getTitle() != null) {
                menu.setHeaderTitle(feedItem.getTitle());
            }
            // Feed metadata found by feed id. It decides below whether delete is offered.
            MetadataModuleFeed metadataFeed = app.moduleStore.metadataFeeds.get(feedItem.getFeed().getFeedId());

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.feeditem_context_menu, menu);

            // A feed with metadata shows delete only when its IsAllowDelete is set. A feed without
            // metadata always shows it.
            MenuItem item = menu.findItem(R.id.feeditem_context_menu_delete);
            if (metadataFeed != null) {
                item.setVisible(metadataFeed.IsAllowDelete);
            } else {
                item.setVisible(true);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search position 1 makes the search action visible in the toolbar. Other values leave
            // the menu resource's visibility unchanged. onResume handles position 2.
            if (app.searchSettings.getSearchPosition() == 1) {
                searchMenuItem.setVisible(true);
            }

            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();

            // Picks the icon tint from the foreground colour that contrasts with the action bar
            // background: white when that colour is white, grey600 otherwise.
            if (ColorParser.getForegroundColor(app.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(app, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuItemTinter.tint(app, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent, so the layout is not attached to the container here.
        return inflater.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (recyclerView != null) {
                // Detaching the adapter releases its hold on the RecyclerView when the fragment is
                // destroyed.
                recyclerView.setAdapter(null);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onLowMemory() {
        // Frees memory held by the application before the default handling runs.
        app.releaseMemory();

        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Changing hide-read persists the setting and reloads, so the list is queried again
            // with the new filter.
            case R.id.menu_show_read:
                app.settings.setHideRead(false);
                reloadData();
                break;
            case R.id.menu_hide_read:
                app.settings.setHideRead(true);
                reloadData();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_search:
                // Opens the activity's own search UI rather than the fragment's SearchView.
                getActivity().onSearchRequested();
                break;
            case R.id.menu_mark_all_read:
                markAllRead();
                break;
            case R.id.menu_delete_all:
                // false deletes all listed items and true only read ones. Both ask for
                // confirmation first.
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;

        }

        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();

        //Stop adapter update task
        if (adapter != null) {
            // Stops adapter updates while the fragment is not visible. onResume turns them back
            // on.
            adapter.setUpdatesEnabled(false);
        }

        //unregister download receiver
        unregisterDownloadReceiver();

        //Collapse searchbar if needed
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            // Collapses an expanded search field so it is not still open when the user returns.
            searchMenuItem.collapseActionView();
        }

        //Save state
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // Captures the scroll position so the next layout manager built by setupLayout can
            // restore it.
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        paused = true;

        // Drops the pending visibleItemsUpdater posted by onResume, along with anything else
        // queued on this handler.
        handler.removeCallbacksAndMessages(null);

        // Stops listening to the activity's bottom sheet, mirroring the registration in onResume.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        ((BottomSheetBehaviorEx)behavior).removeBottomSheetCallback(bottomSheetCallback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showRead = menu.findItem(R.id.menu_show_read);
        MenuItem hideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem mMarkAllReadMenuItem = menu.findItem(R.id.menu_mark_all_read);
        MenuItem mDeleteAllMenuItem = menu.findItem(R.id.menu_delete_all);
        MenuItem mDeleteReadMenuItem = menu.findItem(R.id.menu_deleteallread);
        MenuItem mSortBy = menu.findItem(R.id.menu_sortby);
        MenuItem mLayout = menu.findItem(R.id.menu_layout);

        // A preview has nothing stored locally to filter, mark, delete, sort or unsubscribe, so
        // those items are hidden.
        if (displayType == DisplayType.Preview) {
            showRead.setVisible(false);
            hideRead.setVisible(false);
            search.setVisible(false);
            mMarkAllReadMenuItem.setVisible(false);
            mDeleteAllMenuItem.setVisible(false);
            mDeleteReadMenuItem.setVisible(false);
            mSortBy.setVisible(false);
            unsubscribe.setVisible(false);
        } else {
            showRead.setEnabled(true);
            hideRead.setEnabled(true);

            // Only the action that changes the current state is shown: "show read" while read
            // items are hidden, "hide read" otherwise.
            if (app.settings.isHideRead()) {
                showRead.setVisible(true);
                hideRead.setVisible(false);
            } else {
                showRead.setVisible(false);
                hideRead.setVisible(true);
            }

            // The app-wide metadata settings can withdraw hide-read, delete and layout switching
            // whatever the local state.
            if (!app.metadata.MetadataSetting.IsAllowHideRead) {
                showRead.setVisible(false);
                hideRead.setVisible(false);
            }

            if (!app.metadata.MetadataSetting.IsAllowDelete) {
                mDeleteReadMenuItem.setVisible(false);
                mDeleteAllMenuItem.setVisible(false);
            }

            unsubscribe.setVisible(false);
            // Switching layouts needs a module: lists without one have no id or id 0.
            mLayout.setVisible(moduleId == null || moduleId == 0 ? false : true);

            if (!app.metadata.MetadataSetting.IsAllowSwitchLayout) {
                mLayout.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers this fragment as the activity's fragment callback, for example for
        // onBackPressed.
        mainActivity.setFragmentCallback(this);
        //Start adapter update task
        if (adapter != null) {
            // Resumes the adapter updates that onPause stopped.
            adapter.setUpdatesEnabled(true);
        }

        if (app.settings.isHideRead()) {
            // Reminds the user on each resume that read items are hidden.
            Toast.makeText(app, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }

        //Show option menu
        setMenuVisibility(true);

        //Restore action bar
        appBarLayout.setExpanded(true);
        // The toolbar may have been hidden by a previous screen, so it is shown again on every
        // resume.
        if (!mainActivity.isToolbarShown()) {
            mainActivity.showToolbar(null);
        }

        //Init search view
        appBarSearchView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        // Lists inside a ContainerFragment and previews never show the app-bar search box.
        // Otherwise a tap expands the toolbar search action, and the box shows only for search
        // position 2.
        if (getParentFragment() instanceof ContainerFragment || displayType == DisplayType.Preview) {
            appBarSearchView.setVisibility(View.GONE);
        } else if (appBarSearchView != null) {
            appBarSearchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });

            if (app.searchSettings.getSearchPosition() == 2) {
                appBarSearchView.setVisibility(View.VISIBLE);
            } else {
                appBarSearchView.setVisibility(View.GONE);
            }
        }

        //Register download receiver
        registerDownloadReceiver();

        //Mark current view
        app.navigation.setCurrentScreen(Screen.FeedArticleView);

        //Correct existing layout if orientation changed
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            //Save state if needed
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                // The orientation changed while the fragment was not resumed. The scroll state is
                // saved first so setupLayout can restore it, and the stored orientation is then
                // updated.
                savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            setupLayout(false, null, false, false);

            orientation = getActivity().getResources().getConfiguration().orientation;

        }

        //Update title
        updateTitle();

        // Only after a pause, item states are refreshed from the database so changes made in other
        // screens show up.
        if (paused) {
            syncItemStates();
            paused = false;
        }

        // Pairs with the removal in onPause, so the sheet callback is attached exactly while
        // resumed.
        BottomSheetBehavior behavior = BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
        ((BottomSheetBehaviorEx)behavior).addBottomSheetCallback(bottomSheetCallback);

        // First badge refresh after one second. Each run then schedules the next one itself.
        handler.postDelayed(visibleItemsUpdater, 1000);

        //Swipe refresh
        int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin) + getProgressOffset();
        // Both spinner margins add getProgressOffset. For example, in portrait under a tab host
        // that adds 102 dp, so the spinner appears below the toolbar and the tabs.
        int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin) + getProgressOffset();
        swipeRefreshLayout.setProgressViewOffset(false, startMargin, endMargin);

        // Asks the activity to refresh its state only when placeholders are enabled.
        if (!app.placeholdersDisabled) {
            mainActivity.refreshState();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the pause flags and, when a layout manager exists, the list state under
        // LIST_STATE_KEY.
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);

        //Save state if needed
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable(LIST_STATE_KEY, savedListState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            // Takes back the list state saved by onSaveInstanceState. The next layout manager that
            // setupLayout creates applies it.
            savedListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the bottom bar and the media player. Scrolling down shows them again,
        // and each call acts only when the bar is in the opposite state.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarVisible()) {
                mainActivity.hideBottomBar(null);
                app.mediaManager.hidePlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarVisible()) {
                mainActivity.showBottomBar(null);
                app.mediaManager.showPlayer();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Hides the pull-to-refresh spinner after one second regardless of the reload and sync
        // started below.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }

        }, 1000);

        //Refresh list view
        reloadData();

        //sync
        if (displayType != DisplayType.Preview) {
            // A Feed module syncs only itself. Other lists start a full sync only when no sync is
            // active, though both branches show the same toast.
            if (module != null && module.getType().equals("Feed")) {
                syncCurrentModule();
            } else {
                if (app.getActiveSyncCount() == 0) {
                    Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
                    app.syncManager.syncAll(true);
                } else {
                    Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public final void syncCurrentModule() {
        // Forces a sync of the current module. This relies on moduleId being set.
        app.syncManager.syncModule(moduleId, true);
    }

    /**
     * Confirm mark all read
     */
    public void markAllRead() {
        try {
            // Runs the mark-all-read task only for the positive button, so cancel or dismiss
            // changes nothing.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new MarkAllReadTask().execute();
                    }
                }
            };

            //Confirm message
            if (app.settings.isConfirmMarkAllRead()) {
                // Asks first only when the confirm setting is on.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(R.string.confirm_message).setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            }
            //Not confirming. Mark all read directly
            else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Marks as read whatever the list shows. Modules are marked by id, FeedQuery modules by their
     * stored query, and searches and module-less lists by the loaded adapter items. It then
     * reloads and refreshes the navigation counts.
     */
    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Counts this task for the delayed refresh spinner. resetRefreshCount in onPostExecute
            // clears it.
            beginRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked read by module id.
                // A search marks its results, whichever module it was started from.
                if (module != null && displayType != DisplayType.Search && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    app.dao.markModuleRead(moduleId);
                } else if (module != null && displayType != DisplayType.Search && module.getType().equals("FeedQuery")) {
                    // Finds the metadata query whose module id belongs to the metadata module with
                    // this module's guid. Only the first match is marked, and the task returns at
                    // once.
                    for (MetadataModuleFeedSql metadata : app.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : app.metadata.MetadataModules) {
                            if (metadataModule.Id == metadata.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                app.dao.markQueryRead(metadata.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    // Marks the items currently in the adapter, so items beyond the loaded pages
                    // stay unread.
                    List<FeedItem> loadedItems = adapter.getItems();

                    //Update to db
                    app.dao.markItemsRead(loadedItems);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);

            // The fragment may have been detached while the task ran, and then no views are
            // touched.
            if (!isAdded()) {
                return;
            }

            reloadData();

            resetRefreshCount();

            //Refresh slide menu if needed
            mainActivity.refreshNavigationMenu();
        }
    }

    public void confirmDeleteAll(final boolean onlyDeleteRead) {
        try {
            // Builds a warning dialog in which Yes starts a DeleteAllItemsTask with undo enabled
            // and Cancel only dismisses.
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(
                    R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);

            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    // null means no preselection, so the task queries the current list itself.
                    new DeleteAllItemsTask(null, true, onlyDeleteRead).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onLayoutSelected(String layout) {
        //Change layout
        module.setLayout(layout);

        // Changes the layout in place. Placeholders are respaced for the new span, the header is
        // restored, and adapter and layout manager are rebuilt with bindData and forceRefresh so
        // the new row layouts take effect.
        List<FeedItem> items = adapter.getItems();

        //Add placeholder
        if (!app.placeholdersDisabled) {
            addPlaceholders(items, true, false);

            //Add header
            items.add(0, null);
        }

        //Cleanup
        recyclerView.setAdapter(null);
        // Removing both adapter and layout manager makes setupLayout attach fresh ones instead of
        // reusing the old grid.
        recyclerView.setLayoutManager(null);

        //Setup layout again
        setupLayout(true, items, false, true);

        if (adapter.getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(adapter);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Warning dialog in which Yes runs UnsubscribeTask, which deactivates the module and leaves
     * this screen.
     */
    public final void confirmUnsubscribe() {
        try {
            SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            sweetAlertDialog.setContentText(getResources().getString(
                    R.string.confirm_message));
            sweetAlertDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            sweetAlertDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            sweetAlertDialog.setCancelable(true);
            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.dismiss();
                }
            });
            sweetAlertDialog.show();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Item clicks come from ItemClickSupport, wired in setupItemListeners.
     */
    private void onItemClick(RecyclerView recyclerView, int position, View v) {
        //Open feed item
        openItem(position);
    }

    /**
     * A long click opens the bottom-sheet item menu and reports the click as handled.
     */
    private boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
        showItemMenu(position);
        return true;
    }

    /**
     * Starts the toggle in the background. A failure to start it is only logged.
     */
    public final void toggleStar(int position) {
        try {
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Only an item not yet marked deleted starts a delete task, so a repeated tap on the same item
     * does nothing. The in-memory flag is set before the task runs.
     */
    public void deleteItem(int position) {
        FeedItem feedItem = getFeedItem(position);
        if (feedItem == null) return;

        if (!feedItem.getIsDeleted()) {
            feedItem.setIsDeleted(true);
            new DeleteItemTask(feedItem, true).execute();
        }
    }

    @Override
    public void signin() {
        mainActivity.signin();
    }

    public void downloadItem(int position) {
        FeedItem feedItem = getFeedItem(position);

        if (feedItem == null) return;
        // Does nothing while the download manager singleton does not exist.
        if(ExoDownLoadManger.getSingle() == null)return;
        DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
        // Starts a download only when none exists for this media URL. The feed item id is passed
        // as a string, which collectDownloadIds later parses back into the id.
        if (download == null) {
            downloadTracker.download(getFragmentManager(), feedItem.getFeedItemId().toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
            app.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.refreshState();
        }
    }

    public final void togglePlayed(int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public final void toggleRead(int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Flips the star flag in memory and in the database. Starring also clears the read flag when
     * the mark-unread-on-star setting is on, and the adapter row is then updated in place.
     */
    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int itemPosition;

        public ToggleStarTask(int itemPosition) {
            this.itemPosition = itemPosition;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The spinner is requested before the item is looked up, so even a failed lookup is
            // balanced by resetRefreshCount.
            beginRefresh();

            try {
                //Find item first
                feedItem = getFeedItem(itemPosition);
                if (feedItem == null) return;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // No item at this position, such as a header or placeholder: nothing is written.
                if (feedItem == null) return null;
                //Toggle star option
                if (feedItem.getIsStar()) {
                    feedItem.setIsStar(false);
                    app.dao.setStar(feedItem.getFeedItemId(), false);
                } else {
                    feedItem.setIsStar(true);
                    app.dao.setStar(feedItem.getFeedItemId(), true);

                    //Also mark as unread
                    if (app.settings.isMarkUnreadOnStar()) {
                        // Only starring clears the read flag. Unstarring leaves the read flag as
                        // it was.
                        feedItem.setIsRead(false);
                        app.dao.setRead(feedItem, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            resetRefreshCount();

            // Updates just this row instead of reloading the list.
            adapter.updateItem(feedItem);
        }
    }

    /**
     * Marks one item deleted. With showUndo the item leaves the adapter at once and a snackbar
     * offers Undo. Without it the list reloads after 500 ms.
     */
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public final boolean showUndo;
        public FeedItem feedItem;

        public DeleteItemTask(FeedItem feedItem, boolean showUndo) {
            this.feedItem = feedItem;
            this.showUndo = showUndo;
        }

        private void undoDelete(View view) {
            // Undo reruns the task for the same item with showUndo false, and that value is passed
            // to setDeleted.
            new DeleteItemTask(feedItem, false).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                //Get metadata to check if allow delete
                MetadataModuleFeed moduleFeed = app.moduleStore.metadataFeeds.get(feedItem.getFeed().getFeedId());

                // Feeds without metadata may always be deleted. Feeds with metadata need
                // IsAllowDelete.
                if (moduleFeed == null || moduleFeed.IsAllowDelete) {
                    //Mark delete
                    app.dao.setDeleted(feedItem, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isAdded()) {
                return;
            }

            // The item is removed from the adapter and from the list getItems returns, so later
            // paging math and openItem see it gone.
            if (showUndo) {
                adapter.removeItem(feedItem);

                List<FeedItem> items = adapter.getItems();
                if (app.moduleStore != null && items != null) {
                    items.remove(feedItem);
                }

                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1 " + getResources().getString(R.string.deleted), 6000);
                app.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        undoDelete(view);
                    }
                });
                snackbar.show();

                mainActivity.refreshState();
            } else {
                // The undo path gives the database write 500 ms before reloading.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadData();
                    }
                }, 500);
            }

            resetRefreshCount();

            //Refresh slide menu if needed
            mainActivity.refreshNavigationMenu();
        }
    }

    /**
     * Deletes many items. It either collects them from the current list's full query, capped at
     * 50000, skipping starred items, unread items when onlyRead is set, and feeds without delete
     * permission, or uses a preselected list. It reports the count and offers Undo.
     */
    public class DeleteAllItemsTask extends BackgroundTask<Void, Void, Void> {
        public boolean hasPreselected;
        public List<FeedItem> itemsToDelete;
        public List<FeedItem> selectedItems;
        public final boolean showUndo;
        public boolean onlyRead;
        public int deletedCount = 0;

        /**
         * A null selection means "collect in doInBackground". A given list is deleted as is, which
         * is how undo replays the same items.
         */
        public DeleteAllItemsTask(List<FeedItem> selectedItems, boolean showUndo, boolean onlyRead) {
            this.showUndo = showUndo;
            if (selectedItems == null) {
                this.selectedItems = new ArrayList<>();
                this.onlyRead = onlyRead;
                hasPreselected = false;
            } else {
                this.selectedItems = selectedItems;
                this.onlyRead = onlyRead;
                hasPreselected = true;
            }
        }

        private void undoDeleteAll(View view) {
            // Undo passes the same items with showUndo false, so no new query is made and no
            // second snackbar appears.
            new DeleteAllItemsTask(selectedItems, false, onlyRead).execute();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                beginRefresh();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Each branch mirrors the matching ReloadItemsTask query, but with limit 50000 and
                // offset 0, so items not yet paged in are included.
                if (!hasPreselected) {
                    switch (displayType) {
                        case All:
                            itemsToDelete = app.dao.getAllItems(50000L, 0L);
                            break;
                        case FeedGroup:
                            Gson gson = new Gson();
                            // FeedGroup modules keep their feed ids as JSON in the module. An
                            // empty or unparsable group loads nothing.
                            FeedGroup group = gson.fromJson(module.getJsonData(), FeedGroup.class);
                            if (group != null && group.feedIds != null && group.feedIds.size() > 0) {
                                itemsToDelete = app.dao.getFeedGroupItems(group, 50000L, 0L);
                            }
                            break;
                        case Media:
                        case Module:
                            itemsToDelete = app.dao.getModuleItems(moduleId, 50000L, 0L);
                            break;
                        case Search:
                            itemsToDelete = app.dao.searchItems(searchTerm, 50000L, 0L);
                            break;
                        case FeedQuery:
                            itemsToDelete = app.moduleStore.queryItems(module, 50000L, 0L);
                            break;
                        case Download:
                            // Download lists select items with an enclosure that are not deleted
                            // and whose ids are in the tracker's download ids.
                            itemsToDelete = app.dao.getItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50000L, 0L);
                            break;
                    }

                    // Filters in order: onlyRead keeps read items only, starred items are always
                    // kept, and metadata must allow deletion.
                    for (FeedItem item : itemsToDelete) {
                        if (!onlyRead || item.getIsRead()) {
                            if (!item.getIsStar()) {
                                //Get metadata to check if allow delete
                                MetadataModuleFeed moduleFeed = app.moduleStore.metadataFeeds.get(item.getFeed().getFeedId());
                                if (moduleFeed == null || moduleFeed.IsAllowDelete) {
                                    selectedItems.add(item);
                                }
                            }
                        }
                    }
                }

                // Writes all selected items in one DAO call. Its return value becomes the number
                // shown in the snackbar.
                if (selectedItems != null) {
                    deletedCount = app.dao.setItemsDeleted(selectedItems, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // The first delete shows the count and an Undo action. The undo run just reloads
                // and refreshes the navigation menu.
                if (showUndo) {
                    //Refresh list view
                    reloadData();

                    resetRefreshCount();

                    //Refresh slide menu if needed
                    mainActivity.refreshNavigationMenu();

                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6000);
                    app.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            undoDeleteAll(view);
                        }
                    });
                    snackbar.show();

                    mainActivity.refreshState();
                } else {
                    //Refresh list view
                    reloadData();

                    //Refresh slide menu if needed
                    mainActivity.refreshNavigationMenu();
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Flips the read flag in memory and in the database, then updates the row and the navigation
     * counts.
     */
    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int itemPosition;

        public ToggleReadTask(int itemPosition) {
            this.itemPosition = itemPosition;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefresh();

            try {
                //Find item first
                feedItem = getFeedItem(itemPosition);
                if (feedItem == null) return;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                //Toggle read option
                if (feedItem.getIsRead()) {
                    feedItem.setIsRead(false);
                    app.dao.setRead(feedItem, false);
                } else {
                    feedItem.setIsRead(true);
                    app.dao.setRead(feedItem, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Unlike the other tasks, this one does not call super.onPostExecute before returning.
            if (!isAdded()) {
                return;
            }

            resetRefreshCount();

            adapter.updateItem(feedItem);

            //Refresh slide menu if needed
            mainActivity.refreshNavigationMenu();
        }
    }


    /**
     * Cycles the played state through read flag and enclosure position. With a known duration it
     * toggles between the end and 0. Without a duration it toggles between position 1 and 0. Each
     * new position is persisted.
     */
    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem feedItem;
        public int itemPosition;

        public TogglePlayedTask(int itemPosition) {
            this.itemPosition = itemPosition;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            beginRefresh();

            try {
                //Find item first
                feedItem = getFeedItem(itemPosition);
                if (feedItem == null) return;
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                //Toggle played option
                if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() > 0 && feedItem.getEnclosureDuration().equals(feedItem.getEnclosureCurrentPosition())) {
                    if (feedItem.getIsRead()) {
                        feedItem.setIsRead(false);
                        app.dao.setRead(feedItem, false);
                    }
                    feedItem.setEnclosureCurrentPosition(0);
                    app.dao.setEnclosurePosition(feedItem.getFeedItemId(), 0);
                } else if (feedItem.getEnclosureDuration() == null || feedItem.getEnclosureDuration() == 0) {
                    if (feedItem.getEnclosureCurrentPosition() == null || feedItem.getEnclosureCurrentPosition() <= 0) {
                        feedItem.setEnclosureCurrentPosition(1);

                        if (!feedItem.getIsRead()) {
                            feedItem.setIsRead(true);
                            app.dao.setRead(feedItem, true);
                        }
                    } else {
                        feedItem.setEnclosureCurrentPosition(0);
                        if (feedItem.getIsRead()) {
                            feedItem.setIsRead(false);
                            app.dao.setRead(feedItem, false);
                        }
                    }

                    app.dao.setEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                } else {
                    // Known duration not reached: jump to the end. For example, position 120 with
                    // duration 300 becomes 300 and the item is marked read.
                    feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
                    if (!feedItem.getIsRead()) {
                        feedItem.setIsRead(true);
                        app.dao.setRead(feedItem, true);
                    }
                    app.dao.setEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            resetRefreshCount();

            adapter.updateItem(feedItem);

            //Refresh slide menu if needed
            mainActivity.refreshNavigationMenu();
        }
    }


    /**
     * Reloads the adapter's items from the database, copies any changed fields onto the adapter's
     * own objects, and notifies the adapter only if something changed. Unlike ReloadItemsTask, it
     * keeps the list order and paging.
     */
    public class SyncItemStatesTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public boolean changed;
        public Hashtable<Long, FeedItem> itemsById;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The empty view is hidden while the sync runs and shown again only if the result
            // turns out empty.
            emptyView.setVisibility(View.GONE);
            beginRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Fresh copies of the loaded items, indexed by id below for direct lookup per row.
                items = app.dao.reloadItems(adapter.getItems());

                itemsById = new Hashtable<Long, FeedItem>();
                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }

                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem adapterFeedItem = adapter.getItem(i);
                    // Skips header and placeholder rows (null) and items without a non-negative
                    // id.
                    if (adapterFeedItem != null && adapterFeedItem.getFeedItemId() != null && adapterFeedItem.getFeedItemId() >= 0) {
                        FeedItem dataFeedItem = itemsById.get(adapterFeedItem.getFeedItemId());
                        // Only items whose database copy differs per compare are changed, and
                        // applyChange writes into the adapter's object so row identity is kept.
                        if (dataFeedItem != null && !dataFeedItem.compare(adapterFeedItem, app)) {
                            adapterFeedItem.applyChange(dataFeedItem);
                            changed = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                resetRefreshCount();

                if (!(getParentFragment() instanceof TabHostFragment)) {
                    //Update title
                    updateTitle();
                }

                // A full notify runs only when a change was found and the adapter is attached.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    if (changed) {
                        adapter.notifyDataSetChanged();
                    }
                }

                // One row means only the header null, so nothing real is loaded. An empty list
                // gets no placeholders, because the first insert position, span, is beyond its
                // size 0.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }

                //Setup layout
                setupLayout(false, null, false, false);
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // Cleared so syncItemStates can start the next sync.
            stateSyncTask = null;
        }
    }

    /**
     * Builds the first page from scratch. It refreshes module and feed lookups, matches feed
     * metadata by guid, queries the current source, resets item flags, adds placeholders and the
     * header, then hands the list to the adapter or builds a new one.
     */
    public class ReloadItemsTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Resets paging before the load so a running scroll listener starts counting from the
            // new first page.
            emptyView.setVisibility(View.GONE);
            beginRefresh();

            //Set page number to 0
            pageNumber = 0;

            //Set endReached
            endReached = false;

            //Cleanup scroll listener
            if (scrollListener != null) {
                // Clears the endless listener's own counters as well.
                scrollListener.reset();
            }

            // Requests at least as many items as the adapter now has rows. For example, 73 rows
            // gives pageSize 73 and fewer than 51 rows gives 50, so a reload does not cut a
            // scrolled list back to one page.
            if (adapter != null && adapter.getItemCount() > 50) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50L;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                //Load all modules
                List<com.appyet.data.Module> modules = app.dao.getModules();
                // Created once and then updated in place, since the adapter already holds a
                // reference to this table.
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, com.appyet.data.Module>();
                }

                if (modules != null) {
                    for (com.appyet.data.Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }

                //Get current module
                if (moduleId != null) {
                    // The current module is resolved from the fresh table, so renamed or
                    // re-laid-out modules are picked up.
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                //Load all feeds
                List<Feed> feeds = app.dao.getFeeds();

                //Set module store
                app.moduleStore.feedList = feeds;

                // Like modulesById, the feed table is created once and refilled, and it also
                // becomes app.moduleStore.feeds below.
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }

                //Set Metadata
                if (app.moduleStore.metadataFeeds == null) {
                    // The metadata table is shared through app.moduleStore and rebuilt on each
                    // reload, so context menus and delete checks see current metadata.
                    app.moduleStore.metadataFeeds = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    app.moduleStore.metadataFeeds.clear();
                }

                if (feeds != null) {
                    for (Feed feed : feeds) {
                        feedsById.put(feed.getFeedId(), feed);

                        // Each feed takes the first metadata entry whose guid equals the feed's
                        // guid. Feeds with no match get no entry, which other checks treat as
                        // "allowed".
                        for (MetadataModuleFeed moduleFeed : app.metadata.MetadataModuleFeeds) {
                            if (moduleFeed.Guid.equals(feed.getGuid())) {
                                app.moduleStore.metadataFeeds.put(feed.getFeedId(), moduleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }

                //Set feed store
                app.moduleStore.feeds = feedsById;

                //Load all items
                switch (displayType) {
                    case All:
                        // With pageNumber 0 this loads exactly pageSize items from offset 0.
                        items = app.dao.getAllItems(pageSize * (pageNumber + 1), 0L);
                        break;
                    case Module:
                    case Media:
                        items = app.dao.getModuleItems(moduleId, pageSize * (pageNumber + 1), 0L);
                        break;
                    case Search:
                        items = app.dao.searchItems(searchTerm, pageSize * (pageNumber + 1), 0L);
                        break;
                    case FeedQuery:
                        items = app.moduleStore.queryItems(module, pageSize * (pageNumber + 1), 0L);
                        break;
                    case FeedGroup:
                        Gson gson = new Gson();
                        // Parses the FeedGroup JSON each time. A group with no feed ids leaves
                        // items null, which becomes an empty list.
                        FeedGroup group = gson.fromJson(module.getJsonData(), FeedGroup.class);
                        if (group != null && group.feedIds != null && group.feedIds.size() > 0) {
                            items = app.dao.getFeedGroupItems(group, pageSize * (pageNumber + 1), 0L);
                        }
                        break;
                    case Download:
                        // Same download filter as in DeleteAllItemsTask, limited to the first
                        // pageSize items.
                        items = app.dao.getItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), pageSize * (pageNumber + 1), 0L);
                        break;
                    case Preview:
                        // A preview loads straight from the network into memory and is never
                        // stored. newFeed carries only the link to the parsers.
                        Feed newFeed = new Feed();
                        newFeed.setLink(previewLink);
                        try {
                            FeedParseResult feedResponse = null;
                            // Tries RSS first, then Atom only if RSS returned null or Failed, then
                            // RDF the same way. The feed type is set from whichever parser
                            // succeeded.
                            feedResponse = new RssParser(app).parse(newFeed);

                            if (feedResponse != null && feedResponse.getStatus() == FeedParseResult.Status.Success) {
                                feedResponse.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }

                            if (feedResponse == null || feedResponse.getStatus() == FeedParseResult.Status.Failed) {
                                feedResponse = new AtomParser(app).parse(newFeed);

                                if (feedResponse != null && feedResponse.getStatus() == FeedParseResult.Status.Success) {
                                    feedResponse.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }

                            if (feedResponse == null || feedResponse.getStatus() == FeedParseResult.Status.Failed) {
                                feedResponse = new RdfParser(app).parse(newFeed);

                                if (feedResponse != null && feedResponse.getStatus() == FeedParseResult.Status.Success) {
                                    feedResponse.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            // Nothing to show: items stay null and become the empty list below,
                            // so the empty view shows.
                            if (feedResponse == null || feedResponse.getStatus() == FeedParseResult.Status.Failed || feedResponse.getFeed() == null || feedResponse.getFeed().getFeedItems() == null) {
                                break;
                            }

                            // NoChange is treated the same way as a failure.
                            if (feedResponse.getStatus() == FeedParseResult.Status.NoChange) {
                                break;
                            }

                            //Update
                            items = feedResponse.getFeed().getFeedItems();

                            // A fresh empty module, so layout code and menus see a non-null module
                            // while the preview is shown.
                            module = new com.appyet.data.Module();

                            //Create preview feed
                            Feed previewFeed = new Feed();
                            // The preview feed gets id -1 and is registered in
                            // app.moduleStore.feeds so rows can resolve their feed by id.
                            previewFeed.setFeedId(-1L);
                            previewFeed.setLink(previewLink);
                            previewFeed.setTitle(previewTitle);
                            if (previewImages != null && previewImages.size() > 0) {
                                previewFeed.setImageLink(previewImages.get(0));
                            }
                            app.moduleStore.feeds.put(previewFeed.getFeedId(), previewFeed);

                            //Assign temporary ids to the preview entries
                            long previewItemId = 0L;
                            // Entries get sequential ids 0, 1, 2 and so on in list order, the
                            // preview feed, and per-item preparation from the sync manager.
                            for (FeedItem feedItem : items) {
                                feedItem.setFeed(previewFeed);
                                feedItem.setFeedItemId(previewItemId);

                                app.syncManager.prepareItem(previewFeed, feedItem);

                                previewItemId++;
                            }

                            // Runs the sync manager's list-level preparation on all preview items
                            // after each was prepared on its own.
                            app.syncManager.prepareItems(items, false);
                        } catch (Exception ex) {
                            ErrorLogger.logException(ex);
                        }
                        break;

                }

                // A failed or empty query becomes an empty list, so the header and the empty-view
                // check below still work.
                if (items == null) {
                    items = new ArrayList<FeedItem>();
                }

                // Captured before placeholders and the header add null rows.
                itemCount = items.size();

                //Reset flags
                if (items != null) {
                    // Resets every item's flag to None before display.
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }

                //Add placeholder
                if (!app.placeholdersDisabled) {
                    // Fresh placeholder spacing for a first page. Nothing is stripped first and no
                    // load-more offset is applied.
                    addPlaceholders(items, false, false);
                }

                //Add header
                items.add(0, null);

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                resetRefreshCount();

                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateTitle();
                }

                // An attached adapter just gets the new list. Otherwise setupLayout builds a new
                // adapter for these items and a layout manager if one is missing.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    setupLayout(true, items, false, false);
                }

                // One row means only the header, so the empty view replaces the list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null) {
                        recyclerView.setAdapter(adapter);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            // Cleared so the next reloadData starts a fresh task.
            reloadTask = null;
        }
    }


    /**
     * Deactivates the current module, lets the DAO clean up, then pops the back stack to leave
     * this list.
     */
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        public UnsubscribeTask() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            //Mark inactive module
            app.dao.setModuleActive(moduleId, false);
            // The DAO cleanup runs right after the module is marked inactive.
            app.dao.cleanup();
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }

            //Back to list
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    /**
     * Appends one page of up to 50 items after the ones already shown, spaced with placeholders
     * continuing the existing pattern. A short or empty page sets endReached.
     */
    public class LoadMoreItemsTask extends BackgroundTask<Void, Void, Void> {

        public List<FeedItem> loadedItems;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Incremented before use, so the offset is pageSize + (pageNumber - 1) * 50. For
                // example, with pageSize 73, page 1 starts at 73 and page 2 at 123.
                pageNumber++;
                // Once endReached is set, or with no adapter, nothing is queried and loadedItems
                // stays null.
                if (adapter != null && !endReached) {
                    switch (displayType) {
                        case All:
                            // Each branch asks for 50 items at the same offset from the same
                            // source as the reload.
                            loadedItems = app.dao.getAllItems(50L, pageSize + (pageNumber - 1) * 50);
                            break;
                        case Module:
                        case Media:
                            loadedItems = app.dao.getModuleItems(moduleId, 50L, pageSize + (pageNumber - 1) * 50L);
                            break;
                        case Search:
                            loadedItems = app.dao.searchItems(searchTerm, 50L, pageSize + (pageNumber - 1) * 50L);
                            break;
                        case FeedQuery:
                            loadedItems = app.moduleStore.queryItems(module, 50L, pageSize + (pageNumber - 1) * 50L);
                            break;
                        case FeedGroup:
                            Gson gson = new Gson();
                            FeedGroup group = gson.fromJson(module.getJsonData(), FeedGroup.class);
                            if (group != null && group.feedIds != null && group.feedIds.size() > 0) {
                                loadedItems = app.dao.getFeedGroupItems(group, 50L, pageSize + (pageNumber - 1) * 50L);
                            }
                            break;
                        case Download:
                            loadedItems = app.dao.getItemsWhere("EnclosureLink is not null AND IsDeleted = 0", collectDownloadIds(), 50L, pageSize + (pageNumber - 1) * 50L);
                            break;
                    }
                }

                //Add placeholders
                if (!app.placeholdersDisabled) {
                    // addMore true places the new nulls so the interval continues across the page
                    // boundary, using the adapter's current row count.
                    addPlaceholders(loadedItems, false, true);
                }

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                // The adapter count includes header and placeholder rows. For example, a page of
                // 32 items sets endReached, and 0 items or null does too.
                if (loadedItems != null && loadedItems.size() != 0) {
                    adapter.addItems(loadedItems);

                    itemCount = adapter.getItemCount();
                    if (loadedItems.size() < 50) {
                        endReached = true;
                    }
                } else {
                    endReached = true;
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

    }

    /**
     * Resolves the module that owns the clicked item's feed via feedsById and the DAO, then asks
     * the activity to open it.
     */
    public class OpenModuleTask extends BackgroundTask<Void, Void, Void> {
        public com.appyet.data.Module module;
        public final int itemPosition;


        public OpenModuleTask(int itemPosition) {
            this.itemPosition = itemPosition;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            try {
                beginRefresh();
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Items without a feed are ignored, so the task ends with no module and opens
                // nothing.
                FeedItem feedItem = adapter.getItem(itemPosition);
                if (feedItem == null || feedItem.getFeed() == null) return null;

                // Uses the feed from the shared lookup, because it carries the module id.
                Feed feed = feedsById.get(feedItem.getFeed().getFeedId());
                if (feed != null) {
                    module = app.dao.getModule(feed.getModuleId());
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (!isAdded()) {
                    return;
                }

                //Open module
                if (module != null) {
                    // Opens by module type, id and guid.
                    mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
        }
    }

    /**
     * Collects the request ids of all tracked downloads as longs, for the Download list queries.
     * Each id must parse as a long, and downloadItem stores the feed item id string for this.
     */
    public final List<Long> collectDownloadIds() {
        List<Long> downloadIds = new ArrayList<>();
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        Iterator<Map.Entry<Uri, Download>> iterator = tracker.getDownloads().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Uri, Download> pair = iterator.next();
            Download item = pair.getValue();
            if (item != null && item.request != null) {
                // Entries with no download or no request are skipped.
                downloadIds.add(Long.valueOf(item.request.id));
            }
        }
        return downloadIds;
    }

    /**
     * Returns the adapter row as is. Header and placeholder rows come back null, which callers
     * check for.
     */
    public final FeedItem getFeedItem(int itemPosition) {
        return adapter.getItem(itemPosition);
    }

    /**
     * Position and item index are the same here.
     */
    public final int getItemIndex(int position) {
        return position;
    }

    /**
     * Routes clicks to openItem and long clicks to the bottom-sheet menu. setupLayout calls this
     * again each time it installs a new layout manager.
     */
    public final void setupItemListeners() {
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v) -> onItemClick(recyclerView, position, v));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener((recyclerView, position, v) -> onItemLongClick(recyclerView, position, v));
    }

    /**
     * Configures the toolbar SearchView: hint, locale text direction, searchable info from the
     * activity's component when the SearchManager is available, and this fragment as its query,
     * close and suggestion listener.
     */
    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(this.getString(R.string.search));
        SearchManager searchManager = (SearchManager) app.getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }

        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    /**
     * Keys for the saved-instance bundle.
     */
    private static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    private static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";
    private static final String LIST_STATE_KEY = "LIST_STATE_KEY";
    /**
     * DisplayType argument values, compared with equals in onActivityCreated and written by
     * onQueryTextSubmit.
     */
    private static final String DISPLAYTYPE_MODULE = "Module";
    private static final String DISPLAYTYPE_FEED = "Feed";
    private static final String DISPLAYTYPE_FEED_GROUP = "FeedGroup";
    private static final String DISPLAYTYPE_SEARCH = "Search";
    private static final String DISPLAYTYPE_FEEDQUERY = "FeedQuery";
    private static final String DISPLAYTYPE_PREVIEW = "Preview";
    private static final String DISPLAYTYPE_DOWNLOAD = "Download";
    private static final String DISPLAYTYPE_MEDIA = "Media";
    /**
     * Layout names compared with module.getLayout() in setupLayout and addPlaceholders. Any other
     * value falls back to the plain list rows.
     */
    private static final String LAYOUT_CARD_MAGAZINE = "CARD_MAGAZINE";
    private static final String LAYOUT_CARD_MAGAZINE_X2 = "CARD_MAGAZINE_X2";
    private static final String LAYOUT_CARD_MAGAZINE_X3 = "CARD_MAGAZINE_X3";
    private static final String LAYOUT_CARD_MAGAZINE_FLAT = "CARD_MAGAZINE_FLAT";
    private static final String LAYOUT_CARD_MAGAZINE_FLAT_X2 = "CARD_MAGAZINE_FLAT_X2";
    private static final String LAYOUT_CARD_MAGAZINE_FLAT_X3 = "CARD_MAGAZINE_FLAT_X3";
    private static final String LAYOUT_CARD_FLAT = "CARD_FLAT";
    private static final String LAYOUT_LIST = "LIST";
    private static final String LAYOUT_LIST_RICH = "LIST_RICH";
    private static final String LAYOUT_GRID = "GRID";
    private static final String LAYOUT_GRID_COMPACT = "GRID_COMPACT";
    private static final String LAYOUT_TILE = "TILE";

    /**
     * Show sort dialog
     */
    public final void showSortDialog() {
        // Single-choice dialog preselected with the stored sort order. Choosing an option saves it
        // and rebuilds the list from scratch.
        try {

            //Sort options
            CharSequence[] sortOptionTitles = getResources().getTextArray(R.array.sortarticleby_entries);

            MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(sortOptionTitles, app.settings.getSortOrder(), new DialogInterface.OnClickListener() {

                // The on-click listener that gets triggered when a user clicks
                // on an item in the dialog list
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Set sort option
                    app.settings.setSortOrder(which);
                    //Reload reader
                    adapter = null;
                    // With adapter null and detached, ReloadItemsTask's onPostExecute goes through
                    // setupLayout(true, ...) and creates a new adapter for the re-sorted items.
                    recyclerView.setAdapter(null);
                    reloadData();
                    dialog.dismiss();
                }
            });
            materialAlertDialogBuilder.show();

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Show layout dialog
     */
    public final void showLayoutDialog() {
        // The layout picker gets the module and reports back through onLayoutSelected.
        LayoutSelectFragment layoutFragment = LayoutSelectFragment.newInstance();
        layoutFragment.moduleId = moduleId;
        layoutFragment.module = this.module;
        layoutFragment.listener = this;
        layoutFragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        layoutFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * Inserts null placeholder items into the list at regular intervals
     */
    public final void addPlaceholders(List<FeedItem> items, boolean removeExisting, boolean addMore) {
        // removeExisting strips every null row, header included, so callers must add the header
        // back.
        if (removeExisting) {
            Iterator<FeedItem> iter = items.iterator();
            while (iter.hasNext()) {
                FeedItem item = iter.next();
                if (item == null) {
                    iter.remove();
                }
            }
        }

        // Defaults are one item before the first placeholder and ten items between placeholders.
        // The layout branches below may change both.
        int span = 1, placeholderInterval = 10;

        //Get width
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp. For example, 1080 px at density 3 is 360 dp, one column, while 2048
        // px at density 2 is 1024 dp, which reaches the 660 dp threshold (ignoring spacingPx) and
        // gives two columns.
        float dpWidth = outMetrics.widthPixels / density;
        int columnCount = 1;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            columnCount = 1;

            // Both thresholds give 2 columns, so widths from 660 dp up all use two.
            if (dpWidth >= spacingPx * 2 + 640 + 20) {
                columnCount = 2;
            }
            if (dpWidth >= spacingPx * 2 + 960 + 20) {
                columnCount = 2;
            }
        }

        // An empty layout is replaced with the default layout from settings and stored on the
        // module.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(app.settings.getDefaultLayout());
            }

            // Grid-like layouts put span items in a row and five rows between placeholders. For
            // example, GRID with 2 columns gives span 6 and interval 30, and TILE with 1 column
            // gives span 2 and interval 10.
            if (module.getLayout().equals(LAYOUT_GRID) || module.getLayout().equals(LAYOUT_GRID_COMPACT) || module.getLayout().equals(LAYOUT_TILE)) {
                span = 3 * columnCount;
                placeholderInterval = span * 5;
                if (module.getLayout().equals(LAYOUT_TILE)) {
                    span = 2 * columnCount;
                    placeholderInterval = span * 5;
                }
            } else if (module.getLayout().equals(LAYOUT_LIST) || module.getLayout().equals(LAYOUT_LIST_RICH)) {
                // Single-item rows keep the interval of 10 and start after span items.
                span = columnCount;
            } else if (module.getLayout().equals(LAYOUT_CARD_MAGAZINE) || module.getLayout().equals(LAYOUT_CARD_MAGAZINE_X2) || module.getLayout().equals(LAYOUT_CARD_MAGAZINE_X3) || module.getLayout().equals(LAYOUT_CARD_MAGAZINE_FLAT) || module.getLayout().equals(LAYOUT_CARD_MAGAZINE_FLAT_X2) || module.getLayout().equals(LAYOUT_CARD_MAGAZINE_FLAT_X3)) {
                // Magazine cards: the X2 and X3 variants use multi-item rows with five rows
                // between placeholders. The others use one card per column and the default
                // interval.
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals(LAYOUT_CARD_MAGAZINE_FLAT_X2)) {
                        span = 2 * columnCount;
                        placeholderInterval = span * 5;
                    } else if (module.getLayout().equals(LAYOUT_CARD_MAGAZINE_FLAT_X3)) {
                        span = 3 * columnCount;
                        placeholderInterval = span * 5;
                    } else {
                        span = columnCount;
                    }
                } else {
                    if (module.getLayout().equals(LAYOUT_CARD_MAGAZINE_X2)) {
                        span = 2 * columnCount;
                        placeholderInterval = span * 5;
                    } else if (module.getLayout().equals(LAYOUT_CARD_MAGAZINE_X3)) {
                        span = 3 * columnCount;
                        placeholderInterval = span * 5;
                    } else {
                        span = columnCount;
                    }
                }
            } else if (module.getLayout().equals(LAYOUT_CARD_FLAT)) {
                span = columnCount;
            } else {
                span = columnCount;
            }
        } else {
            span = columnCount;
        }

        if (addMore && !removeExisting) {
            // Continues the spacing of the rows already shown. For example, 56 adapter rows, span
            // 1 and interval 10 give offset (56 - 1 - 2) % 11 = 9 and start 10 - 9 = 1, so the new
            // page gets nulls at 1, 12, 23 and so on.
            int offset = (adapter.getItems().size() - span - 2) % (placeholderInterval + 1);
            if (items != null) {
                // items may be null when a load-more query returned nothing, and then no
                // placeholders are added.
                int start = placeholderInterval - offset;
                for (int i = start; i <= items.size(); i = i + placeholderInterval + 1) {
                    items.add(i, null);
                }
            }

        } else {
            if (items != null) {
                // First-page spacing: nulls go at span and then every interval + 1. Inserting
                // grows the list, so with 25 items, span 1 and interval 10 the nulls land at 1, 12
                // and 23, and 34 exceeds size 28.
                for (int i = span; i <= items.size(); i = i + placeholderInterval + 1) {
                    items.add(i, null);
                }
            }
        }
    }

    /**
     * Picks the toolbar title by priority: the search term, then the preview title, then the
     * formatted module name, then a fixed "all items" or "downloads" string. Nothing is set until
     * onResume has found the app-bar search view.
     */
    public void updateTitle() {
        //Set toolbar title
        try {
            if (appBarSearchView != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    //Update title
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    //Update title
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    //Update title
                    String title = TitleFormatter.format(app, module.getName());
                    mainActivity.setToolbarTitle(title);
                } else if (displayType == DisplayType.All || displayType == DisplayType.Download) {
                    mainActivity.setToolbarTitle(getString(displayType == DisplayType.All ? R.string.all_items : R.string.downloads));
                }
            }

        } catch (Exception ex) {
            // Exceptions without a message are not logged.
            if (ex.getMessage() != null)
                ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onDownloadChanged(Intent intent) {
        try {
            // Download broadcasts reload the list and the navigation menu only while the fragment
            // is visible.
            if (isVisible()) {
                reloadData();
                mainActivity.refreshNavigationMenu();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Implemented by the host activity. It gets the full row list, including null header and
     * placeholders, with module, display type, search term, page number, endReached, the clicked
     * position and module id.
     */
    public interface FeedListHost {
        void loadFeedItems(List<FeedItem> items, com.appyet.data.Module module, DisplayType dt, String searchTerm, int pageNumber, boolean endReached, int itemPosition, Long moduleId);
    }

    /**
     * Returning false keeps the SearchView's default close behaviour.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Does not consume the back press, so the activity handles it.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Typing alone does nothing. Only a submitted query opens results.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Save the search query
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
        // Records the query with the recent-suggestions provider whose authority is the package
        // name plus ".suggestion.provider", so it appears as a suggestion later.
        suggestions.saveRecentQuery(query, null);

        // Launch new fragment
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Results open in a new list fragment with DisplayType Search, replacing the main content
        // frame and added to the back stack so back returns here.
        final Fragment fragment = new FeedItemListFragment();

        Bundle arguments = new Bundle();
        arguments.putString("DisplayType", FeedItemListFragment.DISPLAYTYPE_SEARCH);
        // The current module id goes with the search when set. Without one the new fragment's
        // moduleId reads as null after getLong's default of 0, and the search runs over all items.
        if (moduleId != null) {
            arguments.putLong("ModuleId", moduleId);
        }
        arguments.putString("SearchTerm", query);
        arguments.putBoolean("HideTabStrip", true);
        fragment.setArguments(arguments);
        // Retained across recreation, which is why onActivityCreated can find an existing adapter
        // and only rebuild the layout.
        fragment.setRetainInstance(true);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        fragmentTransaction.addToBackStack(null);
        // commitAllowingStateLoss lets the transaction go through even if the state was already
        // saved.
        fragmentTransaction.commitAllowingStateLoss();

        //Collapse searchbar if needed
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            // Closes the expanded search field once the results screen is on its way.
            searchMenuItem.collapseActionView();
        }
        return true;
    }


    @Override
    public boolean onSuggestionClick(int position) {

        String suggestion = getSuggestionText(position);
        // setQuery with submit true sends the suggestion through onQueryTextSubmit, just like a
        // typed query.
        searchView.setQuery(suggestion, true);
        return true;
    }

    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        // Suggestion rows carry their text in SUGGEST_COLUMN_TEXT_1 of the adapter's cursor.
        int idx = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        return cursor.getString(idx);
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    public final void openItem(int itemPosition) {
        // Hands over the current paging state along with the list, so the host can keep loading
        // from the same place.
        listener.loadFeedItems(adapter.getItems(), module, displayType, searchTerm, pageNumber, endReached, itemPosition, moduleId);
    }

    /**
     * Id of an item to scroll back to. It is set when the configuration changes and cleared by
     * scrollToSavedItem after any attempt.
     */
    public Long scrollAnchorItemId;

    /**
     * Sets the background for the module's layout family and, with bindData, builds a new adapter
     * over items with that family's row layouts. It installs a new GridLayoutManager when
     * forceRefresh is set or none exists, and wires the span lookup, restored state, scroll
     * listener and item listeners. restoreScroll then jumps to the anchored item.
     */
    public final void setupLayout(boolean bindData, List<FeedItem> items, boolean restoreScroll, final boolean forceRefresh) {

        //Width of each display
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        // Same width and column rules as addPlaceholders, so placeholder spacing and grid spans
        // agree.
        float dpWidth = (float) outMetrics.widthPixels / density;
        int columnCount = 1;
        FragmentActivity activity = getActivity();
        if (activity != null) {

            if (dpWidth >= spacingPx * 2 + 640 + 20) {
                columnCount = 2;
            }
            if (dpWidth >= spacingPx * 2 + 960 + 20) {
                columnCount = 2;
            }
        }


        if (this.module != null) {
            // An empty layout becomes the settings default here too, and that is stored on the
            // module.
            if (TextUtils.isEmpty(module.getLayout())) {
                module.setLayout(app.settings.getDefaultLayout());
            }

            // Grid, compact grid and tile: three items per column (two for tile) share a row. The
            // compact and tile layouts swap the row resource.
            if (module.getLayout().equals(LAYOUT_GRID) || module.getLayout().equals(LAYOUT_GRID_COMPACT) || module.getLayout().equals(LAYOUT_TILE)) {
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // For example, two columns give spanCount 6, so six grid items share a row.
                int spanCount = 3 * columnCount;
                int layout = R.layout.feeditem_grid_item_classic_simple;

                if (module.getLayout().equals(LAYOUT_GRID_COMPACT)) {
                    layout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals(LAYOUT_TILE)) {
                    spanCount = 2 * columnCount;
                    layout = R.layout.feeditem_tile_item_classic_simple;
                }

                if (bindData) {
                    // The grid adapter is built with the compact grid layout flag, no alternate
                    // layout (-1) and 6 dp spacing. The final argument is spanCount plus one.
                    adapter = new FeedItemAdapter(app, items, this.module, feedsById, modulesById, layout, -1, DisplayUtils.dpToPx(app, 6), true, false, module.getLayout(), mainActivity.getListConfig(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                //Get new layout manager
                if (forceRefresh || recyclerView.getLayoutManager() == null) {
                    // fullSpan is the whole row. partialSpan is not used by the lookup below.
                    final int fullSpan = spanCount;
                    final int partialSpan = spanCount / columnCount;

                    GridLayoutManager mLayoutManager;
                    mLayoutManager = new GridLayoutManager(app, spanCount);
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            // Header, placeholder and view type 0 rows fill the whole row, and all
                            // other rows take one cell. With spanCount 6, a placeholder spans 6
                            // cells and items fill 1 each.
                            if (adapter == null) {
                                return 1;
                            }
                            int viewType = adapter.getItemViewType(position);
                            //Special rows span the full width
                            switch (viewType) {
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }

                    });
                    // The saved state goes into the new manager before it is attached, so the old
                    // position comes back.
                    if (savedListState != null) {
                        mLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);
                    // The endless listener is bound to a specific manager, so every new manager
                    // gets a new listener.
                    setupScrollListener();
                    //Clear item decoration
                    clearItemDecorations();

                    // The offset is computed but not used here. onResume applies it to the
                    // spinner.
                    getProgressOffset();
                    setupItemListeners();

                    //Scroll to saved item
                    if (restoreScroll) {
                        scrollToSavedItem(spanCount);
                    }
                }
            } else if (module.getLayout().equals(LAYOUT_LIST) || module.getLayout().equals(LAYOUT_LIST_RICH)) {
                // The list layouts use the card background in light theme, unlike the other
                // families.
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                if (bindData) {
                    // LIST_RICH selects the extended rich row. Both list variants share the
                    // three-thumbnail alternate row and use columnCount columns with one item per
                    // cell.
                    adapter = new FeedItemAdapter(app, items, this.module, feedsById, modulesById, module.getLayout().equals(LAYOUT_LIST_RICH) ? R.layout.feeditem_list_item_classic_rich_ex : R.layout.feeditem_list_item_classic_rich, R.layout.feeditem_list_item_classic_rich_3thumb, DisplayUtils.dpToPx(app, 4), false, true, module.getLayout(), mainActivity.getListConfig(), columnCount + 1);
                    adapter.setHasStableIds(false);
                }

                //Get new layout manager
                if (forceRefresh || recyclerView.getLayoutManager() == null) {
                    // Header and placeholders fill the row width. With two columns, items sit two
                    // per row.
                    final int fullSpan = columnCount;

                    GridLayoutManager mLayoutManager;
                    mLayoutManager = new GridLayoutManager(app, columnCount);
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int viewType = adapter.getItemViewType(position);
                            //Special rows span the full width
                            switch (viewType) {
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }

                    });

                    if (savedListState != null) {
                        mLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    //Clear item decoration
                    clearItemDecorations();

                    getProgressOffset();
                    setupItemListeners();

                    //Scroll to saved item
                    if (restoreScroll) {
                        scrollToSavedItem(0);
                    }
                }
            } else if (module.getLayout().equals(LAYOUT_CARD_MAGAZINE) || module.getLayout().equals(LAYOUT_CARD_MAGAZINE_X2) || module.getLayout().equals(LAYOUT_CARD_MAGAZINE_X3) || module.getLayout().equals(LAYOUT_CARD_MAGAZINE_FLAT) || module.getLayout().equals(LAYOUT_CARD_MAGAZINE_FLAT_X2) || module.getLayout().equals(LAYOUT_CARD_MAGAZINE_FLAT_X3)) {
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                // Magazine cards: spanCount is 1, 2 or 3 times columnCount for the plain, X2 and
                // X3 variants. FLAT variants switch to the flat card resources.
                int spanCount = columnCount;
                int layout = R.layout.feeditem_list_item_classic_mg_card_light;
                int altLayout = R.layout.feeditem_list_item_classic_mg_card_light;

                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals(LAYOUT_CARD_MAGAZINE_FLAT_X2)) {
                        spanCount = 2 * columnCount;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        altLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals(LAYOUT_CARD_MAGAZINE_FLAT_X3)) {
                        spanCount = 3 * columnCount;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        altLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        spanCount = columnCount;
                        layout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        altLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else {
                    if (module.getLayout().equals(LAYOUT_CARD_MAGAZINE_X2)) {
                        spanCount = 2 * columnCount;
                        layout = R.layout.feeditem_list_item_classic_mg_card_light;
                        altLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    } else if (module.getLayout().equals(LAYOUT_CARD_MAGAZINE_X3)) {
                        spanCount = 3 * columnCount;
                        layout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                        altLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    } else {
                        spanCount = columnCount;
                        layout = R.layout.feeditem_list_item_classic_mg_card_light;
                        altLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    }
                }

                if (bindData) {
                    // The magazine adapter uses the same resource for normal and alternate rows,
                    // chosen above.
                    adapter = new FeedItemAdapter(app, items, this.module, feedsById, modulesById, layout, altLayout, DisplayUtils.dpToPx(app, 4), false, false, module.getLayout(), mainActivity.getListConfig(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }

                //Get new layout manager
                if (forceRefresh || recyclerView.getLayoutManager() == null) {
                    final int fullSpan = spanCount;
                    final int partialSpan = spanCount / columnCount;

                    GridLayoutManager mLayoutManager;
                    mLayoutManager = new GridLayoutManager(app, spanCount);
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int viewType = adapter.getItemViewType(position);
                            //Special rows span the full width
                            switch (viewType) {
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }

                    });
                    if (savedListState != null) {
                        mLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    //Clear item decoration
                    clearItemDecorations();

                    getProgressOffset();
                    setupItemListeners();

                    //Scroll to saved item
                    if (restoreScroll) {
                        // Header count 1 is subtracted from the anchor's index when restoring
                        // scroll.
                        scrollToSavedItem(1);
                    }
                }
            } else if (module.getLayout().equals(LAYOUT_CARD_FLAT)) {
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (bindData) {
                    // CARD_FLAT uses the stroked flat card rows, with a three-thumbnail alternate
                    // row and one item per column.
                    adapter = new FeedItemAdapter(app, items, this.module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DisplayUtils.dpToPx(app, 4), false, false, module.getLayout(), mainActivity.getListConfig(), columnCount + 1);
                    adapter.setHasStableIds(false);
                }

                //Get new layout manager
                if (forceRefresh || recyclerView.getLayoutManager() == null) {
                    final int fullSpan = columnCount;

                    GridLayoutManager mLayoutManager;
                    mLayoutManager = new GridLayoutManager(app, columnCount);
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int viewType = adapter.getItemViewType(position);
                            //Special rows span the full width
                            switch (viewType) {
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }

                    });

                    if (savedListState != null) {
                        mLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    //Clear item decoration
                    clearItemDecorations();

                    getProgressOffset();
                    setupItemListeners();

                    //Scroll to saved item
                    if (restoreScroll) {
                        scrollToSavedItem(1);
                    }
                }
            } else {
                if (app.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }

                if (bindData) {
                    // Unknown layout strings fall back to the plain card rows, and the adapter
                    // receives the module's actual layout string.
                    adapter = new FeedItemAdapter(app, items, this.module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(app, 4), false, true, (module != null ? module.getLayout() : LAYOUT_LIST), mainActivity.getListConfig(), columnCount + 1);
                    adapter.setHasStableIds(false);
                }

                //Get new layout manager
                if (forceRefresh || recyclerView.getLayoutManager() == null) {
                    final int fullSpan = columnCount;

                    GridLayoutManager mLayoutManager;
                    mLayoutManager = new GridLayoutManager(app, columnCount);
                    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int viewType = adapter.getItemViewType(position);
                            //Special rows span the full width
                            switch (viewType) {
                                case FeedItemAdapter.TYPE_HEADER:
                                case FeedItemAdapter.TYPE_PLACEHOLDER:
                                case 0:
                                    return fullSpan;
                                default:
                                    return 1;
                            }
                        }

                    });

                    if (savedListState != null) {
                        mLayoutManager.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    }

                    recyclerView.setLayoutManager(mLayoutManager);
                    setupScrollListener();

                    //Clear item decoration
                    clearItemDecorations();

                    getProgressOffset();
                    setupItemListeners();

                    //Scroll to saved item
                    if (restoreScroll) {
                        scrollToSavedItem(1);
                    }
                }
            }
        } else {
            // Module-less lists such as All, Search without a module or Download get the plain
            // card rows. The adapter is told LIST as the layout.
            if (app.themeManager.isDarkTheme()) {
                getView().setBackgroundResource(R.color.main_background_dark);
            } else {
                getView().setBackgroundResource(R.color.main_background_light);
            }

            if (bindData) {
                // Here module is null, so the conditional always passes LAYOUT_LIST.
                adapter = new FeedItemAdapter(app, items, this.module, feedsById, modulesById, R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(app, 4), false, true, (module != null ? module.getLayout() : LAYOUT_LIST), mainActivity.getListConfig(), columnCount + 1);
                adapter.setHasStableIds(false);
            }

            //Get new layout manager
            if (forceRefresh || recyclerView.getLayoutManager() == null) {
                final int fullSpan = columnCount;

                GridLayoutManager mLayoutManager;
                mLayoutManager = new GridLayoutManager(app, columnCount);
                mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                    @Override
                    public int getSpanSize(int position) {
                        if (adapter == null) {
                            return 1;
                        }
                        int viewType = adapter.getItemViewType(position);
                        //Special rows span the full width
                        switch (viewType) {
                            case FeedItemAdapter.TYPE_HEADER:
                            case FeedItemAdapter.TYPE_PLACEHOLDER:
                            case 0:
                                return fullSpan;
                            default:
                                return 1;
                        }
                    }

                });

                if (savedListState != null) {
                    mLayoutManager.onRestoreInstanceState(savedListState);
                    savedListState = null;
                }

                recyclerView.setLayoutManager(mLayoutManager);
                setupScrollListener();

                //Clear item decoration
                clearItemDecorations();

                getProgressOffset();
                setupItemListeners();

                //Scroll to saved item
                if (restoreScroll) {
                    scrollToSavedItem(1);
                }
            }
        }
    }

    /**
     * Finds the anchored item in the adapter and scrolls to its index minus headerCount. The
     * anchor is cleared in finally whether or not it was found.
     */
    public final void scrollToSavedItem(final int headerCount) {
        try {
            if (scrollAnchorItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item != null && item.getFeedItemId().equals(scrollAnchorItemId)) {
                        // The loop keeps going after a match, so the last row with that id decides
                        // the final position.
                        recyclerView.getLayoutManager().scrollToPosition(i - headerCount);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        } finally {
            // The anchor is cleared in every case, so a stale id is never applied to a later
            // layout.
            scrollAnchorItemId = null;
        }
    }

    /**
     * Counts a refresh and shows the spinner only if one is still pending 500 ms later, so work
     * that finishes sooner never flashes it.
     */
    public final void beginRefresh() {
        pendingRefreshes++;
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingRefreshes > 0) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }

        }, 500);
    }

    /**
     * Zeroes the pending count rather than decrementing it, then hides the spinner after 500 ms so
     * it does not flicker between chained tasks.
     */
    public final void resetRefreshCount() {
        pendingRefreshes = 0;
        swipeRefreshLayout.postDelayed(() -> hideRefreshSpinner(), 500);

    }

    /**
     * Only turns the spinner off when it is actually showing.
     */
    private void hideRefreshSpinner() {
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    public int getProgressOffset() {
        // Extra spinner offset in dp: 94 in landscape and 102 in portrait when nested in a parent
        // fragment (tab strip), otherwise 48 in landscape and 56 in portrait.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.getParentFragment() != null) {
                //progress offset in landscape with tab strip
                return DisplayUtils.dpToPx(app, (56 + 38));
            } else {
                //progress offset in landscape
                return DisplayUtils.dpToPx(app, 48);
            }
        } else {
            if (this.getParentFragment() != null) {
                //progress offset with tab strip
                return DisplayUtils.dpToPx(app, (56 + 46));
            } else {
                //progress offset in portrait
                return DisplayUtils.dpToPx(app, 56);
            }
        }
    }

    /**
     * Removes decorations one at a time from the front until none remain, so repeated layout
     * setups never stack decorations.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * A new receiver for app.downloadAction is registered on each resume. onPause unregisters it,
     * and events reach onDownloadChanged.
     */
    public final void registerDownloadReceiver() {
        downloadReceiver = new DownloadReceiver(this);
        IntentFilter intentFilter = new IntentFilter(app.downloadAction);
        getActivity().registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * Unregisters the receiver from the latest onResume.
     */
    public final void unregisterDownloadReceiver() {
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Installs a new endless-scroll listener on the current GridLayoutManager and replaces every
     * other scroll listener, so only one triggers load-more. It does nothing to the listener when
     * no layout manager is attached yet.
     */
    public final void setupScrollListener() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            // The first call just creates the listener. Later calls also recompute pageSize and
            // pageNumber, as described below.
            if (scrollListener == null) {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        // Starts a load-more only when the previous one is absent, pending or
                        // finished, so pages are never fetched twice at once.
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreItemsTask();
                            loadMoreTask.execute();
                        }
                    }
                };
            } else {
                scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.PENDING || loadMoreTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            loadMoreTask = new LoadMoreItemsTask();
                            loadMoreTask.execute();
                        }
                    }
                };

                // On later calls load-more offsets continue after the items already shown:
                // pageSize counts them without the header and placeholders, and pageNumber starts
                // again from 0.
                int shownItems = 0;
                for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                    if (adapter.getItem(i) != null) {
                        shownItems++;
                    }
                }
                if (shownItems > 50) {
                    pageSize = shownItems;
                } else {
                    pageSize = 50L;
                }
                pageNumber = 0;
            }
        }
        // clearOnScrollListeners also removes any other scroll listener on this RecyclerView.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Every second, checks the visible rows against the download tracker and the app's playing
     * item, and notifies changed rows with the item as payload. It then reschedules itself on the
     * root view while that view exists.
     */
    public final void updateVisibleItems() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            // The manager is always a GridLayoutManager from setupLayout. Before one is attached
            // the method returns early, and then it is not rescheduled.
            LinearLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            // Only rows between the first and last visible positions are checked.
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            //process items
            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                FeedItem item = adapter.getItem(i);
                if (item == null) continue;
                if (item.getFeedItemId() == null) {
                    continue;
                }
                // Null rows and items with missing or negative ids are skipped.
                if (item.getFeedItemId() < 0) {
                    continue;
                }
                //Check download status
                if(item.getEnclosureLink() != null && downloadTracker != null){
                    // Download state and percentage are copied from the tracker, and the row is
                    // notified only when either differs from the cached values.
                    Download download = downloadTracker.getDownload(item.getMediaUrl());
                    if(download != null)
                    {
                        if(item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded()){
                            item.DownloadState = download.state;
                            item.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }
                    }
                    else {
                        // With no tracked download, DownloadState is set to -1 unless it is
                        // already -1 or -2, and the row is then notified.
                        if( item.DownloadState != -2
                                && item.DownloadState != -1){
                            item.DownloadState = -1;
                            adapter.notifyItemChanged(i, item);
                            ErrorLogger.debug("mAdapter: " + i);
                        }

                    }
                }

                //Check play item
                if((!item.isPlaying && item.getFeedItemId().equals(app.playingItemId) ||
                        (item.isPlaying && !item.getFeedItemId().equals(app.playingItemId)))) {
                    // Playback moved onto or off this item: the row is redrawn to match the app's
                    // playing item id.
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }
                // This item is still playing but the app's play state changed, so the row is
                // redrawn.
                if(item.isPlaying && item.getFeedItemId().equals(app.playingItemId) && item.playState != app.playState){
                    adapter.notifyItemChanged(i, item);
                    ErrorLogger.debug("mAdapter: " + i);
                }

            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        // Rescheduling stops once the view is gone, ending the cycle after the view is destroyed.
        if (getView() != null) {
            getView().postDelayed(visibleItemsUpdater, 1000);
        }
    }

    /**
     * Reloads the list items.
     */
    public void reloadData() {
        try {
            // A new reload starts only when none exists or the last one is FINISHED. Requests
            // during a running reload are dropped, not queued.
            if (this.reloadTask == null || this.reloadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                this.reloadTask = new ReloadItemsTask();
                this.reloadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Refreshes the states of the loaded items from the database
     */
    public void syncItemStates() {
        try {
            // Same single-task rule for state syncs.
            if (this.stateSyncTask == null || this.stateSyncTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                this.stateSyncTask = new SyncItemStatesTask();
                this.stateSyncTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    //region ........................tủ hiện bottom sheet ở đây.....................................
    public final void showItemMenu(final int position) {
        // Item menus need a module, since the go-to-channel check reads its type. Module-less
        // lists and previews get none.
        if (this.module == null) {
            return;
        }


        if (displayType == DisplayType.Preview) {
            return;
        }
        // Header and placeholder rows have no item and open no menu.
        final FeedItem feedItem = getFeedItem(getItemIndex(position));
        if (feedItem == null) {
            return;
        }

        MetadataModuleFeed metadataFeed = app.moduleStore.metadataFeeds.get(feedItem.getFeed().getFeedId());

        // The sheet and menu follow the dark or light theme.
        int themeId = app.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        final ThemedBottomSheetDialog sheet = new ThemedBottomSheetDialog(getActivity(), themeId);
        final MenuSheetView menuView = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The sheet closes before the action runs, so a reload or snackbar shows over the
                // list.
                if (sheet.isShowing()) {
                    sheet.dismiss();
                }

                if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                    toggleStar(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                    toggleRead(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                    openChannel(position);
                    return true;
                } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                    togglePlayed(position);
                } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                    deleteItem(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_media_download) {
                    downloadItem(position);
                    return true;
                } else if (item.getItemId() == R.id.menu_delete) {
                    // Download actions go to the media manager and then refresh just this row.
                    app.mediaManager.deleteDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_resume) {
                    app.mediaManager.resumeDownload(feedItem);
                    adapter.updateItem(feedItem);
                    return true;
                } else if (item.getItemId() == R.id.menu_pause) {
                    app.mediaManager.pauseDownload(feedItem);
                    adapter.updateItem(feedItem);
                }
                return true;
            }
        }, app.themeManager.isDarkTheme());

        // Menu ids to hide, collected by rule below and passed to inflateMenu.
        List<Integer> hiddenItemIds = new ArrayList<Integer>();

        // Delete is hidden when the feed's metadata or the global setting forbids it. With no
        // metadata entry for the feed it stays.
        if (metadataFeed != null && (!metadataFeed.IsAllowDelete || !app.metadata.MetadataSetting.IsAllowDelete)) {
            hiddenItemIds.add(R.id.feeditem_context_menu_delete);
        }

        // Go-to-channel is hidden for every module type except FeedQuery and FeedGroup.
        if (!(this.module.getType().equals("FeedQuery")) && !(this.module.getType().equals("FeedGroup"))) {
            hiddenItemIds.add(R.id.feeditem_context_menu_goto_channel);
        }

        if (feedItem.getEnclosureLink() != null) {
            // With an enclosure but no download manager singleton, the method returns and no sheet
            // opens.
            if (ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            // No download yet: only the start-download entry is offered. An existing download
            // hides start-download and shows controls by state.
            if(download == null){
                //Not downloaded
                hiddenItemIds.add(R.id.menu_resume);
                hiddenItemIds.add(R.id.menu_pause);
                hiddenItemIds.add(R.id.menu_delete);
            }
            else {
                //Download exists
                hiddenItemIds.add(R.id.menu_media_download);

                // Hidden by state: resume while downloading; pause when failed, stopped or queued;
                // both when completed.
                if(download.state == Download.STATE_DOWNLOADING)
                {
                    hiddenItemIds.add(R.id.menu_resume);
                }
                if(download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED)
                {
                    hiddenItemIds.add(R.id.menu_pause);
                }
                if(download.state == Download.STATE_COMPLETED)
                {
                    hiddenItemIds.add(R.id.menu_resume);
                    hiddenItemIds.add(R.id.menu_pause);
                }
            }
        }
        else {
            //No enclosure: hide all media items
            hiddenItemIds.add(R.id.menu_resume);
            hiddenItemIds.add(R.id.menu_pause);
            hiddenItemIds.add(R.id.menu_delete);
            hiddenItemIds.add(R.id.menu_media_download);
            hiddenItemIds.add(R.id.feeditem_context_menu_toggle_played);

        }

        // menu_download is hidden unless the item has an enclosure with no download record.
        boolean hideDownload = true;
        // menu_download follows its own rule, set just above, with the same singleton check and
        // early return.
        if(feedItem.getEnclosureLink() != null){
            if (ExoDownLoadManger.getSingle() == null) return;
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
            if(download == null){
                hideDownload = false;
            }

        }
        if(hideDownload){
            hiddenItemIds.add(R.id.menu_download);
        }
        // With podcast downloads off, every download control is hidden whatever the state above,
        // so an id may appear twice.
        if(!app.metadata.MetadataSetting.IsAllowPodcastDownload){
            //Downloads not allowed
            hiddenItemIds.add(R.id.menu_resume);
            hiddenItemIds.add(R.id.menu_pause);
            hiddenItemIds.add(R.id.menu_delete);
            hiddenItemIds.add(R.id.menu_media_download);
        }
        // Inflates the shared context menu and hides the collected ids.
        menuView.inflateMenu(R.menu.feeditem_context_menu, hiddenItemIds);
        if (app.themeManager.isDarkTheme()) {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            menuView.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // On show, the sheet opens fully expanded and skips its collapsed state, so every entry is
        // reachable at once.
        sheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog
                        .findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);

                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        sheet.setContentView(menuView);
        // A touch outside or the back button dismisses the sheet.
        sheet.setCanceledOnTouchOutside(true);
        sheet.setCancelable(true);
        sheet.show();
    }

    /**
     * Resolves and opens the module of the item's feed in the background.
     */
    public final void openChannel(int position) {
        new OpenModuleTask(position).execute();
    }
    //endregion

}
