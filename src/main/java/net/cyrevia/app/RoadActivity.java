/*
 * Lists the saved spoken downloads with their total playing time and hands playback to
 * AudioPlaybackService through its bound Bridge. onStart binds the service and starts a refresh
 * loop that re-reads RoadDownloads every 1.5 seconds, and onStop cancels the loop, unsubscribes
 * and unbinds. State messages pushed by the service arrive in update, which sets the shared
 * localSession flag. That flag decides whether the pause/continue and timer buttons or the
 * resume-latest button are shown. The row list is rebuilt only when the store's status text
 * changes, while the total is recomputed on every tick.
 */
package net.cyrevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class RoadActivity extends Activity {
  /**
   * Bound to the main looper, so the refresh loop can touch views directly.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private RoadDownloads downloads;
  private AudioPlaybackService.Bridge audio;
  private LinearLayout list;
  private TextView total;
  private TextView now;
  private Button playback;
  private Button timer;
  private Button resumeSaved;
  /**
   * Status text of the last rendered list. showDownloads compares against it so rows are only
   * rebuilt when the store's status changes.
   */
  private String rendered = "";
  private boolean bound;
  /**
   * Mirrors the service's offlineQueue flag. While true, the resume-latest button stays hidden and
   * the playback and timer buttons are shown.
   */
  private boolean localSession;

  private final ServiceConnection connection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          audio = (AudioPlaybackService.Bridge) service;
          // Service state then reaches update for as long as this activity stays subscribed, which
          // lasts until onStop.
          audio.subscribe(RoadActivity.this, RoadActivity.this::update);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          audio = null;
        }
      };

  private final Runnable refresh =
      new Runnable() {
        @Override
        public void run() {
          showDownloads();
          // Re-posts itself, so it runs every 1.5 seconds until onStop removes it.
          handler.postDelayed(this, 1500L);
        }
      };

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    downloads = new RoadDownloads(this);
    setTitle(R.string.road_title);
    ScrollView scroll = new ScrollView(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // Converts 20 dp to pixels, for example 40 px at density 2.0.
    int padding = (int) (20 * getResources().getDisplayMetrics().density);
    root.setPadding(padding, padding, padding, padding);
    scroll.setOnApplyWindowInsetsListener(
        (v, insets) -> {
          // Keep the content clear of the system bars.
          root.setPadding(
              padding,
              insets.getSystemWindowInsetTop() + padding,
              padding,
              insets.getSystemWindowInsetBottom() + padding);
          return insets;
        });
    scroll.addView(root);
    setContentView(scroll);

    TextView heading = new TextView(this);
    heading.setText(R.string.road_title);
    heading.setTextSize(26);
    root.addView(heading);
    total = new TextView(this);
    root.addView(total);
    CheckBox autoRemove = new CheckBox(this);
    autoRemove.setText(R.string.road_auto_remove);
    autoRemove.setChecked(downloads.autoRemove());
    autoRemove.setOnCheckedChangeListener(
        (button, checked) -> {
          downloads.setAutoRemove(checked);
          showDownloads();
        });
    root.addView(autoRemove);
    now = new TextView(this);
    root.addView(now);
    playback =
        button(
            R.string.road_continue,
            () -> {
              // audio is null while unbound or after a disconnect, so a tap is then ignored.
              if (audio != null) {
                audio.toggleDownloaded();
              }
            });
    timer = button(R.string.road_timer, this::showTimers);
    resumeSaved = button(R.string.road_continue, this::resumeLatest);
    // Shown later depending on whether the service reports a local session.
    playback.setVisibility(View.GONE);
    timer.setVisibility(View.GONE);
    resumeSaved.setVisibility(View.GONE);
    root.addView(resumeSaved);
    root.addView(playback);
    root.addView(timer);
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    root.addView(list);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Intent intent =
        new Intent(this, AudioPlaybackService.class).setAction(AudioPlaybackService.BIND_BRIDGE);
    // The bind result is kept so that onStop only unbinds a connection that was actually bound.
    bound = bindService(intent, connection, BIND_AUTO_CREATE);
    // Runs the first refresh right away; it then schedules its own repeats.
    refresh.run();
  }

  @Override
  protected void onStop() {
    handler.removeCallbacks(refresh);
    if (audio != null) {
      // Unsubscribes before unbinding so the service stops sending state to this activity.
      audio.unsubscribe(this);
    }
    if (bound) {
      unbindService(connection);
    }
    bound = false;
    audio = null;
    super.onStop();
  }

  private void showDownloads() {
    String account = downloads.account();
    List<RoadDownloads.Entry> all = downloads.entries(account);
    List<RoadDownloads.Entry> stored = downloads.ready();
    // Offers to resume only when no local session is active and the store reports a latest entry
    // among the ready ones.
    resumeSaved.setVisibility(
        !localSession && downloads.latest(stored) != null ? View.VISIBLE : View.GONE);
    // Entries without a known duration make the total a partial one.
    long seconds = 0;
    int unknown = 0;
    for (RoadDownloads.Entry entry : stored) {
      // Example: ready entries of 90,500 ms and 0 ms give 90 seconds with one unknown, so the
      // partial-total text shows "1:30".
      seconds += entry.durationMs() / 1000L;
      if (entry.durationMs() == 0) {
        unknown++;
      }
    }
    total.setText(
        getString(unknown > 0 ? R.string.road_total_partial : R.string.road_total, time(seconds)));
    String status = downloads.status().toString();
    // The total above is refreshed on every tick, but the rows are left alone while the status is
    // unchanged.
    if (status.equals(rendered)) {
      return;
    }
    rendered = status;
    list.removeAllViews();
    if (all.isEmpty()) {
      TextView empty = new TextView(this);
      empty.setText(R.string.road_empty);
      list.addView(empty);
      return;
    }
    // Sorts the list in place, so the queue each row later passes to play follows the displayed
    // order.
    sort(all);
    for (RoadDownloads.Entry entry : all) {
      LinearLayout row = new LinearLayout(this);
      Button play = button(R.string.road_continue, () -> play(entry, all));
      play.setAllCaps(false);
      String state;
      switch (entry.status()) {
        case "ready":
          state = getString(R.string.road_ready);
          break;
        case "failed":
          state = getString(R.string.road_failed);
          break;
        default:
          state = getString(R.string.road_queued);
          break;
      }
      String label = entry.item.media.mediaMetadata.title + " · " + state;
      // The stored position is in milliseconds. A zero position adds no time to the label.
      long resume = downloads.position(entry.item) / 1000;
      if (resume > 0) {
        label += " · " + time(resume);
      }
      play.setText(label);
      // Only ready entries can be played; queued and failed rows stay visible but disabled.
      play.setEnabled(entry.status().equals("ready"));
      row.addView(play, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      row.addView(
          button(
              R.string.road_remove,
              () ->
                  new AlertDialog.Builder(this)
                      .setMessage(R.string.road_remove_confirm)
                      .setNegativeButton(android.R.string.cancel, null)
                      .setPositiveButton(
                          R.string.road_remove,
                          (dialog, item) -> {
                            downloads.remove(entry.item.id);
                            showDownloads();
                          })
                      .show()));
      list.addView(row);
    }
  }

  private void play(RoadDownloads.Entry selected, List<RoadDownloads.Entry> all) {
    // downloads.queue receives a fresh copy, so the list captured by the rows is not the one it is
    // handed.
    boolean started =
        audio != null
            && audio.playDownloaded(
                selected.item.id, downloads.queue(selected, new ArrayList<>(all)));
    // Report failure when the service is unbound or refuses the queue.
    if (!started) {
      Toast.makeText(this, R.string.road_failed, Toast.LENGTH_SHORT).show();
    }
  }

  private void resumeLatest() {
    // Resuming picks from ready entries only, and that same list becomes the queue.
    List<RoadDownloads.Entry> stored = downloads.ready();
    RoadDownloads.Entry latest = downloads.latest(stored);
    if (latest != null) {
      play(latest, stored);
    }
  }

  private static void sort(List<RoadDownloads.Entry> entries) {
    Collections.sort(
        entries,
        (a, b) -> {
          // Pages are compared by their string form. Ties fall back to the entry's "order" value,
          // or to created() when no order is stored.
          int byPage = String.valueOf(a.item.page).compareTo(String.valueOf(b.item.page));
          return byPage != 0
              ? byPage
              : Long.compare(
                  a.data.optLong("order", a.created()), b.data.optLong("order", b.created()));
        });
  }

  private void showTimers() {
    int[] presets = {15, 30, 45, 60};
    // Indices 0 to 3 hold the minute presets, 4 is "until end" and 5 is "turn off".
    String[] labels = new String[6];
    for (int i = 0; i < presets.length; i++) {
      labels[i] = getString(R.string.road_minutes, presets[i]);
    }
    labels[4] = getString(R.string.road_until_end);
    labels[5] = getString(R.string.road_turn_off);
    new AlertDialog.Builder(this)
        .setTitle(R.string.road_timer)
        .setItems(
            labels,
            (dialog, index) -> {
              if (audio != null) {
                // Example: choosing 30 gives now plus 1,800,000 ms. "Until end" and "turn off"
                // both pass 0, and only index 4 sets the end-of-item flag.
                long until =
                    index < presets.length
                        ? System.currentTimeMillis() + presets[index] * 60_000L
                        : 0L;
                audio.sleepDownloaded(until, index == 4);
              }
            })
        .show();
  }

  private void update(String json) {
    JSONObject state = AudioRequest.parseMessage(json);
    // Ignores messages that fail to parse or are not state messages.
    if (state == null || !"cyrevia-audio:state".equals(state.optString("type"))) {
      return;
    }
    localSession = state.optBoolean("offlineQueue");
    playback.setVisibility(localSession ? View.VISIBLE : View.GONE);
    timer.setVisibility(localSession ? View.VISIBLE : View.GONE);
    playback.setText(state.optBoolean("playWhenReady") ? R.string.road_pause : R.string.road_continue);
    // Example: positionMs 125,000 gives 125 seconds, shown as "2:05".
    long seconds = state.optLong("positionMs") / 1000;
    now.setText(localSession ? state.optString("title") + " · " + time(seconds) : "");
  }

  private static String time(long seconds) {
    // Minutes are not wrapped into hours, so 3,725 seconds prints as "62:05".
    return String.format(
        Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
  }

  /**
   * The button is returned but not added to a layout; callers place it themselves.
   */
  private Button button(int label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setOnClickListener(view -> action.run());
    return button;
  }
}
