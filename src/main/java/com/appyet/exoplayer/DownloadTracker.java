package com.appyet.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import app.core.util.ErrorLogger;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The downloads of enclosures, by address, kept current from the download manager. */
public class DownloadTracker {
    private final Context context;
    private final String changedAction;
    private final DownloadManager downloadManager;
    /** Read by the list's background tasks while the listener updates it. */
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    public DownloadTracker(Context context, DownloadManager downloadManager, String changedAction) {
        this.context = context.getApplicationContext();
        this.downloadManager = downloadManager;
        this.changedAction = changedAction;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                downloads.put(download.request.uri, download);
                // A removal tells the lists once it is done (onDownloadRemoved): a reload started
                // on its first step would drop the second call and keep the removed row.
                if (download.state != Download.STATE_REMOVING) {
                    notifyChanged();
                }
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
                notifyChanged();
            }
        });
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    public Download getDownload(String url) {
        return url == null ? null : downloads.get(Uri.parse(url));
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /** Starts a progressive download of url; id (the feed item id) becomes the request id. */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        downloadManager.addDownload(new DownloadRequest.Builder(id, Uri.parse(url)).build());
    }

    private void notifyChanged() {
        context.sendBroadcast(new Intent(changedAction));
    }
}
