package com.cybera.audio360exo2;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.media3.decoder.DecoderInputBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The error paths of OpusDecoder: headers it can't use and packets libopus can't decode. */
@RunWith(RobolectricTestRunner.class)
public class OpusDecoderTest {

  /** "OpusHead", version 1, 2 channels, pre-skip 312, 48000 Hz, gain 0, mapping family 0. */
  private static final byte[] STEREO_HEADER = {
      'O', 'p', 'u', 's', 'H', 'e', 'a', 'd', 1, 2, 0x38, 0x01, (byte) 0x80, (byte) 0xBB, 0, 0,
      0, 0, 0};

  @Test
  public void unusableHeadersAreRefused() {
    // 18 bytes, one short of the fixed header.
    assertRefused(Arrays.copyOf(STEREO_HEADER, 18));
    byte[] wrongMagic = STEREO_HEADER.clone();
    wrongMagic[0] = 'X';
    assertRefused(wrongMagic);
    byte[] noChannels = STEREO_HEADER.clone();
    noChannels[9] = 0;
    assertRefused(noChannels);
    byte[] noMappingTable = STEREO_HEADER.clone();
    // Family 1 needs 21 + 2 = 23 bytes; this header has 19.
    noMappingTable[18] = 1;
    assertRefused(noMappingTable);
    // Family 1 with 2 streams, 3 coupled: libopus refuses more coupled streams than streams.
    byte[] refusedByLibopus = Arrays.copyOf(STEREO_HEADER, 23);
    refusedByLibopus[18] = 1;
    refusedByLibopus[19] = 2;
    refusedByLibopus[20] = 3;
    refusedByLibopus[22] = 1;
    assertRefused(refusedByLibopus);
  }

  @Test
  public void invalidPacketGivesDecoderException() throws Exception {
    // A 16-byte input buffer holds the two-byte packet.
    OpusDecoder decoder = new OpusDecoder(1, 1, 16, Collections.singletonList(STEREO_HEADER));
    DecoderInputBuffer input = decoder.dequeueInputBuffer();
    // Code 3 (a frame count follows) with a count of zero frames is not a valid packet.
    input.data.put(new byte[] {0x03, 0x00}).flip();
    decoder.queueInputBuffer(input);
    // The error is stored by the decode thread and thrown by a later dequeue, so the loop polls
    // until then.
    OpusDecoderException error = assertThrows(OpusDecoderException.class, () -> {
      while (decoder.dequeueOutputBuffer() == null) {
        Thread.sleep(2);
      }
    });
    decoder.release();
    // Only the decode path puts "Decode" in its message, so a header error would fail here.
    assertTrue(error.getMessage(), error.getMessage().contains("Decode"));
  }

  private static void assertRefused(byte[] header) {
    assertThrows(OpusDecoderException.class,
        () -> new OpusDecoder(1, 1, 16, Collections.singletonList(header)));
  }
}
