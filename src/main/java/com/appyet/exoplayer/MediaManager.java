package com.appyet.exoplayer;

import com.appyet.data.FeedItem;

/** Controls the downloads of items' enclosures, and the (mini) player's visibility. */
public class MediaManager {
    private boolean playerVisible;

    public void hidePlayer() {
        playerVisible = false;
    }

    public void showPlayer() {
        playerVisible = true;
    }

    public void pauseDownload(FeedItem item) { throw new UnsupportedOperationException(); }
    public void resumeDownload(FeedItem item) { throw new UnsupportedOperationException(); }
    public void deleteDownload(FeedItem item) { throw new UnsupportedOperationException(); }
}
