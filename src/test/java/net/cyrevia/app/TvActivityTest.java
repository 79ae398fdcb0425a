/*
 * Covers the TV shell activity built around a WebView on the cinema site. The tests check a splash
 * image over the home page, links with other schemes handed to other apps, and back handled by
 * asking the page first. They also check keep-screen-on while media plays, fullscreen custom
 * views, recreation without the splash, deep links, and cinema requests carried in a well-known
 * navigation URL. The checks read the last loaded URL and the last evaluated script from
 * Robolectric's WebView shadow and answer that script's callback by hand.
 */
package net.cyrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import net.cyrevia.stub.SiteServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
  private final Host host = new Host();

  /**
   * Uses the leanback launch intent, or, for a link, a VIEW intent aimed at this package.
   */
  private ActivityController<TvActivity> start(Uri link) {
    Intent launch = host.app.getPackageManager().getLeanbackLaunchIntentForPackage(host.app.getPackageName());
    if (link != null) launch = new Intent(Intent.ACTION_VIEW, link).setPackage(host.app.getPackageName());
    return Robolectric.buildActivity(TvActivity.class, launch).setup();
  }

  static WebView web(Activity activity) {
    // The WebView is the first child of the content frame's first child; when the splash is shown,
    // it sits beside the WebView as the second child.
    return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  @Test
  public void showsTheSplashOverTheHomePageAndOpensOtherSchemesElsewhere() {
    TvActivity tv = start(null).get();
    ViewGroup root = (ViewGroup) web(tv).getParent();
    ShadowWebView web = shadowOf(web(tv));
    assertEquals("https://cinema.example/", web.getLastLoadedUrl());
    assertTrue(root.getChildAt(1) instanceof ImageView);
    // checkActivities makes a start with no handler fail, so the market link ends in the no_app
    // toast.
    shadowOf(host.app).checkActivities(true);
    // A link with another scheme is consumed (true), while a site link returns false so the
    // WebView loads it.
    assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web(tv), Host.navigation("market://details?id=x")));
    assertEquals(tv.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web(tv), Host.navigation("https://cinema.example/movies")));
  }

  @Test
  public void backAsksThePageThenLeavesOnTheSecondPress() {
    TvActivity tv = start(null).get();
    ShadowWebView web = shadowOf(web(tv));
    host.back(tv);
    // Back first evaluates a script about fullscreenElement. An answer of false lets the first
    // press show only the press-again toast, and the second press finishes the activity.
    assertTrue(web.getLastEvaluatedJavascript().contains("fullscreenElement"));
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(tv.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
    assertFalse(tv.isFinishing());
    host.back(tv);
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(tv.isFinishing());
  }

  @Test
  public void keepsTheScreenOnWhileMediaPlaysAndShowsFullscreenVideo() {
    ActivityController<TvActivity> controller = start(null);
    TvActivity tv = controller.get();
    ShadowWebView web = shadowOf(web(tv));
    host.pass(50);
    // After a short pass, the shell evaluates a script over video and audio elements; the answer
    // true sets FLAG_KEEP_SCREEN_ON.
    assertTrue(web.getLastEvaluatedJavascript().contains("video,audio"));
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    int keepOn = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    assertTrue((tv.getWindow().getAttributes().flags & keepOn) != 0);
    View video = new View(tv);
    boolean[] hidden = {false};
    // Showing a custom view hides the WebView and adds the video to its parent. Hiding it calls
    // the callback given with the view and brings the WebView back.
    web.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
    assertEquals(View.GONE, web(tv).getVisibility());
    assertTrue(((ViewGroup) web(tv).getParent()).indexOfChild(video) >= 0);
    web.getWebChromeClient().onHideCustomView();
    assertTrue(hidden[0]);
    assertEquals(View.VISIBLE, web(tv).getVisibility());
    // Pausing clears the keep-screen-on flag.
    controller.pause();
    assertEquals(0, tv.getWindow().getAttributes().flags & keepOn);
  }

  @Test
  public void aRecreatedShellRestoresItsPageWithoutTheSplash() {
    ActivityController<TvActivity> controller = start(null);
    controller.recreate();
    TvActivity tv = controller.get();
    // After recreation, only the WebView is in its parent, so no splash is shown.
    assertEquals(1, ((ViewGroup) web(tv).getParent()).getChildCount());
  }

  @Test
  public void aDeepLinkIntoTheSiteOpensDirectlyAndOthersStartHome() {
    assertEquals("https://cinema.example/movies/poiskkino-1",
        shadowOf(web(start(Uri.parse("https://cinema.example/movies/poiskkino-1")).get())).getLastLoadedUrl());
    // cinema.example.org is a different host, so the home page loads instead of the link.
    assertEquals("https://cinema.example/",
        shadowOf(web(start(Uri.parse("https://cinema.example.org/x")).get())).getLastLoadedUrl());
  }

  @Test
  public void thePageOpensOneCinemaAtATimeAndHearsOfItsResult() throws Exception {
    SiteServer site = Host.site();
    TvActivity tv = start(null).get();
    WebView view = web(tv);
    JSONObject request = site.cinemaRequest("cinema-poiskkino-5-s1-e1", false, false);
    // The request travels in the fragment of the well-known path, encoded with Uri.encode.
    String navigation = "https://cinema.example/.well-known/cyrevia-native-cinema#" + Uri.encode(request.toString());
    assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, Host.navigation(navigation)));
    // The page is told id:opened, and CinemaActivity starts for a result.
    assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains(request.getString("id") + ":opened"));
    Intent cinema = shadowOf(tv).getNextStartedActivityForResult().intent;
    assertEquals(CinemaActivity.class.getName(), cinema.getComponent().getClassName());
    // While one cinema is open, a second request is answered with unavailable and nothing new
    // starts.
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, Host.navigation(navigation));
    assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains(request.getString("id") + ":unavailable"));
    // An OK result for the same title loads that title with season and episode as query
    // parameters.
    shadowOf(tv).receiveResult(cinema, Activity.RESULT_OK, new Intent()
        .putExtra("titleId", "poiskkino-5").putExtra("season", 1).putExtra("episode", 2));
    assertEquals("https://cinema.example/movies/poiskkino-5?season=1&episode=2", shadowOf(view).getLastLoadedUrl());
    shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, Host.navigation(navigation));
    cinema = shadowOf(tv).getNextStartedActivityForResult().intent;
    assertNotNull(cinema);
    // A result naming another title loads nothing: the page hears the closed event, and no further
    // activity starts.
    shadowOf(tv).receiveResult(cinema, Activity.RESULT_OK, new Intent()
        .putExtra("titleId", "other-5").putExtra("season", 1).putExtra("episode", 2));
    assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("cyrevia-native-cinema-closed"));
    assertNull(shadowOf(tv).getNextStartedActivityForResult());
  }
}
