/*
 * Holds one online font's details, moves them through a Parcel field by field, and turns them into
 * a DownloadEntry whose target is a .ttf file named after the font in the download folder.
 */
package com.bytedance.bdtracker;

import android.content.Context;
import android.os.Parcel;

import com.meldatra.manager.font.service.DownloadEntry;

import java.io.File;

/** One online font of the app's font list. */
public class OnlineFontInfo {
    public String previewUrl;
    public String uploader;
    public String downloadUrl;
    public String name;
    public long size;

    /** Reads what writeToParcel wrote. */
    public void readFromParcel(Parcel parcel) {
        previewUrl = parcel.readString();
        uploader = parcel.readString();
        downloadUrl = parcel.readString();
        name = parcel.readString();
        size = parcel.readLong();
    }

    /**
     * The field order here must match readFromParcel exactly; a mismatch would shift every value
     * after it.
     */
    public void writeToParcel(Parcel parcel) {
        parcel.writeString(previewUrl);
        parcel.writeString(uploader);
        parcel.writeString(downloadUrl);
        parcel.writeString(name);
        parcel.writeLong(size);
    }

    /** A fresh entry for this font, done (4) when its file is already in the download folder. */
    public DownloadEntry createDownloadEntry(Context context) {
        DownloadEntry entry = new DownloadEntry();
        entry.url = downloadUrl;
        // Example: the name "Kaiti Demo" gives "Kaiti Demo.ttf" inside the folder ti.a returns;
        // the name is used as it is, without changes.
        entry.destPath = new File(ti.a(context), name + ".ttf").getAbsolutePath();
        entry.totalSize = size;
        if (new File(entry.destPath).exists()) {
            entry.status = 4;
        }
        return entry;
    }
}
