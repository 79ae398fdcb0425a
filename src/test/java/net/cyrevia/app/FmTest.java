/*
 * Plays FM through the page bridge. The page posts a play request of kind fm, and the tests read
 * either the Media3 player of the audio service's first session or the state messages posted back
 * to the page. Each test sets the FM schedule on the SiteServer with fmLoop. close() turns the
 * off-air flag off before closing the host, so the next test starts on air.
 */
package net.cyrevia.app;

import static org.junit.Assert.assertEquals;

import androidx.media3.common.Player;

import net.cyrevia.stub.SiteServer;
import net.cyrevia.stub.StandInBrowser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FmTest {
  private final Host host = new Host();
  private final SiteServer site = Host.site();

  @After
  public void close() {
    site.fmOffAir(false);
    host.close();
  }

  /**
   * The expiry is five seconds ahead, which is inside the accepted window; RequestRulesTest shows
   * that twenty seconds ahead is refused.
   */
  private String play(String requestId) throws Exception {
    return new JSONObject().put("type", "cyrevia-audio:play").put("requestId", requestId).put("id", "fm")
        .put("kind", "fm").put("url", "https://audio.example/api/radio/fm")
        .put("expiresAt", System.currentTimeMillis() + 5000).toString();
  }

  /**
   * Returns an empty string while no item is current, so the await conditions can compare titles
   * without null checks.
   */
  private String onAir(Player player) {
    return player.getCurrentMediaItem() == null ? "" : String.valueOf(player.getCurrentMediaItem().mediaMetadata.title);
  }

  @Test
  public void followsTheScheduleFromTheFirstEntryIntoTheNext() throws Exception {
    site.fmLoop(4000, 4000, 4000);
    StandInBrowser browser = host.phone();
    browser.pageSends(play("fm1"));
    Player player = host.audio().getSessions().get(0).getPlayer();
    host.await(() -> "Show 1".equals(onAir(player)) && player.isPlaying(), 3000);
    // With three 4000 ms entries scheduled, the player holds only two items while Show 1 plays.
    assertEquals(2, player.getMediaItemCount());
    // The 8000 ms limit covers the remainder of Show 1's 4000 ms entry plus start-up time.
    host.await(() -> "Show 2".equals(onAir(player)) && player.isPlaying(), 8000);
  }

  @Test
  public void offAirEndsInAnErrorState() throws Exception {
    site.fmLoop(4000);
    site.fmOffAir(true);
    StandInBrowser browser = host.phone();
    browser.pageSends(play("fm2"));
    // The off-air flag must end in an error state whose posted fields include fm_off_air.
    host.await(() -> SpokenAudioTest.state(browser, "error", "fm_off_air"), 3000);
    assertEquals("error", SpokenAudioTest.lastState(browser).getString("state"));
  }
}
