/*
 * Downloads queued spoken-audio entries from RoadDownloads one at a time on a background thread,
 * and only while the network is unmetered Wi-Fi. onStartJob records a Transfer in running, and
 * onStopJob clears that field and cancels the in-flight call. Every loop in Transfer rechecks
 * running, so a stopped or replaced transfer winds down. Each entry resumes into its partial file
 * with HTTP Range requests, is checked against a saved validator and a size cap, and is then
 * committed through the store. When the thread ends, jobFinished is posted to the main thread and
 * asks for a reschedule if work remains.
 */
package net.cyrevia.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Transfers one spoken source at a time while Android reports unmetered Wi-Fi. */
public final class RoadDownloadJob extends JobService {
  /**
   * The cap is 536,870,912 bytes. A larger reported length or a larger written total counts as a
   * permanent failure.
   */
  private static final long MAX_BYTES = 512L * 1024L * 1024L;
  /**
   * Matches, for example, "bytes 1000-4999/5000": group 1 is the start offset and group 3 the full
   * length.
   */
  private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
  // Shared by all instances so that only one transfer runs at a time.
  private static final Object TRANSFER_LOCK = new Object();

  /**
   * Written on the main thread and read by the transfer thread. A transfer keeps working only
   * while this still points to it.
   */
  private volatile Transfer running;

  @Override
  public boolean onStartJob(JobParameters parameters) {
    Transfer transfer = new Transfer(parameters);
    running = transfer;
    new Thread(transfer, "cyrevia-spoken-download").start();
    // Returning true tells JobScheduler that work continues after this call, until jobFinished is
    // called.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    Transfer transfer = running;
    // Acts only when the stop is for the current transfer's parameters, so an older stop cannot
    // cancel a newer transfer.
    if (transfer != null && transfer.params == parameters) {
      running = null;
      Call call = transfer.call;
      if (call != null) {
        call.cancel();
      }
    }
    // Ask JobScheduler to reschedule the job.
    return true;
  }

  private static boolean wifi(ConnectivityManager manager, Network network) {
    // A null network or missing capabilities counts as not Wi-Fi. Both Wi-Fi transport and
    // not-metered are required.
    NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
    return capabilities != null
        && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
  }

  /**
   * Marks failures that retrying will not fix. It is passed to store.retry as the permanent flag.
   */
  private static final class Permanent extends IOException {}

  private final class Transfer implements Runnable {
    final JobParameters params;
    final RoadDownloads store = new RoadDownloads(RoadDownloadJob.this);
    volatile Call call;

    Transfer(JobParameters parameters) {
      params = parameters;
    }

    @Override
    public void run() {
      // A later transfer blocks here until the current one releases the lock.
      synchronized (TRANSFER_LOCK) {
        runTransfer();
      }
    }

    private void runTransfer() {
      boolean more = false;
      try {
      ConnectivityManager manager = getSystemService(ConnectivityManager.class);
      Network network = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? params.getNetwork()
          : null;
      if (network == null) {
        network = manager.getActiveNetwork();
      }
      if (!wifi(manager, network)) {
        // Without Wi-Fi nothing is fetched, but a pending entry still asks for a reschedule.
        more = store.next() != null;
        return;
      }
      Network currentNetwork = network;
      // Redirects are off, so a 3xx reply reaches the permanent-failure branch. Sockets and DNS
      // are bound to the network just checked.
      OkHttpClient client = new OkHttpClient.Builder()
          .followRedirects(false)
          .followSslRedirects(false)
          .readTimeout(30, TimeUnit.SECONDS)
          .socketFactory(network.getSocketFactory())
          .dns(host -> Arrays.asList(currentNetwork.getAllByName(host)))
          .build();
      while (running == this) {
        RoadDownloads.Entry entry = store.next();
        if (entry == null) {
          break;
        }
        if (!wifi(manager, network)) {
          more = true;
          break;
        }
        try {
          download(client, entry, manager, network);
        } catch (IOException e) {
          if (running != this) {
            break;
          }
          more =
              !wifi(manager, network) || store.retry(entry, e instanceof Permanent);
          if (!more) {
            continue;
          }
          break;
        }
      }
      } finally {
        // Report completion on the main thread unless this transfer was stopped or replaced.
        boolean retry = more;
        new Handler(getMainLooper())
            .post(
                () -> {
                  if (running != this) {
                    return;
                  }
                  running = null;
                  // The job is rescheduled if failures left work or any entry is still pending.
                  jobFinished(params, retry || store.next() != null);
                });
      }
    }

    private void download(OkHttpClient client, RoadDownloads.Entry entry, ConnectivityManager manager,
        Network network) throws IOException {
      // The size of the partial file is where the resume starts.
      long offset = entry.partial().length();
      String validator = entry.data.optString("validator");
      // Partial bytes without a saved validator cannot be verified, so start over.
      if (validator.isEmpty()) {
        offset = 0;
      }
      Request.Builder builder = new Request.Builder()
          .url(entry.item.stream.toString())
          .header("X-Cyrevia-Audio-Download", "1")
          .header("Accept-Encoding", "identity");
      if (offset > 0) {
        // With If-Range, a server answers 206 only if the validator still matches; otherwise it
        // sends the whole file with 200.
        builder.header("Range", "bytes=" + offset + "-").header("If-Range", validator);
      }
      call = client.newCall(entry.item.authorize(builder.build()));
      if (running != this) {
        // The job may have been stopped before the call was published.
        call.cancel();
        return;
      }
      try (Response response = call.execute()) {
        int code = response.code();
        // The saved range is no longer valid; drop the partial file so the next attempt
        // starts fresh.
        if (code == 416) {
          entry.partial().delete();
          throw new IOException("Range changed");
        }
        if (code != 200 && code != 206) {
          // 3xx and 4xx codes other than 429 are permanent. Example: 404 is permanent, while 429
          // or 503 is retried.
          if ((code >= 400 && code < 500 && code != 429) || (code >= 300 && code < 400)) {
            throw new Permanent();
          }
          throw new IOException("Download unavailable");
        }
        // Reject playlists and error pages served in place of audio.
        ResponseBody body = response.body();
        if (body == null) {
          throw new IOException("Missing audio");
        }
        String contentType = response.header("Content-Type", "").toLowerCase(Locale.ROOT);
        if (contentType.contains("mpegurl")
            || contentType.contains("html")
            || contentType.contains("json")) {
          throw new Permanent();
        }
        String responseValidator = response.header("ETag", "");
        // Weak or missing ETags fall back to Last-Modified as the resume validator.
        if (responseValidator.startsWith("W/") || responseValidator.isEmpty()) {
          responseValidator = response.header("Last-Modified", "");
        }
        long length = body.contentLength();
        if (code == 206) {
          Matcher matcher = RANGE.matcher(response.header("Content-Range", ""));
          // The range must start exactly at the saved offset and carry the same validator, or the
          // partial file is discarded.
          if (!matcher.matches()
              || Long.parseLong(matcher.group(1)) != offset
              || !responseValidator.equals(validator)) {
            entry.partial().delete();
            throw new IOException("Download changed");
          }
          length = Long.parseLong(matcher.group(3));
        } else {
          // A 200 carries the whole body, so writing restarts at zero and the file is truncated.
          offset = 0;
        }
        if (length > MAX_BYTES) {
          throw new Permanent();
        }
        // Continue writing at the verified offset.
        try (RandomAccessFile file = new RandomAccessFile(entry.partial(), "rw")) {
          file.setLength(offset);
          file.seek(offset);
          // Saved before any bytes are written, so an interrupted transfer can later resume with
          // the same validator.
          store.validator(entry, responseValidator);
          byte[] bytes = new byte[64 * 1024];
          int count;
          while ((count = body.byteStream().read(bytes)) != -1) {
            // Checked for every 64 KiB chunk: a stop, the store rejecting the entry or a loss of
            // unmetered Wi-Fi pauses the download.
            if (running != this || !store.valid(entry) || !wifi(manager, network)) {
              throw new IOException("Download paused");
            }
            offset += count;
            if (offset > MAX_BYTES) {
              throw new Permanent();
            }
            file.write(bytes, 0, count);
          }
          // An unknown length (-1) skips the size comparison, but an empty body always fails.
          // Example: resuming at 1000 with total 5000 needs 4000 more bytes.
          if (offset == 0 || (length >= 0 && offset != length)) {
            throw new IOException("Incomplete audio");
          }
          // Flushed to disk before the entry is committed.
          file.getFD().sync();
        }
        // Commit only while this transfer still owns the job.
        if (running == this) {
          long duration = store.readDuration(entry);
          // running is checked again because reading the duration happens between the two checks.
          if (running == this) {
            store.finish(entry, duration);
          }
        }
      } catch (NumberFormatException e) {
        // A Content-Range number too large for a long ends up here and is treated as permanent.
        throw new Permanent();
      } finally {
        // Cleared so that onStopJob has no finished call to cancel.
        call = null;
      }
    }
  }
}
