/*
 * Static wrappers that forward each call unchanged to platform APIs added in later Android
 * releases: the back-invoked dispatcher, picture-in-picture, notification channels and builders,
 * shortcut builders and typed foreground services. None of them checks the SDK level itself, so
 * each caller must guard the call, as TvActivity does with its TIRAMISU test before asking for the
 * dispatcher.
 */
package net.cyrevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.window.OnBackInvokedDispatcher;

/** Calls into newer platform APIs, kept apart from their callers. */
public final class ApiCompat {
  public static OnBackInvokedDispatcher getBackInvokedDispatcher(TvActivity activity) {
    return activity.getOnBackInvokedDispatcher();
  }

  public static boolean enterPictureInPictureMode(
      CinemaActivity activity, PictureInPictureParams params) {
    return activity.enterPictureInPictureMode(params);
  }

  public static boolean isInPictureInPictureMode(CinemaActivity activity) {
    return activity.isInPictureInPictureMode();
  }

  public static PictureInPictureParams.Builder newPictureInPictureParamsBuilder() {
    return new PictureInPictureParams.Builder();
  }

  public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }

  public static Notification.Builder newNotificationBuilder(Context context, String channel) {
    return new Notification.Builder(context, channel);
  }

  public static ShortcutInfo.Builder newShortcutInfoBuilder(Context context, String id) {
    return new ShortcutInfo.Builder(context, id);
  }

  public static void startForeground(
      AudioPlaybackService service,
      int id,
      Notification notification,
      int foregroundServiceType) {
    // The three-argument overload also declares the foreground-service type, which the
    // two-argument form has no parameter for.
    service.startForeground(id, notification, foregroundServiceType);
  }
}
