/*
 * Exercises CinemaActivity through intents carrying a JSON "request" built by the site server. The
 * tests check stream fallback, heartbeats and session closing, survival across recreation, episode
 * picking, the auto-next countdown, the other-source handoff, key handling, and the phone page's
 * cinema-open message. Helpers build the activity with setup, read its player from the PlayerView,
 * and wait on host time until it plays. Each test closes its Host so the process-wide audio
 * session does not leak into the next test.
 */
package net.cyrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.util.List;

import net.cyrevia.stub.SiteServer;
import net.cyrevia.stub.StandInBrowser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CinemaActivityTest {
  private final Host host = new Host();
  private final SiteServer site = Host.site();

  @After
  public void close() {
    host.close();
  }

  /**
   * setup runs create, start and resume; the request travels as JSON text in the "request" extra.
   */
  private ActivityController<CinemaActivity> open(JSONObject request) {
    return Robolectric.buildActivity(CinemaActivity.class, new Intent(host.app, CinemaActivity.class)
        .putExtra("request", request.toString())).setup();
  }

  /**
   * Returns null until the activity attaches a player, which is why awaitPlaying checks for null
   * before isPlaying.
   */
  private static Player player(CinemaActivity cinema) {
    return ((PlayerView) cinema.findViewById(R.id.cinema_player)).getPlayer();
  }

  private void awaitPlaying(CinemaActivity cinema) {
    host.await(() -> player(cinema) != null && player(cinema).isPlaying(), 8000);
  }

  @Test
  public void fallsBackToTheCompatibleStreamReportsProgressAndClosesTheSession() throws Exception {
    site.addTitle("poiskkino-7", "Film", 8000, false);
    JSONObject request = site.cinemaRequest("cinema-poiskkino-7", true, true);
    ActivityController<CinemaActivity> controller = open(request);
    awaitPlaying(controller.get());
    // The player ends on media.mp4 even though original.mkv was requested from the site, which is
    // the fallback this test expects.
    assertTrue(player(controller.get()).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/media/media.mp4"));
    assertTrue(site.requests().stream().anyMatch(line -> line.contains("/media/original.mkv")));
    host.pass(1000);
    // The heartbeat count is taken before pausing so the await can tell that the pause itself sent
    // a new one.
    int before = site.heartbeats().size();
    controller.pause();
    host.await(() -> site.heartbeats().size() > before, 3000);
    List<JSONObject> beats = site.heartbeats();
    // After more than a second of playback, the latest heartbeat must report a positive elapsed
    // value.
    assertTrue(beats.get(beats.size() - 1).getDouble("elapsed") > 0);
    // finish comes before stop and destroy, so the activity goes away as finishing and the site
    // must see the session closed; the recreate test below expects the opposite.
    controller.get().finish();
    controller.stop().destroy();
    String id = request.getString("id");
    host.await(() -> site.closed(id), 3000);
  }

  @Test
  public void aRecreatedPlayerKeepsItsSessionAndPosition() throws Exception {
    site.addTitle("poiskkino-14", "Film", 20_000, false);
    JSONObject request = site.cinemaRequest("cinema-poiskkino-14", true, false);
    ActivityController<CinemaActivity> controller = open(request);
    awaitPlaying(controller.get());
    host.pass(1500);
    long position = player(controller.get()).getCurrentPosition();
    // Recreating must keep the same session open and must not move the position backwards.
    controller.recreate();
    awaitPlaying(controller.get());
    assertTrue(player(controller.get()).getCurrentPosition() >= position);
    assertFalse(site.closed(request.getString("id")));
  }

  @Test
  public void thePickerChangesTheEpisodeOnceTheNewSessionIsReady() throws Exception {
    site.addTitle("poiskkino-9", "Series", 8000, true, 3);
    ActivityController<CinemaActivity> controller = open(site.cinemaRequest("cinema-poiskkino-9-s1-e1", true, false));
    CinemaActivity cinema = controller.get();
    awaitPlaying(cinema);
    View episodes = cinema.findViewById(R.id.cinema_episodes);
    // The picker is only clicked once it is enabled and the next button shows, which is when the
    // test takes the episode list to be ready.
    host.await(() -> episodes.isEnabled() && cinema.findViewById(R.id.cinema_next).getVisibility() == View.VISIBLE, 3000);
    episodes.performClick();
    host.pass(50);
    AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
    // The first entry is the episode now playing and cannot be picked, and the third is disabled
    // too; only the second is selectable.
    assertEquals("Episode 1 · Episode 1 · now watching", picker.getListView().getAdapter().getItem(0));
    assertFalse(picker.getListView().getAdapter().isEnabled(0));
    assertFalse(picker.getListView().getAdapter().isEnabled(2));
    assertTrue(picker.getListView().getAdapter().isEnabled(1));
    shadowOf(picker).clickOnItem(1);
    // Picking entry 1 has to change the title to S1E2 and resume playback.
    host.await(() -> ((TextView) cinema.findViewById(R.id.cinema_title)).getText().toString().equals("Series S1E2")
        && player(cinema).isPlaying(), 8000);
  }

  @Test
  public void afterTheEndTheNextEpisodeStartsWhenTheCountdownRunsOut() throws Exception {
    // A 1500 ms title ends soon, so the end-of-episode prompt appears within the six-second wait.
    site.addTitle("poiskkino-11", "Short", 1500, false, 2);
    CinemaActivity cinema = open(site.cinemaRequest("cinema-poiskkino-11-s1-e1", true, false)).get();
    awaitPlaying(cinema);
    host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 6000);
    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(cinema.getString(R.string.cinema_episode_heading, 1, 2), shadowOf(prompt).getTitle().toString());
    // Nothing is clicked: the countdown alone has to start episode 2 and dismiss the prompt.
    host.await(() -> ((TextView) cinema.findViewById(R.id.cinema_title)).getText().toString().equals("Short S1E2")
        && player(cinema).isPlaying(), 12_000);
    assertFalse(prompt.isShowing());
  }

  @Test
  public void anEpisodeTheSiteCannotPrepareOffersTheTvAnotherSource() throws Exception {
    site.addTitle("poiskkino-12", "Series", 8000, false, 2);
    // Episode 2 is marked as one the site will not prepare, and the sign-in cookie is set before
    // the activity opens.
    site.unsupported("cinema-poiskkino-12-s1-e2");
    android.webkit.CookieManager.getInstance().setCookie("https://cinema.example", site.signInCookie());
    CinemaActivity cinema = open(site.cinemaRequest("cinema-poiskkino-12-s1-e1", false, false)).get();
    awaitPlaying(cinema);
    View next = cinema.findViewById(R.id.cinema_next);
    host.await(() -> next.isEnabled() && next.getVisibility() == View.VISIBLE, 3000);
    next.performClick();
    // The wait ends only on a showing dialog whose positive button reads the other-source text.
    host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog dialog && dialog.isShowing()
        && dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals(cinema.getString(R.string.cinema_other_source)), 8000);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.pass(10);
    // Choosing the other source finishes with RESULT_OK, the title id and episode 2, which the
    // caller can use to open that episode elsewhere.
    assertTrue(cinema.isFinishing());
    Intent result = shadowOf(cinema).getResultIntent();
    assertEquals(android.app.Activity.RESULT_OK, shadowOf(cinema).getResultCode());
    assertEquals("poiskkino-12", result.getStringExtra("titleId"));
    assertEquals(2, result.getIntExtra("episode", 0));
  }

  @Test
  public void theAudioButtonOpensTheTrackChooserAndTheSideKeysSeek() throws Exception {
    site.addTitle("poiskkino-13", "Film", 60_000, false);
    CinemaActivity cinema = open(site.cinemaRequest("cinema-poiskkino-13", true, false)).get();
    awaitPlaying(cinema);
    host.await(() -> cinema.findViewById(R.id.cinema_audio).getVisibility() == View.VISIBLE, 3000);
    cinema.findViewById(R.id.cinema_audio).performClick();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    ShadowDialog.getLatestDialog().dismiss();
    host.pass(10);
    ((PlayerView) cinema.findViewById(R.id.cinema_player)).hideController();
    long before = player(cinema).getCurrentPosition();
    cinema.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    assertTrue(player(cinema).getCurrentPosition() >= before + 9000);
    ((PlayerView) cinema.findViewById(R.id.cinema_player)).hideController();
    cinema.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    assertTrue(player(cinema).getCurrentPosition() < before + 9000);
  }

  @Test
  public void theCentreKeyPausesWhileTheControlsAreHiddenAndPictureInPictureIsOffered() throws Exception {
    site.addTitle("poiskkino-8", "Film", 8000, false);
    // Picture-in-picture is declared as a system feature before the activity opens, so the
    // activity can show its pip button.
    shadowOf(host.app.getPackageManager()).setSystemFeature(
        android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    CinemaActivity cinema = open(site.cinemaRequest("cinema-poiskkino-8", true, false)).get();
    awaitPlaying(cinema);
    View controls = cinema.findViewById(R.id.cinema_player).findViewById(androidx.media3.ui.R.id.exo_controller);
    assertEquals(View.VISIBLE, controls.findViewById(R.id.cinema_audio).getVisibility());
    assertTrue(controls.findViewById(R.id.cinema_exit).isEnabled());
    ((PlayerView) cinema.findViewById(R.id.cinema_player)).hideController();
    // With the controls hidden, the centre key must pause, which clears playWhenReady.
    cinema.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    assertFalse(player(cinema).getPlayWhenReady());
    assertEquals(View.VISIBLE, cinema.findViewById(R.id.cinema_pip).getVisibility());
  }

  @Test
  public void thePhoneOpensTheCinemaPausesAudioAndTellsThePage() throws Exception {
    StandInBrowser browser = host.phone();
    PhoneActivity phone = host.phoneActivity();
    // The playback request expires 2000 ms from now, so it is still valid when the phone handles
    // it 50 ms later.
    browser.pageSends(new JSONObject().put("type", "cyrevia-audio:cinema-open")
        .put("playback", site.cinemaRequest("cinema-poiskkino-7", true, false))
        .put("expiresAt", System.currentTimeMillis() + 2000).toString());
    host.pass(50);
    JSONObject reply = RoadTest.last(browser, "cyrevia-audio:cinema");
    assertTrue(reply.getBoolean("opened"));
    // The cinema opens for a result; returning RESULT_CANCELED must still make the phone tell the
    // page that the cinema closed.
    Intent cinema = shadowOf(phone).getNextStartedActivityForResult().intent;
    assertEquals(CinemaActivity.class.getName(), cinema.getComponent().getClassName());
    shadowOf(phone).receiveResult(cinema, android.app.Activity.RESULT_CANCELED, null);
    assertTrue(RoadTest.last(browser, "cyrevia-audio:cinema-closed") != null);
  }
}
