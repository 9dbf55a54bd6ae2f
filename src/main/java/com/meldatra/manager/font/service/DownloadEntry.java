/*
 * Describes one download as a mutable record that crosses the service binder as a Parcelable; the
 * private constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.meldatra.manager.font.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.meldatra.manager.font.R;

/**
 * One download. status: 0 none, 1 waiting, 2 connecting, 3 downloading, 4 done, 5 paused,
 * 6 failed, 7 stopped. id is -1 while the service does not hold it.
 */
public class DownloadEntry implements Parcelable {
    /**
     * Set by the service when it adopts the entry, counting up from 1, and also used as the
     * entry's notification id.
     */
    public int id = -1;
    public int status;
    public String url;
    public String destPath;
    public long totalSize;
    public long downloadedSize;

    public DownloadEntry() {
    }

    private DownloadEntry(Parcel in) {
        id = in.readInt();
        status = in.readInt();
        url = in.readString();
        destPath = in.readString();
        totalSize = in.readLong();
        downloadedSize = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(status);
        out.writeString(url);
        out.writeString(destPath);
        out.writeLong(totalSize);
        out.writeLong(downloadedSize);
    }

    /** Back to a download that has not begun. */
    public void reset() {
        // Keeps url, destPath and totalSize, so the same entry can be started again from zero.
        id = -1;
        status = 0;
        downloadedSize = 0;
    }

    /** The percentage downloaded. */
    public int getProgress() {
        // Integer division rounds down: 100,000 of 300,000 bytes gives 33. An unknown size (0 or
        // less) gives 0.
        return totalSize > 0 ? (int) (downloadedSize * 100 / totalSize) : 0;
    }

    public String getStatusText(Context context) {
        // status is used as an index into the download_status array, so it must stay within that
        // array's range.
        return context.getResources().getStringArray(R.array.download_status)[status];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadEntry> CREATOR = new Creator<DownloadEntry>() {
        @Override
        public DownloadEntry createFromParcel(Parcel in) {
            return new DownloadEntry(in);
        }

        @Override
        public DownloadEntry[] newArray(int size) {
            return new DownloadEntry[size];
        }
    };
}
