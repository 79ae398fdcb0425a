package net.cyrevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSessionService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyrevia.stub.SiteServer;
import net.cyrevia.stub.StandInBrowser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the Android system's part for the runner and the tests: hosts the stand-in browser, binds
 * the app's services, reports Wi-Fi and runs scheduled jobs. None of it is app code.
 */
final class Host {
  static final String BROWSER_PACKAGE = "org.example.browser";
  private static SiteServer site;
  final Application app = RuntimeEnvironment.getApplication();

  /** The stand-in for both sites, started once for the whole run. */
  static synchronized SiteServer site() {
    if (site == null) {
      try {
        site = SiteServer.start();
      } catch (Exception error) {
        throw new IllegalStateException("The stand-in sites did not start", error);
      }
    }
    return site;
  }
  private AudioPlaybackService audio;
  private PhoneActivity phone;

  /**
   * Applies the source manifest's back-callback opt-in as Android's package manager would: the copy
   * that Debian's aapt packages drops the attribute, which its API 29 framework lacks.
   */
  Host() {
    try {
      Matcher optIn = Pattern.compile("android:enableOnBackInvokedCallback=\"(\\w+)\"")
          .matcher(Files.readString(Path.of("src/main/AndroidManifest.xml")));
      ShadowApplication.setEnableOnBackInvokedCallback(optIn.find() && Boolean.parseBoolean(optIn.group(1)));
    } catch (IOException error) {
      throw new UncheckedIOException(error);
    }
  }

  /** Installs the stand-in browser as the Custom Tabs provider that binding finds. */
  StandInBrowser installBrowser() {
    ComponentName name = new ComponentName(BROWSER_PACKAGE, StandInBrowser.class.getName());
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
    shadowOf(app.getPackageManager()).addIntentFilterForService(
        name, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    StandInBrowser browser = Robolectric.setupService(StandInBrowser.class);
    Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(BROWSER_PACKAGE);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, browser.onBind(bind));
    return browser;
  }

  /**
   * Starts PhoneActivity from its launcher entry with the stand-in browser, opens the page that it
   * launches, and lets the page connect, as a user's launch does.
   */
  StandInBrowser phone() {
    StandInBrowser browser = installBrowser();
    audio();
    phone = Robolectric.buildActivity(PhoneActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    pass(50);
    browser.open(shadowOf(app).getNextStartedActivity());
    pass(50);
    browser.pageSends("{\"type\":\"cyrevia-audio:connect\",\"version\":1}");
    pass(50);
    return browser;
  }

  /** A back gesture: the system calls the top back callback of the activity's window. */
  void back(android.app.Activity activity) {
    Object window = ReflectionHelpers.getField(activity.getOnBackInvokedDispatcher(), "mActualDispatcher");
    android.window.OnBackInvokedCallback top = ReflectionHelpers.callInstanceMethod(window, "getTopCallback");
    top.onBackInvoked();
    pass(10);
  }

  PhoneActivity phoneActivity() {
    return phone;
  }

  /** A main-frame navigation that the TV page starts, as the WebView hands it to its client. */
  static android.webkit.WebResourceRequest navigation(String url) {
    return new android.webkit.WebResourceRequest() {
      @Override public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
    };
  }

  /** Creates AudioPlaybackService as the system does on the first bind, and answers its binds. */
  AudioPlaybackService audio() {
    if (audio != null) return audio;
    audio = Robolectric.setupService(AudioPlaybackService.class);
    ComponentName name = new ComponentName(app, AudioPlaybackService.class);
    for (String action : new String[] {AudioPlaybackService.BIND_BRIDGE,
        MediaLibraryService.SERVICE_INTERFACE, MediaSessionService.SERVICE_INTERFACE}) {
      Intent bind = new Intent().setComponent(name).setAction(action);
      IBinder binder = audio.onBind(bind);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
    }
    return audio;
  }

  /** Ends what the host started for a test: the audio service, whose session is process-wide. */
  void close() {
    if (audio != null) audio.onDestroy();
    audio = null;
    pass(10);
  }

  /** The device's network: unmetered Wi-Fi, or a metered mobile network. */
  void wifi(boolean on) {
    ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    if (on) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  /** Whether the app has a job of this id pending. */
  boolean pending(int jobId) {
    for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
      if (job.getId() == jobId) return true;
    }
    return false;
  }

  /**
   * Runs a pending job to its end as the scheduler would, and answers whether it asked to be
   * rescheduled; a job that finishes drops from the pending list unless rescheduled.
   */
  boolean runJob(Class<? extends JobService> type, int jobId) {
    JobService service = Robolectric.setupService(type);
    JobParameters parameters = ReflectionHelpers.callConstructor(JobParameters.class,
        ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
        ClassParameter.from(int.class, jobId), ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
        ClassParameter.from(android.os.Bundle.class, null), ClassParameter.from(android.content.ClipData.class, null),
        ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
        ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
        ClassParameter.from(android.net.Uri[].class, null), ClassParameter.from(String[].class, null),
        ClassParameter.from(android.net.Network.class, null));
    JobScheduler scheduler = app.getSystemService(JobScheduler.class);
    JobInfo job = scheduler.getPendingJob(jobId);
    scheduler.cancel(jobId);
    if (service.onStartJob(parameters)) {
      await(() -> shadowOf(service).getIsJobFinished(), 60_000);
    }
    boolean reschedule = shadowOf(service).getIsRescheduleNeeded();
    if (reschedule && job != null && !pending(jobId)) scheduler.schedule(job);
    service.onDestroy();
    return reschedule;
  }

  /**
   * Lets time pass: the main looper's clock follows the wall clock, which the app and the stand-in
   * sites also read, so other threads work in step.
   */
  void pass(long milliseconds) {
    long last = System.currentTimeMillis();
    long end = last + milliseconds;
    while (last < end) {
      sleep(Math.min(5, end - last));
      long now = System.currentTimeMillis();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
      last = now;
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for a future of the app's media session, as a controller's thread would. */
  <T> T get(com.google.common.util.concurrent.ListenableFuture<T> future) throws Exception {
    await(future::isDone, 5000);
    return future.get();
  }

  /** Connects a media browser of the app's own package to AudioPlaybackService, as a car host does. */
  androidx.media3.session.MediaBrowser carBrowser() throws Exception {
    audio();
    return get(new androidx.media3.session.MediaBrowser.Builder(app, new androidx.media3.session.SessionToken(
        app, new ComponentName(app, AudioPlaybackService.class))).buildAsync());
  }

  /** Passes time until the condition holds, failing after the given time of the host's clock. */
  void await(BooleanSupplier condition, long milliseconds) {
    long end = System.currentTimeMillis() + milliseconds;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
      pass(20);
    }
  }

  private static void sleep(long milliseconds) {
    try {
      Thread.sleep(milliseconds);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
