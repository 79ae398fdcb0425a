/*
 * Runs a background audio player for spoken items and FM streams, exposed both to a Media3 library
 * session (system controls, car browsing, voice search) and to in-process clients through a Binder
 * bridge that takes JSON commands and pushes JSON state messages. Requests from the bridge, the
 * car library and session controllers all go through prepareAudio and play, or through
 * resumePlayback, which reset shared fields such as active, upcoming, the sleep settings and the
 * checkpoint values. Player listener callbacks keep those fields in step with item transitions and
 * save positions to SharedPreferences and the download store. They also restart a one-second
 * progress tick on the main-looper handler. On newer Android versions the service puts itself in
 * the foreground before playback and holds that state until a Media3 notification update that
 * requires the foreground.
 */
package net.cyrevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AudioPlaybackService extends MediaLibraryService {
  /**
   * Intent action that makes onBind return the in-process Bridge instead of the Media3 session
   * binder.
   */
  static final String BIND_BRIDGE = "net.cyrevia.app.BIND_AUDIO_BRIDGE";

  /**
   * Receives JSON message strings; publish hands each state message to every registered Sender.
   */
  interface Sender {
    void send(String message);
  }

  /**
   * Each progress tick adds 1000, so with 5000 savePosition runs on every fifth tick, about every
   * five seconds of intended playback.
   */
  private static final int CHECKPOINT_INTERVAL_MS = 5000;
  /**
   * Player commands for controllers that cannot browse, while a spoken item is active: play/pause,
   * metadata reads, seeking within the item and the 15 s back / 30 s forward steps set in
   * onCreate.
   */
  private static final Player.Commands SYSTEM_COMMANDS =
      new Player.Commands.Builder()
          .addAll(
              Player.COMMAND_PLAY_PAUSE,
              Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
              Player.COMMAND_GET_TIMELINE,
              Player.COMMAND_GET_METADATA,
              Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
              Player.COMMAND_SEEK_BACK,
              Player.COMMAND_SEEK_FORWARD,
              Player.COMMAND_SEEK_TO_DEFAULT_POSITION)
          .build();
  /**
   * FM variant: all four seek commands are removed, so controllers can only play, pause and read
   * metadata while a stream is active.
   */
  private static final Player.Commands FM_COMMANDS =
      SYSTEM_COMMANDS.buildUpon()
          .removeAll(
              Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
              Player.COMMAND_SEEK_BACK,
              Player.COMMAND_SEEK_FORWARD,
              Player.COMMAND_SEEK_TO_DEFAULT_POSITION)
          .build();
  /**
   * Given by sessionCommands to controllers the car library lets browse; the media notification
   * controller gets NOTIFICATION_COMMANDS and any other controller gets SessionCommands.EMPTY.
   */
  private static final SessionCommands BROWSE_COMMANDS =
      MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS;
  private static final SessionCommands NOTIFICATION_COMMANDS =
      MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Bridge bridge = new Bridge();
  /**
   * Keyed by owner, so a second subscribe with the same owner replaces its sender instead of
   * adding one.
   */
  private final Map<Object, Sender> subscribers = new HashMap<>();
  /**
   * Redirects are off; spokenSource derives per-request clients from this one with an
   * authorization interceptor, and dataSource wraps it for ExoPlayer.
   */
  private final OkHttpClient http =
      new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build();
  private SharedPreferences checkpoints;
  private RoadDownloads downloads;
  private RoadProgress roadProgress;
  private ExoPlayer player;
  private MediaLibrarySession session;
  private CarAudioLibrary carLibrary;
  private FmPlayback fm;
  /**
   * Current request; null means idle. upcoming holds the requests queued after it in the player
   * playlist, matched by mediaId on item transitions.
   */
  private AudioRequest active;
  private List<AudioRequest> upcoming = Collections.emptyList();
  private String error;
  /**
   * True when playback came from downloads: openPlayer then opens RoadActivity, startPosition may
   * prefer the locally stored position, setUpcoming ignores bridge queues, and toggleDownloaded
   * and sleepDownloaded act only in this mode.
   */
  private boolean offlineQueue;
  private boolean nativeQueue;
  /**
   * True from prepareAudio until play or prepareCarItem has set the new source, so listener events
   * caused by pausing and swapping sources neither checkpoint nor switch active.
   */
  private boolean replacingItem;
  /**
   * Set once promoteForPlayback has put the service in the foreground with its own notification;
   * onUpdateNotification holds back Media3 updates until one requires the foreground, and
   * finishPreparation clears it.
   */
  private boolean preparingInForeground;
  private boolean carSelected;
  /**
   * Last values written by checkpoint for the active item; checkpoint skips writing when position
   * and completed flag are both unchanged.
   */
  private long checkpointPosition;
  private long checkpointDuration;
  private boolean checkpointCompleted;
  /**
   * Id of an item that was paused at its end by a sleep boundary; savePosition treats it as
   * completed and resumePlayback moves past it.
   */
  private String completedBoundary;
  /**
   * sleepItem pauses at the end of that item or at sleepPosition (-1 for none); sleepDeadline is
   * an elapsedRealtime time in ms, with 0 meaning no timer.
   */
  private String sleepItem;
  private long sleepPosition = -1;
  private long sleepDeadline;
  private boolean sleepFired;
  private int millisecondsSinceCheckpoint;
  private final Runnable sleep = this::checkSleep;
  /**
   * Posted by the downloads library observer; removing it before posting merges a burst of library
   * changes into one refresh.
   */
  private final Runnable refreshCar = () -> carLibrary.refresh(session);

  /**
   * One-second tick while playback is intended: checks the sleep timer, saves the position every
   * fifth tick and publishes state, for example ticks 1 to 5 reach 5000 ms and trigger one save.
   */
  private final Runnable progress = new Runnable() {
    @Override
    public void run() {
      // Returning without reposting ends the loop; onEvents and play start it again.
      if (!hasPlaybackIntent()) return;
      checkSleep();
      millisecondsSinceCheckpoint += 1000;
      if (millisecondsSinceCheckpoint >= CHECKPOINT_INTERVAL_MS) {
        savePosition();
        millisecondsSinceCheckpoint = 0;
      }
      publish(state());
      handler.postDelayed(this, 1000);
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    // Checkpoints are stored as "kind:id" holding the position and "kind:id:at" holding the
    // wall-clock time of the save; see checkpoint and startPosition.
    checkpoints = getSharedPreferences("native-audio-progress", MODE_PRIVATE);
    downloads = new RoadDownloads(this);
    roadProgress = new RoadProgress(this);
    roadProgress.schedule(downloads.account());
    // All network reads go through the redirect-less OkHttp client; the seek increments back the
    // SEEK_BACK and SEEK_FORWARD commands.
    player = new ExoPlayer.Builder(this)
        .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSource(http)))
        .setSeekBackIncrementMs(15000).setSeekForwardIncrementMs(30000).build();
    player.setWakeMode(C.WAKE_MODE_NETWORK);
    player.setHandleAudioBecomingNoisy(true);
    // Video and text tracks are disabled so only audio is selected.
    player.setTrackSelectionParameters(player.getTrackSelectionParameters()
        .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
    // An FM error is stored in error, which makes state report "error" and hasPlaybackIntent
    // false; any self-started foreground hold is then released.
    fm = new FmPlayback(player, message -> {
      error = message;
      finishPreparation();
      publish(state());
    });
    player.addListener(new Player.Listener() {
      // When the player leaves the active spoken item for another item, the old item is
      // checkpointed at its old position. An automatic transition or a sleep boundary counts as
      // completion, and then the duration is at least the old position, e.g. checkpointDuration 0
      // and old position 120000 record 120000.
      @Override public void onPositionDiscontinuity(
          Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        if (active == null || active.isFm() || replacingItem) return;
        if (oldPosition.mediaItem != null && newPosition.mediaItem != null
            && active.id.equals(oldPosition.mediaItem.mediaId)
            && !active.id.equals(newPosition.mediaItem.mediaId)) {
          boolean completed = reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION
              || active.id.equals(completedBoundary);
          checkpoint(active, oldPosition.positionMs,
              Math.max(checkpointDuration, completed ? oldPosition.positionMs : 0),
              completed);
        }
      }

      // Adopts the upcoming request whose id matches the new item and zeroes the checkpoint values
      // so its first save is not skipped as unchanged; an item not in upcoming leaves active as it
      // is.
      @Override public void onMediaItemTransition(@Nullable MediaItem item, int reason) {
        if (active == null || active.isFm() || replacingItem || item == null
            || active.id.equals(item.mediaId)) return;
        completedBoundary = null;
        for (AudioRequest request : upcoming) {
          if (!request.id.equals(item.mediaId)) continue;
          active = request;
          checkpointPosition = 0;
          checkpointDuration = 0;
          checkpointCompleted = false;
          session.setSessionActivity(openPlayer(request));
          break;
        }
      }

      // A pause at the end of an item happens when setPauseAtEndOfMediaItems was turned on for a
      // sleep boundary, so that item becomes the completed boundary and sleep fires.
      @Override public void onPlayWhenReadyChanged(
          boolean playWhenReady, @Player.PlayWhenReadyChangeReason int reason) {
        if (!playWhenReady && sleepItem != null
            && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
          completedBoundary = sleepItem;
          fireSleep();
        }
      }

      @Override public void onEvents(Player source, Player.Events events) {
        if (active == null || replacingItem) return;
        // getDuration returns C.TIME_UNSET (negative) when unknown, which is clamped to 0.
        checkpointDuration = Math.max(0, source.getDuration());
        checkSleep();
        // A paused or failed player ends the self-started foreground hold so the Media3
        // notification takes over again.
        if (!source.getPlayWhenReady() || source.getPlayerError() != null) finishPreparation();
        // Saves when playback pauses or ends and on every seek or item change, in addition to the
        // periodic save in progress.
        if (events.containsAny(Player.EVENT_PLAY_WHEN_READY_CHANGED,
            Player.EVENT_POSITION_DISCONTINUITY,
            Player.EVENT_PLAYBACK_STATE_CHANGED)
            && (source.getPlaybackState() == Player.STATE_ENDED
            || !source.getPlayWhenReady()
            || events.contains(Player.EVENT_POSITION_DISCONTINUITY))) savePosition();
        publish(state());
        // Removing before posting keeps a single tick pending, restarted one second after each
        // event batch.
        handler.removeCallbacks(progress);
        if (hasPlaybackIntent()) handler.postDelayed(progress, 1000);
      }
    });
    carLibrary = new CarAudioLibrary(this, downloads);
    // Session controllers act on this wrapper, so their calls pass through the overrides below
    // before reaching the player.
    session = new MediaLibrarySession.Builder(this, new ForwardingPlayer(player) {
      // Items set by a browsing car controller are not loaded; the clamped index is passed on as a
      // selection, e.g. index 5 with 3 items picks items.get(2). An empty list does nothing.
      @Override public void setMediaItems(
          List<MediaItem> items, int index, long positionMs) {
        MediaSession.ControllerInfo controller = session.getControllerForCurrentRequest();
        if (controller != null && carLibrary.canBrowse(session, controller)) {
          if (!items.isEmpty()) {
            index = Math.min(items.size() - 1, Math.max(0, index));
            carLibrary.select(items.get(index).mediaId);
          }
          return;
        }
        super.setMediaItems(items, index, positionMs);
      }

      // Every overload leads to the three-argument setMediaItems so the car interception covers
      // all of them; resetPosition is not passed on and the start position is C.TIME_UNSET.
      @Override public void setMediaItem(MediaItem item, long startPositionMs) {
        setMediaItems(Collections.singletonList(item), 0, startPositionMs);
      }

      @Override public void setMediaItem(MediaItem item) {
        setMediaItem(item, C.TIME_UNSET);
      }

      @Override public void setMediaItem(MediaItem item, boolean resetPosition) {
        setMediaItem(item, C.TIME_UNSET);
      }

      @Override public void setMediaItems(List<MediaItem> items) {
        setMediaItems(items, 0, C.TIME_UNSET);
      }

      @Override public void setMediaItems(List<MediaItem> items, boolean resetPosition) {
        setMediaItems(items, 0, C.TIME_UNSET);
      }

      // Play and setPlayWhenReady(true) go through resumePlayback for foreground promotion and
      // boundary handling; pausing goes straight to the player.
      @Override public void play() {
        resumePlayback();
      }

      // Only forwarded for spoken items; FM playback starts through fm.start instead.
      @Override public void prepare() {
        if (active != null && !active.isFm()) super.prepare();
      }

      @Override public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady) resumePlayback();
        else player.pause();
      }
    }, carLibrary)
        .setSessionActivity(openPlayer(null))
        .build();
    setListener(new MediaSessionService.Listener() {
      // The system refused the foreground start, so both FM and the player stop and clients see
      // "background_start_denied".
      @Override public void onForegroundServiceStartNotAllowedException() {
        if (active == null) return;
        error = "background_start_denied";
        fm.stop();
        player.pause();
        finishPreparation();
        publish(state());
      }
    });
    addSession(session);
    // Refreshes the car library on the main looper each time the download library changes.
    downloads.observeLibrary(() -> {
      handler.removeCallbacks(refreshCar);
      handler.post(refreshCar);
    });
  }

  @Override public @Nullable IBinder onBind(@Nullable Intent intent) {
    return intent != null && BIND_BRIDGE.equals(intent.getAction())
        ? bridge : super.onBind(intent);
  }

  @Override public MediaLibrarySession onGetSession(MediaSession.ControllerInfo info) {
    return session;
  }

  @Override public int onStartCommand(
      @Nullable Intent intent, int flags, int startId) {
    // Voice search: queries over 300 characters are ignored; a match is selected through the car
    // library and then resumed.
    if (intent != null && MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH
        .equals(intent.getAction())) {
      String query = intent.getStringExtra(SearchManager.QUERY);
      if (query != null && query.length() <= 300) {
        MediaItem item = carLibrary.search(query);
        if (item != null) {
          carLibrary.select(item.mediaId);
          resumePlayback();
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override public void onUpdateNotification(
      MediaSession session, boolean startInForegroundRequired) {
    // While self-promoted, updates that do not need the foreground are dropped so they cannot take
    // the service out of it; the first one that needs it clears the flag and proceeds.
    if (preparingInForeground) {
      if (!startInForegroundRequired) return;
      preparingInForeground = false;
    }
    super.onUpdateNotification(session, startInForegroundRequired);
  }

  @Override public void onDestroy() {
    // The observer and pending runnables are removed first so no tick or refresh runs during
    // teardown; a completed item then gets its final download checkpoint.
    downloads.observeLibrary(null);
    handler.removeCallbacksAndMessages(null);
    savePosition();
    if (active != null && !active.isFm() && checkpointCompleted)
      downloads.checkpoint(active.id, checkpointDuration, true, true);
    subscribers.clear();
    if (session != null) {
      removeSession(session);
      session.release();
    }
    if (fm != null) fm.release();
    if (player != null) player.release();
    super.onDestroy();
  }

  /**
   * prepareAudio resets state; spoken items start at checkpointPosition, which prepareAudio took
   * from startPosition. The progress tick is posted either way and stops itself if playback is not
   * intended.
   */
  private void play(AudioRequest request, boolean useDownloads) {
    prepareAudio(request, useDownloads);
    if (request.isFm()) {
      fm.start(request.stream, request.media);
    } else {
      player.setMediaSource(spokenSource(request), checkpointPosition);
      player.prepare();
      player.play();
    }
    replacingItem = false;
    publish(state());
    handler.removeCallbacks(progress);
    handler.postDelayed(progress, 1000);
  }

  /**
   * Swaps in a new request without starting it. The outgoing item is saved while active still
   * points to it, and a completed item gets its final download checkpoint unless the same id is
   * being reopened.
   */
  private void prepareAudio(AudioRequest request, boolean useDownloads) {
    if (active != null) {
      savePosition();
      if (!active.isFm() && checkpointCompleted
          && !active.id.equals(request.id))
        downloads.checkpoint(active.id, checkpointDuration, true, true);
      publish(state());
    }
    handler.removeCallbacks(progress);
    millisecondsSinceCheckpoint = 0;
    // Set before pausing so listener callbacks from the pause and the source swap are ignored; it
    // also makes configureSleep skip checkSleep.
    replacingItem = true;
    configureSleep(0, null, -1);
    sleepFired = false;
    completedBoundary = null;
    fm.stop();
    player.pause();
    active = request;
    upcoming = Collections.emptyList();
    // Must be set before openPlayer and startPosition below, since both read offlineQueue.
    offlineQueue = useDownloads;
    carSelected = false;
    nativeQueue = useDownloads;
    error = null;
    session.setSessionActivity(openPlayer(request));
    // Commands are recomputed per controller because FM and spoken items expose different seek and
    // queue commands.
    for (MediaSession.ControllerInfo controller : session.getConnectedControllers())
      session.setAvailableCommands(controller, sessionCommands(controller), playerCommands(controller));
    // The second argument lets ExoPlayer manage audio focus; FM is tagged as music, everything
    // else as speech.
    player.setAudioAttributes(
        new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(request.isFm() ? C.AUDIO_CONTENT_TYPE_MUSIC : C.AUDIO_CONTENT_TYPE_SPEECH)
            .build(),
        true);
    player.setPlaybackSpeed(request.playbackRate);
    player.setVolume(request.volume);
    checkpointPosition = request.isFm() ? 0 : startPosition(request);
    checkpointDuration = 0;
    checkpointCompleted = false;
  }

  /**
   * Prepares a car-library selection without playing; the first queue entry is taken as the
   * request and the rest become upcoming. carSelected lets resumePlayback skip foreground
   * promotion.
   */
  void prepareCarItem(AudioRequest request, List<AudioRequest> queue) {
    prepareAudio(request, !request.isFm());
    carSelected = true;
    if (request.isFm()) {
      player.clearMediaItems();
    } else {
      player.setMediaSource(spokenSource(request), checkpointPosition);
      replaceUpcoming(queue.subList(1, queue.size()));
    }
    replacingItem = false;
    publish(state());
  }

  /**
   * A downloaded file plays through the default local data source with the MIME type cleared so
   * the format is read from the file; otherwise a per-request client lets the request authorize
   * each HTTP call.
   */
  private MediaSource spokenSource(AudioRequest request) {
    Uri local = downloads.localUri(request.id);
    if (local != null)
      return new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this))
          .createMediaSource(request.media.buildUpon().setUri(local).setMimeType(null).build());
    OkHttpClient transfer = http.newBuilder().addInterceptor(chain ->
        chain.proceed(request.authorize(chain.request()))).build();
    return new DefaultMediaSourceFactory(dataSource(transfer)).createMediaSource(request.media);
  }

  /**
   * Accepts at most 12 entries and stops at the first one that is missing, fails to parse, has
   * another kind or account, is marked local without a download, or repeats an id (including the
   * active one). E.g. [b, c, b] becomes [b, c].
   */
  private void setUpcoming(@Nullable JSONArray values) {
    if (active.isFm() || offlineQueue || values == null) return;
    List<AudioRequest> next = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    seen.add(active.id);
    for (int i = 0; i < Math.min(values.length(), 12); i++) {
      JSONObject value = values.optJSONObject(i);
      if (value == null) break;
      boolean local = value.optBoolean("local");
      AudioRequest request = AudioRequest.parseItem(value, active.requestId, local);
      if (request == null || !request.kind.equals(active.kind)
          || !request.account.equals(active.account)
          || local && downloads.localUri(request.id) == null || !seen.add(request.id)) break;
      next.add(request);
    }
    nativeQueue = true;
    replaceUpcoming(next);
  }

  /**
   * Keeps the current item and replaces everything after it, e.g. with 4 items and current index
   * 1, indexes 2 and 3 are removed before the new sources are appended. With an empty playlist
   * nothing changes, upcoming included.
   */
  private void replaceUpcoming(List<AudioRequest> next) {
    if (player.getMediaItemCount() == 0) return;
    int first = player.getCurrentMediaItemIndex() + 1;
    player.removeMediaItems(first, player.getMediaItemCount());
    upcoming = next;
    List<MediaSource> sources = new ArrayList<>();
    for (AudioRequest request : next) sources.add(spokenSource(request));
    if (!sources.isEmpty()) player.addMediaSources(sources);
  }

  /**
   * boundaryMs is wall-clock epoch time, turned into an elapsedRealtime deadline so later clock
   * changes do not move it, e.g. a boundary 60000 ms ahead fires 60000 ms from now; a past
   * boundary fires on the next check, and 0 turns the timer off.
   */
  private void configureSleep(long boundaryMs, @Nullable String itemId, long positionMs) {
    handler.removeCallbacks(sleep);
    sleepItem = itemId;
    sleepPosition = positionMs;
    sleepDeadline = boundaryMs > 0
        ? SystemClock.elapsedRealtime() + Math.max(0, boundaryMs - System.currentTimeMillis()) : 0;
    player.setPauseAtEndOfMediaItems(itemId != null);
    if (sleepDeadline > 0)
      handler.postDelayed(sleep, Math.max(0, sleepDeadline - SystemClock.elapsedRealtime()));
    // Checks immediately so a deadline or position already passed fires at once.
    if (!replacingItem) checkSleep();
  }

  /**
   * FM streams are exempt. The boundary counts as reached once the active item is the sleep item
   * and either the position has passed sleepPosition or the player has ended.
   */
  private void checkSleep() {
    if (active == null || active.isFm()) return;
    boolean timeReached = sleepDeadline > 0
        && SystemClock.elapsedRealtime() >= sleepDeadline;
    boolean boundaryReached = active.id.equals(sleepItem) && ((sleepPosition >= 0
        && player.getCurrentPosition() >= sleepPosition)
        || player.getPlaybackState() == Player.STATE_ENDED);
    if (timeReached || boundaryReached) fireSleep();
  }

  /**
   * All sleep settings are cleared before pausing, so the pause does not trigger again; sleepFired
   * stays true until the next resume or new request.
   */
  private void fireSleep() {
    handler.removeCallbacks(sleep);
    sleepItem = null;
    sleepPosition = -1;
    sleepDeadline = 0;
    sleepFired = true;
    player.pause();
    player.setPauseAtEndOfMediaItems(false);
    savePosition();
    publish(state());
  }

  private void resumePlayback() {
    // Skipped while in error. Unless the item came from the car library or the player already
    // intends to play, the foreground promotion must succeed first.
    if (active == null || error != null || player.getPlayerError() != null
        || !carSelected && !player.getPlayWhenReady() && !promoteForPlayback(active)) return;
    sleepFired = false;
    // An FM stream with no loaded item is restarted from its source instead of resumed.
    if (active.isFm() && player.getMediaItemCount() == 0 && !player.getPlayWhenReady())
      fm.start(active.stream, active.media);
    else {
      if (!active.isFm() && player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
      // A sleep-boundary item moves on to the next queued item, or restarts from 0 when none
      // follows; an ended spoken item also restarts from 0.
      if (active.id.equals(completedBoundary) && player.hasNextMediaItem()) {
        player.seekToNextMediaItem();
      } else if (!active.isFm() && (player.getPlaybackState() == Player.STATE_ENDED
          || active.id.equals(completedBoundary))) {
        completedBoundary = null;
        player.seekTo(0);
      }
      player.play();
    }
  }

  /**
   * State is published once before active is cleared so subscribers get the final position, then
   * again as idle.
   */
  private void stopPlayback() {
    savePosition();
    if (active != null && !active.isFm() && checkpointCompleted)
      downloads.checkpoint(active.id, checkpointDuration, true, true);
    publish(state());
    active = null;
    configureSleep(0, null, -1);
    error = null;
    handler.removeCallbacks(progress);
    fm.stop();
    player.pause();
    player.clearMediaItems();
    finishPreparation();
    publish(state());
    stopSelf();
  }

  private boolean promoteForPlayback(AudioRequest request) {
    // Promotion is only needed from Android 15 (VANILLA_ICE_CREAM) on and when the service is
    // neither already promoted nor playing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM || preparingInForeground
        || isPlaybackOngoing()) return true;
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(
        DefaultMediaNotificationProvider.DEFAULT_CHANNEL_ID, getString(R.string.app_name),
        NotificationManager.IMPORTANCE_LOW));
    // Uses the Media3 default channel and notification id so the later Media3 notification
    // replaces this one.
    Notification notification =
        new Notification.Builder(this, DefaultMediaNotificationProvider.DEFAULT_CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(request.media.mediaMetadata.title)
        .setContentIntent(openPlayer(request))
        .setOnlyAlertOnce(true)
        .setStyle(new Notification.MediaStyle()
            .setMediaSession(session.getPlatformToken()))
        .build();
    try {
      ContextCompat.startForegroundService(this, new Intent(this, AudioPlaybackService.class));
      startForeground(DefaultMediaNotificationProvider.DEFAULT_NOTIFICATION_ID, notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } catch (IllegalStateException e) {
      return false;
    }
    preparingInForeground = true;
    return true;
  }

  /**
   * Hands the notification back to Media3 with a non-foreground update.
   */
  private void finishPreparation() {
    if (!preparingInForeground) return;
    preparingInForeground = false;
    super.onUpdateNotification(session, false);
  }

  private OkHttpDataSource.Factory dataSource(OkHttpClient client) {
    return new OkHttpDataSource.Factory(client)
        .setUserAgent("AudioApp-Android/" + BuildConfig.VERSION_NAME);
  }

  private Player.Commands systemCommands() {
    return active != null && active.isFm() ? FM_COMMANDS : SYSTEM_COMMANDS;
  }

  SessionCommands sessionCommands(MediaSession.ControllerInfo controller) {
    if (carLibrary.canBrowse(session, controller)) return BROWSE_COMMANDS;
    if (session.isMediaNotificationController(controller)) return NOTIFICATION_COMMANDS;
    return SessionCommands.EMPTY;
  }

  /**
   * Browsing controllers also get set-media-item and prepare, plus next/previous navigation unless
   * an FM stream is active.
   */
  Player.Commands playerCommands(MediaSession.ControllerInfo controller) {
    if (!carLibrary.canBrowse(session, controller)) return systemCommands();
    Player.Commands.Builder commands = systemCommands().buildUpon()
        .addAll(Player.COMMAND_SET_MEDIA_ITEM, Player.COMMAND_PREPARE);
    if (active == null || !active.isFm()) commands.addAll(
        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
        Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS);
    return commands.build();
  }

  /**
   * For FM the ended state does not count, since state reports it as buffering.
   */
  private boolean hasPlaybackIntent() {
    return active != null && error == null && player.getPlayWhenReady()
        && (active.isFm() || player.getPlaybackState() != Player.STATE_ENDED);
  }

  /**
   * Downloads-mode playback opens RoadActivity; other requests with a page open it as a VIEW
   * intent, and the rest launch the main activity.
   */
  private PendingIntent openPlayer(@Nullable AudioRequest request) {
    Intent activity = new Intent(this,
        offlineQueue ? RoadActivity.class : PhoneActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (offlineQueue || request == null || request.page == null)
      activity.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    else activity.setAction(Intent.ACTION_VIEW).setData(request.page);
    return PendingIntent.getActivity(this, 0, activity,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * The stored local position wins only in downloads mode or when the request prefers it, and only
   * if saved after the request's own timestamp, e.g. local 90000 saved at 200 versus request 30000
   * at 100 gives 90000; otherwise the request position clamped to 0.
   */
  private long startPosition(AudioRequest request) {
    Long local = checkpoints.contains(request.kind + ":" + request.id)
        ? checkpoints.getLong(request.kind + ":" + request.id, 0) : null;
    long localUpdated = checkpoints.getLong(
        request.kind + ":" + request.id + ":at", 0);
    if ((offlineQueue || request.preferSavedPosition) && local != null
        && localUpdated > request.positionUpdatedAtMs) return local;
    return Math.max(0, request.positionMs);
  }

  /**
   * Skipped when the player's current item is not the active one, as between an automatic
   * transition and onMediaItemTransition.
   */
  private void savePosition() {
    if (active == null || active.isFm() || player.getCurrentMediaItem() == null
        || !active.id.equals(player.getCurrentMediaItem().mediaId)) return;
    boolean completed = player.getPlaybackState() == Player.STATE_ENDED
        || active.id.equals(completedBoundary);
    checkpoint(active, player.getCurrentPosition(), player.getDuration(), completed);
  }

  private void checkpoint(
      AudioRequest request, long positionMs, long durationMs, boolean completed) {
    // A completed item is stored at position 0 so it restarts from the beginning.
    long position = completed ? 0 : Math.max(0, positionMs);
    if (position == checkpointPosition && completed == checkpointCompleted) return;
    checkpointPosition = position;
    checkpointCompleted = completed;
    long updatedAt = System.currentTimeMillis();
    String local = request.kind + ":" + request.id;
    checkpoints.edit().putLong(local, position).putLong(local + ":at", updatedAt).apply();
    // Road progress and download checkpoints are only kept for items of the current downloads
    // account that play offline or have a local file.
    if (request.account.isEmpty() || !request.account.equals(downloads.account())
        || !(offlineQueue || downloads.localUri(request.id) != null)) return;
    // Strips the kind and account prefix plus two separator characters, e.g. kind "ep", account
    // "acc" and id "ep:acc:123" give "123".
    String mediaId = request.id.substring(request.kind.length() + request.account.length() + 2);
    roadProgress.remember(
        request.account, mediaId, position, durationMs, completed, updatedAt);
    // True when the player has already moved to another item, as in onPositionDiscontinuity.
    boolean advanced = player.getCurrentMediaItem() != null
        && !request.id.equals(player.getCurrentMediaItem().mediaId);
    downloads.checkpoint(request.id, durationMs, completed, advanced);
  }

  private static String json(String type, String key, String value) {
    try {
      return new JSONObject()
          .put("type", "cyrevia-audio:" + type).put(key, value).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private String state() {
    // Idle state still advertises the road and cinema features so clients can detect them.
    if (active == null)
      return "{\"type\":\"cyrevia-audio:state\",\"state\":\"idle\","
          + "\"roadMode\":true,\"roadProgress\":true,\"phoneCinema\":true}";
    String stateError = error;
    // Player errors are reported only for spoken items; FM errors arrive through the error field.
    if (stateError == null && player.getPlayerError() != null && !active.isFm())
      stateError = player.getPlayerError().getErrorCodeName();
    String state;
    if (stateError != null) state = "error";
    else switch (player.getPlaybackState()) {
      case Player.STATE_BUFFERING: state = "buffering"; break;
      case Player.STATE_READY: state = "ready"; break;
      // FM streams report ended, and idle while meant to play, as buffering.
      case Player.STATE_ENDED: state = active.isFm() ? "buffering" : "ended"; break;
      case Player.STATE_IDLE: state = active.isFm() && player.getPlayWhenReady()
          ? "buffering" : "idle"; break;
      default: state = "idle"; break;
    }
    try {
      return new JSONObject().put("type", "cyrevia-audio:state")
        .put("id", active.id).put("title", active.media.mediaMetadata.title)
        .put("kind", active.kind).put("requestId", active.requestId)
        .put("roadMode", true).put("roadProgress", true).put("phoneCinema", true)
        .put("nativeQueue", nativeQueue).put("offlineQueue", offlineQueue)
        .put("sleepFired", sleepFired)
        .put("positionMs", Math.max(0, player.getCurrentPosition()))
        .put("durationMs", Math.max(0, player.getDuration()))
        .put("playbackRate", player.getPlaybackParameters().speed)
        .put("volume", player.getVolume())
        .put("playing", player.isPlaying())
        .put("playWhenReady", stateError == null && hasPlaybackIntent())
        .put("state", state).put("error", stateError).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private void publish(String message) {
    // Iterates a copy so a sender may subscribe or unsubscribe while being called.
    for (Sender client : new ArrayList<>(subscribers.values())) client.send(message);
  }

  final class Bridge extends Binder {
    void pauseForCinema() {
      if (active != null) player.pause();
    }

    /**
     * The new subscriber receives the current state at once.
     */
    void subscribe(Object owner, Sender client) {
      subscribers.put(owner, client);
      client.send(state());
    }

    void unsubscribe(Object owner) {
      subscribers.remove(owner);
    }

    /**
     * Commands before the active check work while idle; the rest need the active item, matched by
     * requestId or, when the command has none, by id.
     */
    void command(JSONObject command, Sender client) {
      String type = command.optString("type");
      if ("cyrevia-audio:road-open".equals(type)) {
        try {
          startActivity(new Intent(AudioPlaybackService.this, RoadActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (IllegalStateException ignored) {
          // The activity start may be refused; nothing else to do.
        }
        return;
      }
      if ("cyrevia-audio:road-forget".equals(type)) {
        // Forgetting the road account stops an active spoken item, clears road progress and the
        // downloads account, then confirms to the caller.
        if (active != null && !active.isFm()) stopPlayback();
        roadProgress.forget();
        downloads.setAccount("", true);
        carLibrary.refresh(session);
        client.send("{\"type\":\"cyrevia-audio:road-forgotten\"}");
        return;
      }
      if ("cyrevia-audio:road-account".equals(type)) {
        String account = command.optString("account");
        // An empty account clears it; switching accounts stops a spoken item that belongs to
        // another account.
        if (account.isEmpty() || AudioRequest.validAccount(account)) {
          if (active != null && !active.isFm() && !active.account.equals(account))
            stopPlayback();
          downloads.setAccount(account, false);
          carLibrary.refresh(session);
          roadProgress.schedule(account);
          sendDownloads(client);
        }
        return;
      }
      if ("cyrevia-audio:road-status".equals(type)) {
        sendDownloads(client);
        return;
      }
      if ("cyrevia-audio:road-progress-ticket".equals(type)) {
        String account = command.optString("account");
        if (!account.isEmpty() && account.equals(downloads.account()))
          roadProgress.configure(account, command.optString("ticket"),
              command.optLong("expiresAt"));
        return;
      }
      if ("cyrevia-audio:road-download".equals(type)) {
        AudioRequest download = AudioRequest.parse(command);
        if (download == null || !downloads.enqueue(download, command))
          client.send(json("road-rejected", "id", command.optString("id")));
        else sendDownloads(client);
        return;
      }
      if ("cyrevia-audio:play".equals(type)) {
        AudioRequest request = command.optBoolean("local")
            ? AudioRequest.parseItem(command, AudioRequest.requestId(command), true)
            : AudioRequest.parse(command);
        // Local play needs a request id, a downloaded file and an expiresAt that has not passed.
        if (request != null && command.optBoolean("local") && (
            request.requestId.isEmpty() || downloads.localUri(request.id) == null
                || command.optLong("expiresAt") < System.currentTimeMillis()))
          request = null;
        if (request == null) {
          client.send(json("rejected", "requestId", AudioRequest.requestId(command)));
          return;
        }
        // A repeated requestId only resends state, so a duplicate play does not restart the item.
        if (active != null && active.requestId.equals(request.requestId)) {
          client.send(state());
          return;
        }
        if (promoteForPlayback(request)) {
          play(request, false);
          // Sleep is set after play so replacingItem is already false and checkSleep can fire at
          // once.
          configureSleep(
              command.optLong("sleepAt"),
              command.optBoolean("sleepBoundary") ? request.id : null,
              command.optLong("sleepPositionMs", -1));
        } else client.send(json("rejected", "requestId", request.requestId));
        return;
      }
      if (active == null) return;
      if ("cyrevia-audio:cancel".equals(type)) {
        if (active.requestId.equals(AudioRequest.requestId(command))) stopPlayback();
        return;
      }
      String requestId = AudioRequest.requestId(command);
      boolean selected = requestId.isEmpty()
          ? active.id.equals(command.optString("id"))
          : active.requestId.equals(requestId);
      if (!selected) return;
      switch (type) {
        case "cyrevia-audio:sleep":
          configureSleep(
              command.optLong("sleepAt"),
              command.optBoolean("sleepBoundary") ? active.id : null,
              command.optLong("sleepPositionMs", -1));
          return;
        case "cyrevia-audio:volume":
          player.setVolume(AudioRequest.volume(command, player.getVolume()));
          return;
        case "cyrevia-audio:rate":
          if (!active.isFm()) player.setPlaybackSpeed(AudioRequest.playbackRate(
              command, player.getPlaybackParameters().speed));
          return;
        case "cyrevia-audio:seek":
          long position = command.optLong("positionMs", -1);
          if (!active.isFm() && position >= 0) player.seekTo(position);
          return;
        case "cyrevia-audio:queue":
          setUpcoming(command.optJSONArray("items"));
          return;
        case "cyrevia-audio:resume":
          resumePlayback();
          return;
        case "cyrevia-audio:pause":
          player.pause();
          return;
        case "cyrevia-audio:stop":
          stopPlayback();
          return;
        default:
      }
    }

    private void sendDownloads(Sender client) {
      try {
        client.send(new JSONObject()
            .put("type", "cyrevia-audio:road-status")
            .put("items", downloads.status())
            .put("progressRevision", roadProgress.revision(downloads.account()))
            .toString());
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }

    /**
     * Items after the clicked one that have local files become upcoming, e.g. queue [a, b, c, d]
     * with b clicked and c not downloaded plays b, then d; items before the clicked one are
     * skipped.
     */
    boolean playDownloaded(String clickedId, List<AudioRequest> queue) {
      AudioRequest request = null;
      List<AudioRequest> checked = new ArrayList<>();
      for (AudioRequest candidate : queue) {
        if (request == null && candidate.id.equals(clickedId)) {
          request = candidate;
        } else if (request != null && downloads.localUri(candidate.id) != null) {
          checked.add(candidate);
        }
      }
      if (request == null || downloads.localUri(clickedId) == null
          || !promoteForPlayback(request)) return false;
      play(request, true);
      replaceUpcoming(checked);
      return true;
    }

    /**
     * Pauses when playback is running, otherwise resumes, which also replays an ended item from
     * the start.
     */
    void toggleDownloaded() {
      if (!offlineQueue || active == null) return;
      if (player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED)
        player.pause();
      else resumePlayback();
    }

    void sleepDownloaded(long sleepAt, boolean sleepBoundary) {
      if (!offlineQueue || active == null) return;
      configureSleep(sleepAt, sleepBoundary ? active.id : null, -1);
    }
  }
}
