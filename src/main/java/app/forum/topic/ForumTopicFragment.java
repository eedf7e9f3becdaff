/*
 * Shows one forum module's topics as a paged, pull-to-refresh list and routes taps to a board or a
 * topic. onActivityCreated reads the arguments, adds a header spacer and a loading footer, and
 * starts a LoadTopicsTask. Each task fetches the next page on a background thread for the current
 * display mode, then on the main thread turns boards and topics into ForumListItem rows and
 * appends them to the shared TopicAdapter. The page, hasMore and loading fields carry paging state
 * between tasks: scrolling to the end starts the next page, while a refresh or a new topic resets
 * page to -1 and clears the adapter. Row clicks and context items subtract headerCount from list
 * positions before using the adapter, and SubscribeTask changes a topic's subscription at once and
 * reverses the change when the server call fails.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.petro.gas.reading.R;

import app.core.api.ForumApi;
import app.core.api.ForumApi.ApiResult;
import app.core.api.ForumApi.SimpleResult;
import app.core.common.BackgroundTask;
import app.core.common.BackgroundTask.TaskStatus;
import app.core.common.ColorUtils;
import app.core.common.MenuItemTinter;
import app.feed.core.Types.Screen;
import app.core.config.Constants.TopicDisplayMode;
import app.core.data.forum.ForumBoard;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumListItem.ItemType;
import app.core.data.model.ForumModule;
import app.core.data.forum.ForumTopic;
import app.core.util.ColorParser;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Needs a host activity that implements OnTopicSelectedListener, which onAttach checks. Board
 * navigation also needs a parent fragment whose child fragment manager owns the
 * forum_topic_root_frame and forum_browse_root_frame containers.
 */
public class ForumTopicFragment extends androidx.fragment.app.Fragment implements androidx.appcompat.widget.SearchView.OnQueryTextListener, androidx.appcompat.widget.SearchView.OnCloseListener, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks{
	public ApplicationContext appContext;
	public long moduleId;
	public ObservableListView listView;
	public ForumModule forumModule;
	public TextView emptyView;
	public Module module;
	public SearchView searchView;
	public View footerView;
	public View headerSpacer;
	public TopicAdapter topicAdapter;
	public FloatingActionButton fab;
	public OnTopicSelectedListener listener;
	public LoadTopicsTask loadTask;
	/**
	 * True while the server may hold more pages. It is cleared when a page returns fewer topics
	 * than pageSize, or by the modes that return one unpaged list. onPreExecute sets it again when
	 * a load starts from page -1.
	 */
	public boolean hasMore = true;
	/**
	 * Set in onPreExecute and cleared on every exit of onPostExecute except a thrown exception;
	 * the scroll listener won't start a page while it is true.
	 */
	public boolean loading = false;
	/**
	 * Index of the last page loaded, or -1 before any. Each task requests page + 1, and only a
	 * successful onPostExecute advances it. Example: after two loads page is 1, so the next task
	 * asks for index 2.
	 */
	public int page = -1;
	/**
	 * Number of rows asked for per request. A page with fewer topics than this ends paging.
	 */
	public int pageSize = 20;
	public int itemOffset = 0;
	public int headerCount;
	/**
	 * Set from the display mode in onCreateOptionsMenu. Only Browse lists allow a new topic, and
	 * this value drives both the floating button and the new-thread menu item.
	 */
	public boolean canCreateTopic = false;
	public MultiSwipeRefreshLayout swipeRefresh;
	/**
	 * Main-thread handler that onRefresh uses to stop the refresh spinner after a delay.
	 */
	public final Handler handler = new Handler();
	public MenuItem searchMenuItem = null;
	/**
	 * Chooses which server call doInBackground makes. It is read from the ARG_DISPLAY_MODE
	 * argument.
	 */
	public TopicDisplayMode displayMode;
	public String forumId;
	public String userName;
	public String userId;
	public String searchQuery;
	public MainActivity mainActivity;
	
	/**
	 * Implemented by the host activity, which receives the module, board and topic ids when a
	 * topic row is tapped.
	 */
	public interface OnTopicSelectedListener {
		public void onTopicSelected(Long moduleId, String forumId, String topicId);
	}

	/**
	 * Builds the list each time the view is created. If a finished LoadTopicsTask survives from an
	 * earlier view, its adapter is reattached instead of loading again. All work sits inside one
	 * try block, so any failure is logged rather than thrown.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			Bundle bundle = getArguments();
			moduleId = bundle.getLong("ARG_MODULE_ID");
			userName = bundle.getString("ARG_USER_NAME");
			userId = bundle.getString("ARG_USER_ID");
			searchQuery = bundle.getString("ARG_SEARCH_QUERY");
			// The ForumModule looked up here is shared with the adapter and both tasks, which read
			// its login, search and read-tracking flags.
			module = appContext.dao.getModule(moduleId);
			forumModule = appContext.forumManager.getForumModule(moduleId);
			displayMode = (TopicDisplayMode) bundle.getSerializable("ARG_DISPLAY_MODE");
			// forumId stays null when the arguments carry no ARG_FORUM_ID.
			if(bundle.containsKey("ARG_FORUM_ID")) {
				forumId = bundle.getString("ARG_FORUM_ID");
			}

			View view = getView();
			emptyView = (TextView) view.findViewById(R.id.empty);
			listView = (ObservableListView) view.findViewById(R.id.list);

			// headerCount must equal the number of header views added, because the click and context
			// menu handlers subtract it to turn list positions into adapter positions. The spacer is the action
			// bar height plus 54 dp in MainActivity, or plus 4 dp in ForumSearchActivity.
			headerCount = 0;
			// Example: in MainActivity, with a 56 dp action bar at density 2, the spacer is 112 +
			// 108 = 220 px tall. Any other host gets no spacer, and headerCount stays 0.
			if(getActivity() instanceof  ForumSearchActivity || getActivity() instanceof MainActivity) {
				headerCount = 1;
				int offset = 4;
				if(getActivity() instanceof MainActivity) {
					offset = 50 + 4;
				}
				headerSpacer = new View(getActivity());
				headerSpacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(appContext, offset)));
				headerSpacer.setMinimumHeight(getActionBarHeight());
				headerSpacer.setClickable(true);
				listView.addHeaderView(headerSpacer);
			}

			// Lets onUpOrCancelMotionEvent hide and show the button and the activity's bars as the
			// list is dragged.
			listView.setScrollViewCallbacks(this);

			fab = (FloatingActionButton) view.findViewById(R.id.float_action_button);
			// If Color.parseColor rejects the theme color, the error is logged and the button
			// keeps its default colors. The pressed color is the same color darkened by 0.2.
			try {
				fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
				fab.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
			}
			catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			// canCreateTopic is set in onCreateOptionsMenu, which shows or hides the button again
			// based on the display mode.
			if (canCreateTopic) {
				fab.setVisibility(View.VISIBLE);
				fab.show(false);
			}
			else {
				fab.setVisibility(View.GONE);
				fab.hide(false);
			}

			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a login, the sign-in screen opens and sends nothing back. With a
					// login, the new-topic screen opens under request code 4, which
					// onActivityResult watches.
					if (!forumModule.isLoggedIn()) {
						Intent i = new Intent(appContext, ForumSignInActivity.class);
						i.putExtra("ARG_MODULE_ID", moduleId);
						appContext.startActivity(i);
					}
					else {
						Intent i = new Intent(appContext, ForumNewTopicActivity.class);
						i.putExtra("ARG_MODULE_ID", moduleId);
						i.putExtra("ARG_FORUM_ID", forumId);
						startActivityForResult(i, 4);
					}
				}
			});

			// Both views stay hidden until a load finishes and picks which one to show, or until
			// the restore branch below does.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			// A long press on a row builds forum_topic_context_menu through onCreateContextMenu.
			registerForContextMenu(listView);

			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			}
			else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The header spacer and the footer hold no item.
					if (parent.getItemAtPosition(position) == null) {
						return;
					}
					// Board rows open the board or its sub-boards. Every other row goes through
					// openTopic, which ignores items that are not topics.
					if(((ForumListItem) parent.getItemAtPosition(position)).type == ItemType.Forum) {
						openForum(position - headerCount);
					}
					else {
						openTopic(position - headerCount);
					}
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Starts the next page when the last row, footer included, is on screen, no
					// load is running and the previous task has finished. Example: with 1 header,
					// 20 rows and the footer, totalItemCount is 22, so a first visible row of 15
					// with 7 rows visible triggers a load. A null loadTask never triggers a load
					// here, so the first page always comes from onActivityCreated or a refresh.
					if (hasMore && visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !loading && (loadTask != null && loadTask.getStatus() == TaskStatus.FINISHED)) {
						loadTask = new LoadTopicsTask();
						loadTask.execute();
					}
				}
			});

			// The footer is added before any setAdapter call, so its spinner is part of the list
			// from the start. onPostExecute removes it when paging ends, and onPreExecute adds it
			// back for a load from the first page.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// A task kept from an earlier view: if it has finished, its adapter is reattached and
			// either the list or the empty text is shown, based on the row count. If it is still
			// running, its onPostExecute sets the adapter on this new list.
			if (loadTask != null) {
				if (loadTask.getStatus() == TaskStatus.FINISHED) {
					if (topicAdapter != null && topicAdapter.getCount() > 0) {
						listView.setAdapter(topicAdapter);
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					else {
						listView.setAdapter(topicAdapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
			else {
				// With no task yet, this is a first creation, so the first page is loaded.
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Reads the actionBarSize attribute from the activity's theme as whole pixels, or -1 when it
	 * resolves to nothing. The TypedArray is recycled because it comes from a shared pool.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int[] attrs = new int[] {R.attr.actionBarSize};
		TypedArray values = getActivity().obtainStyledAttributes(tv.data, attrs);
		int height = values.getDimensionPixelSize(0, -1);
		values.recycle();
		return height;
	}

	/**
	 * Fails at once with ClassCastException when the host doesn't implement
	 * OnTopicSelectedListener, because openTopic sends every selection to it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnTopicSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}
	
	/**
	 * Context item selections reach every fragment in the activity. Only the fragment whose
	 * user-visible hint is set acts on them; the others return false so the event passes on.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (this.getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			try {
				// toggleSubscribe gets the raw list position because it needs that value for
				// getVisibleChildAt, and it subtracts headerCount itself. shareTopic gets the
				// adapter position.
				if (item.getItemId() == R.id.menu_toggle_subscribe) {
					toggleSubscribe(info.position);
					return true;
				}
				
				else if (item.getItemId() == R.id.menu_share) {
					shareTopic(info.position - headerCount);
					return true;
				}

				else if (item.getItemId() == R.id.menu_jump_to_original_post) {
					return true;
				}

				else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
					return true;
				}

				else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
					return true;
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			return super.onContextItemSelected(item);
		}
		return false;
	}


	/**
	 * Caches the application context, plus the host activity when it is a MainActivity, whose bars
	 * onUpOrCancelMotionEvent hides and shows. setHasOptionsMenu makes the options-menu callbacks
	 * run for this fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		
	}
	
	/**
	 * The menu header is the row's title, and the subscribe item is hidden for guests. Rows are
	 * found by the list position minus headerCount.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			ForumListItem item = topicAdapter.getItem(info.position - headerCount);
			String title = item.title;
			if (title != null)
				menu.setHeaderTitle(title);

			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.forum_topic_context_menu, menu);

			MenuItem subscribeMenu = menu.findItem(R.id.menu_toggle_subscribe);
			if (!forumModule.isLoggedIn()) {
				subscribeMenu.setVisible(false);
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returning false leaves the SearchView to collapse in its usual way.
	 */
	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Returning false leaves typing to the SearchView; nothing happens until a query is submitted.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		return false;
	}

	/**
	 * Each submit opens ForumSearchActivity with this module and the query, then collapses the
	 * expanded search field.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		Intent i = new Intent(appContext, ForumSearchActivity.class);
		i.putExtra("ARG_MODULE_ID", moduleId);
		i.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(i);
		if(searchMenuItem != null) {
			if(searchMenuItem.isActionViewExpanded()) {
				searchMenuItem.collapseActionView();
			}
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * The app bar search text is shown only when the search position is 2, and tapping it expands
	 * the menu's search item. The menu is made visible again on every resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		appContext.navigation.setCurrentScreen(Screen.FeedArticleView);
		TextView appBarSearchView = (TextView) getActivity().findViewById(R.id.app_bar_search);
		if(appBarSearchView != null) {
			appBarSearchView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchMenuItem.expandActionView();
				}
			});
			if(appContext.searchSettings.getSearchPosition() == 2) {
				appBarSearchView.setVisibility(View.VISIBLE);
			} else {
				appBarSearchView.setVisibility(View.GONE);
			}
		}
		setMenuVisibility(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Opens the board at this adapter position. Passing "-1" as browseForum leaves
	 * showForumOrTopics to choose between a topic list and the sub-board browser.
	 */
	public final void openForum(int position) {
		try {
			ForumListItem item = topicAdapter.getItem(position);
			showForumOrTopics(moduleId, item.forumId, "-1");
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
	
	/**
	 * Stores the item in the shared forumState, then calls the listener with its ids. Missing
	 * items and board rows are ignored.
	 */
	public final void openTopic(int position) {
		try {
			ForumListItem item = topicAdapter.getItem(position);
			if (item == null) {
				return;
			}

			if (item.type != ItemType.Topic) {
				return;
			}

			appContext.forumState.selectedItem = item;

			listener.onTopicSelected(moduleId, item.forumId, item.topicId);
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
	
	/**
	 * Decides what a board tap opens. A board counts as having sub-boards when it is a category,
	 * or when any board in the module names it as parent. Example: board 7, with no category flag
	 * and no board whose parentId is 7, opens a topic list. Both outcomes are committed on the
	 * parent fragment's child manager and added to the back stack, so Back returns here. An
	 * unknown forum id does nothing.
	 */
	public void showForumOrTopics(Long moduleId, String forumId, String browseForum) {
		try {
			ForumModule forumModule = appContext.forumManager.getForumModule(moduleId);
			ForumBoard forum = appContext.forumManager.getForum(moduleId, forumId);
			if (forum == null) {
				return;
			}

			boolean hasSubForum = false;
			if (forum.isCategory) {
				hasSubForum = true;
			}
			else {
				for (ForumBoard board : forumModule.forums) {
					if (board.parentId.equals(forumId)) {
						hasSubForum = true;
						break;
					}
				}
			}

			if (!hasSubForum || (browseForum == forumId)) {
				Fragment fragment = new ForumTopicFragment();
				Bundle bundle = new Bundle();
				bundle.putString("ARG_FORUM_ID", forumId);
				bundle.putLong("ARG_MODULE_ID", moduleId);
				bundle.putSerializable("ARG_DISPLAY_MODE", TopicDisplayMode.Browse);
				fragment.setArguments(bundle);
				// commitAllowingStateLoss lets the tap take effect even after the activity has
				// saved its state, at the cost of this transaction being missing from that saved
				// state.
				FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
				ft.addToBackStack("ForumTopicFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commitAllowingStateLoss();
			}
			else {
				Fragment fragment = new ForumBrowseFragment();
				Bundle bundle = new Bundle();
				bundle.putString("ForumId", forumId);
				bundle.putLong("ModuleId", moduleId);
				fragment.setArguments(bundle);
				FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
				ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
				// The list under the opened board takes no part while covered; Back shows it again.
				ft.hide(ForumTopicFragment.this);
				ft.addToBackStack("ForumBrowseFragment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commitAllowingStateLoss();
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
	
	/**
	 * Wires the menu's SearchView to this fragment as its query and close listener. The searchable
	 * info comes from the activity's component when the search service is present.
	 * onCreateOptionsMenu calls this only for MainActivity hosts.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));
			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
	
	/**
	 * Shares through the system chooser: the subject is the topic title, and the text is the
	 * title, a blank line, and the link built by ForumApi.buildTopicUrl. An Error thrown while
	 * sharing is logged the same way as an exception.
	 */
	public final void shareTopic(int position) {
		try {
			ForumListItem item = topicAdapter.getItem(position);
			if (item == null) {
				return;
			}

			if (item.type != ItemType.Topic) {
				return;
			}


			String topicUrl = ForumApi.buildTopicUrl(forumModule, item.topicId, item.title, item.forumId, item.isAnnouncement);

			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, item.title);
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, item.title + "\n\n" + topicUrl);
			shareIntent.setType("text/plain");
			startActivity(android.content.Intent.createChooser(shareIntent, getString(R.string.share)));
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		catch (Error ex) {
			ErrorLogger.logError(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_card, null);
	}

	/**
	 * Sets up pull-to-refresh before onActivityCreated fills the list. Both the start and end
	 * offsets of the spinner are pushed down by the action bar height plus 50 dp. Example: a 112
	 * px bar at density 2 adds 212 px to each.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
		int progressOffset = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int progressEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		int margin = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 46 + 4);
		swipeRefresh.setProgressViewOffset(false, progressOffset + margin, progressEnd + margin);
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
		if (appContext.themeManager.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		}
		else {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}

	/**
	 * An upward drag hides the floating button, the toolbar and the bottom bar, and a downward
	 * drag brings them back. Each change is guarded by the current state, so it only happens when
	 * the state differs. Other scroll states change nothing.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			if (canCreateTopic && !fab.isHidden()) {
				fab.hide(true);
			}
		}
		else if (scrollState == ScrollState.DOWN) {
			if (canCreateTopic && fab.isHidden()) {
				fab.show(true);
			}
		}

		if(mainActivity != null) {
			if (scrollState == ScrollState.UP) {
				if (mainActivity.isToolbarShown()) {
					mainActivity.hideToolbar(null);
					mainActivity.hideBottomBar(null);
				}
			}
			else if (scrollState == ScrollState.DOWN) {
				if (!mainActivity.isToolbarShown()) {
					mainActivity.showToolbar(null);
					mainActivity.showBottomBar(null);
				}
			}
		}
	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	/**
	 * Holds the child views of one recycled row and is kept in the row's tag. Board rows fill only
	 * browseIcon and browseTitle, and topic rows fill the rest, so a holder must only be used with
	 * rows of its own view type.
	 */
	public class ViewHolder {
		public TextView topicTitle;
		public TextView likeCount;
		public ImageView likeIcon;
		public ImageView separatorOne;
		public ImageView separatorTwo;
		public ImageView subscribeIcon;
		public TextView topicTime;
		public TextView topicAuthor;
		public TextView replyCount;
		public ImageView replyIcon;
		public ImageView separatorThree;
		public TextView viewCount;
		public ImageView viewIcon;
		public TextView shortContent;
		public SimpleDraweeView userIcon;
		public ImageView stickyIcon;
		public ImageView announceIcon;
		public ImageView closeIcon;
		public RelativeLayout forumTitleLayout;
		public TextView forumTitle;
		public TextView browseTitle;
		public ImageView browseIcon;
	}

	/**
	 * Renders boards and topics with two view types, so the ListView hands each getView a recycled
	 * row of the same kind.
	 */
	public class TopicAdapter extends ArrayAdapter<ForumListItem> {
		public LayoutInflater inflater;
		public int layoutResource;
		public ApplicationContext appContext;

		public TopicAdapter(Context context, int resource, List<ForumListItem> items, int topicLayoutResource) {
			super(context, resource, items);
			appContext = (ApplicationContext) context.getApplicationContext();
			layoutResource = topicLayoutResource;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * getItemViewType returns the ItemType ordinal, so the ordinals used here must stay below
		 * this count, as ListView requires.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Reads through the outer topicAdapter field, which holds this adapter once
			// onPostExecute has stored it.
			return topicAdapter.getItem(position).type.ordinal();
		}

		/**
		 * Every visibility, color and paint flag is set in both directions, because a recycled row
		 * still carries the previous item's state. An exception while binding is logged, and the
		 * row is returned as far as it was bound.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder = null;
			int viewType = getItemViewType(position);
			if (viewType == ItemType.Forum.ordinal()) {
				try {
					if (rowView == null) {
						if (appContext.themeManager.isDarkTheme()) {
							rowView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
						}
						else {
							rowView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
						}

						holder = new ViewHolder();
						holder.browseIcon = (ImageView) rowView.findViewById(R.id.icon);
						holder.browseTitle = (TextView) rowView.findViewById(R.id.title);

						rowView.setTag(holder);
					}
					else {
						holder = (ViewHolder) rowView.getTag();
					}

					ForumListItem item = topicAdapter.getItem(position);
					holder.browseTitle.setText(item.forumName);

					// A board is dimmed to the footer color only when the module tracks reads, the
					// user is logged in and the board has no new post. Otherwise it uses the title
					// color.
					if (appContext.themeManager.isDarkTheme()) {
						if (forumModule.hasReadTracking() && forumModule.isLoggedIn() && !item.hasNewPost) {
							holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
							holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
						}
						else {
							holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
							holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					}
					else {
						if (forumModule.hasReadTracking() && forumModule.isLoggedIn() && !item.hasNewPost) {
							holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
							holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
						}
						else {
							holder.browseTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
							holder.browseIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
				catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
			}
			else {
				// get a reusable view if possible
				try {
					if (rowView == null) {
						// create a new view
						rowView = inflater.inflate(layoutResource, null, false);

						// configure view holder
						holder = new ViewHolder();
						holder.topicTitle = (TextView) rowView.findViewById(R.id.topictitle);
						holder.replyCount = (TextView) rowView.findViewById(R.id.reply_num);
						holder.replyIcon = (ImageView) rowView.findViewById(R.id.reply_icon);
						holder.separatorOne = (ImageView) rowView.findViewById(R.id.breaker);
						holder.likeCount = (TextView) rowView.findViewById(R.id.like_num);
						holder.likeIcon = (ImageView) rowView.findViewById(R.id.like_icon);
						holder.separatorThree = (ImageView) rowView.findViewById(R.id.breaker3);
						holder.viewCount = (TextView) rowView.findViewById(R.id.view_num);
						holder.viewIcon = (ImageView) rowView.findViewById(R.id.view_icon);
						holder.separatorTwo = (ImageView) rowView.findViewById(R.id.breaker2);
						holder.subscribeIcon = (ImageView) rowView.findViewById(R.id.subscribe_icon);
						holder.topicAuthor = (TextView) rowView.findViewById(R.id.topicauthor);
						holder.shortContent = (TextView) rowView.findViewById(R.id.shortcontent);
						holder.topicTime = (TextView) rowView.findViewById(R.id.topictime);
						holder.userIcon = (SimpleDraweeView) rowView.findViewById(R.id.usericon);
						holder.stickyIcon = (ImageView) rowView.findViewById(R.id.topic_sticky);
						holder.announceIcon = (ImageView) rowView.findViewById(R.id.topic_ann);
						holder.closeIcon = (ImageView) rowView.findViewById(R.id.close);
						holder.forumTitleLayout = (RelativeLayout) rowView.findViewById(R.id.forumtitle_lay);
						holder.forumTitle = (TextView) rowView.findViewById(R.id.forumtitle);

						// store holder to view
						rowView.setTag(holder);
					}
					else {
						// reuse view
						holder = (ViewHolder) rowView.getTag();
					}

					// configure view
					ForumListItem item = topicAdapter.getItem(position);
					// Topic titles follow the same dimming rule as boards: unchanged topics are
					// dimmed only when read tracking applies to a logged-in user.
					if (appContext.themeManager.isDarkTheme()) {
						if (forumModule.hasReadTracking() && forumModule.isLoggedIn() && !item.hasNewPost) {
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						}
						else {
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						}
					}
					else {
						if (forumModule.hasReadTracking() && forumModule.isLoggedIn() && !item.hasNewPost) {
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						}
						else {
							holder.topicTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}

					// Deleted topics are struck through. Otherwise the flag is masked off, so a
					// reused row doesn't keep it.
					if(item.isDeleted) {
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					}
					else {
						holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
					}
					
					holder.topicTitle.setText(item.title);
					
					if (appContext.themeManager.isDarkTheme()) {
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					}
					else {
						holder.topicAuthor.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.replyCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.likeCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.viewCount.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.topicTime.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
						holder.shortContent.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					}

					// The author falls back from authorName to the display name, then to the login
					// name, and becomes empty text when all three are null.
					String author = item.authorName;
					if (author == null)
						author = item.authorDisplayName;
					if (author == null)
						author = item.authorLoginName;
					if (author == null) {
						holder.topicAuthor.setText("");
					}
					else {
						holder.topicAuthor.setText(author);
					}

					// A count of zero or less hides both the number and its icon. For likes,
					// separatorThree is hidden along with them.
					if (item.viewCount > 0) {
						holder.viewCount.setText(String.valueOf(item.viewCount));
						holder.viewCount.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					}
					else {
						holder.viewCount.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}

					if (item.replyCount > 0) {
						holder.replyCount.setText(String.valueOf(item.replyCount));
						holder.replyCount.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					}
					else {
						holder.replyCount.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}

					if (item.likeCount > 0) {
						holder.likeCount.setText(String.valueOf(item.likeCount));
						holder.likeCount.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.separatorThree.setVisibility(View.VISIBLE);
					}
					else {
						holder.likeCount.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.separatorThree.setVisibility(View.GONE);
					}

					// The last reply time is used before the post time. Example: a reply at 09:15
					// today shows a formatted time, while one from yesterday shows a formatted
					// date, both in the device's default time zone.
					Date time = item.lastReplyTime;
					if (time == null) {
						time = item.postTime;
					}

					if (time != null) {
						holder.topicTime.setVisibility(View.VISIBLE);
						if (DateUtils.isSameDay(time, new Date())) {
							holder.topicTime.setText(DateUtils.formatTime(appContext, time, TimeZone.getDefault()));
						}
						else {
							holder.topicTime.setText(DateUtils.formatDate(appContext, time, TimeZone.getDefault()));
						}
					}
					else {
						// The time view stays visible even without a date, so the separator count
						// below always includes it.
						holder.topicTime.setVisibility(View.VISIBLE);
						holder.topicTime.setText("");
					}
					
					if (item.shortContent != null && item.shortContent.length() > 0) {
						holder.shortContent.setText(item.shortContent);
						holder.shortContent.setVisibility(View.VISIBLE);
					}
					else {
						holder.shortContent.setVisibility(View.GONE);
					}

					if (item.iconUrl != null && item.iconUrl.length() > 0) {
						Uri uri = Uri.parse(item.iconUrl);
						holder.userIcon.setImageURI(uri);
					}
					else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
						}
						else {
							holder.userIcon.setImageResource(R.drawable.default_avatar_light);
						}
					}
					
					if (item.isClosed) {
						holder.closeIcon.setVisibility(View.VISIBLE);
					}
					else {
						holder.closeIcon.setVisibility(View.GONE);
					}
					
					if (item.isSticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					}
					else {
						holder.stickyIcon.setVisibility(View.GONE);
					}
					
					if (item.isAnnouncement) {
						holder.announceIcon.setVisibility(View.VISIBLE);
					}
					else {
						holder.announceIcon.setVisibility(View.GONE);
					}

					// Separators depend on how many of replies, views and time are visible. With
					// three, both show. With two, separatorOne shows only for replies plus views
					// without time, and separatorTwo shows otherwise. With one, both stay gone.
					// Example: 5 replies, 0 views and a date give a count of 2, so only
					// separatorTwo shows.
					holder.separatorOne.setVisibility(View.GONE);
					holder.separatorTwo.setVisibility(View.GONE);
					int count = 0;
					if (holder.replyCount.getVisibility() == View.VISIBLE) {
						count++;
					}

					if (holder.viewCount.getVisibility() == View.VISIBLE) {
						count++;
					}

					if (holder.topicTime.getVisibility() == View.VISIBLE) {
						count++;
					}

					if (count == 3) {
						holder.separatorOne.setVisibility(View.VISIBLE);
						holder.separatorTwo.setVisibility(View.VISIBLE);
					}
					else if (count == 2) {
						if (holder.replyCount.getVisibility() == View.VISIBLE && holder.viewCount.getVisibility() == View.VISIBLE && holder.topicTime.getVisibility() == View.GONE) {
							holder.separatorOne.setVisibility(View.VISIBLE);
							holder.separatorTwo.setVisibility(View.GONE);
						}
						else {
							holder.separatorOne.setVisibility(View.GONE);
							holder.separatorTwo.setVisibility(View.VISIBLE);
						}
					}

					// The subscribe icon mirrors isSubscribed, which SubscribeTask changes and
					// reverses.
					if (item.isSubscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					}
					else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}
				}
				catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
			}

			return rowView;
		}
	}
	
	/**
	 * Shows the layout's progress view; fadeOutProgress hides it again.
	 */
	public final void showProgressBar() {
		try {
			ProgressBar progressbar = (ProgressBar) getView().findViewById(R.id.progress);
			progressbar.setVisibility(View.VISIBLE);
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Fades the bar out and hides it when the animation ends. The getView check skips this when
	 * the view no longer exists, such as when a task finishes after the view was destroyed.
	 */
	public final void fadeOutProgress() {
		try {
			if(getView() != null) {
				ProgressBar progressbar = (ProgressBar) getView().findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new HideProgressListener(progressbar));
				progressbar.startAnimation(animation);
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * A view animation doesn't change the view's visibility, so the bar would appear again after
	 * the fade unless it is set to GONE at the end.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;
		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}
		
        @Override
        public void onAnimationEnd(Animation animation) {
    		progressBar.setVisibility(View.GONE);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationStart(Animation animation) { 
        }
    }
	
	/**
	 * LoadTopicsTask
	 *
	 */
	public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
		/**
		 * Results of doInBackground, read by onPostExecute on the main thread. Each task is a new
		 * instance, so these lists stay null for modes or pages that don't fill them, such as
		 * forums after the first Subscribed page.
		 */
		public List<ForumBoard> forums;
		public List<ForumTopic> topics;
		public List<ForumTopic> stickyTopics;
		public List<ForumTopic> announcements;
		public String errorMessage;
		/**
		 * Stays true unless a StartedBy or RepliedBy result reports failure.
		 */
		public boolean requestSucceeded = true;

		@Override
		public void onPreExecute() {
			loading = true;
			// A load from the first page pages again.
			if (page == -1 && !hasMore) {
				hasMore = true;
				listView.addFooterView(footerView);
			}
			// The central bar appears only when nothing is listed; later pages rely on the footer
			// spinner.
			if (topicAdapter == null || topicAdapter.getCount() == 0) {
				showProgressBar();
			}
		}

		/**
		 * Runs off the main thread and touches no views. An exception is logged and returns false,
		 * which onPostExecute reports with the generic error.
		 */
		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// The index requested is always one past the last loaded page, so a failed load
				// asks for the same index again next time.
				int index = page + 1;

				// The module config is loaded only while forumModule.info is missing.
				if (forumModule.info == null) {
					appContext.forumManager.loadConfig(moduleId);
				}
				
				// With no user info, stored credentials are used to sign in when the manager
				// reports no session, and then the user info is loaded.
				if (forumModule.user == null) {
					if (!appContext.forumManager.isSignedIn()) {
						String name = appContext.credentials.getUsername(forumModule);
						String password = appContext.credentials.getPassword(forumModule);
						appContext.forumManager.signIn(name, password);
					}
					appContext.forumManager.loadUserInfo(moduleId);
				}

				// On the first page of a board, the lists filtered with "TOP" and "ANN" are
				// fetched into stickyTopics and announcements, along with the normal list. Later
				// pages fetch only the normal list.
				if (displayMode == TopicDisplayMode.Browse) {
					if (index == 0) {
						stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, index, pageSize, "TOP");
						announcements = appContext.forumManager.getTopics(moduleId, forumId, index, pageSize, "ANN");
					}
					topics = appContext.forumManager.getTopics(moduleId, forumId, index, pageSize, "");
				}
				else if (displayMode == TopicDisplayMode.Subscribed) {
					// Subscribed boards are refreshed and read only with the first page, so they
					// appear once, at the top of the list.
					topics = appContext.forumManager.getSubscribedTopics(moduleId, index, pageSize);
					if (index == 0) {
						appContext.forumManager.refreshSubscribedForums(moduleId);
						forums = appContext.forumManager.getSubscribedForums(moduleId);
					}
				}
				else if (displayMode == TopicDisplayMode.Participated) {
					topics = appContext.forumManager.getParticipatedTopics(moduleId, index, pageSize, userName, userId);
				}
				else if (displayMode == TopicDisplayMode.Unread) {
					topics = appContext.forumManager.getUnreadTopics(moduleId, index, pageSize);
				}
				else if (displayMode == TopicDisplayMode.Timeline) {
					topics = appContext.forumManager.getLatestTopics(moduleId, index, pageSize);
				}
				else if (displayMode == TopicDisplayMode.StartedBy) {
					// These modes get one unpaged list with a success flag and a message, so
					// paging stops after it.
					ApiResult<List<ForumTopic>> result = appContext.forumManager.getUserTopics(moduleId, userName, userId);
					if (result != null) {
						topics = result.data;
						requestSucceeded = result.success;
						errorMessage = result.message;
					}
					hasMore = false;
				}
				else if (displayMode == TopicDisplayMode.RepliedBy) {
					ApiResult<List<ForumTopic>> result = appContext.forumManager.getUserReplies(moduleId, userName, userId);
					if (result != null) {
						topics = result.data;
						requestSucceeded = result.success;
						errorMessage = result.message;
					}
					hasMore = false;
				}
				else if (displayMode == TopicDisplayMode.Search) {
					topics = appContext.forumManager.searchTopics(moduleId, index, pageSize, searchQuery);
				}
			}
			catch (Exception ex) {
				ErrorLogger.logException(ex);
				return false;
			}
			return true;
		}

		@Override
		public void onProgressUpdate(Void... progress) {

		}

		/**
		 * Runs on the main thread. The isAdded check drops results for a fragment that is no
		 * longer attached, where getString and the views can't be used.
		 */
		@Override
		public void onPostExecute(Boolean succeeded) {
			try {
				if (!isAdded()) {
					return;
				}

				// The flag from the StartedBy or RepliedBy request is checked first so that the
				// server's own message is shown, not the generic error.
				if (!requestSucceeded) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
					}
					// Rows from earlier pages stay on screen when there are any; otherwise the
					// empty text shows.
					if (topicAdapter != null && topicAdapter.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
					else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					loading = false;
					fadeOutProgress();
					return;
				}

				// A false result comes from an exception in doInBackground. The generic message
				// shows, and the list is hidden even when rows from earlier pages exist.
				if (succeeded == null || !succeeded) {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					loading = false;
					fadeOutProgress();
					return;
				}

				// When both lists are null, page stays unchanged, so a later attempt requests the
				// same index.
				if (topics == null && forums == null) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					loading = false;
					fadeOutProgress();
					return;
				}

				page++;

				// Each sticky topic is inserted at the front, then each announcement, so
				// announcements end up above the sticky topics and each group appears in reverse
				// order. Example: stickies A and B plus announcement X turn topics T into X, B, A,
				// T. Deleted entries are skipped.
				if (page == 0) {
					if (stickyTopics != null && stickyTopics.size() > 0) {
						for (ForumTopic topic : stickyTopics) {
							if (!topic.isDeleted) {
								topic.isSticky = true;
								topics.add(0, topic);
							}
						}
					}

					if (announcements != null && announcements.size() > 0) {
						for (ForumTopic topic : announcements) {
							if (!topic.isDeleted) {
								topic.isAnnouncement = true;
								topics.add(0, topic);
							}
						}
					}
				}

				// Boards come first as Forum rows. Then each topic is copied into a Topic row with
				// its flags, counts, times and moderation permissions.
				List<ForumListItem> items = new ArrayList<>();

				if(forums != null && forums.size() > 0) {
					for(ForumBoard f : forums) {
						ForumListItem item = new ForumListItem();
						item.type = ItemType.Forum;
						item.forumId = f.id;
						item.forumName = f.name;
						item.forumDescription = f.description;
						item.hasNewPost = f.hasNewPost;
						item.forumLogoUrl = f.logoUrl;
						items.add(item);
					}
				}

				for (ForumTopic t : topics) {
					ForumListItem item = new ForumListItem();
					item.type = ItemType.Topic;
					item.forumId = t.forumId;
					item.topicId = t.topicId;
					item.title = t.title;
					item.isSticky = t.isSticky;
					item.isAnnouncement = t.isAnnouncement;
					item.isClosed = t.isClosed;
					item.isDeleted = t.isDeleted;
					item.replyCount = t.replyCount;
					item.hasNewPost = t.hasNewPost;
					item.viewCount = t.viewCount;
					item.authorName = t.authorName;
					item.authorDisplayName = t.authorDisplayName;
					item.authorLoginName = t.authorLoginName;
					item.likeCount = t.likeCount;
					item.lastReplyTime = t.lastReplyTime;
					item.postTime = t.postTime;
					item.shortContent = t.shortContent;
					item.iconUrl = t.iconUrl;
					item.isSubscribed = t.isSubscribed;
					item.canDelete = t.canDelete;
					item.canClose = t.canClose;
					item.canApprove = t.canApprove;
					item.canStick = t.canStick;
					item.canMove = t.canMove;
					item.canRename = t.canRename;
					item.canMerge = t.canMerge;
					item.canBan = t.canBan;
					items.add(item);
				}

				// The first successful load creates the adapter with the themed topic layout.
				// Later loads append to it, and setAdapter is repeated only when a recreated list
				// has no adapter yet.
				if (topicAdapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						topicAdapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
					}
					else {
						topicAdapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
					}

					listView.setAdapter(topicAdapter);
				}
				else {
					topicAdapter.addAll(items);
					if (listView.getAdapter() == null) {
						listView.setAdapter(topicAdapter);
					}
				}

				// Example: 15 topics with a pageSize of 20 end paging and remove the footer.
				// Exactly 20 keep the footer, and the shorter reply for the next page ends paging.
				if (topics.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (topicAdapter == null || topicAdapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// After a first page, the list scrolls to the row just below the header spacer.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}

				loading = false;
				fadeOutProgress();
			}
			catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}
	}
	
	/**
	 * Changes the subscription of one topic. position is an adapter position, without headers.
	 * onPreExecute asks to cancel the task for missing or non-topic items.
	 */
	public class SubscribeTask extends BackgroundTask<Void, Void, SimpleResult> {
		public int position;
		public ForumListItem item;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// onPostExecute fades this bar out again.
			showProgressBar();
			
			try {
				item = topicAdapter.getItem(position);
				if (item == null) {
					this.cancel(false);
					return;
				}

				if (item.type != ItemType.Topic) {
					this.cancel(false);
				}
			}
			catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}
		
		public SubscribeTask(int position) {
			this.position = position;
		}
		
		@Override
		public SimpleResult doInBackground(Void... params) {
			try {
				// The flag is changed before the request, so a rebind shows the new state. A null
				// return, which is also used after an exception, counts as failure.
				if (item.isSubscribed) {
					item.isSubscribed = false;
					return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
				} else {
		        	item.isSubscribed = true;
		        	return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
				}
			}
			catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(SimpleResult result) {
			fadeOutProgress();
			// A failure shows the server's message when there is one, otherwise the generic error.
			if (result == null || !result.success) {
				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}
				// The flag and icon go back to the state the server still holds.
				item.isSubscribed = !item.isSubscribed;
				// notifyDataSetChanged rebinds the row, so the icon set by toggleSubscribe matches
				// the restored flag.
				topicAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The spinner stops after 1000 ms no matter what the load does, and the progress bar then
	 * shows the load. A refresh while a task is running only stops the spinner. Otherwise the list
	 * is cleared, the Subscribed cache is dropped, page is reset to -1 and the first page is
	 * loaded. onPreExecute adds the footer back if paging had ended.
	 */
	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);

		if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
			if (displayMode == TopicDisplayMode.Subscribed) {
				appContext.forumManager.clearSubscribedCache(moduleId);
			}
			if (topicAdapter != null) {
				topicAdapter.clear();
				topicAdapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			page = -1;
			loadTask = new LoadTopicsTask();
			loadTask.execute();
		}
	}
	
	/**
	 * position is the raw list position, headers included. It picks the on-screen row for the
	 * immediate icon change, and the same position minus headerCount picks the adapter item and
	 * the SubscribeTask target. Example: with one header, list position 3 changes the icon of that
	 * row on screen and toggles adapter item 2.
	 */
	public final void toggleSubscribe(int position) {
		try {
			ForumListItem item = topicAdapter.getItem(position - headerCount);
			if (item.isSubscribed) {
				((ImageView) getVisibleChildAt(position).findViewById(R.id.subscribe_icon)).setVisibility(View.GONE);
			} else {
				((ImageView) getVisibleChildAt(position).findViewById(R.id.subscribe_icon)).setVisibility(View.VISIBLE);
			}
			new SubscribeTask(position - headerCount).execute();
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		catch (Error ex) {
			ErrorLogger.logError(ex);
		}
	}
	
	/**
	 * Refresh is enabled again each time the menu is prepared.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
		refreshMenuItem.setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Search shows only in a MainActivity host, and only when the user is logged in or the module
	 * offers search; there the SearchView is wired up. The new-thread item and the floating button
	 * follow Browse mode. Icons are tinted white when white is the foreground color for the
	 * theme's action bar, and grey otherwise.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_topic_option_menu, menu);
		try {
			searchMenuItem = menu.findItem(R.id.menu_search);

			int searchType = appContext.searchSettings.getSearchPosition();
			if (searchType == 1) {
				searchMenuItem.setVisible(true);
			}

			if(forumModule.isLoggedIn() || forumModule.hasSearch()) {
				searchMenuItem.setVisible(true);
				if(getActivity() instanceof MainActivity) {
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				} else {
					searchMenuItem.setVisible(false);
				}
			} else {
				searchMenuItem.setVisible(false);
			}

			MenuItem refreshIconMenu = menu.findItem(R.id.menu_refresh);
			MenuItem newThreadIconMenu = menu.findItem(R.id.menu_new_thread);
			newThreadIconMenu.setVisible((displayMode == TopicDisplayMode.Browse));
			canCreateTopic = (displayMode == TopicDisplayMode.Browse);
			if (canCreateTopic) {
				fab.show(false);
			} else {
				fab.hide(false);
			}
			if(ColorParser.getForegroundColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				refreshIconMenu.setIcon(R.drawable.refresh);
				MenuItemTinter.tint(appContext, refreshIconMenu, R.color.white);

				newThreadIconMenu.setIcon(R.drawable.pencil_outline);
				MenuItemTinter.tint(appContext, newThreadIconMenu, R.color.white);

				searchMenuItem.setIcon(R.drawable.magnify);
				MenuItemTinter.tint(appContext, searchMenuItem, R.color.white);
			} else {
				refreshIconMenu.setIcon(R.drawable.refresh);
				MenuItemTinter.tint(appContext, refreshIconMenu, R.color.grey600);

				newThreadIconMenu.setIcon(R.drawable.pencil_outline);
				MenuItemTinter.tint(appContext, newThreadIconMenu, R.color.grey600);

				searchMenuItem.setIcon(R.drawable.magnify);
				MenuItemTinter.tint(appContext, searchMenuItem, R.color.grey600);
			}

			// The options menu never shows subscribe; that action is offered from the row context
			// menu.
			menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}
	
	/**
	 * New thread behaves the same as the floating button. Refresh clears and reloads like
	 * onRefresh but without the spinner. Both cases fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_thread:
			if (!forumModule.isLoggedIn()) {
				Intent i = new Intent(appContext, ForumSignInActivity.class);
				i.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(i);
			}
			else {
				Intent i = new Intent(appContext, ForumNewTopicActivity.class);
				i.putExtra("ARG_MODULE_ID", moduleId);
				i.putExtra("ARG_FORUM_ID", forumId);
				startActivityForResult(i, 4);
			}
			break;

		case R.id.menu_refresh:
			if (loadTask == null || loadTask.getStatus() == TaskStatus.FINISHED) {
				if (displayMode == TopicDisplayMode.Subscribed) {
					appContext.forumManager.clearSubscribedCache(moduleId);
				}
				if (topicAdapter != null) {
					topicAdapter.clear();
					topicAdapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
			break;

		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Request 4 is the new-topic screen. Only result code 1 clears the list and reloads it from
	 * the first page.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 4) {
			if (resultCode == 1) {
				if (topicAdapter != null) {
					topicAdapter.clear();
					topicAdapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}
	}

	/**
	 * Maps a list position, headers included, to the child view on screen, or returns null when
	 * that row is scrolled off. Example: with a first visible position of 10, position 12 gives
	 * child 2.
	 */
	public final View getVisibleChildAt(final int position) {
		try {
			if (position >= listView.getFirstVisiblePosition() && position <= listView.getLastVisiblePosition()) {
				return listView.getChildAt(position - listView.getFirstVisiblePosition());
			}
		}
		catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		return null;
	}
}
