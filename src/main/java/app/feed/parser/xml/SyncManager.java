package app.feed.parser.xml;

import android.content.Intent;
import android.text.Html;

import app.core.util.ErrorLogger;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fetches the active feeds in the background and stores their new items. */
public class SyncManager {
    private static final Pattern IMAGE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final ApplicationContext app;
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "sync");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger activeSyncs = new AtomicInteger();
    private final AtomicBoolean syncingAll = new AtomicBoolean();

    public SyncManager(ApplicationContext app) {
        this.app = app;
    }

    /** The number of syncs started and not yet done. */
    public int getActiveSyncCount() {
        return activeSyncs.get();
    }

    /** Syncs the active feeds of every module; starts nothing while such a sync runs. Every caller is manual. */
    public void syncAll(boolean manual) {
        if (syncingAll.compareAndSet(false, true)) {
            start(null);
        }
    }

    /** Syncs the active feeds of one module. */
    public void syncModule(Long moduleId, boolean manual) {
        start(moduleId);
    }

    /** Runs the sync of a module (of all modules when null) on the executor, then broadcasts. */
    private void start(final Long moduleId) {
        activeSyncs.incrementAndGet();
        executor.execute(() -> {
            try {
                for (Feed feed : app.dao.getModuleFeeds(moduleId)) {
                    syncFeed(feed);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            } finally {
                if (moduleId == null) {
                    syncingAll.set(false);
                }
                app.sendBroadcast(new Intent(app.downloadAction));
                activeSyncs.decrementAndGet();
            }
        });
    }

    /** Fetches one feed and stores the items it does not hold yet, then the feed itself. */
    private void syncFeed(Feed feed) {
        FeedParseResult result = fetch(feed);
        if (result.getStatus() != FeedParseResult.Status.Success) {
            return;
        }
        for (FeedItem item : feed.getFeedItems()) {
            if (!app.dao.itemExists(feed.getFeedId(), item.getGuid(), item.getLink())) {
                item.setFeedId(feed.getFeedId());
                prepareItem(feed, item);
                app.dao.insertFeedItem(item);
            }
        }
        app.dao.updateFeed(feed);
    }

    /** Parses the feed with the parser of its type; an unknown type tries RSS, Atom, then RDF. */
    private FeedParseResult fetch(Feed feed) {
        Feed.FeedTypeEnum[] types = feed.getFeedType() != null ? new Feed.FeedTypeEnum[]{feed.getFeedType()} : Feed.FeedTypeEnum.values();
        FeedParseResult result = null;
        for (Feed.FeedTypeEnum type : types) {
            if (type == Feed.FeedTypeEnum.RSS) {
                result = new RssParser(app).parse(feed);
            } else if (type == Feed.FeedTypeEnum.ATOM) {
                result = new AtomParser(app).parse(feed);
            } else {
                result = new RdfParser(app).parse(feed);
            }
            if (result.getStatus() != FeedParseResult.Status.Failed) {
                feed.setFeedType(type);
                break;
            }
        }
        return result;
    }

    /** Fills what the list shows: the summary (the description's text) and a thumbnail. */
    public void prepareItem(Feed feed, FeedItem item) {
        String description = item.getDescription();
        if (description == null) {
            return;
        }
        item.setSummary(Html.fromHtml(description).toString().replace('\uFFFC', ' ').replaceAll("\\s+", " ").trim());
        if (item.getThumbnail() == null) {
            Matcher image = IMAGE.matcher(description);
            if (image.find()) {
                item.setThumbnail(image.group(1));
            }
        }
    }

    /** Prepares each item for its feed; notify asks for nothing more (the sync broadcasts when done). */
    public void prepareItems(List<FeedItem> items, boolean notify) {
        for (FeedItem item : items) {
            prepareItem(item.getFeed(), item);
        }
    }
}
