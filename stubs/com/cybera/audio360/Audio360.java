// Stand-in for the spatial audio engine's Audio360 helpers. It is not the engine; see README.md.
package com.cybera.audio360;

/**
 * Helpers of the spatial audio engine.
 */
public final class Audio360 {

    private Audio360() {}

    /**
     * Returns the number of input channels that a channel map needs.
     */
    public static int getNumChannelsForMap(ChannelMap map) {
        return map.numChannels;
    }
}
