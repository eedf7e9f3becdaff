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
}
