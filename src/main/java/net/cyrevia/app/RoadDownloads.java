/*
 * Keeps a per-account library of spoken audio downloads. Each item's JSON record sits in a
 * SharedPreferences file, keyed by the SHA-256 hex of its id, and its bytes sit in a no-backup
 * directory as a ".part" file that becomes an ".audio" file on finish. Requests enter through
 * enqueue as "queued" and book one persisted JobScheduler job limited to unmetered networks. A
 * queued entry then goes through validator and finish to "ready", or through retry to "failed",
 * and valid guards each of these steps. Every record change is serialized on one static lock, and
 * library changes call a single static observer.
 */
package net.cyrevia.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoadDownloads {
    /**
     * Package-visible; schedule looks for a pending job with this id and returns early if one
     * exists, so only one download job is booked at a time.
     */
    static final int JOB_ID = 4817;
    /**
     * Limits records per account; enqueue refuses only new ids at this count, so requeuing an
     * existing record still passes.
     */
    private static final int MAX_ITEMS = 200;
    /**
     * Static so that every instance in the process serializes on it, since they all share the same
     * preferences file.
     */
    private static final Object LOCK = new Object();
    /**
     * Static and volatile, so an observer set through any instance is seen by all instances and on
     * every thread.
     */
    private static volatile Runnable libraryChanged;
    private final Context context;
    private final SharedPreferences records;
    private final File directory;

    RoadDownloads(Context context) {
        this.context = context.getApplicationContext();
        records = context.getSharedPreferences("road-downloads", Context.MODE_PRIVATE);
        // The platform excludes the no-backup directory from backups, so downloaded audio is not
        // copied off the device.
        directory = new File(context.getNoBackupFilesDir(), "spoken-audio");
    }

    /**
     * "owner" is the account whose files are on disk and "account" is the signed-in one. With
     * owner "a", signing in "b" removes a's entries and makes "b" the owner. Signing out with ""
     * and stopAudio false removes nothing and keeps owner "a", so "a" signing back in finds its
     * library. With stopAudio set, everything is removed and the owner becomes the given account.
     */
    void setAccount(String account, boolean stopAudio) {
        synchronized (LOCK) {
            String owner = records.getString("owner", "");
            if (stopAudio || (!owner.isEmpty() && !account.isEmpty() && !owner.equals(account))) {
                for (Entry entry : entries(owner)) remove(entry);
            }
            SharedPreferences.Editor edit = records.edit().putString("account", account);
            if (!account.isEmpty() || stopAudio) edit.putString("owner", account);
            // commit rather than apply, so the new account is already stored when next() reads it
            // on the following line.
            edit.commit();
            // Books the download job again if the new account still has queued work.
            if (!account.isEmpty() && next() != null) schedule();
        }
    }

    String account() {
        return records.getString("account", "");
    }

    boolean autoRemove() {
        return records.getBoolean("auto-remove", false);
    }

    void observeLibrary(Runnable change) {
        libraryChanged = change;
    }

    private void notifyLibrary() {
        // Copies the field into a local so that a concurrent observeLibrary call cannot change it
        // between the null check and the run.
        Runnable change = libraryChanged;
        if (change != null) change.run();
    }

    void setAutoRemove(boolean enabled) {
        synchronized (LOCK) {
            records.edit().putBoolean("auto-remove", enabled).apply();
        }
    }

    /**
     * Only ready entries are updated. A completed playback that the player has moved past deletes
     * the download when auto-remove is on.
     */
    void checkpoint(String id, long durationMs, boolean completed, boolean advanced) {
        synchronized (LOCK) {
            Entry entry = find(id);
            if (entry == null || !entry.status().equals("ready")) return;
            if (completed && advanced && autoRemove()) {
                remove(entry);
                return;
            }
            // Skips the write when nothing would change: the completed flag is the same and either
            // no duration was passed or the stored one matches.
            if (entry.completed() == completed && (durationMs <= 0 || entry.durationMs() == durationMs)) return;
            try {
                entry.data.put("completed", completed);
                if (durationMs > 0) entry.data.put("durationMs", durationMs);
                if (write(entry)) notifyLibrary();
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /**
     * Uses the current account's entries in creation order and keeps only ready ones whose audio
     * file exists and is non-empty.
     */
    List<Entry> ready() {
        List<Entry> items = new ArrayList<>();
        for (Entry entry : entries(account()))
            if (entry.status().equals("ready") && entry.file().isFile() && entry.file().length() > 0) items.add(entry);
        return items;
    }

    /**
     * Returns the unfinished entry with a saved position whose progress timestamp is the newest,
     * or null. Entries with a position of 0, or with a timestamp of 0, never win.
     */
    Entry latest(List<Entry> ready) {
        Entry newest = null;
        long newestAt = 0;
        for (Entry entry : ready) {
            if (entry.completed()) continue;
            long position = position(entry.item);
            if (position <= 0) continue;
            long updatedAt = positionUpdatedAt(entry.item);
            if (updatedAt > newestAt) {
                newest = entry;
                newestAt = updatedAt;
            }
        }
        return newest;
    }

    /**
     * Sorts the caller's list in place by order. The result begins with current, then adds
     * unfinished entries of the same kind and page whose order is not below current's. Example:
     * current order 100 and candidates with orders 90, 100 and 120 give current, then the other
     * 100, then 120. A current item with a null page gets a queue holding only itself.
     */
    List<AudioRequest> queue(Entry current, List<Entry> candidates) {
        Collections.sort(candidates, (first, second) -> Long.compare(first.order(), second.order()));
        List<AudioRequest> queue = new ArrayList<>();
        queue.add(current.item);
        long start = current.order();
        for (Entry entry : candidates) {
            if (entry.completed() || entry.item.id.equals(current.item.id) || entry.order() < start) continue;
            if (!current.item.kind.equals(entry.item.kind)) continue;
            if (current.item.page == null || !current.item.page.equals(entry.item.page)) continue;
            queue.add(entry.item);
        }
        return queue;
    }

    boolean enqueue(AudioRequest item, JSONObject original) {
        synchronized (LOCK) {
            // Refuses items for which isFm is true, items with no account, and items for an
            // account other than the signed-in one.
            if (item.isFm() || item.account.isEmpty() || !item.account.equals(account())) return false;
            if (item.media.localConfiguration.mimeType != null) return false;
            Entry current = find(item.id);
            // An item that is already downloaded, or already queued with a job booked, counts as
            // success without a new record.
            if (current != null && current.status().equals("ready") && current.file().isFile()) return true;
            if (current != null && current.status().equals("queued")) return schedule();
            // The cap applies only to ids with no existing record.
            if (current == null && entries(item.account).size() >= MAX_ITEMS) return false;
            if (!directory.isDirectory() && !directory.mkdirs()) return false;
            try {
                // Round-trips through a string so that removing keys leaves the caller's object
                // untouched.
                JSONObject stored = new JSONObject(original.toString());
                stored.remove("artwork");
                stored.remove("type");
                stored.remove("requestId");
                stored.remove("expiresAt");
                Entry entry = new Entry(key(item.id), stored);
                entry.data.put("status", "queued").put("attempts", 0)
                        .put("created", current == null ? System.currentTimeMillis() : current.created());
                // Carries the validator of the previous record into the new one.
                if (current != null && current.data.has("validator"))
                    entry.data.put("validator", current.data.getString("validator"));
                if (!write(entry)) return false;
                if (schedule()) return true;
                // Marks the record failed rather than leaving it queued with no job booked. If
                // saving that status throws, the catch below still returns false.
                changeStatus(entry, "failed");
                return false;
            } catch (JSONException | IOException error) {
                return false;
            }
        }
    }

    /**
     * Returns true when a job with JOB_ID is already pending. Otherwise it books a persisted job
     * with a 15 s exponential backoff. On API 28 and above the job needs Wi-Fi that is unmetered
     * and has internet; older versions only ask for an unmetered network.
     */
    private boolean schedule() {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs())
            if (job.getId() == JOB_ID) return true;
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                new ComponentName(context, RoadDownloadJob.class))
                .setPersisted(true)
                .setBackoffCriteria(15_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) builder.setRequiredNetwork(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build());
        else builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
        return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS;
    }

    private Entry find(String id) {
        return read(key(id));
    }

    /**
     * The first queued entry in creation order is the oldest one, so downloads run first-in,
     * first-out.
     */
    Entry next() {
        synchronized (LOCK) {
            for (Entry entry : entries(account()))
                if (entry.status().equals("queued")) return entry;
            return null;
        }
    }

    /**
     * Scans every preference key except the three settings keys. read skips records that fail to
     * parse, and an empty account gives an empty list.
     */
    List<Entry> entries(String account) {
        synchronized (LOCK) {
            List<Entry> result = new ArrayList<>();
            if (account.isEmpty()) return result;
            for (String key : records.getAll().keySet()) {
                if (key.equals("account") || key.equals("owner") || key.equals("auto-remove")) continue;
                Entry entry = read(key);
                if (entry != null && entry.item.account.equals(account)) result.add(entry);
            }
            Collections.sort(result, (first, second) -> Long.compare(first.created(), second.created()));
            return result;
        }
    }

    JSONArray status() {
        JSONArray status = new JSONArray();
        for (Entry entry : entries(account())) {
            try {
                status.put(new JSONObject().put("id", entry.item.id).put("status", entry.status())
                        .put("durationMs", entry.durationMs()).put("completed", entry.completed()));
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
        return status;
    }

    /**
     * Reads saved progress from a separate preferences file keyed "kind:id", and 0 when there is
     * none.
     */
    long position(AudioRequest item) {
        return context.getSharedPreferences("native-audio-progress", Context.MODE_PRIVATE)
                .getLong(item.kind + ":" + item.id, 0);
    }

    long positionUpdatedAt(AudioRequest item) {
        return context.getSharedPreferences("native-audio-progress", Context.MODE_PRIVATE)
                .getLong(item.kind + ":" + item.id + ":at", 0);
    }

    /**
     * Returns null unless the record belongs to the signed-in account, is ready, and has a
     * non-empty file.
     */
    Uri localUri(String id) {
        synchronized (LOCK) {
            Entry entry = find(id);
            if (entry == null || !entry.item.account.equals(account()) || !entry.status().equals("ready")) return null;
            File file = entry.file();
            return file.isFile() && file.length() > 0 ? Uri.fromFile(file) : null;
        }
    }

    void remove(String id) {
        synchronized (LOCK) {
            Entry entry = find(id);
            if (entry == null || !entry.item.account.equals(account())) return;
            remove(entry);
        }
    }

    /**
     * Commits the record removal before deleting the files. Both files are deleted because either
     * may exist, depending on how far the download got. The observer runs while the caller still
     * holds LOCK.
     */
    private void remove(Entry entry) {
        records.edit().remove(entry.key).commit();
        entry.partial().delete();
        entry.file().delete();
        notifyLibrary();
    }

    /**
     * A record that was removed, re-created with a new creation time, moved out of "queued", or
     * left behind by an account switch fails here, so work on it stops.
     */
    boolean valid(Entry expected) {
        synchronized (LOCK) {
            Entry current = read(expected.key);
            return current != null && current.created() == expected.created()
                    && current.status().equals("queued") && account().equals(expected.item.account);
        }
    }

    void validator(Entry entry, String validator) throws IOException {
        synchronized (LOCK) {
            if (!valid(entry)) throw new IOException("Download canceled");
            try {
                entry.data.put("validator", validator);
            } catch (JSONException error) {
                throw new IOException(error);
            }
            if (!write(entry)) throw new IOException("Could not save download metadata");
        }
    }

    /**
     * The duration goes into the in-memory record first, so that the ready status saved below
     * carries it.
     */
    void finish(Entry entry, long durationMs) throws IOException {
        synchronized (LOCK) {
            if (durationMs > 0) try {
                entry.data.put("durationMs", durationMs);
            } catch (JSONException error) {
                throw new IOException(error);
            }
            // Checks valid before renaming, so a download that was cancelled meanwhile is never
            // turned into a ready file.
            if (!valid(entry) || !entry.partial().renameTo(entry.file()))
                throw new IOException("Could not save download");
            String token = entry.data.optString("token");
            String validator = entry.data.optString("validator");
            entry.data.remove("token");
            entry.data.remove("validator");
            try {
                changeStatus(entry, "ready");
                notifyLibrary();
            } catch (IOException error) {
                // Roll back to the queued state so the download can be retried.
                entry.file().renameTo(entry.partial());
                try {
                    entry.data.put("status", "queued").put("token", token).put("validator", validator);
                } catch (JSONException cause) {
                    error.addSuppressed(cause);
                }
                throw error;
            }
        }
    }

    long readDuration(Entry entry) {
        // Uses the stored duration if one exists; otherwise reads the container metadata of the
        // ".part" file.
        if (entry.durationMs() > 0) return entry.durationMs();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(entry.partial().getAbsolutePath());
            String found = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return found == null ? 0 : Long.parseLong(found);
        } catch (RuntimeException error) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Returns true when the download should be tried again. Stored attempts 3 becomes 4, which is
     * saved, and the method returns true. Stored attempts 4 becomes 5, so the record is marked
     * failed and the method returns false, as it does for any permanent failure or an entry that
     * is no longer valid.
     */
    boolean retry(Entry entry, boolean permanent) {
        synchronized (LOCK) {
            if (!valid(entry)) return false;
            try {
                int attempts = entry.data.optInt("attempts") + 1;
                if (permanent || attempts >= 5) {
                    entry.data.remove("token");
                    changeStatus(entry, "failed");
                    return false;
                }
                entry.data.put("attempts", attempts);
                write(entry);
                return true;
            } catch (JSONException | IOException error) {
                return true;
            }
        }
    }

    /**
     * Changes the in-memory data before committing, so on failure the object already holds the new
     * status even though the stored record does not.
     */
    private void changeStatus(Entry entry, String status) throws IOException {
        try {
            entry.data.put("status", status);
        } catch (JSONException error) {
            throw new IOException(error);
        }
        if (!write(entry)) throw new IOException("Could not save download status");
    }

    private Entry read(String key) {
        String json = records.getString(key, null);
        if (json == null) return null;
        try {
            Entry entry = new Entry(key, new JSONObject(json));
            // A record whose item fails to parse is treated as missing everywhere that calls read.
            return entry.item == null ? null : entry;
        } catch (JSONException error) {
            return null;
        }
    }

    private boolean write(Entry entry) {
        // commit is synchronous and returns false if the write did not reach storage.
        return records.edit().putString(entry.key, entry.data.toString()).commit();
    }

    // Lowercase hex SHA-256 of the id, used as the preference key and file name.
    private static String key(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder();
            for (byte item : bytes) {
                // Writes each byte as two hex digits, high nibble first. Masking with 0xff stops
                // sign extension, so byte -1 becomes 0xff and is written "ff".
                key.append(Character.forDigit((item & 0xff) >> 4, 16));
                key.append(Character.forDigit(item & 0xf, 16));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Inner class, so its files resolve against the outer instance's directory. Callers change
     * data in place and then save it with write.
     */
    final class Entry {
        final String key;
        final JSONObject data;
        final AudioRequest item;

        Entry(String key, JSONObject data) {
            this.key = key;
            this.data = data;
            item = AudioRequest.parseItem(data, "local", true);
        }

        String status() {
            return data.optString("status");
        }

        long created() {
            return data.optLong("created");
        }

        long order() {
            // Falls back to the creation time when the record has no "order" key.
            return data.optLong("order", created());
        }

        // Clamped to at most ten days.
        long durationMs() {
            // Negative stored values read as 0.
            return Math.max(0, Math.min(864_000_000L, data.optLong("durationMs")));
        }

        boolean completed() {
            return data.optBoolean("completed");
        }

        File partial() {
            // The download writes here and finish renames the file to the ".audio" name from the
            // same key.
            return new File(directory, key + ".part");
        }

        File file() {
            return new File(directory, key + ".audio");
        }
    }
}
