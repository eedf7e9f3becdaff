package com.appyet.exoplayer;

/** Holds the app's one download tracker. */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;
    private final DownloadTracker tracker;

    private ExoDownLoadManger(DownloadTracker tracker) {
        this.tracker = tracker;
    }

    public static synchronized void init(DownloadTracker tracker) {
        single = new ExoDownLoadManger(tracker);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }
}
