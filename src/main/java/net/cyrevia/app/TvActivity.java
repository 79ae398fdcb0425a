/*
 * Shows the site in a single full-screen WebView with a splash cover, immersive system UI, a
 * screen-on poll while media plays, fullscreen video through WebChromeClient custom views, and
 * back handling that defers to the page before a double-press exit. The page asks for the native
 * cinema player either through an origin-limited web message listener or, on older WebViews,
 * through a special navigation caught in shouldOverrideUrlLoading. Both routes go through
 * cinemaReply, which starts CinemaActivity for a result. onActivityResult then either loads the
 * chosen episode or tells the page the player closed. The fields customView, cover and cinemaOpen
 * carry state between these callbacks.
 */
package net.cyrevia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import org.json.JSONObject;

/** Full-screen WebView shell for the TV app. */
@SuppressWarnings("deprecation")
public class TvActivity extends Activity {
  /**
   * MEDIA_PLAYING evaluates to true when any video or audio element is neither paused nor ended;
   * CINEMA_NAVIGATION is the path of the fallback navigation.
   */
  private static final String HOST = "cinema.example", HOME = "https://cinema.example/",
      MEDIA_PLAYING = "[].some.call(document.querySelectorAll('video,audio'),function(m){return !m.paused&&!m.ended})",
      CINEMA_NAVIGATION = "/.well-known/cyrevia-native-cinema";
  private static final int CINEMA_REQUEST = 421;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * awake sets FLAG_KEEP_SCREEN_ON only while the script reports "true". It reposts itself every 5
   * seconds; onResume starts it, and onPause and onDestroy remove it.
   */
  private final Runnable uncover = this::hideCover,
      awake =
          new Runnable() {
            public void run() {
              if (web != null) web.evaluateJavascript(MEDIA_PLAYING, value -> {
                if ("true".equals(value)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              });
              handler.postDelayed(this, 5000);
            }
          };
  private WebView web;
  private FrameLayout root;
  private View customView, cover;
  private WebChromeClient.CustomViewCallback customCallback;
  /**
   * Time of the last back press that found nothing to close; back() compares it against a
   * 2.5-second window.
   */
  private long exitPressedAt;
  /**
   * True from a successful startActivityForResult until onActivityResult, so a second request
   * meanwhile is answered "unavailable".
   */
  private boolean cinemaOpen;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(13, 9, 20));
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(13, 9, 20));
    root.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    var settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Newer WebViews get an origin-checked message bridge; older ones fall back
    // to a navigation that the client intercepts.
    var directCinema =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
    // The fallback marker is advertised only without the listener and on API 24 or higher, because
    // the WebResourceRequest overload of shouldOverrideUrlLoading used for the fallback exists
    // only from API 24.
    settings.setUserAgentString(
        settings.getUserAgentString()
            + " CYREVIA-AndroidTV/" + BuildConfig.VERSION_NAME
            + (!directCinema && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? " CYREVIA-NativeCinemaNav/1"
                : ""));
    CookieManager.getInstance().setAcceptCookie(true);
    if (directCinema) {
      // The script object is exposed only to the listed origin. The handler also requires the main
      // frame and CinemaActivity.isOrigin, then replies "id:opened" or "id:unavailable"; an
      // unparseable message gets no reply.
      WebViewCompat.addWebMessageListener(
          web,
          "CyreviaCinema",
          Collections.singleton("https://cinema.example"),
          (view, message, source, mainFrame, replyProxy) -> {
            if (!mainFrame || !CinemaActivity.isOrigin(source)) return;
            var request = CinemaActivity.Request.parse(message.getData());
            if (request != null) replyProxy.postMessage(cinemaReply(request));
          });
    }

    web.setWebViewClient(
        new WebViewClient() {
          public void onPageFinished(WebView view, String url) {
            hideCover();
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
            Uri uri = r.getUrl();
            if (CinemaActivity.isOrigin(uri)
                && CINEMA_NAVIGATION.equals(uri.getPath())) {
              var callerUrl = view.getUrl();
              // Older WebViews deliver the request as this navigation; reply only
              // to a main-frame caller on the site's own origin.
              if (!directCinema && r.isForMainFrame() && callerUrl != null
                  && CinemaActivity.isOrigin(Uri.parse(callerUrl))) {
                var request = CinemaActivity.Request.parse(uri.getFragment());
                if (request != null) {
                  view.evaluateJavascript(
                      "window.dispatchEvent(new CustomEvent('cyrevia-native-cinema-reply',"
                          + "{detail:" + JSONObject.quote(cinemaReply(request)) + "}))",
                      null);
                }
              }
              // The cinema navigation is always cancelled, even when no reply is sent, so the page
              // itself never leaves.
              return true;
            }
            String scheme = uri.getScheme();
            // Only http and https load in the WebView; any other scheme is handed to an external
            // app, with a toast if none can open it.
            if ("https".equals(scheme) || "http".equals(scheme)) return false;
            try {
              startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
              Toast.makeText(TvActivity.this, R.string.no_app, Toast.LENGTH_SHORT).show();
            }
            return true;
          }
        });
    web.setWebChromeClient(
        new WebChromeClient() {
          public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view is shown at a time; a second request is declined at once
            // through its own callback.
            if (customView != null) {
              callback.onCustomViewHidden();
              return;
            }
            customView = view;
            customCallback = callback;
            root.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            web.setVisibility(View.GONE);
            immersive();
          }

          public void onHideCustomView() {
            leaveFullscreen();
          }

          public Bitmap getDefaultVideoPoster() {
            // A 1×1 blank bitmap serves as the poster for video elements in place of the default
            // poster.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
          }
        });
    web.setFocusable(true);
    web.setFocusableInTouchMode(true);
    web.requestFocus();
    // On 33+ back arrives through the dispatcher, while onKeyUp handles it only below 33, so
    // back() runs once per press.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      ApiCompat.getBackInvokedDispatcher(this)
          .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    // A restored state skips the splash and the initial load.
    if (state != null) web.restoreState(state);
    else {
      var splash = new ImageView(this);
      splash.setImageResource(R.drawable.splash);
      splash.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
      splash.setBackgroundColor(Color.rgb(13, 9, 20));
      root.addView(splash, new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      cover = splash;
      // The cover goes at the first onPageFinished or after 10 seconds, whichever comes first;
      // hideCover nulls the field, so the second trigger does nothing.
      handler.postDelayed(uncover, 10000);
      // A link into the site opens directly; anything else starts at the home page.
      web.loadUrl(start(getIntent()));
    }
    immersive();
  }

  private String cinemaReply(CinemaActivity.Request request) {
    // A request is refused while a player is already open, a fullscreen video is showing or the
    // activity is finishing.
    if (cinemaOpen || customView != null || isFinishing())
      return request.id + ":unavailable";
    try {
      startActivityForResult(request.intent(this), CINEMA_REQUEST);
      cinemaOpen = true;
      return request.id + ":opened";
    } catch (ActivityNotFoundException e) {
      return request.id + ":unavailable";
    }
  }

  /**
   * Only https URIs whose host is HOST or ends with "." + HOST are kept. For example, "m." + HOST
   * opens, while "x" + HOST (no dot), an http link or a missing intent gives HOME.
   */
  private static String start(Intent intent) {
    Uri uri = intent == null ? null : intent.getData();
    return uri != null
            && "https".equals(uri.getScheme())
            && uri.getHost() != null
            && (uri.getHost().equals(HOST) || uri.getHost().endsWith('.' + HOST))
        ? uri.toString()
        : HOME;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only intents carrying data reload; a disallowed URI still navigates to HOME.
    if (intent.getData() != null) web.loadUrl(start(intent));
  }

  private void hideCover() {
    View view = cover;
    if (view == null) return;
    cover = null;
    handler.removeCallbacks(uncover);
    // view is captured locally because cover is already null when the 350 ms fade ends and the
    // view is removed.
    view.animate().alpha(0).setDuration(350).withEndAction(() -> root.removeView(view));
  }

  /**
   * The deprecated flags are reapplied after creation, on resume and on each fullscreen change.
   */
  private void immersive() {
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }

  private void leaveFullscreen() {
    if (customView == null) return;
    root.removeView(customView);
    customView = null;
    web.setVisibility(View.VISIBLE);
    web.requestFocus();
    // The callback fires after the view is removed, then is cleared so it fires once per custom
    // view.
    if (customCallback != null) customCallback.onCustomViewHidden();
    customCallback = null;
    immersive();
  }

  /**
   * The order is: leave native fullscreen; else, if the page has an overlay open or history, send
   * the focused element a BrowserBack keydown and let the page decide; else exit on a second
   * press. Presses at 0 and 1800 ms finish; presses at 0 and 3000 ms show the toast again and
   * reset the timer to 3000.
   */
  private void back() {
    if (customView != null) {
      leaveFullscreen();
      return;
    }
    // Let the page hide a focused overlay/player before the WebView discards the page.
    web.evaluateJavascript(
        OVERLAY_OPEN,
        value -> {
          // canGoBack only chooses the branch; navigation is left to the page's own key handler
          // rather than to web.goBack.
          if ("true".equals(value) || web.canGoBack()) {
            web.evaluateJavascript(SEND_BACK, null);
            return;
          }
          long now = System.currentTimeMillis();
          if (now - exitPressedAt < 2500) finish();
          else {
            exitPressedAt = now;
            Toast.makeText(this, R.string.press_again, Toast.LENGTH_SHORT).show();
          }
        });
  }

  /**
   * OVERLAY_OPEN is true while the document is in fullscreen or any listed sheet, listbox, menu,
   * modal or open dialog, viewport-fullscreen element or open expanded player exists. SEND_BACK
   * dispatches a bubbling, cancelable keydown to the focused element, or to the body if nothing
   * has focus.
   */
  private static final String OVERLAY_OPEN =
      "(function(){return !!(document.fullscreenElement||document.querySelector("
          + "'.cinema-episode-sheet,[role=\"listbox\"],[role=\"menu\"],.is-viewport-fullscreen,"
          + "[role=\"dialog\"][aria-modal=\"true\"],[role=\"dialog\"][data-state=\"open\"],"
          + ".expanded-player.open'))})()",
      SEND_BACK =
          "(document.activeElement||document.body).dispatchEvent(new KeyboardEvent("
              + "'keydown',{key:'BrowserBack',bubbles:true,cancelable:true}))";

  @Override
  public boolean onKeyUp(int key, KeyEvent event) {
    // Only a complete press whose key-down was tracked and not cancelled triggers back(), so a
    // stray key-up does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        && key == KeyEvent.KEYCODE_BACK
        && event.isTracking()
        && !event.isCanceled()) {
      back();
      return true;
    }
    return super.onKeyUp(key, event);
  }

  protected void onResume() {
    super.onResume();
    web.onResume();
    // Starts the screen-on poll that onPause stops.
    handler.post(awake);
    immersive();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // cinemaOpen resets whatever the result, so the next request can open the player.
    if (request != CINEMA_REQUEST) return;
    cinemaOpen = false;
    // web is null after onDestroy, so there is no page to update.
    if (web == null) return;
    if (result == RESULT_OK && data != null) {
      String titleId = data.getStringExtra("titleId");
      int season = data.getIntExtra("season", -1);
      int episode = data.getIntExtra("episode", 0);
      // titleId must be the expected prefix plus 1–12 digits, season 0–99 and episode 1–999.
      // Missing extras default to -1 and 0, which fail. Season 2, episode 5 loads HOME +
      // "movies/<titleId>?season=2&episode=5".
      if (titleId != null
          && titleId.matches("poiskkino-\\d{1,12}")
          && season >= 0
          && season <= 99
          && episode >= 1
          && episode <= 999) {
        web.loadUrl(
            HOME
                + "movies/"
                + titleId
                + "?season="
                + season
                + "&episode="
                + episode);
        return;
      }
    }
    // Reached on cancel or on invalid extras, so the page always learns the player closed.
    web.evaluateJavascript(
        "window.dispatchEvent(new Event('cyrevia-native-cinema-closed'))", null);
  }

  protected void onPause() {
    handler.removeCallbacks(awake);
    // The flag is cleared along with stopping the poll, so the screen can sleep while the activity
    // is paused.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Only this WebView is paused; JavaScript timers keep running.
    web.onPause();
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // The saved back/forward state is what onCreate passes to restoreState.
    web.saveState(state);
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacks(awake);
    handler.removeCallbacks(uncover);
    // The WebView leaves the hierarchy before being destroyed, and nulling it makes the later null
    // checks in awake and onActivityResult skip their work.
    if (web != null) {
      root.removeView(web);
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }
}
