/*
 * Exercises pull-to-refresh and link preview against the local feed server. The server starts once
 * per class, and before each test the seeded feeds are pointed at its URL so that syncs fetch from
 * it. Refresh tests wait for titles to appear in the list. Preview tests launch MainActivity with
 * a browsable VIEW intent for a feed link and wait for its list to finish loading.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import com.appyet.activity.MainActivity;
import com.petro.gas.reading.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import app.feed.parser.xml.SyncManagerTest;

import feed.FeedServer;

/** Pull to refresh and Preview, against the feed server stand-in. */
public class FeedItemListFragmentSyncTest extends FeedListTestBase {
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        base = "http://localhost:" + FeedServer.start(0);
    }

    @Before
    public void pointFeeds() {
        SyncManagerTest.pointFeedsAt(app, base);
    }

    @Test
    public void pullToRefreshOnAFeedModuleFetchesItsFeed() throws Exception {
        FeedItemListFragment news = open(1L);
        news.onRefresh();
        // The News feed serves three items, so three titles means the sync finished and the list
        // reloaded.
        waitUntil(() -> titles(news).size() == 3);
        assertTrue(titles(news).containsAll(Arrays.asList("City library opens late on Fridays", "Bridge repairs finished", "Weather: a mild week ahead")));
    }

    @Test
    public void pullToRefreshOnAllSyncsEveryModuleOnce() throws Exception {
        FeedItemListFragment all = start();
        AtomicInteger syncsDone = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncsDone.incrementAndGet();
            }
        }, new IntentFilter(app.downloadAction));
        // The second refresh arrives while the first is still running and must not start another
        // sync, so the count stays at 1.
        all.onRefresh();
        all.onRefresh();
        assertEquals(1, app.getActiveSyncCount());
        waitUntil(() -> app.getActiveSyncCount() == 0 && titles(all).size() == 8);
        // A single broadcast on downloadAction confirms that only one sync ran.
        assertEquals(1, syncsDone.get());
        // The News entry in the navigation now counts its three fetched items.
        assertEquals("News (3)", navigation().getMenu().findItem(1).getTitle().toString());
        assertTrue(titles(all).containsAll(Arrays.asList("Bridge repairs finished", "Notes on pull parsing", "Second page", "Episode 1: Opening chapters")));
    }

    /** Starts the app on the link, as a tap on a feed link does, and returns its preview once loaded. */
    private FeedItemListFragment preview(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Checks that the link resolves to MainActivity before the activity is built with that
        // intent.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        FeedItemListFragment fragment = (FeedItemListFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        // reloadTask is null only once loading ends; waiting for the adapter alone could see an
        // unfinished list.
        waitUntil(() -> fragment.adapter != null && fragment.reloadTask == null);
        return fragment;
    }

    @Test
    public void previewShowsTheItemsOfRssAtomAndRdfLinks() throws Exception {
        assertEquals(3, titles(preview(base + "/rss.xml")).size());
        assertEquals("[Notes on pull parsing, A second note]", titles(preview(base + "/atom.xml")).toString());
        FeedItemListFragment rdf = preview(base + "/rdf.xml");
        assertEquals("[The journal begins, Second page]", titles(rdf).toString());
        assertEquals("A first page of notes.", rdf.adapter.getItems().get(1).getSummary());
        // Previewed items are not stored, so the database stays empty.
        assertEquals(0, app.dao.getAllItems(100L, 0L).size());
    }

    @Test
    public void previewOfALinkOfNoFeedFormatShowsTheEmptyView() throws Exception {
        // A link that is no feed loads no items and shows the empty view.
        assertEquals(View.VISIBLE, preview(base + "/missing.xml").emptyView.getVisibility());
    }
}
