/*
 * Decodes Opus audio in the ExoPlayer renderer pipeline and passes 16-bit PCM to the given audio
 * sink. The format is accepted only when the native Opus library reports itself available and the
 * MIME type is Opus. createDecoder builds the decoder and records its channel count and sample
 * rate. getOutputFormat then reads those two fields, so it relies on createDecoder having run
 * first. Playback speed and parameter changes are ignored.
 */
package com.cybera.audio360exo2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;

/**
 * Decodes and renders Opus audio using the libopus decoder.
 */
@UnstableApi
public final class OpusRenderer extends DecoderAudioRenderer<OpusDecoder> {

  private static final String TAG = "OpusRenderer";

  private static final int NUM_BUFFERS = 16;
  // Maximum possible size of a 120ms packet at 48kHz
  private static final int INITIAL_INPUT_BUFFER_SIZE = 960 * 3 * 2;

  /**
   * Both stay 0 until createDecoder runs, so an output format built earlier would carry zero
   * channels and zero rate.
   */
  private int channelCount = 0;
  private int sampleRate = 0;

  /**
   * @param audioSink The sink to which audio will be output. Must be set by the calling component
   *     before renderer is used.
   */
  public OpusRenderer(AudioSink audioSink) {
    // No event handler or listener is passed, so this renderer reports no audio events.
    super(/* eventHandler= */ null, /* eventListener= */ null, /* audioSink= */ audioSink);
  }

  @NonNull
  @Override
  public String getName() {
    return TAG;
  }

  @Override
  public void setPlaybackSpeed(float currentPlaybackSpeed, float targetPlaybackSpeed)
      throws ExoPlaybackException {}

  @Override
  protected int supportsFormatInternal(Format format) {
    // When this is false, DRM init data on the format picks the DRM-specific rejection over the
    // plain type rejection.
    boolean supportsFormat = OpusJNI.IS_AVAILABLE && MimeTypes.AUDIO_OPUS.equalsIgnoreCase(format.sampleMimeType);

    if (supportsFormat) {
      return C.FORMAT_HANDLED;
    } else if (format.drmInitData != null) {
      return C.FORMAT_UNSUPPORTED_DRM;
    } else {
      return C.FORMAT_UNSUPPORTED_TYPE;
    }
  }

  @NonNull
  protected OpusDecoder createDecoder(Format format, @Nullable CryptoConfig cryptoConfig)
      throws OpusDecoderException {
    // The same count of 16 is used for input and output buffers, each input buffer starting at 960
    // * 3 * 2 = 5760 bytes.
    OpusDecoder decoder =
        new OpusDecoder(
            NUM_BUFFERS, NUM_BUFFERS, INITIAL_INPUT_BUFFER_SIZE, format.initializationData);
    channelCount = decoder.getChannelCount();
    sampleRate = decoder.getSampleRate();
    return decoder;
  }

  @NonNull
  protected Format getOutputFormat(@NonNull OpusDecoder decoder) {
    return new Format.Builder()
        .setSampleMimeType(MimeTypes.AUDIO_RAW)
        .setChannelCount(channelCount)
        .setSampleRate(sampleRate)
        .setPcmEncoding(C.ENCODING_PCM_16BIT)
        .build();
  }

  @Override
  public void setPlaybackParameters(@NonNull PlaybackParameters playbackParameters) {}

  @NonNull
  @Override
  public PlaybackParameters getPlaybackParameters() {
    return PlaybackParameters.DEFAULT;
  }
}
