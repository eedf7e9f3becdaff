package com.appyet.data;

import app.feed.model.FeedGroup;

import com.appyet.context.ApplicationContext;

import java.util.List;

/** The feed database (SQLite). Every list it returns is mutable. */
public class Dao {
    private final ApplicationContext app;

    public Dao(ApplicationContext app) {
        this.app = app;
    }

    public List<Module> getModules() { throw new UnsupportedOperationException(); }
    public List<Feed> getFeeds() { throw new UnsupportedOperationException(); }
    public Module getModule(Long moduleId) { throw new UnsupportedOperationException(); }
    public List<FeedItem> getAllItems(long limit, long offset) { throw new UnsupportedOperationException(); }
    public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) { throw new UnsupportedOperationException(); }
    public List<FeedItem> searchItems(String term, long limit, long offset) { throw new UnsupportedOperationException(); }
    public List<FeedItem> getFeedGroupItems(FeedGroup group, long limit, long offset) { throw new UnsupportedOperationException(); }
    public List<FeedItem> getItemsWhere(String whereSql, List<Long> feedItemIds, long limit, long offset) { throw new UnsupportedOperationException(); }
    public List<FeedItem> reloadItems(List<FeedItem> items) { throw new UnsupportedOperationException(); }
    public void markModuleRead(Long moduleId) { throw new UnsupportedOperationException(); }
    public void markQueryRead(String sql) { throw new UnsupportedOperationException(); }
    public void markItemsRead(List<FeedItem> items) { throw new UnsupportedOperationException(); }
    public void setStar(Long feedItemId, boolean star) { throw new UnsupportedOperationException(); }
    public void setRead(FeedItem item, boolean read) { throw new UnsupportedOperationException(); }
    public void setDeleted(FeedItem item, boolean deleted) { throw new UnsupportedOperationException(); }
    public int setItemsDeleted(List<FeedItem> items, boolean deleted) { throw new UnsupportedOperationException(); }
    public void setEnclosurePosition(Long feedItemId, Integer position) { throw new UnsupportedOperationException(); }
    public void setModuleActive(Long moduleId, boolean active) { throw new UnsupportedOperationException(); }
    public void cleanup() { throw new UnsupportedOperationException(); }
    public int getUnreadCount(Module module) { throw new UnsupportedOperationException(); }
    /** The active feeds of a module (all active feeds when moduleId is null), for the sync. */
    public List<Feed> getModuleFeeds(Long moduleId) { throw new UnsupportedOperationException(); }
    /** True when the feed already holds an item with this guid (or, without a guid, this link). */
    public boolean itemExists(Long feedId, String guid, String link) { throw new UnsupportedOperationException(); }
    /** Stores a new item of item.getFeedId(); returns its id. */
    public long insertFeedItem(FeedItem item) { throw new UnsupportedOperationException(); }
    /** Stores a feed's title, image link, ETag and Last-Modified after a sync. */
    public void updateFeed(Feed feed) { throw new UnsupportedOperationException(); }
    /** Saves the list layout chosen for a module. */
    public void setModuleLayout(Long moduleId, String layout) { throw new UnsupportedOperationException(); }
}
