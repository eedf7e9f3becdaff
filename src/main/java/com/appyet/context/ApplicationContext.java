/*
 * Builds the app-wide objects once in onCreate and exposes them as public fields, which screens
 * reach by casting getApplicationContext(). The order of construction matters. The image library
 * is set up first. Settings is built before the theme and search settings that wrap it. Metadata
 * is loaded before the database that seeds from it. downloadAction is set before the download
 * manager that receives it. No field is filled until onCreate runs.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.core.api.ForumManager;
import app.core.util.ErrorLogger;
import app.feed.parser.xml.SyncManager;

import com.appyet.data.Dao;
import com.appyet.data.ModuleStore;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.exoplayer.MediaManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;

/** The application: creates and holds every manager the screens use. */
public class ApplicationContext extends Application {
    public Settings settings;
    public ThemeManager themeManager;
    public SearchSettings searchSettings;
    public Navigation navigation;
    public Tracker tracker;
    public Metadata metadata;
    public Dao dao;
    public ModuleStore moduleStore;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public ForumManager forumManager;
    public Credentials credentials;
    public ForumState forumState;
    public RecyclerView.RecycledViewPool recycledViewPool;
    /** True turns off the placeholder rows of the lists. */
    public boolean placeholdersDisabled;
    /** The broadcast sent when downloads or syncs change the items. */
    public String downloadAction;
    public Long playingItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        // The package-name prefix makes the broadcast action specific to this app.
        downloadAction = getPackageName() + ".DOWNLOAD_CHANGED";
        settings = new Settings(this);
        themeManager = new ThemeManager(settings);
        searchSettings = new SearchSettings(settings);
        navigation = new Navigation();
        tracker = new Tracker();
        credentials = new Credentials(this);
        forumState = new ForumState();
        recycledViewPool = new RecyclerView.RecycledViewPool();
        // A failed metadata load is logged and replaced by a new Metadata, so seeding and the rest
        // of startup still run.
        try {
            metadata = Metadata.load(this);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            metadata = new Metadata();
        }
        dao = new Dao(this);
        // Seeding runs before ModuleStore and SyncManager are created. seed returns early once any
        // module row exists.
        dao.seed(metadata);
        moduleStore = new ModuleStore(this);
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager();
        ExoDownLoadManger.init(this, downloadAction);
        forumManager = new ForumManager(this);
    }

    public int getActiveSyncCount() {
        return syncManager.getActiveSyncCount();
    }

    /** Drops the image caches. */
    public void releaseMemory() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /** The screens start activities on the application; those need a task of their own. */
    @Override
    public void startActivity(Intent intent) {
        // Every intent started through the application gets NEW_TASK, which Android requires when
        // an activity is started from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
