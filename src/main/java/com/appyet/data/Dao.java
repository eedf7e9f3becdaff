/*
 * Reads and writes modules, feeds and feed items in the SQLite database opened by DatabaseHelper.
 * Each query is built as SQL text plus a list of string arguments. Item queries go through
 * getItems, which adds the hide-read filter, the sort order and paging from the settings. They
 * then go through readItems, which maps rows to FeedItem objects with their Feed attached.
 * moduleWhere and inList return WHERE fragments and append their parameters to the shared argument
 * list, so fragments must be joined in the order their arguments were added. seed fills the tables
 * once from the metadata on first start.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.feed.model.FeedGroup;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/** The feed database (SQLite). Every list it returns is mutable. */
public class Dao {
    /** ORDER BY of each entry of R.array.sortarticleby_entries: newest first, oldest first, title. */
    private static final String[] SORT_ORDERS = {"PubDate DESC, FeedItemId DESC", "PubDate ASC, FeedItemId ASC",
            "Title COLLATE NOCASE ASC, FeedItemId ASC"};

    private final ApplicationContext app;
    private final DatabaseHelper helper;

    public Dao(ApplicationContext app) {
        this.app = app;
        this.helper = new DatabaseHelper(app);
    }

    /**
     * Every method fetches the database through here rather than keeping it in a field.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /** On the first start (no modules yet), stores the metadata's modules and feeds under their metadata ids. */
    public void seed(Metadata metadata) {
        SQLiteDatabase db = db();
        // Any existing Module row means seeding has already happened, so later starts leave the
        // tables as they are.
        if (DatabaseUtils.queryNumEntries(db, "Module") > 0) {
            return;
        }
        // Everything is inserted in one transaction. insertOrThrow throws on a clashing id, and
        // without setTransactionSuccessful endTransaction rolls everything back, so a failed seed
        // leaves both tables empty.
        db.beginTransaction();
        try {
            for (MetadataModule module : metadata.MetadataModules) {
                ContentValues values = new ContentValues();
                values.put("ModuleId", module.Id);
                values.put("Guid", module.Guid);
                values.put("Type", module.Type);
                values.put("Name", module.Name);
                values.put("Layout", module.Layout);
                values.put("JsonData", module.JsonData);
                db.insertOrThrow("Module", null, values);
            }
            // Feeds are inserted after modules and keep the metadata's ModuleId, so each feed
            // points at a module inserted above.
            for (MetadataModuleFeed feed : metadata.MetadataModuleFeeds) {
                ContentValues values = new ContentValues();
                values.put("FeedId", feed.Id);
                values.put("ModuleId", feed.ModuleId);
                values.put("Guid", feed.Guid);
                values.put("Link", feed.Link);
                values.put("Title", feed.Title);
                db.insertOrThrow("Feed", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        // try-with-resources closes the cursor even when reading a row throws.
        try (Cursor cursor = db().rawQuery("SELECT * FROM Module ORDER BY ModuleId", null)) {
            while (cursor.moveToNext()) {
                modules.add(readModule(cursor));
            }
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        // A null id returns null without running a query.
        if (moduleId == null) {
            return null;
        }
        try (Cursor cursor = db().rawQuery("SELECT * FROM Module WHERE ModuleId = ?", new String[]{moduleId.toString()})) {
            return cursor.moveToFirst() ? readModule(cursor) : null;
        }
    }

    public List<Feed> getFeeds() {
        return readFeeds("SELECT * FROM Feed ORDER BY FeedId", null);
    }

    /** The active feeds of a module (all active feeds when moduleId is null), for the sync. */
    public List<Feed> getModuleFeeds(Long moduleId) {
        // The inner join leaves out feeds whose module row is missing or inactive.
        String sql = "SELECT Feed.* FROM Feed JOIN Module ON Module.ModuleId = Feed.ModuleId WHERE Module.IsActive = 1";
        if (moduleId == null) {
            return readFeeds(sql + " ORDER BY Feed.FeedId", null);
        }
        return readFeeds(sql + " AND Feed.ModuleId = ? ORDER BY Feed.FeedId", new String[]{moduleId.toString()});
    }

    public List<FeedItem> getAllItems(long limit, long offset) {
        return getItems("IsDeleted = 0", new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(moduleId));
        return getItems("IsDeleted = 0 AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args, limit, offset);
    }

    /** Items whose title or description holds the term. */
    public List<FeedItem> searchItems(String term, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // The term is wrapped in % on both sides and bound twice, once for each LIKE; for example,
        // "rain" becomes "%rain%" for both Title and Description.
        args.add("%" + term + "%");
        args.add("%" + term + "%");
        return getItems("IsDeleted = 0 AND (Title LIKE ? OR Description LIKE ?)", args, limit, offset);
    }

    public List<FeedItem> getFeedGroupItems(FeedGroup group, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // inList appends the group's ids to args before getItems adds limit and offset, which
        // matches the order of the placeholders.
        return getItems("IsDeleted = 0 AND " + inList("FeedId", group.feedIds, args), args, limit, offset);
    }

    /** The items matching the given SQL among the given ids. */
    public List<FeedItem> getItemsWhere(String whereSql, List<Long> feedItemIds, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // whereSql is inserted as text and wrapped in parentheses, so an OR inside it stays inside
        // the AND with the id list.
        return getItems("(" + whereSql + ") AND " + inList("FeedItemId", feedItemIds, args), args, limit, offset);
    }

    /** Fresh copies of the given items (nulls skipped). */
    public List<FeedItem> reloadItems(List<FeedItem> items) {
        // Items without an id are skipped along with nulls. The result holds only rows that still
        // exist, in the order the query returns them, which need not be the input order.
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null) {
                ids.add(item.getFeedItemId());
            }
        }
        List<String> args = new ArrayList<>();
        // Goes to readItems directly, so hide-read, sort order and paging do not apply here.
        return readItems("SELECT * FROM FeedItem WHERE " + inList("FeedItemId", ids, args), args);
    }

    /** Marks read every item of a Feed, Media or FeedGroup module (or matched by a FeedQuery module's query). */
    public void markModuleRead(Long moduleId) {
        Module module = getModule(moduleId);
        if (module != null) {
            List<String> args = new ArrayList<>();
            // moduleWhere fills args while it builds the clause, and the args are passed to
            // execSQL in that order. An unknown module id changes nothing.
            db().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + moduleWhere(module, args), args.toArray());
        }
    }

    /** Marks read the items a FeedQuery module's WHERE clause matches. */
    public void markQueryRead(String sql) {
        db().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + sql);
    }

    /** Marks the given items read (nulls skipped). */
    public void markItemsRead(List<FeedItem> items) {
        SQLiteDatabase db = db();
        // The whole batch runs in one transaction, so all its updates commit together.
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null) {
                    update(item.getFeedItemId(), "IsRead", true);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void setStar(Long feedItemId, boolean star) {
        update(feedItemId, "IsStar", star);
    }

    public void setRead(FeedItem item, boolean read) {
        update(item.getFeedItemId(), "IsRead", read);
    }

    public void setDeleted(FeedItem item, boolean deleted) {
        update(item.getFeedItemId(), "IsDeleted", deleted);
    }

    /** Deletes (or, with false, restores) the given items (nulls skipped); returns how many changed. */
    public int setItemsDeleted(List<FeedItem> items, boolean deleted) {
        SQLiteDatabase db = db();
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                if (item != null) {
                    ContentValues values = new ContentValues();
                    values.put("IsDeleted", deleted);
                    // The IsDeleted <> ? condition makes an item already in the wanted state match
                    // no row, so count includes only real changes. For example, deleting three
                    // items when one is already deleted returns 2. ContentValues stores the
                    // boolean as 1 or 0, which matches the "1" or "0" argument.
                    count += db.update("FeedItem", values, "FeedItemId = ? AND IsDeleted <> ?",
                            new String[]{String.valueOf(item.getFeedItemId()), deleted ? "1" : "0"});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        ContentValues values = new ContentValues();
        // A null position stores NULL, which readItems turns back into null.
        values.put("EnclosureCurrentPosition", position);
        db().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    public void setModuleActive(Long moduleId, boolean active) {
        ContentValues values = new ContentValues();
        values.put("IsActive", active);
        db().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** Removes the feeds and items of inactive modules. */
    public void cleanup() {
        SQLiteDatabase db = db();
        // Items are deleted before feeds because this subquery finds the inactive feeds through
        // the Feed table. If the feeds went first, their items would no longer match.
        String inactiveFeeds = "SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsActive = 0)";
        db.execSQL("DELETE FROM FeedItem WHERE FeedId IN (" + inactiveFeeds + ")");
        db.execSQL("DELETE FROM Feed WHERE FeedId IN (" + inactiveFeeds + ")");
    }

    /** The module's items that are neither read nor deleted. */
    public int getUnreadCount(Module module) {
        List<String> args = new ArrayList<>();
        // For example, a Feed module with id 3 adds the subquery clause and appends "3" to args.
        String where = "IsRead = 0 AND IsDeleted = 0 AND " + moduleWhere(module, args);
        return (int) DatabaseUtils.longForQuery(db(), "SELECT COUNT(*) FROM FeedItem WHERE " + where, args.toArray(new String[0]));
    }

    /** True when the feed already holds an item with this guid (or, without a guid, this link). */
    public boolean itemExists(Long feedId, String guid, String link) {
        // The guid is used when present. A null guid falls back to comparing Link against the
        // link.
        String column = guid != null ? "Guid" : "Link";
        String value = guid != null ? guid : link;
        return DatabaseUtils.queryNumEntries(db(), "FeedItem", "FeedId = ? AND " + column + " = ?",
                new String[]{String.valueOf(feedId), value}) > 0;
    }

    /** Stores a new item of item.getFeedId(); returns its id. */
    public long insertFeedItem(FeedItem item) {
        ContentValues values = new ContentValues();
        values.put("FeedId", item.getFeedId());
        values.put("Title", item.getTitle());
        values.put("Link", item.getLink());
        values.put("Guid", item.getGuid());
        values.put("Description", item.getDescription());
        values.put("Summary", item.getSummary());
        values.put("Author", item.getAuthor());
        // PubDate is stored as epoch milliseconds, or NULL when unset, and readItems converts it
        // back to a Date.
        values.put("PubDate", item.getPubDate() != null ? item.getPubDate().getTime() : null);
        values.put("Thumbnail", item.getThumbnail());
        values.put("IsRead", item.getIsRead());
        values.put("IsStar", item.getIsStar());
        values.put("IsDeleted", item.getIsDeleted());
        values.put("EnclosureLink", item.getEnclosureLink());
        values.put("EnclosureType", item.getEnclosureType());
        values.put("EnclosureLength", item.getEnclosureLength());
        values.put("EnclosureDuration", item.getEnclosureDuration());
        values.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
        // insertOrThrow throws on failure instead of returning -1. The new row id is also written
        // back into the item.
        long id = db().insertOrThrow("FeedItem", null, values);
        item.setFeedItemId(id);
        return id;
    }

    /** Stores a feed's title, image link, ETag and Last-Modified after a sync. */
    public void updateFeed(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("Title", feed.getTitle());
        values.put("ImageLink", feed.getImageLink());
        values.put("ETag", feed.getEtag());
        values.put("LastModified", feed.getLastModified());
        db().update("Feed", values, "FeedId = ?", new String[]{String.valueOf(feed.getFeedId())});
    }

    /** Saves the list layout chosen for a module. */
    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        db().update("Module", values, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    /** A page of the items matching where, read items left out when hidden, in the chosen sort order. */
    List<FeedItem> getItems(String where, List<String> args, long limit, long offset) {
        // Hide-read is applied here, so every caller of getItems honours it. The original clause
        // is parenthesised so an OR inside it keeps its meaning.
        if (app.settings.isHideRead()) {
            where = "(" + where + ") AND IsRead = 0";
        }
        int sortOrder = app.settings.getSortOrder();
        // A stored sort order outside 0 to 2 falls back to index 0, newest first, instead of
        // raising an index error; for example, 5 uses index 0.
        String orderBy = SORT_ORDERS[sortOrder >= 0 && sortOrder < SORT_ORDERS.length ? sortOrder : 0];
        // Limit and offset are bound last because their placeholders come last in the statement.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        return readItems("SELECT * FROM FeedItem WHERE " + where + " ORDER BY " + orderBy + " LIMIT ? OFFSET ?", args);
    }

    /** The WHERE clause picking a module's items: its feeds', its group's feeds' or its query's. */
    private String moduleWhere(Module module, List<String> args) {
        // A FeedGroup module keeps its feed ids as JSON in JsonData. A null parse or a null id
        // list becomes an empty list.
        if ("FeedGroup".equals(module.getType())) {
            FeedGroup group = new Gson().fromJson(module.getJsonData(), FeedGroup.class);
            return inList("FeedId", group != null && group.feedIds != null ? group.feedIds : new ArrayList<>(), args);
        }
        if ("FeedQuery".equals(module.getType())) {
            // A FeedQuery module's clause comes from the module store. Without one, "0" matches no
            // rows, so nothing is counted or marked.
            String query = app.moduleStore.findQuery(module);
            return query != null ? "(" + query + ")" : "0";
        }
        // Any other module type selects its items through its own feeds, by module id.
        args.add(String.valueOf(module.getModuleId()));
        return "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
    }

    /** "column IN (?, ...)", one parameter per id added to args. */
    private static String inList(String column, List<Long> ids, List<String> args) {
        // For ids [4, 9] this builds "FeedId IN (?, ?)" and appends "4" and "9" to args. An empty
        // list gives "FeedId IN ()" with no arguments.
        StringBuilder sql = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < ids.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
            args.add(String.valueOf(ids.get(i)));
        }
        return sql.append(")").toString();
    }

    private void update(Long feedItemId, String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // ContentValues stores the boolean as 1 or 0, the same values the readers compare with 1.
        db().update("FeedItem", values, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    private Module readModule(Cursor cursor) {
        Module module = new Module();
        module.setModuleId(number(cursor, "ModuleId"));
        module.setGuid(text(cursor, "Guid"));
        module.setType(text(cursor, "Type"));
        module.setName(text(cursor, "Name"));
        module.setLayout(text(cursor, "Layout"));
        module.setJsonData(text(cursor, "JsonData"));
        module.setIsActive(number(cursor, "IsActive") == 1);
        return module;
    }

    private List<Feed> readFeeds(String sql, String[] args) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor cursor = db().rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(number(cursor, "FeedId"));
                feed.setModuleId(number(cursor, "ModuleId"));
                feed.setGuid(text(cursor, "Guid"));
                feed.setLink(text(cursor, "Link"));
                feed.setTitle(text(cursor, "Title"));
                feed.setImageLink(text(cursor, "ImageLink"));
                feed.setEtag(text(cursor, "ETag"));
                feed.setLastModified(text(cursor, "LastModified"));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /** The items a query finds, each with its Feed. */
    private List<FeedItem> readItems(String sql, List<String> args) {
        // Every feed is loaded into a map first, so each item gets its Feed by id without a query
        // per row. An item whose feed row is gone gets a null Feed.
        Hashtable<Long, Feed> feeds = new Hashtable<>();
        for (Feed feed : getFeeds()) {
            feeds.put(feed.getFeedId(), feed);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor cursor = db().rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(number(cursor, "FeedItemId"));
                item.setFeedId(number(cursor, "FeedId"));
                item.setFeed(feeds.get(item.getFeedId()));
                item.setTitle(text(cursor, "Title"));
                item.setLink(text(cursor, "Link"));
                item.setGuid(text(cursor, "Guid"));
                item.setDescription(text(cursor, "Description"));
                item.setSummary(text(cursor, "Summary"));
                item.setAuthor(text(cursor, "Author"));
                Long pubDate = number(cursor, "PubDate");
                item.setPubDate(pubDate != null ? new Date(pubDate) : null);
                item.setThumbnail(text(cursor, "Thumbnail"));
                item.setIsRead(number(cursor, "IsRead") == 1);
                item.setIsStar(number(cursor, "IsStar") == 1);
                item.setIsDeleted(number(cursor, "IsDeleted") == 1);
                item.setEnclosureLink(text(cursor, "EnclosureLink"));
                item.setEnclosureType(text(cursor, "EnclosureType"));
                item.setEnclosureLength(number(cursor, "EnclosureLength"));
                Long duration = number(cursor, "EnclosureDuration");
                // Duration and position are read as long values and narrowed to int here. NULL
                // stays null.
                item.setEnclosureDuration(duration != null ? duration.intValue() : null);
                Long position = number(cursor, "EnclosureCurrentPosition");
                item.setEnclosureCurrentPosition(position != null ? position.intValue() : null);
                items.add(item);
            }
        }
        return items;
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws when the column is missing from the result, so any query
        // read through here must select every column the reader asks for. The SELECT * and Feed.*
        // queries do.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static Long number(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        // isNull is checked first so that a NULL column reads as null rather than as a number.
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }
}
