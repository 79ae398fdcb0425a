/*
 * Exercises AudioPlaybackService as a car host and the system see it. The tests cover browsing and
 * search playback through a MediaBrowser from Host.carBrowser, voice-search intents delivered
 * straight to onStartCommand, and the refusal by CarAudioLibrary of a controller from another
 * package. Each test gets a fresh Host, and close() destroys the audio service, whose session is
 * process-wide.
 */
package net.cyrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;

import androidx.media3.common.MediaItem;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;

import net.cyrevia.stub.SiteServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarTest {
  private final Host host = new Host();
  private final SiteServer site = Host.site();

  @After
  public void close() {
    host.close();
  }

  @Test
  public void browsesTheTreeAndPlaysASearchedDownload() throws Exception {
    // The download has to finish before browsing, so that the downloads node has a child to list
    // and search to find.
    new RoadTest.Downloader(host, site).download("ep5");
    MediaBrowser browser = host.carBrowser();
    LibraryResult<MediaItem> root = host.get(browser.getLibraryRoot(null));
    ImmutableList<MediaItem> top = host.get(browser.getChildren(root.value.mediaId, 0, 10, null)).value;
    // The root has exactly three top-level children.
    assertEquals(3, top.size());
    // The episode id is the third colon-separated part of the media id, as in
    // "podcast:listener:ep5".
    assertEquals("ep5", host.get(browser.getChildren("downloads", 0, 10, null)).value.get(0).mediaId.split(":")[2]);
    // Page 1 with a page size of 10 is empty, so the downloads node holds at most ten children.
    assertEquals(0, host.get(browser.getChildren("downloads", 1, 10, null)).value.size());
    browser.setMediaItem(new MediaItem.Builder().setRequestMetadata(
        new MediaItem.RequestMetadata.Builder().setSearchQuery("episode ep5").build()).build());
    browser.play();
    // await passes host time between checks, so the session threads can resolve "episode ep5" to
    // the downloaded item and start it.
    host.await(() -> browser.isPlaying() && "podcast:listener:ep5".equals(browser.getCurrentMediaItem().mediaId), 5000);
    browser.release();
  }

  @Test
  public void aVoiceSearchIntentPlaysFmAndAnUnknownQueryNothing() {
    site.fmLoop(60_000);
    AudioPlaybackService service = host.audio();
    androidx.media3.common.Player player = service.getSessions().get(0).getPlayer();
    // An unmatched query must leave the player empty after 200 ms. Each command carries its own
    // start id, 1 here and 2 below.
    service.onStartCommand(new android.content.Intent(android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
        .putExtra(android.app.SearchManager.QUERY, "nothing like this"), 0, 1);
    host.pass(200);
    assertEquals(0, player.getMediaItemCount());
    service.onStartCommand(new android.content.Intent(android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
        .putExtra(android.app.SearchManager.QUERY, "Play CYREVIA FM"), 0, 2);
    // "Play CYREVIA FM" has to start the FM loop, whose current title is "Show 1".
    host.await(() -> player.isPlaying() && "Show 1".equals(String.valueOf(player.getMediaMetadata().title)), 5000);
  }

  @Test
  public void aControllerOfAnotherAppMayNotBrowse() {
    AudioPlaybackService service = host.audio();
    MediaSession session = service.getSessions().get(0);
    // The controller info names another package and uid, and onConnect has to refuse it.
    MediaSession.ControllerInfo other = MediaSession.ControllerInfo.createTestOnlyControllerInfo(
        "com.example.other", 0, 424242, 0, 0, false, Bundle.EMPTY);
    CarAudioLibrary library = new CarAudioLibrary(service, new RoadDownloads(host.app));
    assertFalse(library.onConnect(session, other).isAccepted);
  }
}
