/*
 * Drives the conversations screen against the local forum server with alice signed in. `open`
 * builds `ForumConversationActivity` for the forum module and waits for its list to reach an
 * expected size. `row` renders one adapter position into author and title. The first test covers
 * paging, a failed page load, the message dialog, refresh and up-navigation. The second covers
 * sending from the new-conversation screen and the sign-in detour once the account is cleared.
 */
package app.forum.topic;

import static app.feed.list.FeedListTestBase.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.petro.gas.reading.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ForumConversationBoxFragmentTest extends ForumAccountTestBase {
    private ForumConversationActivity activity;
    private ForumConversationBoxFragment box;

    /**
     * Signs in through the manager before any screen is built, so both tests start as a signed-in
     * user.
     */
    @Before
    public void signIn() {
        app.forumManager.getForumModule(FORUM);
        app.forumManager.signIn("alice", "secret1");
        app.forumManager.loadUserInfo(FORUM);
    }

    /** The screen the Account tab's Conversations row opens, with its list loaded. */
    private void open(int count) throws InterruptedException {
        // The `ARG_MODULE_ID` extra selects the forum module.
        Intent intent = new Intent(app, ForumConversationActivity.class).putExtra("ARG_MODULE_ID", FORUM);
        activity = Robolectric.buildActivity(ForumConversationActivity.class, intent).setup().get();
        box = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The adapter fills in the background, so the wait is on the exact count and not just on
        // the adapter existing.
        waitUntil(() -> box.adapter != null && box.adapter.getCount() == count);
    }

    /** Author and title shown on the conversation row at this adapter position. */
    private String row(int position) {
        // A null convert view makes the adapter inflate a fresh row, so this reads the adapter's
        // data whatever is on screen.
        android.view.View view = box.adapter.getView(position, null, box.listView);
        return ((TextView) view.findViewById(R.id.conversationauthor)).getText() + ": "
                + ((TextView) view.findViewById(R.id.conversationtitle)).getText();
    }

    @Test
    public void conversationsPageBy20WithDecodedNamesAndOpenInADialog() throws Exception {
        // The server already holds two conversations (see `open(2)` below). With 19 more there are
        // 21, one more than the first page of 20.
        for (int i = 0; i < 19; i++) {
            app.forumManager.newConversation(FORUM, Collections.singletonList("bob"), "Note " + i, "Hi");
        }
        open(20);
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Position 19, the last row of the first page, is an existing conversation, so the new
        // ones sort ahead of it.
        assertEquals("carol: Moderator help", row(19));
        assertEquals(1, box.listView.getFooterViewsCount());

        String url = module().baseUrl;
        // Port 1 makes the next-page request fail. The toast is then awaited, and the list must
        // stay visible.
        module().baseUrl = "http://localhost:1/xmlrpc";
        box.listView.layout(0, 0, 480, 800);
        // The list is laid out before and after selecting the footer. Enter down and up on the
        // selected footer clicks it and starts the page load.
        box.listView.setSelection(box.listView.getCount() - 1);
        box.listView.layout(0, 0, 480, 800);
        box.listView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.listView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(View.VISIBLE, box.listView.getVisibility());
        // Restoring the URL and scrolling to the end again retries the load, which brings in the
        // 21st conversation and removes the footer.
        module().baseUrl = url;
        box.listView.setSelection(box.listView.getCount() - 1);
        box.listView.layout(0, 0, 480, 800);
        waitUntil(() -> box.adapter.getCount() == 21);
        assertEquals("bob: Meetup in May", row(20));
        assertEquals(0, box.listView.getFooterViewsCount());

        // List position 21 is the conversation at adapter position 20. Its dialog joins each
        // message as author, colon, newline and text, with a blank line between messages.
        shadowOf(box.listView).performItemClick(21);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("bob:\nShall we meet in May?\n\nalice:\nYes, the second week.", message.getText().toString());

        app.forumManager.newConversation(FORUM, Collections.singletonList("carol"), "Latest", "Hi");
        // After one more conversation there are 22. Refresh reloads only the first page (20,
        // newest first), and scrolling fetches the remaining 2.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> box.adapter.getCount() == 20 && row(0).equals("alice: Latest"));
        box.listView.setSelection(box.listView.getCount() - 1);
        box.listView.layout(0, 0, 480, 800);
        waitUntil(() -> box.adapter.getCount() == 22);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newConversationScreenSendsAndTheListReloads() throws Exception {
        open(2);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The new-conversation screen is started for a result, and the test builds it from that
        // same intent.
        assertEquals(ForumConversationActivity.REQUEST_NEW_CONVERSATION, started.requestCode);
        ForumNewConversationActivity screen = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        ((EditText) screen.findViewById(R.id.recipients)).setText("nobody");
        ((EditText) screen.findViewById(R.id.subject)).setText("Lunch");
        ((EditText) screen.findViewById(R.id.body)).setText("At noon?");
        // An unknown recipient leaves the screen open and shows the server's error as a toast.
        screen.findViewById(R.id.submit).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No such user: nobody", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.recipients)).setText("bob, carol");
        screen.findViewById(R.id.submit).performClick();
        waitUntil(screen::isFinishing);
        assertEquals(1, shadowOf(screen).getResultCode());

        // Handing that result back to the list screen makes it reload, with the new conversation
        // first.
        shadowOf(activity).receiveResult(started.intent, 1, null);
        waitUntil(() -> box.adapter.getCount() == 3);
        assertEquals("alice: Lunch", row(0));

        // With the account cleared, the same menu item opens the sign-in screen instead.
        app.forumManager.clearAccount(FORUM);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        assertEquals(ForumSignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
