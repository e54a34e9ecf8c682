package com.cybera.audio360exo2;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.decoder.DecoderException;

/**
 * Thrown when an Opus stream cannot be set up or decoded.
 */
@UnstableApi
public final class OpusDecoderException extends DecoderException {

  /**
   * Used for headers that cannot be set up.
   */
  public OpusDecoderException(String message) {
    super(message);
  }

  /**
   * Keeps the unexpected error as the cause.
   */
  public OpusDecoderException(String message, Throwable cause) {
    super(message, cause);
  }
}
