/*
 * Plays Ogg Opus resource files end to end with PlayExample's player and checks the result through
 * the player and the shared queue's consumed-frame count. The tests cover a full play of a stereo
 * file and a 4-channel file, a seek into the middle, and two files that must fail, each with its
 * own exception type as the cause. The queue is shared across plays in a test, so assertPlaysToEnd
 * flushes it before the next file is played.
 */
package com.cybera.audio360exo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;

import com.cybera.audio360.ChannelMap;
import com.cybera.audio360.SpatDecoderQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Plays Ogg Opus files (1 s of tone in 20 ms packets) through the example's player. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

  /**
   * 960 frames are 20 ms at 48 kHz, and the frame checks use this as their tolerance.
   */
  private static final int FRAMES_PER_PACKET = 960;

  private final SpatDecoderQueue queue = new SpatDecoderQueue();

  @Test
  public void stereoAndFourChannelFilesPlayToTheEnd() throws Exception {
    assertPlaysToEnd("stereo.opus", ChannelMap.STEREO);
    // The 4-channel file needs a map whose channel count is also 4.
    assertPlaysToEnd("quad.opus", ChannelMap.AMBIX_4);
  }

  @Test
  public void seekRestartsPositionFromTargetAndPlaybackEnds() throws Exception {
    ExoPlayer player = PlayExample.createPlayer(queue, ChannelMap.STEREO, file("stereo.opus"));
    player.play();
    PlayExample.runUntil(() -> player.getCurrentPosition() >= 100);
    player.seekTo(500);
    // The test waits for READY after the seek, so the position is read once playback has restarted
    // from the target.
    PlayExample.runUntil(() -> player.getPlaybackState() == Player.STATE_READY);
    long positionAfterSeek = player.getCurrentPosition();
    PlayExample.runUntilDone(player);

    assertEquals(Player.STATE_ENDED, player.getPlaybackState());
    // The position must fall within 100 ms after the 500 ms target.
    assertTrue("position " + positionAfterSeek,
        positionAfterSeek >= 500 && positionAfterSeek < 600);
    // The queue was emptied at the seek, so it consumed only what follows the target.
    long frames = queue.getNumSamplesDequeuedPerChannel();
    // About 500 ms of the 1 s stream follows the target, which is 24000 frames, allowed to differ
    // by under two packets.
    assertTrue(frames + " frames", Math.abs(frames - 24000) < 2 * FRAMES_PER_PACKET);
    player.release();
  }

  @Test
  public void malformedHeaderAndChannelCountUnlikeTheMapEndInPlayerErrors() throws Exception {
    assertTrue(playToError("malformed_header.opus", ChannelMap.STEREO)
        instanceof OpusDecoderException);
    // Quad audio under a stereo map must fail in the sink's configuration, not in the decoder.
    assertTrue(playToError("quad.opus", ChannelMap.STEREO)
        instanceof AudioSink.ConfigurationException);
  }

  private void assertPlaysToEnd(String name, ChannelMap map) throws Exception {
    ExoPlayer player = PlayExample.play(queue, map, file(name));

    assertNull(player.getPlayerError());
    assertEquals(Player.STATE_ENDED, player.getPlaybackState());
    long positionMs = player.getCurrentPosition();
    // The position must end within 100 ms of the duration.
    assertTrue(name + " position " + positionMs + " of " + player.getDuration(),
        Math.abs(positionMs - player.getDuration()) < 100);
    // Every decoded frame but the pre-skip: the 48000 of the stream and the rest of its last packet.
    long frames = queue.getNumSamplesDequeuedPerChannel();
    assertTrue(name + ": " + frames + " frames",
        frames >= 48000 && frames < 48000 + FRAMES_PER_PACKET);
    player.release();
    // Flushing resets the dequeued count, so a second file counted on this queue starts from zero.
    queue.flushQueue();
  }

  private Throwable playToError(String name, ChannelMap map) throws Exception {
    ExoPlayer player = PlayExample.play(queue, map, file(name));
    player.release();
    // The cause unwraps the player's exception. When no error occurred, null is returned, and the
    // instanceof checks then fail.
    return player.getPlayerError() == null ? null : player.getPlayerError().getCause();
  }

  private static File file(String name) {
    return new File("src/test/resources", name);
  }
}
