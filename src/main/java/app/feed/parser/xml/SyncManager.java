package app.feed.parser.xml;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;

/** Fetches the active feeds in the background and stores their new items. */
public class SyncManager {
    private final ApplicationContext app;

    public SyncManager(ApplicationContext app) {
        this.app = app;
    }

    public int getActiveSyncCount() {
        return 0;
    }

    public void syncAll(boolean manual) { throw new UnsupportedOperationException(); }
    public void syncModule(Long moduleId, boolean manual) { throw new UnsupportedOperationException(); }
    public void prepareItem(Feed feed, FeedItem item) { throw new UnsupportedOperationException(); }
    public void prepareItems(List<FeedItem> items, boolean notify) { throw new UnsupportedOperationException(); }
}
