package com.cybera.audio360exo2;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;

import com.cybera.audio360.ChannelMap;
import com.cybera.audio360.SpatDecoderQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The example: plays an Ogg Opus file through OpusRenderer into an Audio360Sink over the engine's
 * queue, as an app does, and prints what happened. Under Robolectric, started with
 * {@code mvn test -Dtest=PlayExample -Dopus.file=FILE -Dchannel.map=MAP}.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {

  /**
   * A wall-clock limit per run.
   */
  private static final long TIMEOUT_MS = 30000;

  @Test
  public void run() throws InterruptedException {
    File file = new File(System.getProperty("opus.file", "src/test/resources/stereo.opus"));
    // An unknown name throws IllegalArgumentException.
    ChannelMap map = ChannelMap.valueOf(System.getProperty("channel.map", "STEREO"));
    SpatDecoderQueue queue = new SpatDecoderQueue();
    ExoPlayer player = play(queue, map, file);
    ExoPlaybackException error = player.getPlayerError();
    // The cause is the decoder or sink exception behind the player error.
    System.out.println(error != null ? "Error: " + error + ", caused by " + error.getCause()
        : "Played " + file + " with " + map + ": state " + player.getPlaybackState()
            + " (4 is STATE_ENDED), position " + player.getCurrentPosition() + " ms of "
            + player.getDuration() + " ms, " + queue.getNumSamplesDequeuedPerChannel()
            + " frames consumed");
    player.release();
  }

  /** Builds a prepared player whose only renderer is OpusRenderer into an Audio360Sink. */
  static ExoPlayer createPlayer(SpatDecoderQueue queue, ChannelMap map, File file) {
    Audio360Sink sink = new Audio360Sink(queue, map);
    // OpusRenderer is the only renderer, so only Opus audio can play.
    ExoPlayer player = new ExoPlayer.Builder(RuntimeEnvironment.getApplication(),
        (handler, video, audio, text, metadata) -> new Renderer[] {new OpusRenderer(sink)})
        .build();
    player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
    // Prepared but not started; callers choose when to play.
    player.prepare();
    return player;
  }

  /** Plays the file until it ends or fails; the caller releases the player. */
  static ExoPlayer play(SpatDecoderQueue queue, ChannelMap map, File file)
      throws InterruptedException {
    ExoPlayer player = createPlayer(queue, map, file);
    player.play();
    runUntilDone(player);
    return player;
  }

  /** Drives the player until it ends or fails. */
  static void runUntilDone(ExoPlayer player) throws InterruptedException {
    runUntil(() -> player.getPlaybackState() == Player.STATE_ENDED
        || player.getPlayerError() != null);
  }

  /** Advances the main looper and the player's clock until the condition holds or time is up. */
  static void runUntil(BooleanSupplier condition) throws InterruptedException {
    // The loop can end with the condition still false; callers check the state themselves.
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      // Advances the paused main looper by 10 ms. The sleep gives real threads time, including the
      // queue, which consumes by wall clock.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(2);
    }
  }
}
