/*
 * Turns each Opus packet into 16-bit PCM for a SimpleDecoder, which calls decode on its own
 * thread. The constructor reads the identification header for the channel count, pre-skip, gain
 * and stream layout, and opens a native libopus handle through OpusJNI. decode writes each packet
 * into an output buffer sized for the longest packet. It then hides the leading pre-skip frames by
 * moving the buffer's position, and skipFrames carries what is left over to later packets. release
 * must run last, because it frees the native handle that every other call uses.
 */
package com.cybera.audio360exo2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Decodes Opus packets to interleaved 16-bit PCM at 48 kHz with libopus. The stream's setup comes
 * from its Opus identification header (RFC 7845, section 5.1).
 */
@UnstableApi
public final class OpusDecoder
    extends SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, OpusDecoderException> {

  /** libopus always decodes Ogg Opus at 48 kHz. */
  private static final int SAMPLE_RATE = 48000;
  /** The longest Opus packet: 120 ms at 48 kHz. */
  private static final int MAX_FRAMES_PER_PACKET = 5760;
  /**
   * Output is 16-bit, so the buffer for one packet is 5760 frames times channels times 2 bytes,
   * for example 23040 bytes for stereo.
   */
  private static final int NUM_BYTES_PER_SAMPLE = 2;
  /**
   * This is the fixed part of the header, up to and including the mapping family byte at index 18.
   */
  private static final int HEADER_SIZE = 19;
  /**
   * The mapping table follows the stream count at index 19 and the coupled count at index 20.
   */
  private static final int MAPPING_TABLE_OFFSET = 21;

  private final int channelCount;
  private final int preSkip;
  private final long decoder;
  /**
   * These are the frames still to drop from the output. It starts at preSkip and counts down
   * across packets until it reaches zero.
   */
  private int skipFrames;

  /**
   * @param initializationData The Opus identification header as its first element.
   * @throws OpusDecoderException If the header is unusable or libopus refuses it.
   */
  public OpusDecoder(int numInputBuffers, int numOutputBuffers, int initialInputBufferSize,
      List<byte[]> initializationData) throws OpusDecoderException {
    super(new DecoderInputBuffer[numInputBuffers], new SimpleDecoderOutputBuffer[numOutputBuffers]);
    byte[] header = initializationData.get(0);
    if (header.length < HEADER_SIZE || !new String(header, 0, 8).equals("OpusHead")) {
      throw new OpusDecoderException("Invalid Opus header");
    }
    // The channel count is an unsigned byte, so it ranges from 0 to 255, and 0 is refused below.
    channelCount = header[9] & 0xFF;
    if (channelCount == 0) {
      throw new OpusDecoderException("Opus header has no channels");
    }
    // Masking undoes the sign extension from readLittleEndianShort, so bytes 0x38 0x01 give a
    // pre-skip of 312 and not a negative value.
    preSkip = readLittleEndianShort(header, 10) & 0xFFFF;
    // The gain stays signed and goes to libopus unchanged.
    int gain = readLittleEndianShort(header, 16);
    int streams;
    int coupled;
    byte[] mapping;
    // Family 0 means one stream, coupled only when there are two channels, with the mapping given
    // as {0, 1}.
    if (header[18] == 0) {
      if (channelCount > 2) {
        throw new OpusDecoderException("Mapping family 0 has at most 2 channels");
      }
      streams = 1;
      coupled = channelCount == 2 ? 1 : 0;
      mapping = new byte[] {0, 1};
    } else {
      // Other families need one mapping byte per channel after index 21, so 4 channels need at
      // least 25 bytes.
      if (header.length < MAPPING_TABLE_OFFSET + channelCount) {
        throw new OpusDecoderException("Opus header lacks its channel mapping table");
      }
      streams = header[19] & 0xFF;
      coupled = header[20] & 0xFF;
      mapping = new byte[channelCount];
      System.arraycopy(header, MAPPING_TABLE_OFFSET, mapping, 0, channelCount);
    }
    // A result of 0 means libopus refused these parameters, for example more coupled streams than
    // streams.
    decoder = OpusJNI.opusInit(SAMPLE_RATE, channelCount, streams, coupled, mapping, gain);
    if (decoder == 0) {
      throw new OpusDecoderException("libopus refused the Opus header");
    }
    skipFrames = preSkip;
    // This must run after super, which has already made the input buffers that it resizes.
    setInitialInputBufferSize(initialInputBufferSize);
  }

  @NonNull
  @Override
  public String getName() {
    return "libopus";
  }

  public int getChannelCount() {
    return channelCount;
  }

  public int getSampleRate() {
    return SAMPLE_RATE;
  }

  @NonNull
  @Override
  protected DecoderInputBuffer createInputBuffer() {
    return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
  }

  @NonNull
  @Override
  protected SimpleDecoderOutputBuffer createOutputBuffer() {
    return new SimpleDecoderOutputBuffer(this::releaseOutputBuffer);
  }

  @NonNull
  @Override
  protected OpusDecoderException createUnexpectedDecodeException(@NonNull Throwable error) {
    return new OpusDecoderException("Unexpected decode error", error);
  }

  @Nullable
  @Override
  protected OpusDecoderException decode(DecoderInputBuffer inputBuffer,
      SimpleDecoderOutputBuffer outputBuffer, boolean reset) {
    // SimpleDecoder passes reset on the first decode after a flush, so libopus state left over
    // from before a seek is cleared here.
    if (reset) {
      OpusJNI.opusReset(decoder);
      // The pre-skip applies at the start of the stream only.
      skipFrames = inputBuffer.timeUs == 0 ? preSkip : 0;
    }
    ByteBuffer input = inputBuffer.data;
    // The buffer is sized for the longest packet, so no valid packet can overflow it.
    ByteBuffer output = outputBuffer.init(
        inputBuffer.timeUs, MAX_FRAMES_PER_PACKET * channelCount * NUM_BYTES_PER_SAMPLE);
    int frames = OpusJNI.opusDecode(decoder, input, input.limit(), output, MAX_FRAMES_PER_PACKET);
    // The error is returned and not thrown, so SimpleDecoder reports it on the next
    // dequeueOutputBuffer call.
    if (frames < 0) {
      return new OpusDecoderException("Decode error: " + OpusJNI.opusGetErrorMessage(frames));
    }
    // With a pre-skip of 312 and a 960-frame stereo packet, position is 1248 bytes and limit is
    // 3840, so 648 frames come out. With a pre-skip of 1000, the whole packet is hidden and 40
    // frames carry over.
    int skipped = Math.min(skipFrames, frames);
    skipFrames -= skipped;
    output.position(skipped * channelCount * NUM_BYTES_PER_SAMPLE);
    output.limit(frames * channelCount * NUM_BYTES_PER_SAMPLE);
    return null;
  }

  @Override
  public void release() {
    // super.release stops the decode thread first, so no decode can use the handle once opusClose
    // frees it.
    super.release();
    OpusJNI.opusClose(decoder);
  }

  private static int readLittleEndianShort(byte[] data, int offset) {
    // The high byte is shifted without a mask, and the cast to short sign-extends, so bytes 0x00
    // 0xFF give -256.
    return (short) ((data[offset] & 0xFF) | (data[offset + 1] << 8));
  }
}
