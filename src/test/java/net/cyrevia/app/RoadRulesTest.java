/*
 * Exercises RoadDownloads and RoadProgress directly on the app context. The tests cover which
 * items enter the offline queue, how retries end in failure, how the signed-in account owns
 * finished files, queue order, the latest saved position, auto-removal, and progress batching
 * under a ticket. Two tests also run RoadDownloadJob and RoadProgressJob through Host against the
 * site. Nothing is accepted until setAccount names an account.
 */
package net.cyrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoadRulesTest {
  private final Host host = new Host();
  private final RoadDownloads downloads = new RoadDownloads(host.app);

  /**
   * A podcast item owned by listener, with a media path and token built from the id and the given
   * sort order.
   */
  private static JSONObject item(String id, long order) throws Exception {
    return new JSONObject().put("id", "podcast:listener:" + id).put("kind", "podcast").put("title", id)
        .put("url", "https://audio.example/api/media/" + id + "/native-audio").put("token", "t" + id)
        .put("pageUrl", "https://audio.example/show").put("order", order);
  }

  /**
   * Parses the item with the last argument false, hands both the parsed request and the raw JSON
   * to enqueue, and returns whether the item was queued.
   */
  private boolean enqueue(JSONObject item) {
    return downloads.enqueue(AudioRequest.parseItem(item, "r", false), item);
  }

  /**
   * Queues an item, takes it as the next entry, writes three bytes into its partial file and calls
   * finish with 1000, so that ready() lists it.
   */
  private RoadDownloads.Entry ready(String id, long order) throws Exception {
    assertTrue(enqueue(item(id, order)));
    RoadDownloads.Entry entry = downloads.next();
    try (FileOutputStream out = new FileOutputStream(entry.partial())) {
      out.write(new byte[] {1, 2, 3});
    }
    downloads.finish(entry, 1000);
    return entry;
  }

  @Test
  public void onlyTheSignedInAccountsSpokenItemsAreQueued() throws Exception {
    // With no account set, nothing is accepted.
    assertFalse(enqueue(item("a", 1)));
    downloads.setAccount("listener", false);
    assertTrue(enqueue(item("a", 1)));
    // Items from another account and items with an HLS playlist type are refused.
    assertFalse(enqueue(item("b", 1).put("id", "podcast:other:b")));
    assertFalse(enqueue(item("c", 1).put("mimeType", "application/x-mpegURL")));
    // Accepting an item leaves the download job pending.
    assertTrue(host.pending(RoadDownloads.JOB_ID));
  }

  @Test
  public void theFifthFailureOrAPermanentOneMarksTheEntryFailed() throws Exception {
    downloads.setAccount("listener", false);
    enqueue(item("a", 1));
    RoadDownloads.Entry entry = downloads.next();
    // Four retries return true and the fifth returns false, marking the entry failed. A retry
    // flagged permanent fails at once, and next() then hands out nothing.
    for (int attempt = 1; attempt < 5; attempt++) assertTrue(downloads.retry(entry, false));
    assertFalse(downloads.retry(entry, false));
    assertEquals("failed", downloads.status().getJSONObject(0).getString("status"));
    enqueue(item("b", 2));
    assertFalse(downloads.retry(downloads.next(), true));
    assertNull(downloads.next());
  }

  @Test
  public void anotherAccountRemovesTheOwnersDownloadsAndSigningOutKeepsThem() throws Exception {
    downloads.setAccount("listener", false);
    ready("a", 1);
    // An empty account hides listener's ready file but keeps it, so it returns with listener.
    // Switching to someone removes the file, so it is gone on listener's return.
    downloads.setAccount("", false);
    assertEquals(0, downloads.ready().size());
    downloads.setAccount("listener", false);
    assertEquals(1, downloads.ready().size());
    downloads.setAccount("someone", false);
    downloads.setAccount("listener", false);
    assertEquals(0, downloads.ready().size());
  }

  @Test
  public void theQueueFollowsTheOrderAndLatestIsTheNewestSavedPosition() throws Exception {
    downloads.setAccount("listener", false);
    RoadDownloads.Entry second = ready("b", 5);
    ready("a", 3);
    ready("c", 8);
    List<RoadDownloads.Entry> all = downloads.ready();
    // The orders are a 3, b 5 and c 8, so the queue from b holds b and then c; a, which comes
    // before b, is left out.
    List<AudioRequest> queue = downloads.queue(second, all);
    assertEquals("podcast:listener:b", queue.get(0).id);
    assertEquals("podcast:listener:c", queue.get(1).id);
    assertEquals(2, queue.size());
    // Positions are keyed by kind, a colon and the item id, with an :at suffix for the save stamp.
    // c's stamp of 20 beats a's stamp of 10.
    host.app.getSharedPreferences("native-audio-progress", Context.MODE_PRIVATE).edit()
        .putLong("podcast:podcast:listener:a", 500).putLong("podcast:podcast:listener:a:at", 10)
        .putLong("podcast:podcast:listener:c", 500).putLong("podcast:podcast:listener:c:at", 20).commit();
    assertEquals("podcast:listener:c", downloads.latest(downloads.ready()).item.id);
  }

  @Test
  public void aCompletedItemIsRemovedOnlyWithAutoRemove() throws Exception {
    downloads.setAccount("listener", false);
    ready("a", 1);
    // A completed checkpoint keeps the file while auto-remove is off; once auto-remove is on, the
    // same checkpoint removes it.
    downloads.checkpoint("podcast:listener:a", 1000, true, true);
    assertEquals(1, downloads.ready().size());
    assertTrue(downloads.ready().get(0).completed());
    downloads.setAutoRemove(true);
    downloads.checkpoint("podcast:listener:a", 1000, true, true);
    assertEquals(0, downloads.ready().size());
  }

  @Test
  public void progressIsBatchedPerAccountAcknowledgedAndItsTicketRevoked() throws Exception {
    RoadProgress progress = new RoadProgress(host.app);
    progress.remember("listener", "m1", 90_500, 1000_000, false, 1);
    // Progress remembered before any ticket is configured yields no batch.
    assertNull(progress.batch("listener"));
    String ticket = "a".repeat(64) + ".1234567890." + "b".repeat(64);
    progress.configure("listener", ticket, System.currentTimeMillis() + 60_000);
    RoadProgress.Batch batch = progress.batch("listener");
    // Once a ticket valid for a minute is set, the batch reports 90_500 ms as 90.5 seconds, and
    // only for listener.
    assertEquals(90.5, batch.records().getJSONObject(0).getDouble("position"), 0);
    assertNull(progress.batch("other"));
    // A newer record made after the batch was taken survives acknowledgement: the revision becomes
    // 1 and the next batch carries 95.0. revoke then stops all further batches.
    progress.remember("listener", "m1", 95_000, 1000_000, false, 2);
    progress.acknowledge(batch);
    assertEquals(1, progress.revision("listener"));
    assertEquals(95.0, progress.batch("listener").records().getJSONObject(0).getDouble("position"), 0);
    progress.revoke(batch);
    assertNull(progress.batch("listener"));
  }

  @Test
  public void aRefusedTicketIsRevokedAndARefusedDownloadFails() throws Exception {
    Host.site().addAudio("r1", 1000);
    host.wifi(true);
    downloads.setAccount("listener", false);
    // The token tr1 was not issued by site.audioToken. The refused fetch makes the job return
    // false, and the entry is failed rather than kept for another run.
    enqueue(item("r1", 1));
    assertFalse(host.runJob(RoadDownloadJob.class, RoadDownloads.JOB_ID));
    JSONArray status = downloads.status();
    assertEquals("failed", status.getJSONObject(0).getString("status"));
    RoadProgress progress = new RoadProgress(host.app);
    progress.remember("listener", "m1", 1000, 2000, false, 1);
    progress.configure("listener", "c".repeat(64) + ".1234567890." + "d".repeat(64), System.currentTimeMillis() + 60_000);
    // The site refuses a ticket it did not issue, and afterwards no batch remains for listener.
    assertFalse(host.runJob(RoadProgressJob.class, 5282));
    assertNull(progress.batch("listener"));
  }

  @Test
  public void withoutWifiNothingIsFetchedAndTheJobAsksAgain() throws Exception {
    host.wifi(false);
    downloads.setAccount("listener", false);
    enqueue(item("w1", 1));
    // Without Wi-Fi the job returns true to be run again. It fetches nothing, leaves no local file
    // and keeps the item queued.
    assertTrue(host.runJob(RoadDownloadJob.class, RoadDownloads.JOB_ID));
    assertSame(null, downloads.localUri("podcast:listener:w1"));
    assertEquals("queued", downloads.status().getJSONObject(0).getString("status"));
  }
}
