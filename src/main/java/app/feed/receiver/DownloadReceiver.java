package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands the app's download and sync broadcasts to the visible list. */
public class DownloadReceiver extends BroadcastReceiver {
    private final ListActionsListener listener;

    public DownloadReceiver(ListActionsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.onDownloadChanged(intent);
    }
}
