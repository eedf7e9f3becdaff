package com.appyet.data;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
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

    /** A page of the items a FeedQuery module's query finds, sorted like the other lists. */
    public List<FeedItem> queryItems(Module module, long limit, long offset) {
        String query = findQuery(module);
        if (query == null) {
            return new ArrayList<>();
        }
        return app.dao.getItems("IsDeleted = 0 AND (" + query + ")", new ArrayList<>(), limit, offset);
    }

    /** The WHERE clause the metadata gives a FeedQuery module (matched by id and Guid), or null. */
    String findQuery(Module module) {
        for (MetadataModuleFeedSql sql : app.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : app.metadata.MetadataModules) {
                if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                    return sql.Query;
                }
            }
        }
        return null;
    }
}
