// Stand-in for the spatial audio engine's PlayState. It is not the engine; see README.md.
package com.cybera.audio360;

/**
 * The states that SpatDecoderQueue.play() and pause() put a queue in.
 */
public enum PlayState {
    PLAYING,
    PAUSED
}
