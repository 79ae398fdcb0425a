/*
 * Plays a scheduled radio broadcast on an ExoPlayer by polling a status URL for the current and
 * next entries and keeping the player's playlist and position in step with the server clock. start
 * sets the station and status URL, then refresh fetches JSON with OkHttp off the main thread and
 * posts the parsed Schedule back to the player's looper through receive. receive stores the
 * schedule, calls followSchedule to seek, trim and preload, and times the next poll.
 * followSchedule also posts handoff for the moment the next entry begins. Player callbacks pause
 * polling when playback stops, retry or fail on errors, and fail reports a code to the
 * ErrorListener.
 */
package net.cyrevia.app;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class FmPlayback implements Player.Listener {
    /**
     * If the player position differs from the server offset by more than 7 s, followSchedule
     * seeks.
     */
    private static final long DRIFT_MS = 7_000;
    /**
     * The first two errors since the last successful play each schedule a retry; the third leads
     * to the failure check.
     */
    private static final int MAX_PLAYBACK_ERRORS = 3;
    private static final long RETRY_MS = 4_000;
    private static final long REFRESH_MS = 12_000;

    interface ErrorListener { void onError(String code); }

    private final ExoPlayer player;
    private final ErrorListener errors;
    private final Handler handler;
    /**
     * Redirects are not followed, so a 3xx answer is not successful and goes down the failure
     * path.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .followRedirects(false).callTimeout(7, TimeUnit.SECONDS).build();
    private final Runnable refresh = this::refresh;
    private final Runnable handoff = this::handoff;
    private Uri statusUrl;
    private MediaItem station;
    /**
     * The in-flight status request. While it is non-null no new refresh starts, and receive
     * compares against it so stale answers are dropped.
     */
    private Call loading;
    private Schedule schedule;
    private int playbackErrors;

    FmPlayback(ExoPlayer player, ErrorListener errors) {
        this.player = player;
        this.errors = errors;
        // Runs posted work on the player's application looper, the same thread as the
        // Player.Listener callbacks, so fields are only touched from one thread.
        handler = new Handler(player.getApplicationLooper());
        player.addListener(this);
    }

    void start(Uri statusUrl, MediaItem station) {
        // Cancels the previous station's pending refresh, handoff and in-flight call before the
        // new fields are set.
        stop();
        player.clearMediaItems();
        this.statusUrl = statusUrl;
        this.station = station;
        // play comes before refresh because refresh only fetches while active(), which requires
        // playWhenReady.
        player.play();
        refresh();
    }

    void stop() {
        // Leaves the player's items and play state alone; only fail clears them.
        station = null;
        statusUrl = null;
        schedule = null;
        playbackErrors = 0;
        cancelUpdates();
    }

    void release() {
        stop();
        player.removeListener(this);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (station == null) return;
        // Pausing cancels polling and any in-flight fetch, so the schedule may be stale when play
        // resumes.
        if (!playWhenReady) { cancelUpdates(); return; }
        // With nothing known on air, the old items are cleared so stale audio doesn't play.
        // Otherwise a seek to the live offset is forced, because the broadcast moved on during the
        // pause.
        if (schedule == null || schedule.onAir() == null) player.clearMediaItems();
        else followSchedule(true);
        refresh();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) playbackErrors = 0;
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (!active()) return;
        // For example, the first and second errors retry after 4 s, and the third posts the
        // failure check.
        if (++playbackErrors < MAX_PLAYBACK_ERRORS) {
            // Removing first keeps at most one pending refresh.
            handler.removeCallbacks(refresh);
            handler.postDelayed(refresh, RETRY_MS);
            return;
        }
        // Report the failure only if the same error still stands once pending work has run.
        handler.post(() -> { if (active() && player.getPlayerError() == error) fail("fm_unavailable"); });
    }

    private void cancelUpdates() {
        handler.removeCallbacks(refresh);
        handler.removeCallbacks(handoff);
        if (loading != null) loading.cancel();
        loading = null;
    }

    private boolean active() { return station != null && player.getPlayWhenReady(); }

    private void refresh() {
        // Keeps at most one request in flight.
        if (!active() || loading != null) return;
        handler.removeCallbacks(refresh);
        // Request time, used to estimate when the server stamped serverTime.
        final long sent = SystemClock.elapsedRealtime();
        loading = http.newCall(new Request.Builder().url(statusUrl.toString()).build());
        loading.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException exception) {
                // OkHttp calls back on its own thread, so results are handed to the player thread.
                handler.post(() -> receive(call, null));
            }

            @Override public void onResponse(Call call, Response response) {
                try (response) {
                    if (!response.isSuccessful() || response.body() == null) throw new IOException();
                    var value = new Schedule(new JSONObject(response.body().string()),
                            sent + (SystemClock.elapsedRealtime() - sent) / 2);
                    handler.post(() -> receive(call, value));
                } catch (IOException | JSONException error) {
                    // JSON errors and preview payloads end up in the same null-value path as
                    // network failures.
                    onFailure(call, new IOException(error));
                }
            }
        });
    }

    private void receive(Call call, Schedule value) {
        // Drops the answer to a call that was cancelled or replaced.
        if (loading != call) return;
        loading = null;
        if (!active()) return;
        if (value == null) {
            // A failed fetch is retried while the old schedule still has an entry on air;
            // otherwise playback fails.
            if (schedule != null && schedule.onAir() != null) handler.postDelayed(refresh, RETRY_MS);
            else fail("fm_unavailable");
            return;
        }
        // A successful answer without a current entry means the station is off air.
        if (value.current == null) {
            fail("fm_off_air");
            return;
        }
        schedule = value;
        followSchedule(false);
        long waitMs = value.current.endsAt - value.now();
        // Polls just after the current entry ends, clamped to 500 ms–12 s. 3,000 ms left waits
        // 3,120; 60 s left waits 12,000; 1 s past the end gives -880, so it waits 500.
        handler.postDelayed(refresh, Math.max(500, Math.min(REFRESH_MS, waitMs + 120)));
    }

    private void handoff() {
        if (!active()) return;
        followSchedule(false);
        refresh();
    }

    private void followSchedule(boolean forcePosition) {
        handler.removeCallbacks(handoff);
        var entry = schedule.onAir();
        if (entry == null) return;
        // The next entry is only preloaded while the current one is on air.
        var preloaded = entry == schedule.current ? schedule.next : null;
        long serverTime = schedule.now();
        // Clamped at 0 in case estimated server time is before the entry's start.
        long offset = Math.max(0, serverTime - entry.startsAt);
        int index = player.getCurrentMediaItemIndex();
        // If the current item isn't the on-air entry, the following item is checked, which covers
        // a preloaded next entry that is now on air.
        if (!isEntry(index, entry)) index++;

        if (isEntry(index, entry)) {
            // Seeks when moving to the next item, when forced, or on drift. Position 20,000
            // against offset 28,500 is 8,500 apart, over 7,000, so it seeks.
            if (index != player.getCurrentMediaItemIndex() || forcePosition
                    || Math.abs(player.getCurrentPosition() - offset) > DRIFT_MS) {
                player.seekTo(index, offset);
            }
            // Drops earlier items so the on-air entry sits at index 0.
            if (index > 0) player.removeMediaItems(0, index);
            if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
            // Slot 1 may hold only the preloaded entry; with no preload, any second item is
            // removed.
            if (player.getMediaItemCount() > 1 && !isEntry(1, preloaded)) player.removeMediaItem(1);
            if (preloaded != null && player.getMediaItemCount() == 1) player.addMediaItem(media(preloaded));
        } else {
            List<MediaItem> media = new ArrayList<>(2);
            media.add(media(entry));
            if (preloaded != null) media.add(media(preloaded));
            // The player holds neither entry, so the playlist is replaced and starts at the
            // offset.
            player.setMediaItems(media, 0, offset);
            player.prepare();
        }
        if (preloaded != null) {
            // At least 1 ms, so a start time already reached still posts the handoff.
            handler.postDelayed(handoff, Math.max(1, preloaded.startsAt - serverTime));
        }
    }

    /**
     * Matches on key, so the same id in a different time slot counts as a different item.
     */
    private boolean isEntry(int index, Entry value) {
        return value != null && index >= 0 && index < player.getMediaItemCount()
                && Objects.equals(player.getMediaItemAt(index).mediaId, value.key());
    }

    private MediaItem media(Entry value) {
        // Each item copies the station, is fetched from the status URL plus media/id, and is
        // clipped to the slot length. A 180,000 ms slot ends at 180,000.
        return station.buildUpon()
                .setMediaId(value.key())
                .setUri(statusUrl.buildUpon().appendPath("media").appendPath(value.id).build())
                .setMediaMetadata(station.mediaMetadata.buildUpon()
                        .setTitle(value.title).setArtist(value.artist).build())
                .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                        .setEndPositionMs(value.endsAt - value.startsAt).build())
                .build();
    }

    private void fail(String code) {
        // State is cleared before the pause, so the resulting onPlayWhenReadyChanged sees a null
        // station and returns.
        stop();
        player.pause();
        player.clearMediaItems();
        errors.onError(code);
    }

    private static final class Schedule {
        final long serverTime;
        final long midpoint;
        final Entry current;
        final Entry next;

        Schedule(JSONObject value, long midpoint) throws JSONException {
            // Payloads flagged as preview are rejected like malformed JSON.
            if (value.optBoolean("preview")) throw new JSONException("Expected public broadcast");
            this.serverTime = value.getLong("serverTime");
            this.midpoint = midpoint;
            current = Entry.read(value.optJSONObject("current"));
            var candidate = Entry.read(value.optJSONObject("next"));
            // Next is kept only if it starts exactly when current ends; a gap or overlap means no
            // preload.
            next = current == null || candidate == null || candidate.startsAt != current.endsAt
                    ? null : candidate;
        }

        /**
         * Estimates server time now. With serverTime 1,000,000, midpoint 10,200 and elapsed
         * 12,200, this gives 1,002,000.
         */
        long now() { return serverTime + SystemClock.elapsedRealtime() - midpoint; }

        /**
         * Returns current until it ends, then next until it ends, then null.
         */
        Entry onAir() {
            long value = now();
            if (current == null) return null;
            if (value < current.endsAt) return current;
            if (next != null && value < next.endsAt) return next;
            return null;
        }
    }

    private static final class Entry {
        final String id;
        final String title;
        final String artist;
        final long startsAt;
        final long endsAt;

        private Entry(JSONObject value) throws JSONException {
            id = value.getString("id");
            title = value.getString("title");
            artist = value.optString("artist", "CYREVIA FM");
            startsAt = value.getLong("startsAt");
            endsAt = value.getLong("endsAt");
            // Rejects an empty or over-160-character id, a negative start, or a slot without
            // positive length.
            if (id.isEmpty() || id.length() > 160 || startsAt < 0 || endsAt <= startsAt) {
                throw new JSONException("Invalid broadcast entry");
            }
        }

        static Entry read(JSONObject value) throws JSONException {
            return value == null ? null : new Entry(value);
        }

        /**
         * Combines id and slot times, so the same track in another slot gets a distinct media id.
         */
        String key() { return id + ":" + startsAt + ":" + endsAt; }
    }
}
