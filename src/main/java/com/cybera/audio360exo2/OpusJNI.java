package com.cybera.audio360exo2;

import java.nio.ByteBuffer;

/**
 * JNI binding to libopus' multistream decoder (src/main/c/opus_jni.c).
 */
final class OpusJNI {

  /** Whether the native library loaded. */
  public static final boolean IS_AVAILABLE = load();

  private OpusJNI() {}

  /**
   * Runs once, at class initialisation. A missing library leaves IS_AVAILABLE false instead of
   * throwing.
   */
  private static boolean load() {
    try {
      System.loadLibrary("opusjni");
      return true;
    } catch (UnsatisfiedLinkError e) {
      return false;
    }
  }

  /** Returns a decoder handle, or 0 when libopus refuses the parameters. */
  static native long opusInit(
      int sampleRate, int channels, int streams, int coupled, byte[] mapping, int gain);

  /** Decodes one packet to interleaved 16-bit PCM: frames decoded, or a libopus error code. */
  static native int opusDecode(
      long decoder, ByteBuffer input, int inputSize, ByteBuffer output, int maxFrames);

  /**
   * Clears decoder state so that the next packet decodes from a fresh start.
   */
  static native void opusReset(long decoder);

  static native void opusClose(long decoder);

  /**
   * Gives a message for a negative code from opusDecode.
   */
  static native String opusGetErrorMessage(int errorCode);
}
