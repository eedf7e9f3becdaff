package app.forum.topic;

import static app.feed.list.FeedListTestBase.waitUntil;


import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.core.common.BackgroundTask.TaskStatus;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumTopic;
import app.core.data.model.ForumModule;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.petro.gas.reading.R;

import forum.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the forum tests: the forum server stand-in, the forum module opened in MainActivity, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    /** The metadata's forum module. */
    public static final long FORUM = 6;
    public ApplicationContext app;
    public ForumServer server;
    public MainActivity activity;

    @Before
    public void startServer() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = new ForumServer(ForumServer.DATA);
        module().baseUrl = "http://localhost:" + server.start(0) + "/xmlrpc";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public ForumModule module() {
        return app.forumManager.getForumModule(FORUM);
    }

    /** Saves alice's login, which the lists sign in with. */
    public void saveLogin() {
        app.credentials.setUsername(module(), "alice");
        app.credentials.setPassword(module(), "secret1");
    }

    /** Starts MainActivity and taps the forum module in the navigation. */
    public void openForum() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction((int) FORUM, 0);
        waitUntil(() -> content() != null);
    }

    public TabLayout tabs() {
        return activity.findViewById(R.id.home_tab_pager_tab);
    }

    /** The fragment shown in a container of the forum's tab host, or of the Browse tab's host. */
    public Fragment content() {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        Fragment tab = host.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        tab = tab != null ? tab : host.getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
        Fragment inner = tab instanceof ForumBrowseHostFragment ? tab.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame) : null;
        return inner != null ? inner : tab;
    }

    /** Selects a tab of the forum and returns its topic list once loaded. */
    public ForumTopicFragment selectTab(int position) throws InterruptedException {
        Fragment previous = content();
        tabs().getTabAt(position).select();
        return loaded(previous);
    }

    /** The topic list shown in place of the previous fragment, once its load has finished. */
    public ForumTopicFragment loaded(Fragment previous) throws InterruptedException {
        waitUntil(() -> content() != previous && content() instanceof ForumTopicFragment && ((ForumTopicFragment) content()).loadTask != null
                && ((ForumTopicFragment) content()).loadTask.getStatus() == TaskStatus.FINISHED);
        return (ForumTopicFragment) content();
    }

    /** The titles of the list's rows: topic titles, board names for board rows. */
    public static List<String> titles(ForumTopicFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; fragment.topicAdapter != null && i < fragment.topicAdapter.getCount(); i++) {
            ForumListItem item = fragment.topicAdapter.getItem(i);
            titles.add(item.type == ForumListItem.ItemType.Forum ? item.forumName : item.title);
        }
        return titles;
    }

    /** The titles of topics the manager returned. */
    public static List<String> topicTitles(List<ForumTopic> topics) {
        List<String> titles = new ArrayList<>();
        for (ForumTopic topic : topics) {
            titles.add(topic.title);
        }
        return titles;
    }

    /** Taps the list row at the list position (headers counted), as a finger does. */
    public static void tap(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }
}
