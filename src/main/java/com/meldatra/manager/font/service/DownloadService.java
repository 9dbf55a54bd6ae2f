/*
 * Keeps one Task per url, created the first time a url is mentioned and shared by every client.
 * start adopts the first entry for a url, gives it an id and runs a Worker. pause and remove only
 * clear task.worker; the Worker notices at its next read, and report drops any status from a
 * Worker that is no longer current. Each new Worker joins the one before it, so a task's file is
 * written by one thread at a time. Task state changes under the service lock, and stopWhenIdle
 * ends the started state once no task has a worker.
 */
package com.meldatra.manager.font.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.meldatra.manager.font.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the app's downloads, each over HTTP on a thread of its own; entries are matched by url. A
 * download that was paused goes on from the bytes its file has, with a Range request. Each change
 * of an entry is told to its callbacks, shown in its notification when one was asked for, and
 * broadcast with the entry under "extra_entry" when an action was set. The service keeps itself
 * started while a download runs, so it goes on after its clients unbind.
 */
public class DownloadService extends Service {
    private static final String CHANNEL = "downloads";

    /**
     * BIND_AUTO_CREATE creates the service on the first bind.
     */
    public static void bindService(Context context, ServiceConnection connection) {
        context.bindService(new Intent(context, DownloadService.class), connection,
                Context.BIND_AUTO_CREATE);
    }

    public static void unbindService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    /** All the service knows of one url; entry is null while it holds no download of it. */
    private static class Task {
        /**
         * Copy-on-write, so changed can iterate while other threads add or remove callbacks, and
         * can remove a failed callback inside its own loop.
         */
        final CopyOnWriteArrayList<DownloadCallback> callbacks =
                new CopyOnWriteArrayList<DownloadCallback>();
        DownloadEntry entry;
        /** The thread whose reports count; null while nothing runs. */
        volatile Worker worker;
        /**
         * The latest Worker ever started, kept after pause and remove so that the next Worker can
         * join it.
         */
        Worker last;
        /**
         * Set by setNotification and setBroadcastAction, then read by changed for every later
         * change.
         */
        boolean notify;
        String title;
        PendingIntent intent;
        String action;
    }

    /**
     * Keyed by url and never pruned, so a url's callbacks and settings outlive its download.
     */
    private final Map<String, Task> tasks = new HashMap<String, Task>();
    /**
     * Starts at 0, so the first id handed out is 1.
     */
    private int lastId = 0;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API level 26 on, notifications need this channel to exist first; low importance
        // keeps the updates from making sound.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Synchronized on the service, the same lock the binder methods and report use, so there is
     * always exactly one Task per url.
     */
    private synchronized Task task(DownloadEntry entry) {
        Task task = tasks.get(entry.url);
        if (task == null) {
            task = new Task();
            tasks.put(entry.url, task);
        }
        return task;
    }

    private final IDownloadService.Stub binder = new IDownloadService.Stub() {

        @Override
        public DownloadEntry registerCallback(DownloadEntry entry, DownloadCallback callback) {
            Task task = task(entry);
            task.callbacks.addIfAbsent(callback);
            // Null when the service holds no download of this url, so the caller can tell a fresh
            // font apart from one the service already tracks.
            return task.entry;
        }

        @Override
        public void unregisterCallback(DownloadEntry entry, DownloadCallback callback) {
            task(entry).callbacks.remove(callback);
        }

        // Returns the id of the held entry; calling start again while a worker runs adds the
        // callback and starts no second thread.
        @Override
        public int start(DownloadEntry entry, DownloadCallback callback) {
            Task task = task(entry);
            Worker worker;
            synchronized (DownloadService.this) {
                task.callbacks.addIfAbsent(callback);
                // The first entry for a url is kept; later start calls for the same url use that
                // entry and get its id.
                if (task.entry == null) {
                    task.entry = entry;
                    entry.id = ++lastId;
                }
                if (task.worker != null) {
                    return task.entry.id;
                }
                // Passing task.last lets the new thread wait for the previous one, for example one
                // that was paused while blocked in a read.
                worker = task.worker = task.last = new Worker(task, task.last);
                task.entry.status = 1;
            }
            // Starting itself keeps the service alive after every client unbinds; stopWhenIdle
            // undoes this.
            startService(new Intent(DownloadService.this, DownloadService.class));
            // Reports waiting (1) before the thread starts, so clients see 1 before the worker's
            // 2.
            changed(task);
            worker.start();
            return task.entry.id;
        }

        @Override
        public void pause(DownloadEntry entry) {
            Task task = task(entry);
            synchronized (DownloadService.this) {
                if (task.worker == null) {
                    return;
                }
                // Clearing worker is the whole stop signal: the thread exits at its next loop
                // check, and report rejects its later statuses.
                task.worker = null;
                // Paused (5) is set here, because the stopped worker can no longer report.
                task.entry.status = 5;
            }
            changed(task);
            stopWhenIdle();
        }

        @Override
        public int remove(DownloadEntry entry) {
            Task task = task(entry);
            synchronized (DownloadService.this) {
                if (task.entry != null) {
                    // The notification is cancelled by entry id before the entry is forgotten.
                    notificationManager.cancel(task.entry.id);
                }
                task.worker = null;
                task.entry = null;
            }
            // Deletes the file named by the caller's entry, even when the service held no download
            // for it.
            new File(entry.destPath).delete();
            stopWhenIdle();
            // -1 matches the id of an entry the service does not hold.
            return -1;
        }

        @Override
        public void setNotification(DownloadEntry entry, boolean show, String title,
                PendingIntent intent) {
            Task task = task(entry);
            task.notify = show;
            task.title = title;
            task.intent = intent;
        }

        @Override
        public void setBroadcastAction(DownloadEntry entry, String action) {
            task(entry).action = action;
        }
    };

    /**
     * stopSelf ends only the started state; bound clients keep the service running until they
     * unbind.
     */
    private synchronized void stopWhenIdle() {
        for (Task task : tasks.values()) {
            if (task.worker != null) {
                return;
            }
        }
        stopSelf();
    }

    /** Sets the status when worker still runs the task and tells of it; returns whether it did. */
    private boolean report(Task task, Worker worker, int status) {
        // Done (4) and failed (6) end the task; any other status leaves the worker running.
        boolean ended = status == 4 || status == 6;
        synchronized (this) {
            // A paused, removed or replaced worker fails this check, so its late reports never
            // overwrite the status set by pause or by the newer worker.
            if (task.worker != worker) {
                return false;
            }
            task.entry.status = status;
            if (ended) {
                task.worker = null;
            }
        }
        // Called outside the lock; the callbacks are binder calls.
        changed(task);
        if (ended) {
            stopWhenIdle();
        }
        return true;
    }

    private void changed(Task task) {
        DownloadEntry entry = task.entry;
        // A removed task has no entry, so nothing is reported for it.
        if (entry == null) {
            return;
        }
        for (DownloadCallback callback : task.callbacks) {
            try {
                // Example: status 3 at 100,000 of 300,000 bytes calls onProgressUpdated with 33.
                if (entry.status == 4) {
                    callback.onEntryFinished(entry);
                } else if (entry.status == 3) {
                    callback.onProgressUpdated(entry, entry.getProgress());
                } else {
                    callback.onEntryUpdated(entry);
                }
            } catch (RemoteException e) {
                // A callback whose call fails is dropped, so later changes skip it.
                task.callbacks.remove(callback);
            }
        }
        if (task.notify) {
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
            // Using entry.id as the notification id gives one notification per download, so two
            // fonts show two notifications.
            notificationManager.notify(entry.id, builder
                    .setSmallIcon(entry.status == 4 ? android.R.drawable.stat_sys_download_done
                            : android.R.drawable.stat_sys_download)
                    .setContentTitle(task.title)
                    .setContentText(entry.status == 3 ? entry.getProgress() + "%"
                            : entry.getStatusText(this))
                    .setProgress(100, entry.getProgress(), false)
                    .setContentIntent(task.intent)
                    .build());
        }
        if (task.action != null) {
            // The entry goes into the broadcast as a Parcelable extra.
            sendBroadcast(new Intent(task.action).putExtra("extra_entry", entry));
        }
    }

    /** Downloads a task's entry; it stops at its next read once it is no longer task.worker. */
    private class Worker extends Thread {
        private final Task task;
        private final Thread previous;

        Worker(Task task, Thread previous) {
            this.task = task;
            this.previous = previous;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                // A paused thread may still be writing the file.
                if (previous != null) {
                    previous.join();
                }
                // Read after the join, so a remove during the wait leaves null here; the exception
                // that follows ends in report(6), which then returns false, so the thread stops
                // silently.
                DownloadEntry entry = task.entry;
                File file = new File(entry.destPath);
                // Connecting (2); false means the thread was paused or replaced while it waited.
                if (!report(task, this, 2)) {
                    return;
                }
                connection = (HttpURLConnection) new URL(entry.url).openConnection();
                // The bytes already on disk decide where to resume; a missing or empty file gives
                // 0 and a plain request.
                long done = file.length();
                if (done > 0) {
                    // Example: 120,000 bytes on disk sends "bytes=120000-".
                    connection.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                // A 200 answer means the whole file is coming even after a range request, so
                // counting restarts at 0 and the file is overwritten rather than appended.
                if (code == HttpURLConnection.HTTP_OK) {
                    done = 0;
                }
                entry.downloadedSize = done;
                if (connection.getContentLengthLong() > 0) {
                    // The length of a 206 covers only the rest: 120,000 bytes on disk plus 180,000
                    // sent gives 300,000. Without a length, the entry keeps its totalSize.
                    entry.totalSize = done + connection.getContentLengthLong();
                }
                if (!report(task, this, 3)) {
                    return;
                }
                // The stream appends only when resuming from part of the file.
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, done > 0)) {
                    byte[] buffer = new byte[8192];
                    int progress = entry.getProgress();
                    int n;
                    // The worker check comes before each read, so a pause during a blocked read
                    // still writes what that read returns and then stops.
                    while (task.worker == this && (n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        entry.downloadedSize += n;
                        // Reports only when the whole percent changes, which caps progress
                        // callbacks at about a hundred per download.
                        if (entry.getProgress() != progress) {
                            progress = entry.getProgress();
                            report(task, this, 3);
                        }
                    }
                }
                // Also reached when a pause ends the loop; report then returns false, so the
                // paused status stays.
                report(task, this, 4);
            } catch (Exception e) {
                // Failed (6), ignored in the same way when this worker is no longer current.
                report(task, this, 6);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
