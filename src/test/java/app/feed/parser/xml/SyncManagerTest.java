/*
 * Syncs module 1 against a local FeedServer and checks the items that get stored. pointFeedsAt
 * rewrites each seeded feed's link directly in the SQLite file, keeping the last path segment and
 * putting the server base in front of it. syncNews starts a sync, polls the active sync count and
 * then runs queued main-thread work. The test syncs twice and expects each item to be stored only
 * once, with its summary and thumbnail.
 */
package app.feed.parser.xml;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();

    /** Points every stored feed at the feed server at base (updateFeed keeps a feed's link as seeded). */
    public static void pointFeedsAt(ApplicationContext app, String base) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("feeds.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            for (Feed feed : app.dao.getFeeds()) {
                // For example, a seeded link ending in /rss.xml becomes base + "/rss.xml".
                db.execSQL("UPDATE Feed SET Link = ? WHERE FeedId = ?", new Object[]{base + feed.getLink().substring(feed.getLink().lastIndexOf('/')), feed.getFeedId()});
            }
        }
    }

    private void syncNews() throws InterruptedException {
        app.syncManager.syncModule(1L, true);
        // The polling stops once no sync is active, or after at most 100 rounds of 50 ms, which is
        // five seconds.
        for (int i = 0; i < 100 && app.getActiveSyncCount() > 0; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncStoresEachItemOnceWithItsSummaryAndThumbnail() throws Exception {
        String base = "http://localhost:" + FeedServer.start(0);
        pointFeedsAt(app, base);
        syncNews();
        // The feed is fetched again in full, not answered with 304.
        Feed feed = app.dao.getModuleFeeds(1L).get(0);
        feed.setEtag(null);
        app.dao.updateFeed(feed);
        syncNews();

        List<FeedItem> stored = app.dao.getModuleItems(1L, 50, 0);
        // Both syncs fetch the same three items; a count of three means the second sync matched
        // them rather than adding copies.
        assertEquals(3, stored.size());
        Map<String, FeedItem> items = new HashMap<>();
        for (FeedItem item : stored) {
            items.put(item.getTitle(), item);
        }
        FeedItem library = items.get("City library opens late on Fridays");
        assertEquals("The library now closes at ten.", library.getSummary());
        assertEquals(base + "/img/library.jpg", library.getThumbnail());
        assertEquals(base + "/img/bridge-thumb.jpg", items.get("Bridge repairs finished").getThumbnail());
    }
}
