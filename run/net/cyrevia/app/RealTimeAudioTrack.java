package net.cyrevia.app;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output, for the host: written frames play out at the track's sample rate as
 * the host's clock passes, where Robolectric counts them played as soon as they are written.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  private long playedFrames;
  private long playingSince = -1;

  @Implementation
  @Override
  protected void play() {
    super.play();
    if (playingSince < 0) playingSince = SystemClock.elapsedRealtime();
  }

  @Implementation
  protected void pause() {
    halt();
    Shadow.directlyOn(track, AudioTrack.class, "pause");
  }

  @Implementation
  protected void stop() {
    halt();
    Shadow.directlyOn(track, AudioTrack.class, "stop");
  }

  @Implementation
  @Override
  protected void flush() {
    super.flush();
    playedFrames = 0;
    if (playingSince >= 0) playingSince = SystemClock.elapsedRealtime();
  }

  @Implementation
  @Override
  protected int getPlaybackHeadPosition() {
    return (int) played();
  }

  private void halt() {
    playedFrames = played();
    playingSince = -1;
  }

  private long played() {
    long elapsed = playingSince < 0 ? 0 : SystemClock.elapsedRealtime() - playingSince;
    return Math.min(super.getPlaybackHeadPosition(), playedFrames + elapsed * track.getSampleRate() / 1000);
  }
}
