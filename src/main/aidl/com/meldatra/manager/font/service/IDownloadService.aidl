package com.meldatra.manager.font.service;

import android.app.PendingIntent;
import com.meldatra.manager.font.service.DownloadCallback;
import com.meldatra.manager.font.service.DownloadEntry;

/** The download service's binder. Entries are matched by their url. */
interface IDownloadService {
    /** Returns the service's own entry for this url, or null when it holds none. */
    DownloadEntry registerCallback(in DownloadEntry entry, DownloadCallback callback);
    void unregisterCallback(in DownloadEntry entry, DownloadCallback callback);
    /** Starts or resumes the download and returns the entry's id. */
    int start(in DownloadEntry entry, DownloadCallback callback);
    void pause(in DownloadEntry entry);
    /** Stops the download, deletes its file and forgets it; returns -1. */
    int remove(in DownloadEntry entry);
    void setNotification(in DownloadEntry entry, boolean show, String title, in PendingIntent intent);
    void setBroadcastAction(in DownloadEntry entry, String action);
}
