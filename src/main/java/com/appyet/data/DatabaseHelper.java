/*
 * Opens the SQLite file feeds.db at schema version 1 and, the first time the file is created,
 * builds the Module, Feed and FeedItem tables plus an index on FeedItem's FeedId column.
 */
package com.appyet.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Creates the feed database: the Module, Feed and FeedItem tables. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "feeds.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file; raising it makes
     * the helper call onUpgrade with the old and new numbers.
     */
    private static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The boolean flags here and in FeedItem are INTEGER columns with NOT NULL defaults
        // (IsActive 1; IsRead, IsStar and IsDeleted 0), so an insert that leaves them out still
        // stores a valid value.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Type TEXT, Name TEXT, Layout TEXT,"
                + " JsonData TEXT, IsActive INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Link TEXT, Title TEXT,"
                + " ImageLink TEXT, ETag TEXT, LastModified TEXT)");
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted items, while Module and Feed
        // use a plain INTEGER PRIMARY KEY whose value an insert may supply.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Title TEXT,"
                + " Link TEXT, Guid TEXT, Description TEXT, Summary TEXT, Author TEXT, PubDate INTEGER, Thumbnail TEXT,"
                + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0,"
                + " EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER,"
                + " EnclosureCurrentPosition INTEGER)");
        // Lets lookups of one feed's items by FeedId use the index instead of scanning the whole
        // table.
        db.execSQL("CREATE INDEX FeedItemFeed ON FeedItem (FeedId)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
