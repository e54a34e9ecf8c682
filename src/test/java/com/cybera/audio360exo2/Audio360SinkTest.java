/*
 * Drives an Audio360Sink over a SpatDecoderQueue, and drives an OpusRenderer that wraps the sink,
 * checking the rules through the queue's real-time counts. The tests cover which formats configure
 * accepts, what format support the sink and renderer report, and how pending data and end of
 * stream follow the queue's consumption. They also cover how the reported position follows buffer
 * timestamps, latency and discontinuities. Every sink in a test shares the one queue, so dequeued
 * counts and the play state are read from the queue itself.
 */
package com.cybera.audio360exo2;

import static androidx.media3.exoplayer.RendererCapabilities.getFormatSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.audio.AudioSink;

import com.cybera.audio360.ChannelMap;
import com.cybera.audio360.PlayState;
import com.cybera.audio360.SpatDecoderQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/** The rules of Audio360Sink, driven over the engine's queue as DecoderAudioRenderer drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio360SinkTest {

  /**
   * JUnit makes a new instance for each test, so each test starts with a fresh, paused queue.
   */
  private final SpatDecoderQueue queue = new SpatDecoderQueue();

  @Test
  public void configureTakesOnly16BitPcmAt48kHzWithTheMapsChannelCount() throws Exception {
    Audio360Sink sink = new Audio360Sink(queue, ChannelMap.STEREO);
    // Each refusal must name its reason in the exception message, as assertRefused checks.
    assertRefused(sink, pcm(C.ENCODING_PCM_FLOAT, 48000, 2), "bit depth");
    assertRefused(sink, pcm(C.ENCODING_PCM_16BIT, 44100, 2), "sample rate");
    assertRefused(sink, pcm(C.ENCODING_PCM_16BIT, 48000, 4), "channels");
    sink.configure(pcm(C.ENCODING_PCM_16BIT, 48000, 2), 0, null);
    assertEquals(2, sink.getNumDecoderChannels());

    // Changing the map changes the channel count that configure expects, so the 2-channel format
    // accepted above is now refused.
    sink.setChannelMap(ChannelMap.AMBIX_4);
    assertRefused(sink, pcm(C.ENCODING_PCM_16BIT, 48000, 2), "channels");
    sink.configure(pcm(C.ENCODING_PCM_16BIT, 48000, 4), 0, null);
    assertEquals(4, sink.getNumDecoderChannels());
  }

  @Test
  public void formatSupportOfSinkAndRenderer() throws Exception {
    Audio360Sink sink = new Audio360Sink(queue, ChannelMap.STEREO);
    // getFormatSupport is looser than configure here: float at 44100 Hz with 18 channels counts as
    // supported, while 16-bit at 48 kHz with 19 channels does not.
    assertEquals(AudioSink.SINK_FORMAT_SUPPORTED_DIRECTLY,
        sink.getFormatSupport(pcm(C.ENCODING_PCM_FLOAT, 44100, 18)));
    assertEquals(AudioSink.SINK_FORMAT_UNSUPPORTED,
        sink.getFormatSupport(pcm(C.ENCODING_PCM_16BIT, 48000, 19)));
    Format opus = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_OPUS).build();
    // The sink takes only PCM, and Opus is accepted only through the renderer, which decodes it
    // first.
    assertFalse(sink.supportsFormat(opus));
    assertTrue(sink.supportsFormat(pcm(C.ENCODING_PCM_16BIT, 48000, 2)));

    OpusRenderer renderer = new OpusRenderer(sink);
    assertEquals(C.FORMAT_HANDLED, getFormatSupport(renderer.supportsFormat(opus)));
    Format mpeg = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_MPEG).build();
    assertEquals(C.FORMAT_UNSUPPORTED_TYPE, getFormatSupport(renderer.supportsFormat(mpeg)));
    // Adding DRM data to the same MPEG format changes the answer from an unsupported type to
    // unsupported DRM.
    DrmInitData drm = new DrmInitData(
        new DrmInitData.SchemeData(C.WIDEVINE_UUID, MimeTypes.AUDIO_MPEG, new byte[] {1}));
    mpeg = mpeg.buildUpon().setDrmInitData(drm).build();
    assertEquals(C.FORMAT_UNSUPPORTED_DRM, getFormatSupport(renderer.supportsFormat(mpeg)));
  }

  @Test
  public void transportReachesTheQueueAndEndOfStreamWaitsForItToDrain() throws Exception {
    Audio360Sink sink = configuredSink(0);
    // The queue size is in 16-bit values over both channels, so half of it is the capacity in
    // frames, and one frame more cannot fit. The refused buffer must keep position 0 and leave
    // nothing pending.
    ByteBuffer tooLarge = samples(queue.getQueueSize(ChannelMap.STEREO) / 2 + 1);
    assertFalse(sink.handleBuffer(tooLarge, 0, 1));
    assertEquals(0, tooLarge.position());
    assertFalse(sink.hasPendingData());

    // 4800 frames are 100 ms at 48 kHz.
    assertTrue(sink.handleBuffer(samples(4800), 0, 1));
    assertTrue(sink.hasPendingData());
    sink.playToEndOfStream();
    // The queue is still paused, so nothing has drained and end of stream is not reached yet.
    assertFalse(sink.isEnded());
    sink.play();
    assertEquals(PlayState.PLAYING, queue.getPlayState());
    // This polls for up to 2 s, while the queue needs about 100 ms of real time to drain.
    for (int i = 0; i < 200 && sink.hasPendingData(); i++) {
      Thread.sleep(10);
    }
    assertTrue(sink.isEnded());
    assertEquals(4800, queue.getNumSamplesDequeuedPerChannel().longValue());

    sink.pause();
    assertEquals(PlayState.PAUSED, queue.getPlayState());
    // While paused the queue consumes nothing, so after 50 ms the data is still pending and the
    // count stays at 4800.
    assertTrue(sink.handleBuffer(samples(4800), 100000, 1));
    Thread.sleep(50);
    assertTrue(sink.hasPendingData());
    assertEquals(4800, queue.getNumSamplesDequeuedPerChannel().longValue());

    // The flush empties the queue, resets its dequeued count and clears the ended state.
    sink.flush();
    assertFalse(sink.hasPendingData());
    assertFalse(sink.isEnded());
    assertEquals(0, queue.getNumSamplesDequeuedPerChannel().longValue());
  }

  @Test
  public void positionStartsAtFirstBufferAndMovesOnDiscontinuities() throws Exception {
    // The sink is given a latency of 10 ms.
    Audio360Sink sink = configuredSink(10);
    int[] discontinuities = new int[1];
    sink.setListener(new AudioSink.Listener() {
      @Override
      public void onPositionDiscontinuity() {
        discontinuities[0]++;
      }

      @Override
      public void onUnderrun(int size, long sizeMs, long elapsedMs) {}

      @Override
      public void onSkipSilenceEnabledChanged(boolean enabled) {}
    });
    assertEquals(AudioSink.CURRENT_POSITION_NOT_SET, sink.getCurrentPositionUs(false));

    // Negative start timestamps are clamped to zero; latency is subtracted until the source ends.
    sink.handleBuffer(samples(4800), -5000, 1);
    assertEquals(0, sink.getCurrentPositionUs(true));
    // Without the end of the source, the 10 ms latency is taken off the clamped start, giving 0
    // minus 10000, which is -10000.
    assertEquals(-10000, sink.getCurrentPositionUs(false));

    sink.flush();
    // The flush forgets the start, so the position is unset until the next buffer.
    assertEquals(AudioSink.CURRENT_POSITION_NOT_SET, sink.getCurrentPositionUs(true));
    sink.handleBuffer(samples(4800), 1000000, 1);
    // The queue is paused and has played nothing, so the position is the first buffer's timestamp.
    assertEquals(1000000, sink.getCurrentPositionUs(true));

    // 100 ms submitted, so 1100000 is expected: a gap of 150 ms is jitter, one of 300 ms is not.
    sink.handleBuffer(samples(4800), 1250000, 1);
    assertEquals(0, discontinuities[0]);
    assertEquals(1000000, sink.getCurrentPositionUs(true));
    // After 200 ms submitted, 1200000 is expected. A gap of 300 ms counts as a discontinuity and
    // moves the start from 1000000 to 1300000.
    sink.handleBuffer(samples(4800), 1500000, 1);
    assertEquals(1, discontinuities[0]);
    assertEquals(1300000, sink.getCurrentPositionUs(true));

    sink.handleDiscontinuity();
    // After handleDiscontinuity, even a 50 ms gap resynchronises: 1300000 plus the 300 ms
    // submitted is 1600000, the buffer says 1650000, so the start becomes 1350000.
    sink.handleBuffer(samples(4800), 1650000, 1);
    assertEquals(2, discontinuities[0]);
    assertEquals(1350000, sink.getCurrentPositionUs(true));
  }

  private Audio360Sink configuredSink(double latencyMs) throws Exception {
    Audio360Sink sink = new Audio360Sink(queue, ChannelMap.STEREO, latencyMs);
    sink.configure(pcm(C.ENCODING_PCM_16BIT, 48000, 2), 0, null);
    return sink;
  }

  private static Format pcm(int encoding, int sampleRate, int channels) {
    return new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setPcmEncoding(encoding)
        .setSampleRate(sampleRate).setChannelCount(channels).build();
  }

  /** A stereo 16-bit buffer of the given number of frames. */
  private static ByteBuffer samples(int frames) {
    // A stereo 16-bit frame is 4 bytes, and its content does not matter to the queue's counts.
    return ByteBuffer.allocateDirect(frames * 4);
  }

  private static void assertRefused(Audio360Sink sink, Format format, String reason) {
    AudioSink.ConfigurationException e =
        assertThrows(AudioSink.ConfigurationException.class, () -> sink.configure(format, 0, null));
    // The message also serves as the assertion message, so a failure shows the actual reason.
    assertTrue(e.getMessage(), e.getMessage().contains(reason));
  }
}
