/*
 * Launches the site in a Trusted Web Activity and bridges JSON messages between the page and an
 * audio playback service over a postMessage channel. When the Custom Tabs session is configured,
 * origin validation starts. A validated origin plus a finished navigation opens the channel, and
 * the activity then greets the page with HELLO. A version-1 connect reply marks the page connected
 * and binds or subscribes to the service bridge. Later messages either open the cinema player or
 * are forwarded as commands, and replies go back through post. A new navigation, a channel reset
 * or a failed send drops the connection, and onDestroy unbinds and clears the session.
 */
package net.cyrevia.app;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.androidbrowserhelper.trusted.QualityEnforcer;
import com.google.androidbrowserhelper.trusted.TwaLauncher;
import com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneActivity extends LauncherActivity {
    /**
     * Sent when the channel is ready; the page must answer with connect version 1 before commands
     * are accepted.
     */
    private static final String HELLO =
            "{\"type\":\"cyrevia-audio:hello\",\"version\":1}";
    /**
     * Extras key that may carry the sender's origin for an incoming message.
     */
    private static final String POST_MESSAGE_ORIGIN =
            "androidx.browser.customtabs.POST_MESSAGE_ORIGIN";
    private static final int CINEMA_REQUEST = 422;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CustomTabsSession session;
    private AudioPlaybackService.Bridge audio;
    /**
     * Set when a channel has been asked for on the current page, so it is requested only once per
     * page.
     */
    private boolean channelRequested;
    private boolean navigationFinished;
    /**
     * Validation is retried at most once for the activity's lifetime.
     */
    private boolean retriedValidation;
    private boolean serviceBound;
    private boolean destroyed;
    private boolean connected;
    private boolean validated;
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            audio = (AudioPlaybackService.Bridge) service;
            // Covers a connect message that arrived before the service binding finished.
            if (connected) audio.subscribe(PhoneActivity.this, PhoneActivity.this::post);
        }
        @Override public void onServiceDisconnected(ComponentName name) { audio = null; }
    };
    private final CustomTabsCallback callback = new QualityEnforcer() {
        @Override
        public void onRelationshipValidationResult(
                int relation, Uri requestedOrigin, boolean result, Bundle extras) {
            // Only results for the site's origin count; results for other origins are ignored.
            if (relation == CustomTabsService.RELATION_USE_AS_ORIGIN
                    && AudioRequest.isSite(requestedOrigin) && !destroyed) {
                // A false result is stored too; requestChannel then schedules a single
                // revalidation.
                validated = result;
                requestChannel();
            }
        }

        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            if (destroyed) return;
            if (navigationEvent == CustomTabsCallback.NAVIGATION_STARTED) {
                // A new page needs a new message channel.
                navigationFinished = false;
                channelRequested = false;
                connected = false;
                // Stops service updates to the page that is being left.
                if (audio != null) audio.unsubscribe(PhoneActivity.this);
            } else if (navigationEvent == CustomTabsCallback.NAVIGATION_FINISHED
                    || navigationEvent == CustomTabsCallback.TAB_SHOWN) {
                // TAB_SHOWN also allows a channel request when the tab comes back into view.
                navigationFinished = true;
                requestChannel();
            }
        }

        @Override
        public void onMessageChannelReady(Bundle extras) {
            if (destroyed || !validated) return;
            // A fresh channel stays unsubscribed until the page sends connect again.
            connected = false;
            if (audio != null) audio.unsubscribe(PhoneActivity.this);
            if (session != null) session.postMessage(HELLO, null);
        }

        @Override
        public void onPostMessage(String message, Bundle extras) {
            // Drops messages that arrive before validation or come from another origin.
            if (destroyed || !validated || !isExpectedOrigin(extras)) return;
            var command = AudioRequest.parseMessage(message);
            if (command == null) return;
            String type = command.optString("type");
            // Binds only once. serviceBound stays false if the bind fails, so a later connect
            // tries again.
            if ("cyrevia-audio:connect".equals(type) && command.optInt("version") == 1) {
                connected = true;
                if (audio != null) audio.subscribe(PhoneActivity.this, PhoneActivity.this::post);
                else if (!serviceBound) {
                    var service = new Intent(PhoneActivity.this, AudioPlaybackService.class)
                            .setAction(AudioPlaybackService.BIND_BRIDGE);
                    serviceBound = bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
                }
            } else if (connected && "cyrevia-audio:cinema-open".equals(type)) {
                openCinema(command);
            } else if (connected && audio != null) {
                // Other messages go to the service only while the page is connected and bound; its
                // replies return through post.
                audio.command(command, PhoneActivity.this::post);
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Register the shortcut on a worker thread so startup is not delayed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            new Thread(this::registerRoadShortcut, "cyrevia-road-shortcut").start();
        }
        super.onCreate(savedInstanceState);
    }

    private void registerRoadShortcut() {
        var manager = getSystemService(ShortcutManager.class);
        // Adds the shortcut only when no dynamic shortcuts exist, so later launches don't add it
        // again.
        if (manager != null && manager.getDynamicShortcuts().isEmpty()) {
            manager.addDynamicShortcuts(Collections.singletonList(
                    new ShortcutInfo.Builder(this, "road-downloads")
                            .setShortLabel(getString(R.string.road_title))
                            .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                            .setIntent(new Intent(this, RoadActivity.class).setAction(Intent.ACTION_VIEW))
                            .build()));
        }
    }

    private void openCinema(JSONObject command) {
        // Once a playback payload is present, the site always gets told whether the player opened.
        var payload = command.optJSONObject("playback");
        if (payload == null) return;
        var request = CinemaActivity.Request.parse(payload.toString());
        long expiresAt = command.optLong("expiresAt");
        long now = System.currentTimeMillis();
        boolean opened = false;
        // Needs a non-empty ticket and an expiry within the next 3 s. With now at 1,000,000,
        // expiresAt 1,002,500 passes, while 1,004,000 or 999,999 is refused.
        if (request != null && !request.ticket.isEmpty() && expiresAt >= now && expiresAt <= now + 3_000) {
            try {
                startActivityForResult(request.intent(this), CINEMA_REQUEST);
                opened = true;
                // Audio pauses only after the cinema activity actually started.
                if (audio != null) audio.pauseForCinema();
            } catch (ActivityNotFoundException | SecurityException ignored) {
                opened = false;
            }
        }
        try {
            post(new JSONObject()
                    .put("type", "cyrevia-audio:cinema")
                    .put("id", payload.optString("id"))
                    .put("opened", opened)
                    .toString());
        } catch (JSONException exception) {
            // The checked JSONException is rethrown unchecked.
            throw new IllegalStateException(exception);
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page hears cinema-closed whatever the result code.
        if (requestCode == CINEMA_REQUEST) post("{\"type\":\"cyrevia-audio:cinema-closed\"}");
    }

    @Override protected CustomTabsCallback getCustomTabsCallback() {
        return callback;
    }

    @Override protected TwaLauncher createTwaLauncher() {
        return new TwaLauncher(this) {
            @Override public void launch(
                    TrustedWebActivityIntentBuilder builder, CustomTabsCallback callback,
                    SplashScreenStrategy splashScreenStrategy, Runnable onLaunched,
                    FallbackStrategy fallbackStrategy) {
                // Connects to the browser provider ahead of the launch.
                if (getProviderPackage() != null) {
                    CustomTabsClient.connectAndInitialize(PhoneActivity.this, getProviderPackage());
                }
                // Wraps the caller's splash strategy so the session can be captured while still
                // delegating to it.
                super.launch(builder, callback, new SplashScreenStrategy() {
                    @Override public void onTwaLaunchInitiated(
                            String providerPackageName, TrustedWebActivityIntentBuilder builder) {
                        if (splashScreenStrategy != null) {
                            splashScreenStrategy.onTwaLaunchInitiated(providerPackageName, builder);
                        }
                    }
                    @Override public void configureTwaBuilder(
                            TrustedWebActivityIntentBuilder builder,
                            CustomTabsSession customTabsSession, Runnable onSessionConfigured) {
                        // The session is stored and validation starts before the launch continues.
                        session = customTabsSession;
                        validateOrigin();
                        if (splashScreenStrategy != null) {
                            splashScreenStrategy.configureTwaBuilder(
                                    builder, customTabsSession, onSessionConfigured);
                        } else onSessionConfigured.run();
                    }
                }, onLaunched, fallbackStrategy);
            }
        };
    }

    private void validateOrigin() {
        if (!destroyed && session != null && !validated) {
            session.validateRelationship(
                    CustomTabsService.RELATION_USE_AS_ORIGIN, AudioRequest.SITE, null);
        }
    }

    private void requestChannel() {
        // A channel needs a session, a finished navigation and no request already made.
        if (session == null || !navigationFinished || channelRequested || destroyed) return;
        if (!validated) {
            if (!retriedValidation) {
                retriedValidation = true;
                // Retries validation after 350 ms; its result calls requestChannel again.
                handler.postDelayed(revalidate, 350);
            }
            return;
        }
        channelRequested = true;
        if (!session.requestPostMessageChannel(AudioRequest.SITE, AudioRequest.SITE, new Bundle())) {
            // Clears the flag when the request is refused, so a later navigation or validation can
            // retry.
            channelRequested = false;
        }
    }

    private final Runnable revalidate = this::validateOrigin;

    private boolean isExpectedOrigin(Bundle extras) {
        // A message without an origin key is accepted; a present key must name the site as a Uri
        // or String, and any other type is refused.
        if (extras == null || !extras.containsKey(POST_MESSAGE_ORIGIN)) return true;
        Object value = extras.get(POST_MESSAGE_ORIGIN);
        if (value instanceof Uri uri) return AudioRequest.isSite(uri);
        return value instanceof String text && AudioRequest.isSite(Uri.parse(text));
    }

    private void post(String message) {
        // Does nothing while not connected. A failed send drops the connection and unsubscribes
        // from the service.
        if (connected && session != null && session.postMessage(message, null)
                != CustomTabsService.RESULT_SUCCESS) {
            connected = false;
            if (audio != null) audio.unsubscribe(this);
        }
    }

    @Override protected void onDestroy() {
        // Set first so callbacks that arrive late return early.
        destroyed = true;
        // Cancels a pending revalidation.
        handler.removeCallbacksAndMessages(null);
        if (audio != null) audio.unsubscribe(this);
        if (serviceBound) unbindService(audioConnection);
        audio = null;
        session = null;
        super.onDestroy();
    }
}
