package com.meldatra.manager.font.service;

import com.meldatra.manager.font.service.DownloadEntry;

/** Told of every change of the entry it was registered for. */
interface DownloadCallback {
    void onEntryUpdated(in DownloadEntry entry);
    void onProgressUpdated(in DownloadEntry entry, int progress);
    void onEntryFinished(in DownloadEntry entry);
}
