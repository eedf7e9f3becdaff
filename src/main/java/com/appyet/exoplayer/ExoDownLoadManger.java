/*
 * Builds the app's download manager and wraps it in a DownloadTracker behind a static holder. init
 * must run before getSingle, which returns null until then. Each call to init builds a new cache,
 * manager and tracker and replaces the held instance.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/** Holds the app's one download manager and its tracker. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    private final DownloadTracker tracker;

    private ExoDownLoadManger(DownloadTracker tracker) {
        this.tracker = tracker;
    }

    /** Downloads go over HTTP into the app's cache dir; changes broadcast changedAction. */
    public static synchronized void init(Context context, String changedAction) {
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(context);
        // NoOpCacheEvictor never evicts, so downloaded media stays in the downloads folder under
        // the cache directory until the download is removed.
        SimpleCache cache = new SimpleCache(new File(context.getCacheDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        DownloadManager downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
        // Clears the manager's paused state so that queued downloads can run.
        downloadManager.resumeDownloads();
        // In its constructor the tracker registers its listener and loads the downloads already in
        // the index.
        single = new ExoDownLoadManger(new DownloadTracker(context, downloadManager, changedAction));
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }
}
