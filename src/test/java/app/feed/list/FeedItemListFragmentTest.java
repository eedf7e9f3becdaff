/*
 * Tests the item actions of the feed list on the seeded modules, inserting items through the DAO
 * and driving MainActivity through the base class helpers. Each test opens a module or the All
 * view and acts through fragment methods, menu items or dialogs. It then polls with waitUntil
 * until the database copy from stored, the adapter titles or the navigation counts show the
 * result. Navigation titles carry the unread count in parentheses and drop it when no unread item
 * is left.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.data.FeedItem;
import com.petro.gas.reading.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

/** The jobs of the feed list that read or change items, driven from MainActivity on the seeded modules. */
public class FeedItemListFragmentTest extends FeedListTestBase {
    // Seeded modules: 1 News (feed 1), 2 Blogs (feeds 2 and 3, 3 not deletable), 3 Podcast (Media, feed 4),
    // 4 News and blogs (FeedGroup of feeds 1 and 2), 5 Starred (FeedQuery IsStar = 1).

    @Test
    public void listsEachViewAndLoadsMorePastFifty() throws Exception {
        // 55 items per feed exceed the 50-item first page, so every view needs another page. The
        // episodes are starred, which fills the Starred query.
        for (int i = 0; i < 55; i++) {
            insert(1, "News " + i, i, false, false);
            insert(4, "Episode " + i, i, false, true);
        }
        insert(2, "Atom post", 100, false, false);
        insert(3, "RDF post", 100, false, false);
        FeedItemListFragment all = start();
        // The group holds feeds 1 and 2: 55 news items plus the Atom post gives 56.
        assertEquals("News and blogs (56)", navigationTitle(4));
        assertEquals("Starred (55)", navigationTitle(5));
        // All holds 55 + 55 + 1 + 1 = 112 items.
        assertPaged(all, 112, title -> true);
        all.onQueryTextSubmit("episode");
        // The search results load with moduleId 0.
        assertPaged(loaded(0L), 55, title -> title.startsWith("Episode"));
        assertPaged(open(1), 55, title -> title.startsWith("News"));
        assertPaged(open(3), 55, title -> title.startsWith("Episode"));
        // The RDF post is in feed 3, outside the group, so the predicate admits only the Atom
        // post.
        assertPaged(open(4), 56, title -> title.startsWith("News") || title.equals("Atom post"));
        assertPaged(open(5), 55, title -> title.startsWith("Episode"));
    }

    @Test
    public void loadsMoreAfterARotationFromTheLastItemShown() throws Exception {
        for (int i = 0; i < 120; i++) {
            insert(1, "News " + i, i, false, false);
        }
        FeedItemListFragment news = open(1);
        news.recyclerView.scrollToPosition(news.adapter.getItemCount() - 1);
        // Scrolling to the end loads a second page: 50 + 50 = 100 of the 120 items.
        waitUntil(() -> titles(news).size() == 100);
        RuntimeEnvironment.setQualifiers("+land");
        // The test keeps using the fragment it obtained before the rotation, so paging must go on
        // from there.
        controller.configurationChange();
        news.recyclerView.scrollToPosition(news.adapter.getItemCount() - 1);
        waitUntil(() -> titles(news).size() == 120);
        // The third page brings all 120 titles, and the HashSet size shows that none repeated.
        assertEquals(120, new HashSet<>(titles(news)).size());
    }

    /** The first page holds 50 items; scrolling to the end loads the rest, page by page, each item once. */
    private void assertPaged(FeedItemListFragment fragment, int total, Predicate<String> belongs) throws Exception {
        // The first page is always 50 items, whatever the total.
        assertEquals(50, titles(fragment).size());
        while (titles(fragment).size() < total) {
            // Each pass records the size before scrolling, so the wait ends only when a new page
            // has arrived. A view that stops growing fails after 10 s.
            int before = titles(fragment).size();
            fragment.recyclerView.scrollToPosition(fragment.adapter.getItemCount() - 1);
            waitUntil(() -> titles(fragment).size() > before);
        }
        List<String> titles = titles(fragment);
        // A distinct count equal to the total shows that no item is missing or repeated.
        assertEquals(total, new HashSet<>(titles).size());
        assertTrue(titles.stream().allMatch(belongs));
    }

    @Test
    public void togglesStarAndMarksUnreadOnStar() throws Exception {
        FeedItem item = insert(1, "Story", 1, true, false);
        // With MarkUnreadOnStar set, starring the read story must also clear its read flag.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("MarkUnreadOnStar", true).commit();
        FeedItemListFragment fragment = open(1);
        fragment.toggleStar(position(fragment, "Story"));
        // The test waits on the database copy because the change is written asynchronously.
        waitUntil(() -> stored(item).getIsStar());
        assertFalse(stored(item).getIsRead());
        assertTrue(fragment.adapter.getItem(position(fragment, "Story")).getIsStar());
        fragment.toggleStar(position(fragment, "Story"));
        waitUntil(() -> !stored(item).getIsStar());
        assertFalse(fragment.adapter.getItem(position(fragment, "Story")).getIsStar());
    }

    @Test
    public void togglesReadAndRecountsTheNavigation() throws Exception {
        FeedItem item = insert(1, "Story", 1, false, false);
        insert(1, "Other", 2, false, false);
        FeedItemListFragment fragment = open(1);
        assertEquals("News (2)", navigationTitle(1));
        fragment.toggleRead(position(fragment, "Story"));
        waitUntil(() -> "News (1)".equals(navigationTitle(1)));
        assertTrue(stored(item).getIsRead());
        fragment.toggleRead(position(fragment, "Story"));
        waitUntil(() -> "News (2)".equals(navigationTitle(1)));
        assertFalse(stored(item).getIsRead());
    }

    @Test
    public void togglesPlayed() throws Exception {
        // Episode has duration 300 and position 120; Clip has neither.
        FeedItem episode = episode("Episode", 300, 120);
        FeedItem clip = episode("Clip", null, null);
        FeedItemListFragment fragment = open(3);
        fragment.togglePlayed(position(fragment, "Episode"));
        // Marking an item played sets its position to the full duration, 300, and marks it read.
        waitUntil(() -> Integer.valueOf(300).equals(stored(episode).getEnclosureCurrentPosition()));
        assertTrue(stored(episode).getIsRead());
        fragment.togglePlayed(position(fragment, "Episode"));
        // Toggling back resets the position to 0 and marks the item unread.
        waitUntil(() -> Integer.valueOf(0).equals(stored(episode).getEnclosureCurrentPosition()));
        assertFalse(stored(episode).getIsRead());
        fragment.togglePlayed(position(fragment, "Clip"));
        // Without a duration, played is stored as position 1.
        waitUntil(() -> Integer.valueOf(1).equals(stored(clip).getEnclosureCurrentPosition()));
        assertTrue(stored(clip).getIsRead());
    }

    private FeedItem episode(String title, Integer duration, Integer position) {
        FeedItem item = new FeedItem();
        item.setFeedId(4L);
        item.setTitle(title);
        // Each title gets its own enclosure link.
        item.setEnclosureLink("http://localhost/" + title + ".mp3");
        item.setEnclosureDuration(duration);
        item.setEnclosureCurrentPosition(position);
        app.dao.insertFeedItem(item);
        return item;
    }

    @Test
    public void deletesOneAndUndoes() throws Exception {
        FeedItem item = insert(1, "Story", 1, false, false);
        insert(1, "Other", 2, false, false);
        FeedItemListFragment fragment = open(1);
        fragment.deleteItem(position(fragment, "Story"));
        // Both the stored flag and the navigation count must change; with one unread item left,
        // the count is 1.
        waitUntil(() -> stored(item).getIsDeleted() && "News (1)".equals(navigationTitle(1)));
        assertEquals(Arrays.asList("Other"), titles(fragment));
        undo();
        waitUntil(() -> !stored(item).getIsDeleted());
        // Advances the looper clock by 500 ms so that delayed work after the undo runs before the
        // list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The restored story returns in date order, after Other, which is newer at minute 2.
        waitUntil(() -> titles(fragment).equals(Arrays.asList("Other", "Story")));
    }

    @Test
    public void deletesAllReadThenAllKeepingStarred() throws Exception {
        // Read at minute 1, Unread at minute 2, and Starred at minute 3, read and starred.
        FeedItem read = insert(1, "Read", 1, true, false);
        FeedItem unread = insert(1, "Unread", 2, false, false);
        FeedItem starred = insert(1, "Starred", 3, true, true);
        FeedItemListFragment fragment = open(1);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_deleteallread);
        confirm();
        // Newest first: Starred (minute 3) comes before Unread (minute 2), and Read is gone.
        waitUntil(() -> titles(fragment).equals(Arrays.asList("Starred", "Unread")));
        assertTrue(stored(read).getIsDeleted());
        // Only the one read, unstarred item was deleted.
        assertEquals("1 deleted", ((TextView) controller.get().findViewById(R.id.snackbar_text)).getText().toString());
        undo();
        waitUntil(() -> titles(fragment).size() == 3);
        // Delete all also spares the starred item.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_delete_all);
        confirm();
        waitUntil(() -> titles(fragment).equals(Arrays.asList("Starred")));
        assertTrue(stored(read).getIsDeleted() && stored(unread).getIsDeleted());
        assertFalse(stored(starred).getIsDeleted());
        // Starred is read, so no unread item remains and the count disappears.
        assertEquals("News", navigationTitle(1));
        undo();
        // Undo restores Unread, which gives one unread item again.
        waitUntil(() -> navigationTitle(1).equals("News (1)"));
    }

    @Test
    public void marksAllReadInAGroupAQueryAndTheAllView() throws Exception {
        FeedItem news = insert(1, "News", 1, false, false);
        FeedItem atom = insert(2, "Atom", 2, false, false);
        // Rdf is in feed 3, outside group 4, and starred, so it is left for the Starred query
        // below.
        FeedItem rdf = insert(3, "Rdf", 3, false, true);
        open(4);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> stored(news).getIsRead() && stored(atom).getIsRead());
        assertFalse(stored(rdf).getIsRead());

        // With ConfirmMarkAllRead off, markAllRead acts without a dialog.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        FeedItem later = insert(1, "Later", 4, false, false);
        // The Starred query holds only Rdf; Later is unstarred, so it must stay unread.
        open(5).markAllRead();
        waitUntil(() -> stored(rdf).getIsRead());
        assertFalse(stored(later).getIsRead());

        FeedItem other = insert(1, "Other", 5, false, false);
        open(1).onQueryTextSubmit("Later");
        shadowOf(Looper.getMainLooper()).idle();
        // Marking all read in the search results for Later leaves Other in the same feed unread.
        loaded(1L).markAllRead();
        waitUntil(() -> stored(later).getIsRead());
        assertFalse(stored(other).getIsRead());

        // The All view loads with moduleId null.
        navigation().getMenu().performIdentifierAction(R.id.nav_all, 0);
        loaded(null).markAllRead();
        waitUntil(() -> stored(other).getIsRead());
    }

    @Test
    public void showsAndHidesRead() throws Exception {
        insert(1, "Read", 1, true, false);
        insert(1, "Unread", 2, false, false);
        FeedItemListFragment fragment = start();
        assertEquals(Arrays.asList("Unread", "Read"), titles(fragment));
        shadowOf(controller.get()).clickMenuItem(R.id.menu_hide_read);
        waitUntil(() -> titles(fragment).equals(Arrays.asList("Unread")));
        shadowOf(controller.get()).clickMenuItem(R.id.menu_show_read);
        waitUntil(() -> titles(fragment).size() == 2);
    }

    @Test
    public void changesSortOrder() throws Exception {
        insert(1, "b", 1, false, false);
        insert(1, "A", 2, false, false);
        insert(1, "c", 3, false, false);
        FeedItemListFragment fragment = start();
        // The default order is newest first: c (3), A (2), b (1).
        assertEquals(Arrays.asList("c", "A", "b"), titles(fragment));
        shadowOf(controller.get()).clickMenuItem(R.id.menu_sortby);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // The adapter is checked first because titles reads it. Choice 2 sorts titles without
        // regard to case: A, b, c.
        waitUntil(() -> fragment.adapter != null && titles(fragment).equals(Arrays.asList("A", "b", "c")));
        assertEquals(2, app.settings.getSortOrder());
    }

    @Test
    public void syncsItemStatesOnResume() throws Exception {
        FeedItem item = insert(1, "Story", 1, false, false);
        FeedItemListFragment fragment = open(1);
        controller.pause();
        // These changes go straight to the DAO while the activity is paused, so only the resume
        // can bring them into the list.
        app.dao.setStar(item.getFeedItemId(), true);
        app.dao.setRead(item, true);
        controller.resume();
        waitUntil(() -> fragment.adapter.getItem(position(fragment, "Story")).getIsStar());
        assertTrue(fragment.adapter.getItem(position(fragment, "Story")).getIsRead());
    }

    @Test
    public void deletesOnlyFromFeedsThatAllowIt() throws Exception {
        FeedItem atom = insert(2, "Atom", 1, false, false);
        FeedItem rdf = insert(3, "Rdf", 2, false, false);
        FeedItemListFragment fragment = open(2);
        fragment.deleteItem(position(fragment, "Rdf"));
        // The row leaves the list even though feed 3 does not allow deleting; the check below
        // shows the stored item was not deleted.
        waitUntil(() -> position(fragment, "Rdf") < 0);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_delete_all);
        confirm();
        waitUntil(() -> stored(atom).getIsDeleted());
        assertFalse(stored(rdf).getIsDeleted());
    }

    private String navigationTitle(long moduleId) {
        // Module ids double as the ids of the navigation menu items.
        return navigation().getMenu().findItem((int) moduleId).getTitle().toString();
    }

    /** Confirms the delete dialog. */
    private static void confirm() {
        // The delete dialog is confirmed through its own confirm_button, not through an alert's
        // positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    /** Taps the snackbar's undo. */
    private void undo() throws InterruptedException {
        // The snackbar appears only after the action has finished, so the test waits for its
        // action view.
        waitUntil(() -> controller.get().findViewById(R.id.snackbar_action) != null);
        controller.get().findViewById(R.id.snackbar_action).performClick();
    }
}
