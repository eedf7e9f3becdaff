package app.feed.receiver;

import android.content.Intent;

public interface ListActionsListener {
    void onDownloadChanged(Intent intent);

    void signin();
}
