/*
 * Drives the app through one scripted scenario chosen by the "run" system property, printing what
 * it sees and saving screenshots of the screens it reaches. run hands off to phone, tv or car, or
 * builds RoadActivity directly and passes it to show. Each path builds activities or a media
 * browser through Host and advances time with Host.pass, so the main looper and background threads
 * move on together. The Host.site server seeds titles and audio and supplies tokens, tickets and
 * cinema requests. show and texts print the visible text of any activity reached and write it as a
 * PNG.
 */
package net.cyrevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaBrowser;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cyrevia.stub.SiteServer;
import net.cyrevia.stub.StandInBrowser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one of the app's entries under Robolectric with the stand-ins serving, as the README's
 * start commands say (-Drun=phone|tv|road|car). It is no test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
  /**
   * Matches ${name} or ${name:argument}: group 1 is the word-character name, and group 2 is the
   * optional text after the colon up to the next closing brace. For example "${now:+5000}" yields
   * "now" and "+5000", while "${now}" yields "now" and null.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)(?::([^}]*))?\\}");
  /**
   * The Host constructor reads src/main/AndroidManifest.xml relative to the working directory, so
   * the run has to start from the project root.
   */
  private final Host host = new Host();
  /**
   * One server per JVM: Host.site starts it on the first call and returns the same instance to
   * this runner and to every test class.
   */
  private final SiteServer site = Host.site();

  @Test
  public void run() throws Exception {
    // With no -Drun the phone scenario runs, and it then needs -Dmessages, because Path.of throws
    // on the null that a missing property gives.
    switch (System.getProperty("run", "phone")) {
      case "phone" -> phone(Path.of(System.getProperty("messages")));
      case "tv" -> tv(System.getProperty("link"), System.getProperty("cinema"));
      // host.audio() creates and binds AudioPlaybackService before RoadActivity is built with an
      // ACTION_VIEW intent, so the service already answers the activity's binds.
      case "road" -> show(host.audio() == null ? null : Robolectric.buildActivity(RoadActivity.class, new Intent(host.app, RoadActivity.class)
          .setAction(Intent.ACTION_VIEW)).setup().get(), "road");
      case "car" -> car(System.getProperty("query", ""));
      default -> throw new IllegalArgumentException("run is phone, tv, road or car");
    }
    // Destroys the audio service, whose media session is process-wide.
    host.close();
  }

  /** Sends the page's messages in order; {"wait":ms}, {"jobs":true} and {"audio":id,"ms":n} are the run's own. */
  private void phone(Path messages) throws Exception {
    site.fmLoop(60_000, 60_000);
    // Reports an unmetered Wi-Fi network before the phone starts, so any decision the app bases on
    // the network type sees Wi-Fi.
    host.wifi(true);
    // host.phone() installs the browser, creates the audio service, launches PhoneActivity, opens
    // the page it starts and sends the connect message, passing 50 ms between steps; the scripted
    // lines only go out after all of that.
    StandInBrowser browser = host.phone();
    // Counts how many of browser.posted() have already been echoed, so each pass of the loop
    // prints only the messages the app posted since the previous line.
    int printed = 0;
    for (String line : Files.readAllLines(messages)) {
      if (line.isBlank()) continue;
      // Placeholders are filled as raw text before parsing, so each one must sit where its value
      // is valid JSON: a token inside quotes, but a ${cinema:...} object unquoted.
      JSONObject step = new JSONObject(fill(line));
      // Keys are checked in the order wait, jobs, audio. A line carrying several of them is
      // handled by the first one only, and a line carrying none is sent to the page.
      if (step.has("wait")) host.pass(step.getLong("wait"));
      else if (step.has("jobs")) {
        // Each job runs only while it is pending. runJob cancels the job and puts it back only if
        // it asks to be rescheduled, so a later {"jobs":true} line can run it again.
        if (host.pending(RoadDownloads.JOB_ID)) host.runJob(RoadDownloadJob.class, RoadDownloads.JOB_ID);
        if (host.pending(5282)) host.runJob(RoadProgressJob.class, 5282);
      } else if (step.has("audio")) site.addAudio(step.getString("audio"), step.getInt("ms"));
      else {
        System.out.println("page> " + step);
        browser.pageSends(step.toString());
      }
      // Every line, whether a control line or a page message, is followed by 100 ms of host time
      // so that replies and started activities appear before they are checked.
      host.pass(100);
      for (; printed < browser.posted().size(); printed++) System.out.println("app>  " + browser.posted().get(printed));
      // Only one started intent is taken per script line, and an intent without a component is
      // consumed without being shown.
      Intent opened = shadowOf(host.app).getNextStartedActivity();
      if (opened != null && opened.getComponent() != null) {
        // The started class is loaded by name so Robolectric can build it from the same intent;
        // its screenshot is named "phone-" plus the class's simple name.
        Class<? extends Activity> screen = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
        show(Robolectric.buildActivity(screen, opened).setup().get(), "phone-" + screen.getSimpleName());
      }
    }
  }

  /** Fills ${now:+ms}, ${token:id}, ${ticket:account} and ${cinema:mediaId} as the site would. */
  private String fill(String line) throws Exception {
    // appendReplacement copies the text before each match followed by the computed value, and
    // appendTail adds the remainder. For example "${now:+1500}" becomes the current millis plus
    // 1500 (parseLong accepts the plus sign), a missing argument counts as 0, and an unknown name
    // puts the whole match back unchanged.
    Matcher match = PLACEHOLDER.matcher(line);
    StringBuilder out = new StringBuilder();
    while (match.find()) {
      String value = switch (match.group(1)) {
        case "now" -> String.valueOf(System.currentTimeMillis() + Long.parseLong(match.group(2) == null ? "0" : match.group(2)));
        case "token" -> site.audioToken(match.group(2));
        // The ticket expires 3_600_000 ms, that is one hour, after the current time.
        case "ticket" -> site.progressTicket(match.group(2), System.currentTimeMillis() + 3_600_000);
        case "cinema" -> site.cinemaRequest(match.group(2), true, false).toString();
        default -> match.group();
      };
      // quoteReplacement keeps any $ or backslash in the value literal; otherwise they would be
      // read as group references.
      match.appendReplacement(out, Matcher.quoteReplacement(value));
    }
    return match.appendTail(out).toString();
  }

  private void tv(String link, String cinema) throws Exception {
    // Without -Dlink the TV launcher intent is used, as a home screen would send it; with a link,
    // an ACTION_VIEW intent for that URI is used.
    Intent launch = link == null
        ? host.app.getPackageManager().getLeanbackLaunchIntentForPackage(host.app.getPackageName())
        : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    TvActivity tv = Robolectric.buildActivity(TvActivity.class, launch).setup().get();
    // Takes the first WebView found depth-first under the decor view; the rest of tv relies on one
    // being there.
    WebView web = findWeb(tv.getWindow().getDecorView());
    System.out.println("loads " + shadowOf(web).getLastLoadedUrl());
    // Without -Dcinema the run ends after reporting the loaded URL.
    if (cinema == null) return;
    android.webkit.CookieManager.getInstance().setCookie("https://cinema.example", site.signInCookie());
    // The regex keeps only "poiskkino-" and its digits, so "cinema-poiskkino-9-s1-e1" registers
    // the title "poiskkino-9"; an id that does not match is used unchanged.
    site.addTitle(cinema.replaceAll("cinema-(poiskkino-\\d+).*", "$1"), "Title", 6000, false, 2);
    String request = site.cinemaRequest(cinema, false, false).toString();
    // The request is URL-encoded into the fragment and handed straight to the WebView client as a
    // main-frame GET with a gesture, as a navigation started by the page would arrive.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
        Host.navigation("https://cinema.example/.well-known/cyrevia-native-cinema#" + Uri.encode(request)));
    System.out.println("page hears " + shadowOf(web).getLastEvaluatedJavascript());
    Intent opened = shadowOf(tv).getNextStartedActivity();
    // Assumes the next started intent is CinemaActivity's, and builds the player screen from it.
    Activity player = Robolectric.buildActivity(CinemaActivity.class, opened).setup().get();
    host.pass(3000);
    show(player, "tv-cinema");
  }

  /**
   * Returns null when the tree holds no WebView.
   */
  private static WebView findWeb(View view) {
    if (view instanceof WebView web) return web;
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) {
        WebView found = findWeb(group.getChildAt(index));
        if (found != null) return found;
      }
    }
    return null;
  }

  private void car(String query) throws Exception {
    site.fmLoop(60_000, 60_000);
    MediaBrowser browser = host.carBrowser();
    // Prints the whole tree from the library root before any search runs.
    print(browser, host.get(browser.getLibraryRoot(null)).value, "");
    if (query.isEmpty()) return;
    // Only a search query goes to the session, which has to turn it into a playable item before
    // play() has any effect.
    browser.setMediaItem(new MediaItem.Builder().setRequestMetadata(
        new MediaItem.RequestMetadata.Builder().setSearchQuery(query).build()).build());
    browser.play();
    host.pass(3000);
    System.out.println("plays " + (browser.getCurrentMediaItem() == null ? "nothing"
        : browser.getCurrentMediaItem().mediaMetadata.title) + ", playing " + browser.isPlaying());
    browser.release();
  }

  /**
   * Walks the tree depth-first, indenting two more spaces per level. It expands only items whose
   * isBrowsable is TRUE (null counts as leaf) and fetches one page of 50 children, so at most 50
   * children are listed per node.
   */
  private void print(MediaBrowser browser, MediaItem item, String indent) throws Exception {
    System.out.println(indent + item.mediaMetadata.title + " [" + item.mediaId + "]");
    if (Boolean.TRUE.equals(item.mediaMetadata.isBrowsable)) {
      for (MediaItem child : host.get(browser.getChildren(item.mediaId, 0, 50, null)).value) print(browser, child, indent + "  ");
    }
  }

  /** Prints the visible texts of a screen and writes a PNG of it under target/. */
  private void show(Activity activity, String name) throws Exception {
    // 200 ms lets layout and pending posts settle before the views are read and drawn.
    host.pass(200);
    View root = activity.getWindow().getDecorView();
    System.out.println("== " + activity.getClass().getSimpleName());
    texts(root);
    // Width and height are raised to at least 1, because createBitmap throws on a zero size, for
    // example for a view that was never laid out.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File("target/" + name + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen: " + file.getAbsolutePath());
  }

  /**
   * A view that is not shown is skipped along with its whole subtree. A non-empty TextView is
   * printed, and a view that is also a ViewGroup is still descended into.
   */
  private static void texts(View view) {
    if (!view.isShown()) return;
    if (view instanceof TextView text && text.getText().length() > 0) System.out.println("  " + text.getText());
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) texts(group.getChildAt(index));
    }
  }
}
