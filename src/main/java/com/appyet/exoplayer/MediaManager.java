package com.appyet.exoplayer;

import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

/** Controls the downloads of items' enclosures; hidePlayer and showPlayer, kept for the list's calls, do nothing. */
public class MediaManager {
    /** The stop reason of a download the user paused. */
    public static final int STOP_REASON_PAUSED = 1;

    public void hidePlayer() {
    }

    public void showPlayer() {
    }

    public void pauseDownload(FeedItem item) {
        String id = downloadId(item);
        if (id != null) {
            downloadManager().setStopReason(id, STOP_REASON_PAUSED);
        }
    }

    public void resumeDownload(FeedItem item) {
        String id = downloadId(item);
        if (id != null) {
            downloadManager().setStopReason(id, Download.STOP_REASON_NONE);
        }
    }

    public void deleteDownload(FeedItem item) {
        String id = downloadId(item);
        if (id != null) {
            downloadManager().removeDownload(id);
        }
    }

    /** The request id of the item's download, or null when it has none. */
    private static String downloadId(FeedItem item) {
        ExoDownLoadManger manager = ExoDownLoadManger.getSingle();
        Download download = manager == null ? null : manager.getExoDownloadTracker().getDownload(item.getMediaUrl());
        return download == null ? null : download.request.id;
    }

    private static DownloadManager downloadManager() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloadManager();
    }
}
