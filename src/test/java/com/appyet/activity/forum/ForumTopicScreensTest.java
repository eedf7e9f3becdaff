/*
 * Tests forum screens reached from the topic lists, each against the local forum server. It covers
 * the app-bar search box leading to the search screen and its results, and a user profile's three
 * topic tabs along with the unknown-user toast. It also covers posting a new topic, which needs a
 * sign-in first and reloads the board once posted. `topicsOf` waits, inside any activity's frame,
 * for a topic list that differs from the previous one and whose load has finished.
 */
package com.appyet.activity.forum;

import static app.feed.list.FeedListTestBase.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.core.common.BackgroundTask.TaskStatus;
import app.forum.topic.ForumTestBase;
import app.forum.topic.ForumTopicFragment;

import com.google.android.material.tabs.TabLayout;
import com.petro.gas.reading.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ForumTopicScreensTest extends ForumTestBase {
    /** The topic list of an activity once loaded, after the previous one. */
    private static ForumTopicFragment topicsOf(androidx.fragment.app.FragmentActivity screen, int frame, Object previous) throws InterruptedException {
        waitUntil(() -> {
            Object fragment = screen.getSupportFragmentManager().findFragmentById(frame);
            return fragment != previous && fragment instanceof ForumTopicFragment && ((ForumTopicFragment) fragment).loadTask != null
                    && ((ForumTopicFragment) fragment).loadTask.getStatus() == TaskStatus.FINISHED;
        });
        return (ForumTopicFragment) screen.getSupportFragmentManager().findFragmentById(frame);
    }

    @Test
    public void theAppBarSearchBoxOpensTheSearchScreenWithItsResults() throws Exception {
        // Stores `SearchPosition` as 2 before the activity starts. The test then expects the
        // app-bar search box to be visible.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("SearchPosition", 2).commit();
        // Signed in before the list's menu is made, which offers search only to a signed-in user.
        app.forumManager.signIn("alice", "secret1");
        app.forumManager.loadUserInfo(FORUM);
        openForum();
        ForumTopicFragment timeline = selectTab(3);
        // `searchView` is set only once the list's menu has been created.
        waitUntil(() -> timeline.searchView != null);
        TextView box = activity.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        assertTrue(timeline.searchMenuItem.isActionViewExpanded());
        // Submitting the query starts `ForumSearchActivity` from the application context, which is
        // then built from that intent.
        timeline.searchView.setQuery("podcasts", true);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        ForumSearchActivity screen = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        ForumTopicFragment results = topicsOf(screen, R.id.forum_search_frame, null);
        assertEquals(Arrays.asList("Version 2 is out"), titles(results));
        // Tapping the only result opens topic 3's page on board 2.
        tap(results.listView, results.headerCount);
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().endsWith("/viewtopic.php?f=2&t=3"));
    }

    @Test
    public void theProfileTabsListTheTopicsAUserStartedRepliedToAndTookPartIn() throws Exception {
        // Tab 0 lists the topics bob started, tab 1 those he replied to, and tab 2 those he took
        // part in.
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", FORUM).putExtra("ARG_USER_NAME", "bob").putExtra("ARG_USER_ID", "2");
        ForumProfileActivity screen = Robolectric.buildActivity(ForumProfileActivity.class, intent).setup().get();
        ForumTopicFragment started = topicsOf(screen, R.id.forum_profile_frame, null);
        assertEquals(Arrays.asList("Dark theme ideas", "Release schedule", "Weekend photos"), titles(started));
        TabLayout tabs = screen.findViewById(R.id.forum_profile_tabs);
        tabs.getTabAt(1).select();
        ForumTopicFragment replies = topicsOf(screen, R.id.forum_profile_frame, started);
        assertEquals(Arrays.asList("Version 2 is out", "Cannot sign in"), titles(replies));
        tabs.getTabAt(2).select();
        assertEquals(Arrays.asList("Version 2 is out", "Dark theme ideas", "Cannot sign in", "Release schedule", "Weekend photos"),
                titles(topicsOf(screen, R.id.forum_profile_frame, replies)));
        // A name the server does not know, with an empty id, ends in a "No such user" toast.
        Robolectric.buildActivity(ForumProfileActivity.class, intent.putExtra("ARG_USER_NAME", "nobody").putExtra("ARG_USER_ID", "")).setup();
        waitUntil(() -> "No such user".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newTopicAsksASignedOutUserToSignInAndAPostedTopicReloadsTheList() throws Exception {
        openForum();
        waitUntil(() -> content() instanceof app.forum.topic.ForumBrowseFragment && content().getView() != null);
        // Index 1 of the top-level browse list is Off-topic, board "4".
        tap((android.widget.ListView) content().getView(), 1);
        ForumTopicFragment board = loaded(null);
        // While signed out, new-thread opens the sign-in screen instead of the writer.
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        saveLogin();
        // With a login saved, a refresh signs in, and only then does the floating button start the
        // writer for a result.
        board.onRefresh();
        waitUntil(() -> module().isLoggedIn() && board.loadTask.getStatus() == TaskStatus.FINISHED);
        board.fab.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("4", request.intent.getStringExtra("ARG_FORUM_ID"));
        ForumNewTopicActivity writer = Robolectric.buildActivity(ForumNewTopicActivity.class, request.intent).setup().get();
        EditText subject = writer.findViewById(R.id.forum_new_topic_subject);
        ((EditText) writer.findViewById(R.id.forum_new_topic_message)).setText("See you there.");
        // Posting with an empty subject sets an error on the subject field and keeps the writer
        // open.
        writer.findViewById(R.id.forum_new_topic_post).performClick();
        assertEquals(writer.getString(R.string.forum_subject_required), subject.getError().toString());
        assertFalse(writer.isFinishing());
        subject.setText("Meetup");
        writer.findViewById(R.id.forum_new_topic_post).performClick();
        waitUntil(writer::isFinishing);
        assertEquals(1, shadowOf(writer).getResultCode());
        // Returning result code 1 to the main activity reloads the board, which now lists the new
        // topic first.
        shadowOf(activity).receiveResult(request.intent, 1, null);
        waitUntil(() -> board.loadTask.getStatus() == TaskStatus.FINISHED && titles(board).equals(Arrays.asList("Meetup", "Weekend photos")));
    }
}
