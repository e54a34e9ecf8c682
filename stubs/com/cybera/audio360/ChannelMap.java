// Stand-in for the spatial audio engine's ChannelMap: the input layouts it takes, with their
// channel counts. It is not the engine; see README.md.
package com.cybera.audio360;

/**
 * Input channel layouts that a SpatDecoderQueue accepts.
 */
public enum ChannelMap {
    MONO(1),
    STEREO(2),
    /** First-order ambisonics, AmbiX ordering. */
    AMBIX_4(4),
    /** Third-order ambisonics with a head-locked stereo pair. */
    AMBIX_16_STEREO(18);

    final int numChannels;

    ChannelMap(int numChannels) {
        this.numChannels = numChannels;
    }
}
