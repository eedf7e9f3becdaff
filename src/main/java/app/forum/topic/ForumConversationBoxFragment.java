/*
 * Shows a paged list of forum conversations for the module id passed in the fragment arguments.
 * onActivityCreated builds the list, header gap and loading footer, then starts a
 * ConversationLoadTask. Each task asks forumManager for page currentPage + 1 of pageSize items
 * and, on success, appends the rows to the shared adapter and advances currentPage. Scrolling to
 * the last row starts the next task while hasMore holds. Refresh and a posted new conversation
 * clear the adapter and set currentPage back to -1, so loading restarts at page 0. Tapping a row
 * stores the conversation in the application's forumState and passes its id to the host activity,
 * which must implement OnConversationSelectedListener.
 */
package app.forum.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.api.ForumApi.ApiResult;
import app.forum.model.Conversation;
import app.forum.model.ConversationPage;
import app.core.data.model.ForumModule;
import app.core.common.BackgroundTask;
import app.core.common.MenuItemTinter;
import app.core.util.ColorParser;
import app.core.util.DateUtils;
import app.core.util.DisplayUtils;
import app.core.util.ErrorLogger;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.petro.gas.reading.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The lifecycle callbacks, the scroll listener and the load task all read and write the same
 * public fields, so adapter, loadTask, currentPage and hasMore together describe the current state
 * of paging.
 */
public class ForumConversationBoxFragment extends Fragment {
    // Context
    public ApplicationContext applicationContext;
    /**
     * Looked up from forumManager by moduleId in onActivityCreated; onOptionsItemSelected reads
     * its sign-in state, so that lookup must have run before the new-conversation item is used.
     */
    public ForumModule forumSession;

    // Views
    public ListView listView;
    /**
     * Toggled opposite to listView after a load: the empty text is shown when the adapter has no
     * rows, and both are hidden while a reset waits for the new first page.
     */
    public TextView emptyView;
    // Adapter
    public ConversationAdapter adapter;
    // Callback
    public OnConversationSelectedListener listener;
    // Task loading the conversation pages
    public ConversationLoadTask loadTask;
    // The list footer showing the loading UI
    public View footerView;

    // The forum module id to display
    public long moduleId;
    // Current page number: -1 until the first page has loaded
    public int currentPage = -1;

    /**
     * Resolves the theme attribute actionBarSize to pixels; when the attribute cannot be read as a
     * dimension, getDimensionPixelSize returns the -1 default given here. The header gap in
     * onActivityCreated uses it twice.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        int[] abSzAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        // The TypedArray is recycled after the single read; the pixel value is already held in the
        // local.
        a.recycle();
        return actionBarHeight;
    }

    // The page size to load a page
    public int pageSize = 20;
    // If there has more conversation to load
    public boolean hasMore = true;
    // If is currently loading
    public boolean loading = false;

    /**
     * Open a conversation.
     *
     * @param position
     */
    public final void openConversation(int position) {
        // Get Selected Item
        Conversation item = adapter.getItem(position - 1);

        // Store conversation
        applicationContext.forumState.selectedConversation = item;

        // position counts the header gap at index 0, so the item is read at position - 1; e.g.
        // tapping the first conversation gives position 1 and item 0. The conversation is stored
        // in forumState before the listener runs, so it is already in place when the listener
        // handles the id.
        listener.onConversationSelected(moduleId, item.id);
    }

    /**
     * SHows the progress UI
     */
    public final void showProgressBar() {
        // Any failure, such as getView() returning null after the view is gone, is logged rather
        // than thrown.
        try {
            View v = getView();
            ProgressBar pb = (ProgressBar) v.findViewById(R.id.progress);
            pb.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Fades the progress UI out
     */
    public final void fadeOutProgress() {
        // Unlike showProgressBar, it checks for a missing view first, so a late call after the
        // view is destroyed does nothing. The bar is set GONE only when the fade ends, through
        // ProgressHideListener.
        try {
            View v = getView();
            if (v != null) {
                ProgressBar pb = (ProgressBar) v.findViewById(R.id.progress);
                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new ProgressHideListener(pb));
                pb.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Runs once the view exists, so getView() returns the layout inflated in onCreateView; all
     * setup, including the first load, sits in one try block.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();
        try {
            // The cast requires an AppCompatActivity with a support action bar; if it fails, the
            // exception is logged and the rest of the setup, including the first load, is skipped.
            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // ARG_MODULE_ID is the same key this fragment puts in the extras for the sign-in and
            // new-conversation screens.
            moduleId = this.getArguments().getLong("ARG_MODULE_ID");
            forumSession = this.applicationContext.forumManager.getForumModule(moduleId);


            emptyView = (TextView) v.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (this.applicationContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
            }

            // List view
            listView = (ListView) v.findViewById(R.id.list);

            // Hide it
            listView.setVisibility(View.GONE);

            // Add a header gap below the action bar
            View headerGap = new View(getActivity());
            // The gap is the action bar height plus DisplayUtils.dpToPx(applicationContext, 2),
            // and its minimum height is the bar height, so the first conversation starts below the
            // action bar.
            headerGap.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayUtils.dpToPx(applicationContext, 2)));
            headerGap.setMinimumHeight(getActionBarHeight());
            headerGap.setClickable(true);
            // The header is added before any adapter is set on this list, the order older ListView
            // versions require. It shifts every row position by one.
            listView.addHeaderView(headerGap);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Open the selected conversation; the header gap and the footer hold none.
                    if (adapterView.getItemAtPosition(i) != null) {
                        openConversation(i);
                    }
                }
            });
            // Adds the onScrollListener for pagination and loading
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                }

                // Set if it should load the next page
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Pagination
                    if (hasMore) {

                        // True when the last row, footer included, is on screen: e.g. with 1
                        // header, 20 rows and the footer, 23 items in all, firstVisibleItem 16
                        // plus 7 visible equals 23.
                        if (visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                            if (!loading) {
                                // A new page is requested only after the previous task has
                                // finished, so scroll events during a load never start a second
                                // request. A null loadTask is skipped as well.
                                if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                    loadTask = new ConversationLoadTask();
                                    loadTask.execute();
                                }

                            }

                        }
                    }
                }
            });
            // Add a footer that loads more
            if (hasMore) {
                // The footer is inflated once and kept in footerView, so the page that ends paging
                // can remove it and a reload from page 0 can add the same view back.
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // Check to see if we have retained the load task.
            if (loadTask != null) {
                // If it has finished, show the loaded results
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    // Reached when this instance already holds a finished task, e.g. when its view
                    // is rebuilt. The existing adapter is attached again instead of reloading, and
                    // a null or empty adapter shows the empty text. A task still running is left
                    // alone; its onPostExecute updates the views through the same fields.
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                // If not retained (or first time running), we need to load
                loadTask = new ConversationLoadTask();
                // First load: currentPage is still -1, so the task requests page 0.
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code used in onOptionsItemSelected when opening the
        // new-conversation screen.
        if (requestCode == ForumConversationActivity.REQUEST_NEW_CONVERSATION) {
            // Result code 1 means a conversation was posted; any other code leaves the list as it
            // is.
            switch (resultCode) {
                case 1: // Conversation has been posted
                    //Reset list
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // Setting -1 makes the next task fetch page 0, and its onPreExecute adds the
                    // footer again if an earlier page had ended paging.
                    currentPage = -1;
                    this.loadTask = new ConversationLoadTask();
                    this.loadTask.execute();
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented the
        // callback interface. If not, it throws an exception
        try {
            // The host activity must implement OnConversationSelectedListener; otherwise attaching
            // fails with a ClassCastException that names the activity.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show this fragment's options menu
        setHasOptionsMenu(true);

        // Set in onCreate, before onActivityCreated and the menu callbacks, all of which read it.
        this.applicationContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Set Menu of this view inflate(resId, menu)
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newConversationItem = menu.findItem(R.id.menu_new_conversation);

            // ColorParser chooses a foreground colour for the theme's action bar background; only
            // an exact WHITE result selects white icons, and any other value gives grey600.
            int color = ColorParser.getForegroundColor(this.applicationContext.themeManager
                    .getTheme().ActionBarBgColor);

            // Icons are tinted white when the action bar colour calls for a white foreground,
            // grey600 otherwise.
            if (color == android.graphics.Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(this.applicationContext, refreshItem,
                        R.color.white);

                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(this.applicationContext, newConversationItem,
                        R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuItemTinter.tint(this.applicationContext, refreshItem,
                        R.color.grey600);

                newConversationItem.setIcon(R.drawable.pencil_outline);
                MenuItemTinter.tint(this.applicationContext, newConversationItem,
                        R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the layout's root view gets no layout params from a parent
        // at inflation time.
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_new_conversation:
                // Guests go to sign-in with a plain startActivity and no result. Signed-in users
                // open the composer for a result with REQUEST_NEW_CONVERSATION, the request code
                // onActivityResult checks before reloading.
                if (!forumSession.isLoggedIn()) {
                    Intent i = new Intent(applicationContext, ForumSignInActivity.class);
                    i.putExtra("ARG_MODULE_ID", moduleId);
                    applicationContext.startActivity(i);
                } else {
                    Intent i = new Intent(applicationContext, ForumNewConversationActivity.class);
                    i.putExtra("ARG_MODULE_ID", moduleId);
                    this.getActivity().startActivityForResult(i, ForumConversationActivity.REQUEST_NEW_CONVERSATION);
                }
                return super.onOptionsItemSelected(item);
            // Refresh does nothing while a task is still running, so two loads never both append
            // pages. Otherwise the rows are cleared and both list and empty text hidden until the
            // new first page arrives.
            case R.id.menu_refresh:
                // Start Reload Action
                if (this.loadTask != null && loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED)
                    return super.onOptionsItemSelected(item);
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();

                    this.listView.setVisibility(View.GONE);
                    this.emptyView.setVisibility(View.GONE);
                }

                // Restarts paging at page 0, the same reset as after a posted conversation.
                currentPage = -1;

                this.loadTask = new ConversationLoadTask();
                this.loadTask.execute();
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh is always enabled when the menu is prepared; whether a reload really starts is
        // decided in onOptionsItemSelected by the running-task check.
        menu.findItem(R.id.menu_refresh).setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.setMenuVisibility(true);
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

    // Adapter for the conversation list
    public class ConversationAdapter extends ArrayAdapter<Conversation> {

        /**
         * The list handed to the superclass constructor; getView reads each row from it by
         * position.
         */
        public List<Conversation> conversations;

        // Context
        public ApplicationContext applicationContext;

        // Layout inflator
        public LayoutInflater inflater;

        /**
         * Row layout chosen by theme when the adapter is created; getView inflates this layout for
         * new rows.
         */
        public int layoutResId;

        // Constructor
        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> conversations,
                                   int layoutResId) {
            super(context, textViewResourceId, conversations);
            this.applicationContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = conversations;
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) this.applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ConversationViewHolder holder = null;

                // Check if convert View is null, reuse it it is not
                if (convertView == null) {
                    // New rows keep their child views in a holder set as the view's tag; recycled
                    // rows read that holder back, so findViewById runs once per row view.
                    convertView = inflater.inflate(layoutResId, null, false);

                    holder = new ConversationViewHolder();
                    holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
                    holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
                    holder.shortContentView = (TextView) convertView.findViewById(R.id.shortcontent);
                    holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                    convertView.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) convertView.getTag();
                }

                // Get Item
                Conversation conversation = conversations.get(position);
                // authorName and authorIcon come from the participants entry keyed by the
                // conversation's author; each stays null when the map, the entry or that key is
                // missing.
                String authorName = null;
                HashMap participants = conversation.participants;
                String authorIcon = null;
                if (participants != null) {

                    if (participants.containsKey(conversation.author)) {
                        HashMap<String, Object> userData = conversation.participants.get(conversation.author);

                        if (userData.containsKey("icon_url")) {
                            authorIcon = (String) userData.get("icon_url");
                        }
                        if (userData.containsKey("username")) {
                            // The username is stored as bytes and decoded with the platform
                            // default charset.
                            authorName = new String((byte[]) userData.get("username"));
                        }
                    }

                    // A non-empty icon URL is loaded through Fresco, reusing the view's old
                    // controller; a missing or empty URL, or no participants map at all, shows the
                    // theme's default avatar instead.
                    if (authorIcon != null && authorIcon.length() > 0) {
                        // Prepare the image
                        Uri uri = Uri.parse(authorIcon);

                        com.facebook.drawee.interfaces.DraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setUri(uri)
                                .setAutoPlayAnimations(true)
                                .setOldController(holder.avatarView.getController()).build();
                        holder.avatarView.setController(controller);
                    } else {
                        if (this.applicationContext.themeManager
                                .isDarkTheme()) {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                    }
                } else {
                    holder.avatarView.setImageResource(this.applicationContext.themeManager.isDarkTheme() ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
                }

                // Falls back to the raw author value when no username was found.
                if (authorName == null) {
                    authorName = conversation.author;
                }

                // Set Author
                holder.authorView.setText(authorName);
                // Dates from today show only the time, older ones only the date, both in the
                // device's default time zone. A null date sets empty text, clearing whatever a
                // recycled row showed.
                if (conversation.date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    if (DateUtils.isSameDay(conversation.date, new Date())) {
                        holder.timeView.setText(DateUtils.formatTime(applicationContext,
                                conversation.date, TimeZone.getDefault()));
                    } else
                        holder.timeView.setText(DateUtils.formatDate(applicationContext,
                                conversation.date, TimeZone.getDefault()));
                } else {
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }


                // Colours are set on every bind, so a recycled row always matches the current
                // theme.
                if (this.applicationContext.themeManager
                        .isDarkTheme()) {
                    holder.titleView.setTextColor(applicationContext
                            .getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(applicationContext
                            .getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(applicationContext
                            .getResources().getColor(R.color.theme_dark_footer));
                    holder.shortContentView.setTextColor(applicationContext
                            .getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(applicationContext
                            .getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(applicationContext
                            .getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(applicationContext
                            .getResources().getColor(R.color.theme_light_footer));
                    holder.shortContentView.setTextColor(applicationContext
                            .getResources().getColor(R.color.theme_light_footer));
                }
                // Set Title

                if (conversation.title != null && conversation.title.length() > 0) {
                    // Visibility is set in both branches, so a recycled row never keeps an earlier
                    // row's title.
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(conversation.title);
                } else
                    holder.titleView.setVisibility(View.GONE);

            } catch (Exception ex) {
                // Any binding failure is logged, and the partly bound view is still returned.
                ErrorLogger.logException(ex);
            }

            return convertView;
        }

    }

    /**
     * Child views of one row, kept as the row view's tag by getView.
     */
    public class ConversationViewHolder {
        public TextView titleView;
        public TextView authorView;
        public SimpleDraweeView avatarView;
        public TextView shortContentView;
        public TextView timeView;
    }

    /**
     * Sets the progress bar GONE once the fade finishes, so it stays hidden after the animation
     * ends.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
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
     * Loads one page; doInBackground only calls forumManager, while the pre and post hooks update
     * the views and the paging fields.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, ApiResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            // A load from the first page pages again.
            if (currentPage == -1 && !hasMore) {
                // After the last page has removed the footer, a reload from page 0 turns paging
                // back on and shows the footer again.
                hasMore = true;
                listView.addFooterView(footerView);
            }
            // Show Progress
            showProgressBar();
        }

        @Override
        public ApiResult<ConversationPage> doInBackground(Void... params) {
            try {
                // currentPage is the last page loaded, so the request is for the next one: -1 asks
                // for page 0 and 0 asks for page 1, each of pageSize (20) items.
                int nextpage = currentPage + 1;
                return applicationContext.forumManager.getConversations(moduleId, nextpage,
                        pageSize);

            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // null is the failure signal; onPostExecute then shows an error and leaves currentPage
            // as it was.
            return null;
        }

        @Override
        public void onPostExecute(ApiResult<ConversationPage> result) {
            // In case this task lives in the back stack, this test
            // will fail because the activity has already called its
            // onSavedInstanceState(). So it's necessary to ensure
            // isAdded returns true before going on.
            if (!isAdded()) {
                return;
            }
            // Success needs a non-null result flagged success with a conversation list. An empty
            // list still counts: on page 0 it shows the empty text, and since 0 is below pageSize
            // it ends paging.
            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                // Update page number
                currentPage++;

                // Create conversationAdapter if necessary
                if (adapter == null) {
                    // Dependent on theme, change ui for Conversation Box
                    if (applicationContext.themeManager
                            .isDarkTheme()) {
                        // The first page's list becomes the adapter's backing list; later pages
                        // are appended with addAll.
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations,
                                R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations,
                                R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // The adapter can outlive its list view, e.g. when the view is rebuilt, so it
                    // is attached again when the current list has none.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // If fewer items than the page size came back, there are no more pages
                if (result.data.conversations.size() < pageSize) {
                    // E.g. pages of 20, 20 and 7 rows: the third page sets hasMore false, the
                    // footer is removed, and onScroll stops requesting pages.
                    hasMore = false;
                }

                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }

                // Visibility follows the total row count, not the size of this page.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // If is the first page, then set to the top of list
                if (currentPage == 0)
                    listView.setSelectionAfterHeaderView();

                loading = false;

                fadeOutProgress();
            } else {
                // On failure currentPage is left unchanged, so the next scroll or refresh asks for
                // the same page again. Rows already shown stay in view.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                String message = null;
                // The server's message is preferred; a null result or a blank message falls back
                // to the generic error string.
                if (result != null && result.message != null && result.message.length() > 0) {
                    message = result.message;
                } else {
                    message = getString(R.string.standard_error_message);
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    // Create our callback
    public interface OnConversationSelectedListener {
        /**
         * conversationId is the id of the tapped conversation, passed along with the module it
         * belongs to.
         */
        public void onConversationSelected(Long moduleId, String conversationId);
    }
}
