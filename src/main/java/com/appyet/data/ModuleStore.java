package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.Hashtable;
import java.util.List;

/** In-memory caches of the feeds, and the FeedQuery modules' queries. */
public class ModuleStore {
    private final ApplicationContext app;
    public List<Feed> feedList;
    public Hashtable<Long, Feed> feeds = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds;

    public ModuleStore(ApplicationContext app) {
        this.app = app;
    }

    public List<FeedItem> queryItems(Module module, long limit, long offset) { throw new UnsupportedOperationException(); }
}
