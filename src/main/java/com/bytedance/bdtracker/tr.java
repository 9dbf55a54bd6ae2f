package com.bytedance.bdtracker;

import android.content.Context;
import android.os.Parcel;

import com.meldatra.manager.font.service.DownloadEntry;

import java.io.File;

/**
 * One online font of the app's font list: d preview image URL, e uploader, f download URL, g name,
 * h_2 size in bytes.
 */
public class tr {
    public String d;
    public String e;
    public String f;
    public String g;
    public long h_2;

    /** Reads what b wrote. */
    public void a(Parcel parcel) {
        d = parcel.readString();
        e = parcel.readString();
        f = parcel.readString();
        g = parcel.readString();
        h_2 = parcel.readLong();
    }

    public void b(Parcel parcel) {
        parcel.writeString(d);
        parcel.writeString(e);
        parcel.writeString(f);
        parcel.writeString(g);
        parcel.writeLong(h_2);
    }

    /** A fresh entry for this font, done (4) when its file is already in the download folder. */
    public DownloadEntry a(Context context) {
        DownloadEntry entry = new DownloadEntry();
        entry.url = f;
        entry.destPath = new File(ti.a(context), g + ".ttf").getAbsolutePath();
        entry.totalSize = h_2;
        if (new File(entry.destPath).exists()) {
            entry.status = 4;
        }
        return entry;
    }
}
