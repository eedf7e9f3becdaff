/*
 * Drives podcast episode downloads end to end. Each test inserts an episode into feed 4 and opens
 * module 3. It then starts a download from the item sheet or directly through the fragment, and
 * polls the shared download tracker until the expected state. The sheet helper opens the item menu
 * and reports which download rows it shows, so tests can assert the offered actions before and
 * after each transition. setUp runs first so that downloads see a validated network and enclosure
 * links point at the local feed server.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.petro.gas.reading.R;
import com.sun.net.httpserver.HttpServer;

import feed.FeedServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Downloads of podcast episodes (module 3, feed 4): the item sheet, the Downloads view, the row state. */
public class FeedItemDownloadTest extends FeedListTestBase {
    /**
     * Root URL built from the port FeedServer.start returns; enclosure links are built on it.
     */
    private String base;
    /**
     * Every state lookup goes through this tracker, keyed by an item's media URL.
     */
    private DownloadTracker tracker;

    /** The download manager waits for a validated network; Robolectric's default one is not. */
    @Before
    public void setUp() throws Exception {
        base = "http://localhost:" + FeedServer.start(0);
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // The capabilities are marked validated, set on the active network, and then delivered to
        // each callback already registered, so existing listeners see the change.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
    }

    @Test
    public void downloadsFromTheSheetWhichThenOffersDelete() throws Exception {
        FeedItem item = episode("Episode", base + "/enclosure.mp3");
        FeedItemListFragment fragment = open(3);
        assertEquals(Collections.singletonList(R.id.menu_media_download), sheet(fragment, "Episode"));
        tap(R.id.menu_media_download);
        waitForState(item, Download.STATE_COMPLETED);
        // A completed download must hold every byte the server sends for the enclosure.
        assertEquals(FeedServer.ENCLOSURE_LENGTH, tracker.getDownload(item.getMediaUrl()).getBytesDownloaded());
        // The finished episode is the only item with a download, so it is the only id collected.
        assertEquals(Collections.singletonList(item.getFeedItemId()), fragment.collectDownloadIds());
        // Once the download is complete, the sheet offers delete in place of the download row.
        assertEquals(Collections.singletonList(R.id.menu_delete), sheet(fragment, "Episode"));
    }

    @Test
    public void pausesAndResumesFromTheSheet() throws Exception {
        // The latch holds back the second half of the response, so the download stays in
        // DOWNLOADING long enough to be paused.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/held.mp3", exchange -> {
            // Half the episode, then the rest only once the test lets it go.
            exchange.sendResponseHeaders(200, 65536);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[32768]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[32768]);
            } catch (Exception stopped) {
                exchange.close();
            }
        });
        server.start();
        FeedItem item = episode("Episode", "http://localhost:" + server.getAddress().getPort() + "/held.mp3");
        FeedItemListFragment fragment = open(3);
        fragment.downloadItem(position(fragment, "Episode"));
        waitForState(item, Download.STATE_DOWNLOADING);
        assertEquals(Arrays.asList(R.id.menu_pause, R.id.menu_delete), sheet(fragment, "Episode"));
        tap(R.id.menu_pause);
        // The latch opens only after the stop, so the pause interrupts a transfer that is still
        // unfinished.
        waitForState(item, Download.STATE_STOPPED);
        release.countDown();
        assertEquals(Arrays.asList(R.id.menu_resume, R.id.menu_delete), sheet(fragment, "Episode"));
        tap(R.id.menu_resume);
        waitForState(item, Download.STATE_COMPLETED);
        // Resuming must end with all 65536 bytes, the length the handler declared.
        assertEquals(65536, tracker.getDownload(item.getMediaUrl()).getBytesDownloaded());
        server.stop(0);
    }

    @Test
    public void deletesTheDownloadFromTheSheet() throws Exception {
        FeedItem item = episode("Episode", base + "/enclosure.mp3");
        FeedItemListFragment fragment = open(3);
        fragment.downloadItem(position(fragment, "Episode"));
        waitForState(item, Download.STATE_COMPLETED);
        sheet(fragment, "Episode");
        tap(R.id.menu_delete);
        // Deleting removes the tracker entry entirely, so the wait is for null rather than for a
        // state.
        waitUntil(() -> tracker.getDownload(item.getMediaUrl()) == null);
        assertEquals(Collections.singletonList(R.id.menu_media_download), sheet(fragment, "Episode"));
    }

    @Test
    public void downloadsViewListsTheDownloadedItemsAndReloadsOnChange() throws Exception {
        FeedItem item = episode("Downloaded", base + "/enclosure.mp3");
        // The query string gives a different media URL, so this episode has no download of its
        // own.
        episode("Not downloaded", base + "/enclosure.mp3?other");
        FeedItemListFragment podcast = open(3);
        podcast.downloadItem(position(podcast, "Downloaded"));
        waitForState(item, Download.STATE_COMPLETED);
        navigation().getMenu().performIdentifierAction(R.id.nav_downloads, 0);
        // The Downloads view loads with moduleId 0, the value loaded waits for.
        FeedItemListFragment downloads = loaded(0L);
        assertEquals(Collections.singletonList("Downloaded"), titles(downloads));
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        // The layout menu item is hidden in the Downloads view.
        assertFalse(toolbar.getMenu().findItem(R.id.menu_layout).isVisible());
        assertEquals(app.getString(R.string.downloads), toolbar.getTitle().toString());
        app.mediaManager.deleteDownload(item);
        // Deleting through the media manager must make the open Downloads list reload by itself.
        waitUntil(() -> titles(downloads).isEmpty());
    }

    @Test
    public void failedDownloadShowsTheFailedStateOnItsRow() throws Exception {
        FeedItem item = episode("Episode", base + "/missing.mp3");
        FeedItemListFragment fragment = open(3);
        tracker.getDownloadManager().setMinRetryCount(0); // fail on the first error, not after retries
        fragment.downloadItem(position(fragment, "Episode"));
        waitForState(item, Download.STATE_FAILED);
        // The visible rows are refreshed so that the adapter item carries the failed state checked
        // next.
        fragment.updateVisibleItems();
        assertEquals(Download.STATE_FAILED, fragment.adapter.getItem(position(fragment, "Episode")).DownloadState);
    }

    /**
     * Inserts an episode into feed 4, dated now. Its enclosure link is the URL the download is
     * fetched from and looked up by.
     */
    private FeedItem episode(String title, String enclosure) {
        FeedItem item = new FeedItem();
        item.setFeedId(4L);
        item.setTitle(title);
        item.setPubDate(new Date());
        item.setEnclosureLink(enclosure);
        app.dao.insertFeedItem(item);
        return item;
    }

    private void waitForState(FeedItem item, int state) throws InterruptedException {
        // The null check comes first because getDownload returns null until the download exists.
        // waitUntil fails after 200 polls of 50 ms.
        waitUntil(() -> tracker.getDownload(item.getMediaUrl()) != null && tracker.getDownload(item.getMediaUrl()).state == state);
    }

    /** Opens the item's sheet; returns the download rows it offers. */
    private List<Integer> sheet(FeedItemListFragment fragment, String title) {
        fragment.showItemMenu(position(fragment, title));
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> offered = new ArrayList<>();
        // Rows are found by a tag equal to their menu id. This fixed order is the order of the
        // returned list, so assertions compare against it.
        for (int id : new int[] {R.id.menu_download, R.id.menu_media_download, R.id.menu_resume, R.id.menu_pause, R.id.menu_delete}) {
            if (sheetView().findViewWithTag(id) != null) {
                offered.add(id);
            }
        }
        return offered;
    }

    private void tap(int id) {
        // Idling the main looper runs the work the click posted before the test checks any state.
        sheetView().findViewWithTag(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View sheetView() {
        // The sheet is the latest dialog shown, so sheet must be called before tap.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
