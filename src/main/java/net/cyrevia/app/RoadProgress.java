/*
 * Buffers playback progress samples per account in SharedPreferences and books a network job to
 * upload them once a ticket is configured. remember keeps only the latest sample per media id and
 * triggers scheduling. batch collects up to fifty samples along with the account's unexpired
 * ticket. acknowledge deletes only samples unchanged since they were batched and raises a revision
 * counter. revoke drops the ticket a batch carried, and forget wipes everything and cancels the
 * job.
 */
package net.cyrevia.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RoadProgress {
    private static final int JOB_ID = 5282;
    private static final long MAX_MEDIA_MS = 604_800_000L;
    private static final Object LOCK = new Object();
    private final Context context;
    private final SharedPreferences store;

    RoadProgress(Context context) {
        this.context = context;
        store = context.getSharedPreferences("road-progress", Context.MODE_PRIVATE);
    }

    void configure(String account, String ticket, long expiresAt) {
        // Ignores a ticket that is not three dot-joined parts (64 hex digits, 10 decimal digits,
        // 64 hex digits) or whose expiry has already passed.
        if (!ticket.matches("[a-f0-9]{64}\\.\\d{10}\\.[a-f0-9]{64}") || expiresAt <= System.currentTimeMillis()) return;
        synchronized (LOCK) {
            store.edit().putString("ticket:" + account, ticket).putLong("expires:" + account, expiresAt).apply();
            schedule(account);
        }
    }

    void remember(String account, String mediaId, long positionMs, long durationMs, boolean completed, long capturedAt) {
        // Empty ids and ids longer than 160 characters are silently dropped.
        if (mediaId.isEmpty() || mediaId.length() > 160) return;
        synchronized (LOCK) {
            try {
                // Times are stored as seconds clamped to zero through seven days, e.g. 90,500 ms
                // is stored as 90.5.
                JSONObject sample = new JSONObject().put("mediaId", mediaId)
                        .put("position", seconds(positionMs)).put("duration", seconds(durationMs))
                        .put("completed", completed).put("at", capturedAt);
                // The key is per account and media id, so a newer sample replaces the one not yet
                // uploaded.
                store.edit().putString(prefix(account) + mediaId, sample.toString()).apply();
                schedule(account);
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    Batch batch(String account) {
        synchronized (LOCK) {
            String ticket = store.getString("ticket:" + account, "");
            // Returns no batch while the ticket is missing or expired, and none when no samples
            // are stored.
            if (ticket.isEmpty() || store.getLong("expires:" + account, 0) <= System.currentTimeMillis()) return null;
            JSONArray records = new JSONArray();
            String prefix = prefix(account);
            for (Map.Entry<String, ?> item : store.getAll().entrySet()) {
                if (!item.getKey().startsWith(prefix) || !(item.getValue() instanceof String sample)) continue;
                try {
                    records.put(new JSONObject(sample));
                } catch (JSONException ignored) {
                    continue;
                }
                // Caps a batch at fifty records.
                if (records.length() == 50) break;
            }
            return records.length() == 0 ? null : new Batch(account, ticket, records);
        }
    }

    void acknowledge(Batch batch) {
        synchronized (LOCK) {
            SharedPreferences.Editor edit = store.edit();
            for (int index = 0; index < batch.records().length(); index++) {
                JSONObject record = batch.records().optJSONObject(index);
                String key = prefix(batch.account()) + record.optString("mediaId");
                // Deletes a sample only when the stored string still equals the batched one, so a
                // sample updated after batching stays for the next upload.
                if (record.toString().equals(store.getString(key, null))) edit.remove(key);
            }
            // The revision goes up on every acknowledge, even when no sample was removed.
            edit.putLong("revision:" + batch.account(), revision(batch.account()) + 1).apply();
        }
    }

    long revision(String account) {
        return store.getLong("revision:" + account, 0);
    }

    void revoke(Batch batch) {
        synchronized (LOCK) {
            String key = "ticket:" + batch.account();
            // Removes the ticket only if it is still the one the batch used, so a newer ticket
            // saved by configure survives.
            if (batch.ticket().equals(store.getString(key, ""))) store.edit().remove(key).apply();
        }
    }

    void forget() {
        synchronized (LOCK) {
            // Clears the tickets, samples and revisions of every account, not just one.
            store.edit().clear().apply();
            context.getSystemService(JobScheduler.class).cancel(JOB_ID);
        }
    }

    void schedule(String account) {
        // Books nothing without an unexpired ticket, while a job is already pending, or when the
        // account has no samples.
        if (store.getLong("expires:" + account, 0) <= System.currentTimeMillis() || !store.contains("ticket:" + account)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) if (job.getId() == JOB_ID) return;
        boolean hasRecords = false;
        for (String key : store.getAll().keySet()) if (key.startsWith(prefix(account))) {
            hasRecords = true;
            break;
        }
        if (!hasRecords) return;
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, RoadProgressJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(15_000).setPersisted(true).build());
    }

    private static String prefix(String account) {
        return "sample:" + account + ":";
    }

    private static double seconds(long milliseconds) {
        // Clamps before converting: -5 ms gives 0, and 700,000,000 ms gives 604,800 s.
        return Math.max(0, Math.min(MAX_MEDIA_MS, milliseconds)) / 1_000d;
    }

    record Batch(String account, String ticket, JSONArray records) {
    }
}
