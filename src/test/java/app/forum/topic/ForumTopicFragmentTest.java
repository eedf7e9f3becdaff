/*
 * Exercises the forum's topic lists inside `MainActivity` against the local forum server. The
 * tests cover browsing boards down to topics and back, paging and both refresh paths, and the
 * Subscribed, Unread and Timeline tabs. They also cover opening a tapped topic and the long-press
 * menu's subscribe and share items. `boards` reads the names the browse list shows, and
 * `openBoard` waits for an exact set of names before tapping. `longPress` finds the on-screen
 * child for a list position and returns the resulting dialog.
 */
package app.forum.topic;

import static app.feed.list.FeedListTestBase.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import app.core.common.BackgroundTask.TaskStatus;
import app.core.data.forum.ForumBoard;

import com.petro.gas.reading.R;

import forum.ForumServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForumTopicFragmentTest extends ForumTestBase {
    /** The board names the browser shown lists. */
    private String boards() {
        // The browse fragment's root view is the list itself.
        ListView list = (ListView) content().getView();
        StringBuilder names = new StringBuilder();
        // A list not yet created yields an empty string, so callers waiting on `boards()` just
        // keep polling.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            names.append(((ForumBoard) list.getAdapter().getItem(i)).name).append(';');
        }
        return names.toString();
    }

    /** Waits for the browser to list these boards, then taps the one at index. */
    private void openBoard(String boards, int index) throws InterruptedException {
        // Waiting on the exact names tells one browse level from the next, since each level
        // replaces the fragment shown.
        waitUntil(() -> content() instanceof ForumBrowseFragment && boards().equals(boards));
        tap((ListView) content().getView(), index);
    }

    /** Long-presses the row at the list position and returns the context menu shown. */
    private static AlertDialog longPress(ForumTopicFragment fragment, int position) {
        // Children are indexed from the first visible row, so the list position is offset by it.
        fragment.listView.getChildAt(position - fragment.listView.getFirstVisiblePosition()).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void browseTabWalksTheBoardsToTopicsWithPinnedOnesFirstAndBackReturns() throws Exception {
        openForum();
        // The top level lists General and Off-topic. Tapping General (index 0) shows its
        // sub-boards News and Help, and tapping News shows its topics.
        openBoard("General;Off-topic;", 0);
        openBoard("News;Help;", 0);
        // Passing null accepts any topic list whose load has finished.
        ForumTopicFragment topics = loaded(null);
        // The two pinned topics come first, ahead of the rest.
        assertEquals(Arrays.asList("Forum rules", "Release schedule", "Feed sync is slow", "Version 2 is out", "Dark theme ideas"), titles(topics));
        // Back pops the topic list and shows the News/Help level again.
        activity.onBackPressed();
        waitUntil(() -> content() instanceof ForumBrowseFragment && boards().equals("News;Help;"));
    }

    @Test
    public void browseListPagesByTwentyAndBothRefreshesReloadTheFirstPage() throws Exception {
        module();
        app.forumManager.signIn("alice", "secret1");
        for (int i = 1; i <= 22; i++) {
            // Board "4" already holds one topic. With 22 more it has 23: one full page of 20 plus
            // 3.
            app.forumManager.newTopic(FORUM, "4", "Topic " + i, "Text");
        }
        openForum();
        // Index 1 is Off-topic, whose topics the board "4" request fills.
        openBoard("General;Off-topic;", 1);
        ForumTopicFragment topics = loaded(null);
        assertEquals(20, topics.topicAdapter.getCount());
        assertTrue(topics.footerView.isClickable());
        // Scrolling to the last row loads the next page. All 23 are then loaded, and the footer is
        // removed.
        topics.listView.setSelection(topics.listView.getCount() - 1);
        waitUntil(() -> topics.topicAdapter.getCount() == 23);
        assertEquals(0, topics.listView.getFooterViewsCount());
        // The pull-to-refresh callback reloads only the first page of 20.
        topics.onRefresh();
        waitUntil(() -> topics.topicAdapter.getCount() == 20 && topics.loadTask.getStatus() == TaskStatus.FINISHED);
        Object pulled = topics.loadTask;
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The menu refresh must start a new load task, so the wait is for a task other than the
        // one the pull started.
        waitUntil(() -> topics.loadTask != pulled && topics.loadTask.getStatus() == TaskStatus.FINISHED);
        assertEquals(20, topics.topicAdapter.getCount());
        topics.listView.setSelection(topics.listView.getCount() - 1);
        waitUntil(() -> topics.topicAdapter.getCount() == 23);
    }

    @Test
    public void subscribedTabListsSubscribedBoardsFirstAndABoardRowOpensItsTopics() throws Exception {
        saveLogin();
        openForum();
        ForumTopicFragment subscribed = selectTab(1);
        // Subscribed boards are listed ahead of subscribed topics.
        assertEquals(Arrays.asList("Help", "Version 2 is out"), titles(subscribed));
        // `headerCount` is the list position of the first adapter row, here the Help board.
        tap(subscribed.listView, subscribed.headerCount);
        assertEquals(Arrays.asList("Cannot sign in"), titles(loaded(subscribed)));
        activity.onBackPressed();
        // Back shows the same Subscribed fragment instance again, not a rebuilt one.
        waitUntil(() -> content() == subscribed);
    }

    @Test
    public void aSubscribedBoardWithSubBoardsCoversTheSubscribedListUntilBack() throws Exception {
        server.stop();
        File seed = File.createTempFile("forum", ".json");
        String data = new String(Files.readAllBytes(ForumServer.DATA.toPath()), StandardCharsets.UTF_8);
        // The server is restarted on a copy of its data in which the subscribed board is the one
        // whose sub-boards are News and Help.
        Files.write(seed.toPath(), data.replace("\"subscribedBoards\": [\"3\"]", "\"subscribedBoards\": [\"1\"]").getBytes(StandardCharsets.UTF_8));
        server = new ForumServer(seed);
        module().baseUrl = "http://localhost:" + server.start(0) + "/xmlrpc";
        saveLogin();
        openForum();
        ForumTopicFragment subscribed = selectTab(1);
        tap(subscribed.listView, subscribed.headerCount);
        // Its sub-board browser covers the Subscribed list, which stays hidden, not removed, while
        // Help's topics show.
        openBoard("News;Help;", 1);
        loaded(null);
        assertTrue(subscribed.isHidden());
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        // New-thread uses the board on screen (Help, "3"), and starts exactly one activity.
        assertEquals("3", shadowOf(activity).getNextStartedActivity().getStringExtra("ARG_FORUM_ID"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Two backs go from Help's topics to the browser, then back to the Subscribed list,
        // visible again.
        activity.onBackPressed();
        activity.onBackPressed();
        waitUntil(() -> content() == subscribed && !subscribed.isHidden());
    }

    @Test
    public void unreadAndTimelineTabsListTheirTopics() throws Exception {
        saveLogin();
        openForum();
        // Tab 2 is Unread and tab 3 is Timeline. `selectTab` waits for each new list to replace
        // the one before it.
        assertEquals(Arrays.asList("Feed sync is slow", "Version 2 is out"), titles(selectTab(2)));
        assertEquals(Arrays.asList("Feed sync is slow", "Version 2 is out", "Dark theme ideas", "Cannot sign in",
                "Release schedule", "Weekend photos", "Forum rules"), titles(selectTab(3)));
    }

    @Test
    public void aTappedTopicIsStoredAndOpensItsPage() throws Exception {
        openForum();
        ForumTopicFragment timeline = selectTab(3);
        // One past the header offset is the second topic. Tapping it records it in `forumState`
        // and opens its web page.
        tap(timeline.listView, timeline.headerCount + 1);
        assertEquals("3", app.forumState.selectedItem.topicId);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The page URL is the module base URL less `/xmlrpc`, plus the board and topic ids.
        assertEquals(module().baseUrl.replace("/xmlrpc", "") + "/viewtopic.php?f=2&t=3", view.getDataString());
    }

    @Test
    public void contextMenuSubscribesAndSharesThePressedTopic() throws Exception {
        saveLogin();
        openForum();
        ForumTopicFragment timeline = selectTab(3);
        int row = timeline.headerCount;
        // The menu's title is the pressed topic, and item 0 subscribes to it.
        AlertDialog menu = longPress(timeline, row);
        assertEquals("Feed sync is slow", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        List<String> subscribed = new ArrayList<>();
        // The subscription goes through in the background, so the server's subscribed list is
        // polled until it shows.
        waitUntil(() -> {
            subscribed.clear();
            subscribed.addAll(topicTitles(app.forumManager.getSubscribedTopics(FORUM, 0, 20)));
            return subscribed.contains("Feed sync is slow");
        });
        // "Version 2 is out" was already subscribed in the server data.
        assertTrue(subscribed.contains("Version 2 is out"));
        assertEquals(View.VISIBLE, timeline.listView.getChildAt(row).findViewById(R.id.subscribe_icon).getVisibility());
        // Item 0 now unsubscribes, the pressed topic being subscribed.
        shadowOf(longPress(timeline, row)).clickOnItem(0);
        waitUntil(() -> !topicTitles(app.forumManager.getSubscribedTopics(FORUM, 0, 20)).contains("Feed sync is slow"));
        shadowOf(longPress(timeline, row)).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser wrapping the send intent, whose text is the title, a blank line,
        // then the topic URL.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("Feed sync is slow\n\n" + module().baseUrl.replace("/xmlrpc", "") + "/viewtopic.php?f=2&t=4", text);
    }
}
