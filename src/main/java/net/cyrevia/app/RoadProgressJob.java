/*
 * Background job that uploads spoken-progress batches from RoadProgress for the current
 * RoadDownloads account, one POST per batch, on its own worker thread. It stops when no batch
 * remains, a request fails or the job is stopped. onStartJob, onStopJob and the worker share the
 * volatile running field: a Transfer keeps looping only while it is the one stored there. On exit
 * the worker posts to the main thread, which calls jobFinished and asks for a retry after a
 * failure or while batches remain.
 */
package net.cyrevia.app;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/** Uploads pending spoken-progress batches in the background. */
public final class RoadProgressJob extends JobService {
  private static final MediaType JSON = MediaType.get("application/json");
  /**
   * With redirects off, a 3xx reply comes back as-is and, not being successful, leads to a
   * reschedule; each call is capped at 30 seconds overall.
   */
  private final OkHttpClient http =
      new OkHttpClient.Builder()
          .followRedirects(false)
          .followSslRedirects(false)
          .callTimeout(30, TimeUnit.SECONDS)
          .build();

  /**
   * Identity comparisons against this field tell a worker whether it has been stopped or replaced
   * by a newer transfer.
   */
  private volatile Transfer running;

  @Override
  public boolean onStartJob(JobParameters parameters) {
    var transfer = new Transfer(parameters);
    running = transfer;
    new Thread(transfer, "cyrevia-spoken-progress").start();
    // Returning true keeps the job active until jobFinished is called from the worker's final
    // main-thread post.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    var transfer = running;
    // The parameters check keeps a stop meant for another job from cancelling the current
    // transfer.
    if (transfer != null && transfer.parameters == parameters) {
      running = null;
      var call = transfer.call;
      if (call != null) call.cancel();
    }
    // Ask the system to reschedule the interrupted job.
    return true;
  }

  private final class Transfer implements Runnable {
    final JobParameters parameters;
    /**
     * Written on the worker thread and read by onStopJob on the main thread; being volatile, the
     * stop sees the latest call to cancel.
     */
    volatile Call call;

    Transfer(JobParameters parameters) {
      this.parameters = parameters;
    }

    @Override
    public void run() {
      var roadAccounts = new RoadDownloads(RoadProgressJob.this);
      var progress = new RoadProgress(RoadProgressJob.this);
      boolean reschedule = false;
      try {
        while (running == this) {
          var batch = progress.batch(roadAccounts.account());
          // A null batch means nothing is pending for this account, so the loop ends without a
          // forced reschedule.
          if (batch == null) break;
          var body = new JSONObject().put("account", batch.account()).put("records", batch.records());
          call =
              http.newCall(
                  new Request.Builder()
                      .url(AudioRequest.SITE + "/api/playback/offline-spoken-progress")
                      .header("X-Cyrevia-Spoken-Progress", batch.ticket())
                      .post(RequestBody.create(body.toString(), JSON))
                      .build());
          // A sign-out or account switch between assembling the batch and sending it
          // must not send the old account's rows.
          if (running != this || !roadAccounts.account().equals(batch.account())) {
            call.cancel();
            break;
          }
          try (var response = call.execute()) {
            if (running != this) {
              reschedule = true;
              break;
            }
            // On 401 the batch is revoked and uploading stops; the final check still asks for a
            // retry if another batch is pending.
            if (response.code() == 401) {
              progress.revoke(batch);
              break;
            }
            if (!response.isSuccessful() || response.body() == null) {
              reschedule = true;
              break;
            }
            // The reply must carry a non-negative "applied" count: {"applied":0} acknowledges the
            // batch, while {} or {"applied":-1} reschedules.
            if (new JSONObject(response.body().string()).optInt("applied", -1) < 0) {
              reschedule = true;
              break;
            }
            progress.acknowledge(batch);
          }
        }
      } catch (IOException | JSONException exception) {
        reschedule = true;
      } finally {
        // Copied into an effectively final local so the lambda can capture it.
        boolean retry = reschedule;
        new Handler(getMainLooper())
            .post(
                () -> {
                  // If onStopJob already cleared running, the system treats the job as stopped, so
                  // jobFinished is skipped.
                  if (running != this) return;
                  running = null;
                  // The pending-batch check runs again here on the main thread, so rows added
                  // during the upload still lead to a retry.
                  jobFinished(parameters, retry || progress.batch(roadAccounts.account()) != null);
                });
      }
    }
  }
}
