/*
 * Plays a single cinema item full screen from a JSON request passed in the launching Intent. The
 * stream URL and a progress session are resolved from the cinema API on a background executor and
 * played through ExoPlayer, using an OkHttp client held to one origin. A 15-second tick, pauses
 * and stream ends send sequenced heartbeats, and the tick also renews the session. For series,
 * episode navigation is read on a second executor and drives the season and episode pickers and a
 * 5-second auto-next countdown. An episode switch polls a new playback session before it swaps
 * sessionPath and restarts the stream. Background results are posted to the main handler, which
 * rechecks alive(), the current series or sessionPath, or the pending EpisodeChange, and drops
 * results that no longer apply.
 */
package net.cyrevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.DefaultTrackNameProvider;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class CinemaActivity extends Activity {
    private static final MediaType JSON = MediaType.get("application/json");
    /**
     * Lowercase-hex 8-4-4-4-12 pattern, used to check the request id, the progress session ids and
     * the ids of new episode playback sessions.
     */
    private static final String UUID = "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}";
    /**
     * Media id pattern: a fixed prefix, a numeric id of up to 12 digits, and an optional season of
     * 1–2 digits plus an episode from 1 to 999 with no leading zero.
     */
    private static final String MEDIA = "cinema-poiskkino-\\d{1,12}(?:-s\\d{1,2}-e[1-9]\\d{0,2})?";
    private static final String ORIGIN = "https://cinema.example";
    /**
     * Interval at which the tick runs; it is also the first delay after onResume.
     */
    private static final long REPORT_MS = 15_000;
    /**
     * Upper bound in seconds (10 × 86,400): requests with a larger position are rejected, and
     * heartbeat position and duration are clamped to it.
     */
    private static final long MAX_SECONDS = 864_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Serialises API calls: stream resolution, heartbeats, renewals, episode changes and session
     * closes. It is only shut down on destroy, so queued close calls still run.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Kept apart so slow navigation and season reads do not queue behind heartbeats; onDestroy
     * stops it with shutdownNow.
     */
    private final ExecutorService episodeReads = Executors.newSingleThreadExecutor();
    private PlayerView view;
    private TextView title;
    private ProgressBar loading;
    private View audio;
    private View episodesButton;
    private View nextButton;
    private ExoPlayer player;
    private OkHttpClient http;
    private AlertDialog error;
    private AlertDialog episodeDialog;
    private Dialog tracks;
    private Request request;
    /**
     * Base path "/api/cinema/playback/<id>" for every session call. An episode change replaces it,
     * and only its last segment is saved for recreation.
     */
    private String sessionPath;
    private String mediaId;
    /**
     * Progress session id from resolveStream. It stays null until the first stream starts, and
     * until then it blocks renewals, heartbeats and the series buttons.
     */
    private String history;
    private String fallback;
    private CinemaEpisodes series;
    private CinemaEpisodes.Navigation navigation;
    private boolean readingNavigation;
    private boolean pickerRequested;
    /**
     * Non-null while an episode switch is running. Most UI paths, player error handling and key
     * shortcuts check it and stand down.
     */
    private EpisodeChange change;
    private boolean destroyed;
    private boolean renewPending;
    /**
     * True while the original.mkv URL is playing, which means an error or unsupported audio can
     * still drop to the fallback once.
     */
    private boolean original;
    /**
     * When true, the end-of-stream countdown is suppressed. It is set when the user cancels, when
     * a change starts, or when the picker is opened at the end.
     */
    private boolean autoDeclined;
    private boolean mediaReady;
    private boolean enteringPip;
    private boolean resumed;
    private long sequence;
    /**
     * Milliseconds actually spent playing since the last heartbeat, filled in by accountElapsed.
     */
    private long elapsed;
    /**
     * Timestamp from SystemClock.elapsedRealtime when playing began, or -1 while not playing.
     */
    private long playingSince = -1;
    /**
     * Position sent in the last heartbeat; a forced report with no new play time is skipped when
     * the position is unchanged.
     */
    private long lastPosition = -1;
    /**
     * Duration in ms from the stream response, used when the player does not yet know the duration
     * (C.TIME_UNSET).
     */
    private long durationHint;
    // Periodically reports progress and keeps the playback session alive.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Sends a heartbeat only if playback time has built up since the last one.
            report(false);
            // A renewal is sent only once a progress session exists, no episode switch is running
            // and no earlier renewal is still in flight.
            if (history != null && change == null && !renewPending) {
                renewPending = true;
                // The path is captured now so that a later session swap does not redirect this
                // renewal.
                String path = sessionPath;
                network.execute(() -> {
                    try {
                        call(path + "/renew", new JSONObject());
                    } catch (IOException | JSONException ignored) {
                    } finally {
                        // The flag is cleared on the main thread in finally, so a failed renewal
                        // does not block the next tick.
                        handler.post(() -> renewPending = false);
                    }
                });
            }
            // Reschedules itself; onPause (when not in PiP) and onStop remove it.
            handler.postDelayed(this, REPORT_MS);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        request = Request.parse(getIntent().getStringExtra("request"));
        // parse returns null for a missing, oversized or invalid request, and the activity then
        // closes without building any UI.
        if (request == null) { finish(); return; }
        // Saved values win because an episode change replaces the mediaId and session chosen by
        // the original request.
        mediaId = saved == null ? request.mediaId : saved.getString("mediaId", request.mediaId);
        String id = request.id;
        sessionPath = "/api/cinema/playback/" + (saved == null ? id : saved.getString("sessionId", id));
        // Redirects are off, so a 3xx comes back as a response, which call() treats as a failure.
        // Connect times out after 10 s and reads after 35 s.
        http = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    okhttp3.Request built = chain.request();
                    Uri url = Uri.parse(built.url().toString());
                    // Every request goes through this check, including ExoPlayer media fetches,
                    // since the data source uses this client. Any other origin fails with an
                    // IOException.
                    if (!isOrigin(url)) throw new IOException("Unexpected media origin");
                    // With a ticket, only playback-session paths are allowed and the ticket goes
                    // in a header. Without one, the WebView cookie for the URL is attached if it
                    // exists.
                    if (!request.ticket.isEmpty()) {
                        if (!built.url().encodedPath().startsWith("/api/cinema/playback/")) {
                            throw new IOException("Unexpected cinema path");
                        }
                        return chain.proceed(built.newBuilder()
                                .header("X-Cyrevia-Cinema", request.ticket).build());
                    }
                    String cookie = CookieManager.getInstance().getCookie(built.url().toString());
                    if (cookie != null) {
                        built = built.newBuilder().header("Cookie", cookie).build();
                    }
                    return chain.proceed(built);
                })
                .build();
        setContentView(R.layout.cinema_player);
        view = findViewById(R.id.cinema_player);
        view.setShowSubtitleButton(true);
        loading = findViewById(R.id.cinema_loading);
        title = findViewById(R.id.cinema_title);
        String shown = request.title;
        title.setText(saved == null ? shown : saved.getString("title", shown));
        // The title bar is shown and hidden together with the player controller.
        view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility ->
                title.setVisibility(visibility));
        bindController();
        // When fromMediaId yields null, series stays null, which hides the episodes button and
        // turns off navigation loading.
        series = CinemaEpisodes.fromMediaId(mediaId);
        autoDeclined = saved != null && saved.getBoolean("autoDeclined");
        updateSeriesControls();
        immersive();
        // The resume position is in milliseconds and comes from saved state or the request.
        open(saved == null ? request.position : saved.getLong("position", request.position));
    }

    /**
     * Wires the custom controller buttons. The audio button stays hidden until onTracksChanged
     * reports supported audio.
     */
    private void bindController() {
        View controller = view.findViewById(androidx.media3.ui.R.id.exo_controller);
        controller.findViewById(R.id.cinema_exit).setOnClickListener(v -> finish());
        audio = controller.findViewById(R.id.cinema_audio);
        audio.setOnClickListener(v -> showAudioTracks());
        audio.setVisibility(View.GONE);
        episodesButton = controller.findViewById(R.id.cinema_episodes);
        nextButton = controller.findViewById(R.id.cinema_next);
        episodesButton.setOnClickListener(v -> openEpisodes());
        nextButton.setOnClickListener(v -> advance());
        View pip = controller.findViewById(R.id.cinema_pip);
        // Picture-in-picture is offered only in ticket mode, on API 26+ and when the device has
        // the feature.
        if (!request.ticket.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            pip.setVisibility(View.VISIBLE);
            pip.setOnClickListener(v -> enterPip());
        }
    }

    /**
     * Accepts the candidate only if it equals base + "/media/" + one of the allowed names, and
     * returns it as an absolute URL. For example, with base "/api/cinema/playback/x", the
     * candidate "/api/cinema/playback/x/media/master.m3u8" gives ORIGIN + candidate. Anything else
     * throws.
     */
    private String validatedMedia(String base, String candidate, String... paths)
            throws JSONException {
        for (String path : paths) {
            if ((base + "/media/" + path).equals(candidate)) return ORIGIN + candidate;
        }
        throw new JSONException("Unexpected media path");
    }

    /**
     * Resolves the stream off the main thread. On failure, showError keeps the resume position so
     * that Retry can reopen it.
     */
    private void open(long resume) {
        loading.setVisibility(View.VISIBLE);
        String path = sessionPath;
        String expectedMedia = mediaId;
        network.execute(() -> {
            try {
                Stream stream = resolveStream(path, expectedMedia);
                handler.post(() -> {
                    // The activity may have been destroyed while the request was in flight.
                    if (alive()) startStream(stream, resume);
                });
            } catch (IOException | JSONException exception) {
                handler.post(() -> showError(resume));
            }
        });
    }

    /**
     * Makes two blocking calls: the stream description, then creating the progress session. Both
     * must run on a background thread.
     */
    private Stream resolveStream(String path, String expectedMedia)
            throws IOException, JSONException {
        JSONObject mediaResponse = call(path + "/stream?native=android", null);
        JSONObject item = mediaResponse.getJSONObject("item");
        // A response for some other media id is rejected, so a session that changed server-side
        // cannot start the wrong item.
        if (!expectedMedia.equals(item.getString("id"))) {
            throw new IOException("Different media");
        }
        Stream stream = new Stream();
        stream.title = item.optString("title");
        // Seconds are turned into ms, with 0 when the field is missing: 2.5 gives 2,500.
        stream.duration = Math.round(mediaResponse.optDouble("duration", 0) * 1_000);
        stream.fallback = validatedMedia(path, mediaResponse.getString("url"),
                "media.mp4", "master.m3u8");
        // When an originalUrl is given, it is played first and the checked media.mp4/master.m3u8
        // URL is kept as the fallback. Otherwise both are the same.
        String originalPath = mediaResponse.optString("originalUrl", "");
        stream.url = originalPath.isEmpty() ? stream.fallback :
                validatedMedia(path, originalPath, "original.mkv");
        // Without a ticket, the progress session comes from the general playback endpoint; with
        // one, from this session's /history.
        JSONObject created = call(request.ticket.isEmpty() ? "/api/playback/start" : path + "/history",
                new JSONObject().put("mediaId", expectedMedia)
                        .put("origin", "manual"));
        stream.history = created.getString("sessionId");
        // The id is later sent in heartbeats, so anything that is not UUID-shaped fails the whole
        // resolution.
        if (!stream.history.matches(UUID)) throw new IOException("Invalid progress session");
        return stream;
    }

    private boolean alive() { return !destroyed && !isFinishing(); }

    /**
     * Runs on the main thread and resets the per-stream heartbeat counters, since each stream has
     * its own progress session and sequence.
     */
    private void startStream(Stream stream, long resume) {
        history = stream.history;
        sequence = 0;
        elapsed = 0;
        lastPosition = -1;
        durationHint = stream.duration;
        mediaReady = false;
        fallback = stream.fallback;
        original = !stream.url.equals(fallback);
        if (!stream.title.isEmpty()) title.setText(stream.title);
        // A reused player would keep the audio and subtitle choices made for the previous stream;
        // clearing them lets the preferred language apply again.
        if (player != null) {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .build());
        }
        prepare(stream.url, resume, true);
        updateSeriesControls();
        loadNavigation();
    }

    private void updateSeriesControls() {
        episodesButton.setVisibility(series == null ? View.GONE : View.VISIBLE);
        nextButton.setVisibility(navigation != null && navigation.next != null ? View.VISIBLE : View.GONE);
        // Both buttons are disabled during a switch and before the first progress session exists.
        episodesButton.setEnabled(change == null && history != null);
        nextButton.setEnabled(change == null && history != null);
    }

    /**
     * A single read at a time, guarded by readingNavigation. A failed read gives null navigation,
     * so the next call tries again.
     */
    private void loadNavigation() {
        if (series == null || readingNavigation || navigation != null || !alive()) return;
        readingNavigation = true;
        CinemaEpisodes expected = series;
        String path = sessionPath;
        Locale locale = Locale.getDefault();
        episodeReads.execute(() -> {
            CinemaEpisodes.Navigation value = null;
            try {
                value = new CinemaEpisodes.Navigation(call(path + "/episodes", null),
                        expected.current, locale);
            } catch (IOException | JSONException ignored) {
            }
            CinemaEpisodes.Navigation result = value;
            handler.post(() -> {
                // The result is dropped if the series or session changed meanwhile; changeEpisode
                // resets readingNavigation itself.
                if (!alive() || series != expected || !path.equals(sessionPath)) return;
                readingNavigation = false;
                navigation = result;
                updateSeriesControls();
                // If a picker is waiting, it gets the picker or a retry dialog; otherwise a
                // finished stream may start the countdown.
                if (pickerRequested) {
                    pickerRequested = false;
                    if (navigation == null) showEpisodeListError(this::openEpisodes);
                    else showPicker();
                } else {
                    scheduleNext();
                }
            });
        });
    }

    private void openEpisodes() {
        if (series == null || change != null || episodeDialog != null) return;
        // Opening the picker at the end of a stream counts as declining auto-next, so dismissing
        // the picker does not start a countdown. Opening it earlier re-enables auto-next.
        autoDeclined = player.getPlaybackState() == Player.STATE_ENDED;
        if (navigation != null) showPicker();
        else {
            pickerRequested = true;
            loadNavigation();
        }
    }

    private void showPicker() {
        if (!alive() || !resumed || change != null) return;
        // With more than one season, the season list is shown first.
        if (navigation.seasons.size() > 1) {
            showSeasons(series.current.season);
        } else {
            showEpisodes(series.current.season, navigation.episodes);
        }
    }

    private void showEpisodeListError(Runnable retry) {
        if (!alive() || !resumed || episodeDialog != null) return;
        showEpisodeDialog(new AlertDialog.Builder(this)
                .setMessage(R.string.cinema_episode_list_error)
                .setPositiveButton(R.string.cinema_retry, (dialog, which) -> handler.post(retry))
                .setNegativeButton(R.string.cinema_cancel, null));
    }

    /**
     * Tracks the dialog in episodeDialog and keeps the controller on screen while it is open
     * (timeout 0). Dismissal restores the 4.5 s timeout and immersive mode.
     */
    private void showEpisodeDialog(AlertDialog.Builder builder) {
        episodeDialog = builder.create();
        view.setControllerShowTimeoutMs(0);
        episodeDialog.setOnDismissListener(dialog -> {
            // The field is cleared only if it still points at this dialog, because a newer dialog
            // may already have replaced it.
            if (episodeDialog == dialog) episodeDialog = null;
            view.setControllerShowTimeoutMs(4_500);
            immersive();
        });
        episodeDialog.show();
    }

    private void showEpisodes(int season, List<CinemaEpisodes.Entry> episodes) {
        if (!alive() || !resumed || change != null || navigation == null) return;
        String[] labels = new String[episodes.size()];
        int current = -1;
        for (int index = 0; index < labels.length; index++) {
            CinemaEpisodes.Entry entry = episodes.get(index);
            String label = getString(R.string.cinema_episode_number, entry.episode.number);
            if (!entry.name.isEmpty()) label = getString(R.string.cinema_episode_name, label, entry.name);
            // The current episode is marked and its index is kept so the list can scroll to it;
            // unreleased entries get a label.
            if (entry.episode.matches(series.current)) {
                current = index;
                label = getString(R.string.cinema_now_watching, label);
            } else if (entry.future) {
                label = getString(R.string.cinema_unreleased, label);
            }
            labels[index] = label;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cinema_season, season))
                .setNegativeButton(R.string.cinema_cancel, null);
        if (episodes.isEmpty()) builder.setMessage(R.string.cinema_episode_list_empty);
        else {
            builder.setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, labels) {
                @Override
                public boolean areAllItemsEnabled() { return false; }

                @Override
                public boolean isEnabled(int position) {
                    CinemaEpisodes.Entry entry = episodes.get(position);
                    return !entry.future && !entry.episode.matches(series.current);
                }
            }, (dialog, which) -> changeEpisode(episodes.get(which).episode, false));
        }
        if (navigation.seasons.size() > 1) {
            builder.setNeutralButton(R.string.cinema_choose_season, (dialog, which) ->
                    handler.post(() -> showSeasons(season)));
        }
        showEpisodeDialog(builder);
        if (current >= 0) episodeDialog.getListView().setSelection(current);
    }

    /**
     * indexOf gives -1 when the current season is not in the list, which leaves nothing
     * preselected.
     */
    private void showSeasons(int current) {
        if (!alive() || !resumed || navigation == null) return;
        List<Integer> seasons = navigation.seasons;
        String[] labels = new String[seasons.size()];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = getString(R.string.cinema_season, seasons.get(index));
        }
        showEpisodeDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.cinema_choose_season)
                .setSingleChoiceItems(labels, seasons.indexOf(current), (dialog, which) -> {
                    // Dismissing before posting loadSeason lets its episodeDialog == null guard
                    // pass.
                    dialog.dismiss();
                    handler.post(() -> loadSeason(seasons.get(which)));
                })
                .setNegativeButton(R.string.cinema_cancel, null));
        episodeDialog.getListView().setSelection(seasons.indexOf(current));
    }

    private void loadSeason(int season) {
        if (!alive() || !resumed || change != null || episodeDialog != null) return;
        // The current season's episodes come from the loaded navigation, so no request is made.
        if (season == series.current.season) {
            showEpisodes(season, navigation.episodes);
            return;
        }
        CinemaEpisodes expected = series;
        Locale locale = Locale.getDefault();
        showEpisodeDialog(new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cinema_season, season))
                .setMessage(R.string.cinema_loading_episodes)
                .setNegativeButton(R.string.cinema_cancel, null));
        // Keeps a reference to the loading dialog; if it is cancelled or replaced, the fetched
        // result is ignored.
        AlertDialog loading = episodeDialog;
        episodeReads.execute(() -> {
            List<CinemaEpisodes.Entry> episodes = null;
            try {
                // Without a ticket, seasons are read from the title endpoint; with one, through
                // the playback session.
                String path = request.ticket.isEmpty() ? "/api/cinema/" + expected.titleId : sessionPath;
                episodes = CinemaEpisodes.readSeason(call(path + "/seasons/" + season, null),
                        season, locale);
            } catch (IOException | JSONException ignored) { }
            List<CinemaEpisodes.Entry> ready = episodes;
            handler.post(() -> {
                if (!alive() || !resumed || series != expected ||
                        episodeDialog != loading || !loading.isShowing()) return;
                // The next dialog is posted so the loading dialog's dismissal finishes before it
                // is shown.
                loading.dismiss();
                handler.post(() -> {
                    if (!alive() || !resumed || change != null) return;
                    if (ready == null) showEpisodeListError(() -> loadSeason(season));
                    else showEpisodes(season, ready);
                });
            });
        });
    }

    /**
     * The countdown starts only when the stream has ended, a next episode is known, nothing was
     * declined and no dialog or switch is active.
     */
    private void scheduleNext() {
        if (!alive() || !resumed || autoDeclined || change != null || error != null ||
                tracks != null || episodeDialog != null || navigation == null ||
                navigation.next == null || player.getPlaybackState() != Player.STATE_ENDED) return;
        CinemaEpisodes.Episode next = navigation.next;
        showEpisodeDialog(new AlertDialog.Builder(this)
                .setTitle(getString(R.string.cinema_episode_heading, next.season, next.number))
                .setMessage(getString(R.string.cinema_episode_countdown, 5))
                .setPositiveButton(R.string.cinema_play_now, (dialog, which) -> advance())
                .setNegativeButton(R.string.cinema_cancel, (dialog, which) -> autoDeclined = true)
                .setOnCancelListener(dialog -> autoDeclined = true));
        AlertDialog prompt = episodeDialog;
        long deadline = SystemClock.elapsedRealtime() + 5_000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ticks stop as soon as the prompt is dismissed or replaced.
                if (!alive() || !resumed || episodeDialog != prompt || !prompt.isShowing()) return;
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    prompt.dismiss();
                    advance();
                    return;
                }
                // Rounds the remaining time up to whole seconds: 3,200 ms left shows 4.
                prompt.setMessage(getString(R.string.cinema_episode_countdown,
                        (int) ((remaining + 999) / 1_000)));
                handler.postDelayed(this, 1_000);
            }
        }, 1_000);
    }

    private void advance() {
        if (navigation != null && navigation.next != null) changeEpisode(navigation.next, true);
    }

    /**
     * usePreparedNext asks the server for its prepared next episode through /next; otherwise the
     * chosen episode's JSON goes to /episode.
     */
    private void changeEpisode(CinemaEpisodes.Episode episode, boolean usePreparedNext) {
        if (!alive() || !resumed || change != null || episode.matches(series.current)) return;
        change = new EpisodeChange();
        // Auto-next stays suppressed for the old stream while the switch runs.
        autoDeclined = true;
        updateSeriesControls();
        player.pause();
        // The final heartbeat must be sent before mediaReady is cleared, or report would return
        // early.
        report(true);
        mediaReady = false;
        original = false;
        player.stop();
        view.setControllerShowTimeoutMs(0);
        view.showController();
        loading.setVisibility(View.VISIBLE);
        title.setText(R.string.cinema_episode_preparing);
        EpisodeChange operation = change;
        String path = sessionPath;
        String expectedMedia = series.mediaId(episode);
        network.execute(() -> {
            try {
                // Preparation can be slow, so this call uses the 60 s read timeout.
                JSONObject response = call(path + (usePreparedNext ? "/next" : "/episode"),
                        usePreparedNext ? new JSONObject() : episode.json(), true);
                JSONObject playback = response.optJSONObject("playback");
                if (playback != null) {
                    String episodePlaybackId = playback.getString("id");
                    if (!episodePlaybackId.matches(UUID)) {
                        throw new IOException("Invalid cinema session");
                    }
                    // The candidate is recorded as soon as it is known, so the failure path or
                    // onDestroy can close it.
                    operation.candidate = "/api/cinema/playback/" + episodePlaybackId;
                }
                // The response must confirm the requested episode as well as a playback object.
                if (!episode.matches(CinemaEpisodes.Episode.read(response.optJSONObject("episode"))) ||
                        playback == null) {
                    throw new IOException("Episode unavailable");
                }
                Stream stream = awaitEpisode(operation, playback, expectedMedia,
                        response.optString("audioLanguage"));
                // A null stream means the switch was cancelled; nothing is posted.
                if (stream == null || operation.cancelled) return;
                handler.post(() -> {
                    if (!alive() || change != operation) return;
                    // The swap is committed only if this is still the active switch. The new
                    // session, media id and series replace the old ones, and navigation is reread
                    // for the new episode.
                    sessionPath = operation.candidate;
                    mediaId = expectedMedia;
                    series = CinemaEpisodes.fromMediaId(expectedMedia);
                    navigation = null;
                    readingNavigation = false;
                    pickerRequested = false;
                    change = null;
                    autoDeclined = false;
                    view.setControllerShowTimeoutMs(4_500);
                    startStream(stream, 0);
                });
            } catch (IOException | JSONException exception) {
                // This runs on the network thread, so the blocking close of the unused session is
                // allowed here.
                closeSession(operation.candidate);
                operation.candidate = null;
                handler.post(() -> {
                    if (!alive() || change != operation) return;
                    loading.setVisibility(View.GONE);
                    title.setText(getString(R.string.cinema_episode_heading,
                            episode.season, episode.number));
                    // change is left set, so the player stays locked until the user chooses
                    // another source or leaves.
                    showEpisodeDialog(new AlertDialog.Builder(this)
                            .setMessage(R.string.cinema_episode_error)
                            .setPositiveButton(R.string.cinema_other_source,
                                    (dialog, which) -> chooseSource(episode))
                            .setNegativeButton(R.string.cinema_back_to_series,
                                    (dialog, which) -> finish())
                            .setOnCancelListener(dialog -> finish()));
                });
            }
        });
    }

    // Polls the new playback session until it is ready; gives up on failure states,
    // the deadline or three consecutive network errors.
    private Stream awaitEpisode(EpisodeChange operation, JSONObject playback,
            String expectedMedia, String expectedLanguage) throws IOException, JSONException {
        // Allows 180 s in total and polls about every 1.2 s.
        long deadline = SystemClock.elapsedRealtime() + 180_000;
        int failures = 0;
        while (!operation.cancelled) {
            String state = playback.getString("state");
            if ("ready".equals(state)) {
                JSONObject quality = playback.optJSONObject("quality");
                // A ready session must carry the expected media id and, if the response named an
                // audio language, the same language in its quality block.
                if (!expectedMedia.equals(playback.getJSONObject("item").getString("id")) ||
                        (!expectedLanguage.isEmpty() &&
                                (quality == null || !expectedLanguage.equals(
                                        quality.optString("audio_language"))))) {
                    throw new IOException("Unexpected episode");
                }
                return resolveStream(operation.candidate, expectedMedia);
            }
            if ("unsupported".equals(state) || "error".equals(state) ||
                    SystemClock.elapsedRealtime() >= deadline) {
                throw new IOException("Episode preparation failed");
            }
            SystemClock.sleep(1_200);
            if (operation.cancelled) break;
            try {
                JSONObject current = call(operation.candidate, null);
                // Two "files" states in a row throw a JSONException, which the retry catch below
                // does not handle, so it ends the wait at once.
                if ("files".equals(state) && "files".equals(current.optString("state"))) {
                    throw new JSONException("Manual file selection required");
                }
                playback = current;
                failures = 0;
            } catch (IOException retried) {
                // Counts consecutive failures only, because a successful poll resets the count:
                // fail, fail, success goes back to 0, and three failures in a row rethrow.
                if (++failures >= 3) throw retried;
            }
        }
        return null;
    }

    /**
     * Returns the title and episode to the caller with RESULT_OK, then closes.
     */
    private void chooseSource(CinemaEpisodes.Episode episode) {
        setResult(RESULT_OK, new Intent()
                .putExtra("titleId", series.titleId)
                .putExtra("season", episode.season)
                .putExtra("episode", episode.number));
        finish();
    }

    private void prepare(String url, long resume, boolean ready) {
        // The player is built once and reused for later streams. Its media source uses the
        // origin-checked client, so media fetches get the same headers and cookies.
        if (player == null) {
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(true)
                    .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
            player = new ExoPlayer.Builder(this, renderers)
                    .setSeekBackIncrementMs(10_000)
                    .setSeekForwardIncrementMs(10_000)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(
                            new OkHttpDataSource.Factory(http)
                                    .setUserAgent("ExampleApp-Android/" + BuildConfig.VERSION_NAME)))
                    .build();
            // The true flag lets ExoPlayer manage audio focus.
            player.setAudioAttributes(AudioAttributes.DEFAULT, true);
            player.setHandleAudioBecomingNoisy(true);
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setPreferredAudioLanguage(request.language)
                    .build());
            player.addListener(new Player.Listener() {
                @Override
                public void onIsPlayingChanged(boolean playing) {
                    // The time played so far is added before playingSince moves, so the stretch
                    // that just ended is counted.
                    accountElapsed();
                    playingSince = playing ? SystemClock.elapsedRealtime() : -1;
                }

                @Override
                public void onPlaybackStateChanged(int state) {
                    // The spinner also stays up during an episode switch, when the player itself
                    // is idle.
                    loading.setVisibility(state == Player.STATE_BUFFERING || change != null
                            ? View.VISIBLE : View.GONE);
                    if (state == Player.STATE_READY) mediaReady = true;
                    // At the end, a forced heartbeat is sent, navigation is loaded if missing, and
                    // the auto-next countdown is tried.
                    if (state == Player.STATE_ENDED) {
                        report(true);
                        view.showController();
                        if (navigation == null && change == null) loadNavigation();
                        scheduleNext();
                    }
                }

                @Override
                public void onTracksChanged(Tracks tracks) {
                    audio.setVisibility(tracks.isTypeSupported(C.TRACK_TYPE_AUDIO)
                            ? View.VISIBLE : View.GONE);
                    // An original stream whose audio exists but cannot be decoded falls back to
                    // the compatible URL.
                    if (change == null && original && tracks.containsType(C.TRACK_TYPE_AUDIO) &&
                            !tracks.isTypeSupported(C.TRACK_TYPE_AUDIO)) useCompatibleStream();
                }

                @Override
                public void onPlayerError(PlaybackException exception) {
                    // Errors from the stopped player during a switch are ignored.
                    if (change != null) return;
                    if (original) useCompatibleStream();
                    else showError(player.getCurrentPosition());
                }
            });
            view.setPlayer(player);
        }
        player.setMediaItem(MediaItem.fromUri(url), resume);
        // Playback starts only while the activity is resumed; otherwise it waits for the user.
        player.setPlayWhenReady(ready && resumed);
        player.prepare();
        view.showController();
        // Focuses play/pause so D-pad input starts at that control.
        View playPause = view.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        if (playPause != null) playPause.requestFocus();
    }

    /**
     * original is cleared at once so repeated error or track callbacks do not queue more than one
     * switch. The prepare is posted rather than run inside the listener callback.
     */
    private void useCompatibleStream() {
        long resume = player.getCurrentPosition();
        boolean ready = player.getPlayWhenReady();
        original = false;
        handler.post(() -> {
            if (alive() && change == null) prepare(fallback, resume, ready);
        });
    }

    private void showAudioTracks() {
        if (player == null || !player.getCurrentTracks().isTypeSupported(C.TRACK_TYPE_AUDIO)) return;
        DefaultTrackNameProvider names = new DefaultTrackNameProvider(getResources());
        tracks = new TrackSelectionDialogBuilder(this, getString(R.string.cinema_audio),
                player, C.TRACK_TYPE_AUDIO)
                .setTrackNameProvider(format -> audioLabel(names, format))
                .build();
        // Clearing tracks lets scheduleNext run again; it is blocked while the dialog is open.
        tracks.setOnDismissListener(d -> {
            tracks = null;
            immersive();
            audio.requestFocus();
            scheduleNext();
        });
        tracks.show();
    }

    /**
     * Adds a codec suffix for AC-3, E-AC-3, DTS and DTS-HD: a name of "English" with E-AC-3
     * becomes "English · E-AC-3".
     */
    private String audioLabel(DefaultTrackNameProvider names, Format format) {
        String name = names.getTrackName(format);
        String mime = format.sampleMimeType;
        if (mime == null) return name;
        switch (mime) {
            case MimeTypes.AUDIO_AC3: return name + " · AC-3";
            case MimeTypes.AUDIO_E_AC3: return name + " · E-AC-3";
            case MimeTypes.AUDIO_DTS: return name + " · DTS";
            case MimeTypes.AUDIO_DTS_HD: return name + " · DTS-HD";
            default: return name;
        }
    }

    /**
     * Only one error dialog is shown at a time. Retry reopens from the API if no player exists
     * yet, or plays the fallback from the given position; cancel closes the activity.
     */
    private void showError(long resume) {
        if (destroyed || isFinishing() || error != null) return;
        loading.setVisibility(View.GONE);
        if (player != null) player.pause();
        error = new AlertDialog.Builder(this)
                .setMessage(R.string.cinema_error)
                .setPositiveButton(R.string.cinema_retry, (dialog, which) -> {
                    if (player == null) open(resume);
                    else {
                        original = false;
                        prepare(fallback, resume, true);
                    }
                })
                .setNegativeButton(R.string.cinema_close, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .create();
        error.setOnDismissListener(dialog -> {
            error = null;
            immersive();
        });
        error.show();
    }

    private JSONObject call(String path, JSONObject body) throws IOException, JSONException {
        return call(path, body, false);
    }

    /**
     * POSTs the body as JSON when one is given, otherwise GETs. longRead derives a client with a
     * 60 s read timeout from the shared one.
     */
    private JSONObject call(String path, JSONObject body, boolean longRead)
            throws IOException, JSONException {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(ORIGIN + path);
        if (body != null) builder.post(RequestBody.create(body.toString(), JSON));
        OkHttpClient client = longRead
                ? http.newBuilder().readTimeout(60, TimeUnit.SECONDS).build() : http;
        try (Response response = client.newCall(builder.build()).execute()) {
            // Any non-2xx status, including the unfollowed 3xx, or a missing body becomes an
            // IOException carrying the status code.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Cinema API HTTP " + response.code());
            }
            return new JSONObject(response.body().string());
        }
    }

    /**
     * Blocking and best-effort; null paths and failures are ignored. Callers run it on the network
     * thread.
     */
    private void closeSession(String path) {
        if (path == null) return;
        try {
            call(path + "/close", new JSONObject());
        } catch (IOException | JSONException ignored) { }
    }

    /**
     * Adds the time since playingSince and moves the mark to now: from 10,000 to 25,000 ms adds
     * 15,000.
     */
    private void accountElapsed() {
        if (playingSince < 0) return;
        long now = SystemClock.elapsedRealtime();
        elapsed += now - playingSince;
        playingSince = now;
    }

    /**
     * Heartbeats need a session, a player and media that has reached READY. With no new play time,
     * an unforced call sends nothing, and a forced one sends only if the position moved.
     */
    private void report(boolean force) {
        accountElapsed();
        if (history == null || player == null || !mediaReady) return;
        long position = player.getCurrentPosition();
        long playerDuration = player.getDuration();
        long duration = playerDuration == C.TIME_UNSET ? durationHint : playerDuration;
        if (duration <= 0 || (elapsed == 0 && (!force || position == lastPosition))) return;
        String id = history;
        String path = request.ticket.isEmpty() ? "/api/playback/heartbeat" :
                sessionPath + "/heartbeat";
        // The sequence grows by one for each heartbeat sent in the current stream and restarts at
        // 0 with each new one.
        long currentSequence = ++sequence;
        // Play time goes out in seconds, capped at 20: 15,300 ms gives 15.3, and 42,000 gives 20.
        double seconds = Math.min(elapsed / 1_000.0, 20);
        elapsed = 0;
        lastPosition = position;
        network.execute(() -> {
            try {
                call(path, new JSONObject()
                        .put("sessionId", id)
                        .put("sequence", currentSequence)
                        .put("position", Math.min(MAX_SECONDS, position / 1_000.0))
                        .put("duration", Math.min(MAX_SECONDS, duration / 1_000.0))
                        .put("elapsed", seconds)
                        .put("playing", seconds > 0.0));
            } catch (IOException | JSONException ignored) { }
        });
    }

    /**
     * Sticky immersive mode; it is reapplied after dialogs and PiP because they can bring the
     * system bars back.
     */
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The shortcuts apply only while the controller is not fully shown and no dialog or switch
        // is active; otherwise the keys go to the controller.
        if (player != null && change == null && episodeDialog == null && tracks == null &&
                error == null && event.getAction() == KeyEvent.ACTION_DOWN &&
                !view.isControllerFullyVisible()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    if (player.isPlaying()) player.pause();
                    else {
                        // Play from the ended state restarts at 0.
                        if (player.getPlaybackState() == Player.STATE_ENDED) {
                            player.seekTo(0);
                        }
                        player.play();
                    }
                    view.showController();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    player.seekBack();
                    view.showController();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    player.seekForward();
                    view.showController();
                    return true;
                default: break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The tick is removed first so repeated resumes never leave two loops running.
        handler.removeCallbacks(tick);
        if (request != null) handler.postDelayed(tick, REPORT_MS);
        immersive();
        // The stream may have ended while the activity was paused, so the countdown is tried
        // again.
        if (player != null) scheduleNext();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // In PiP, or while entering it, playback and the tick keep running and only a normal
        // heartbeat goes out.
        if (enteringPip || inPip()) report(false);
        else {
            handler.removeCallbacks(tick);
            if (player != null) player.pause();
            report(true);
        }
        // Picker dialogs are closed, but not during a switch, where the dialog may be the switch's
        // error prompt.
        if (episodeDialog != null && change == null) episodeDialog.dismiss();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onStop() {
        enteringPip = false;
        handler.removeCallbacks(tick);
        // Pauses even after PiP, because closing the PiP window stops the activity.
        if (player != null) player.pause();
        report(true);
        super.onStop();
    }

    private boolean inPip() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode();
    }

    /**
     * Needs media that has reached READY. The view's bounds are passed as the source hint, and a
     * refusal or IllegalStateException brings the controller back.
     */
    private void enterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || player == null || !mediaReady ||
                change != null) {
            return;
        }
        Rect bounds = new Rect();
        view.getGlobalVisibleRect(bounds);
        view.hideController();
        enteringPip = true;
        try {
            enteringPip = enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9))
                    .setSourceRectHint(bounds)
                    .build());
        } catch (IllegalStateException ignored) {
            enteringPip = false;
        }
        if (!enteringPip) view.showController();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app while playing in ticket mode moves playback into PiP.
        if (request != null && !request.ticket.isEmpty() && player != null &&
                player.isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            enterPip();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration configuration) {
        super.onPictureInPictureModeChanged(inPip, configuration);
        enteringPip = false;
        if (view == null) return;
        // The PiP window shows no controller or title.
        view.setUseController(!inPip);
        if (inPip) {
            title.setVisibility(View.GONE);
            return;
        }
        if (resumed) {
            immersive();
            view.showController();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        if (player != null) saved.putLong("position", player.getCurrentPosition());
        // Only the last path segment is saved: "/api/cinema/playback/x" stores "x", and onCreate
        // rebuilds the path from it.
        if (sessionPath != null) saved.putString("sessionId",
                sessionPath.substring(sessionPath.lastIndexOf('/') + 1));
        if (mediaId != null) saved.putString("mediaId", mediaId);
        if (title != null) saved.putString("title", title.getText().toString());
        saved.putBoolean("autoDeclined", autoDeclined);
    }

    @Override
    protected void onDestroy() {
        // Reports before anything is released, while the session and player are still there.
        report(true);
        destroyed = true;
        if (episodeDialog != null) episodeDialog.dismiss();
        EpisodeChange operation = change;
        if (operation != null) {
            operation.cancelled = true;
        }
        // Pending navigation reads are abandoned; the network executor is left to finish queued
        // closes.
        episodeReads.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            view.setPlayer(null);
            player.release();
        }
        String current = sessionPath;
        // Sessions are closed only when the activity is finishing or a switch was in flight. A
        // recreation keeps its session through the saved sessionId.
        if (current != null && (isFinishing() || operation != null)) {
            network.execute(() -> {
                // An unused candidate from a cancelled switch is closed as well as the current
                // session.
                if (operation != null && !current.equals(operation.candidate)) {
                    closeSession(operation.candidate);
                }
                closeSession(current);
            });
        }
        network.shutdown();
        super.onDestroy();
    }

    /**
     * Requires https, the exact host, no user info and the default or 443 port.
     */
    static boolean isOrigin(Uri uri) {
        return "https".equals(uri.getScheme()) && "cinema.example".equals(uri.getHost()) &&
                uri.getUserInfo() == null &&
                (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private static final class Stream {
        String url;
        String fallback;
        String history;
        String title;
        long duration;
    }

    /**
     * Volatile because the network thread writes candidate and reads cancelled while the main
     * thread does the reverse.
     */
    private static final class EpisodeChange {
        volatile String candidate;
        volatile boolean cancelled;
    }

    /**
     * The launch request. Its raw payload is kept so intent() passes on exactly the string that
     * passed validation.
     */
    static final class Request {
        final String id;
        final String mediaId;
        final String title;
        final long position;
        final String language;
        final String ticket;
        final String payload;

        private Request(JSONObject value, String raw) throws JSONException {
            id = value.getString("id");
            mediaId = value.getString("mediaId");
            title = value.getString("title");
            double seconds = value.getDouble("position");
            language = value.getString("audioLanguage");
            ticket = value.optString("ticket", "");
            // All fields must match their expected formats. The position must be finite and within
            // 0–MAX_SECONDS, and the language must be two lowercase letters.
            if (!id.matches(UUID) || !mediaId.matches(MEDIA) || title.length() > 400 ||
                    !Double.isFinite(seconds) || seconds < 0 || seconds > MAX_SECONDS ||
                    !language.matches("[a-z]{2}") ||
                    (!ticket.isEmpty() && !ticket.matches(
                            "[a-f0-9]{64}\\.\\d{10}\\.[a-f0-9]{64}"))) {
                throw new JSONException("Invalid playback");
            }
            // Seconds are turned into ms: 12.3456 gives 12,346.
            position = Math.round(seconds * 1_000);
            payload = raw;
        }

        static Request parse(String raw) {
            // Payloads longer than 4,096 characters are rejected before any JSON parsing.
            if (raw == null || raw.length() > 4_096) return null;
            try {
                return new Request(new JSONObject(raw), raw);
            } catch (JSONException exception) {
                return null;
            }
        }

        Intent intent(Context context) {
            return new Intent(context, CinemaActivity.class).putExtra("request", payload);
        }
    }
}
