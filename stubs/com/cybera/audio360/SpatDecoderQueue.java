// Stand-in for the spatial audio engine's input queue. It plays no sound: while playing, it
// consumes its samples in real time, 48000 frames a second, as the engine's output device would,
// and counts what it consumed. It is not the engine; see README.md.
package com.cybera.audio360;

import java.nio.ByteBuffer;

/** Sizes and counts are in 16-bit values over all channels, but the dequeued count is in frames. */
public class SpatDecoderQueue {

    private static final int SAMPLE_RATE = 48000;
    /** Capacity per channel: about 340 ms, more than the longest Opus packet. */
    private static final int QUEUE_FRAMES = 16384;
    private static final long NANOS_PER_SECOND = 1000000000L;

    private PlayState playState = PlayState.PAUSED;
    private int numChannels = 1;
    private long queuedSamples;
    private long dequeuedFrames;
    private long lastConsumeNs;
    private boolean endOfStream;
    private float volume = 1;

    public synchronized void play() {
        if (playState != PlayState.PLAYING) {
            lastConsumeNs = System.nanoTime();
            playState = PlayState.PLAYING;
        }
    }

    public synchronized void pause() {
        consume();
        playState = PlayState.PAUSED;
    }

    public synchronized PlayState getPlayState() {
        return playState;
    }

    public synchronized void setVolume(float volume, float rampMs) {
        this.volume = volume;
    }

    public synchronized int getQueueSize(ChannelMap map) {
        return QUEUE_FRAMES * Audio360.getNumChannelsForMap(map);
    }

    public synchronized int getFreeSpaceInQueue(ChannelMap map) {
        consume();
        return (int) Math.max(0, getQueueSize(map) - queuedSamples);
    }

    /** Takes numSamples 16-bit values from the buffer, or none when they don't fit. */
    public synchronized void enqueueDataInt16(ByteBuffer buffer, int numSamples, ChannelMap map) {
        if (numSamples <= getFreeSpaceInQueue(map)) {
            numChannels = Audio360.getNumChannelsForMap(map);
            queuedSamples += numSamples;
        }
    }

    /** Returns the frames consumed since the last flushQueue(). */
    public synchronized Long getNumSamplesDequeuedPerChannel() {
        consume();
        return dequeuedFrames;
    }

    public synchronized void flushQueue() {
        queuedSamples = 0;
        dequeuedFrames = 0;
        endOfStream = false;
        lastConsumeNs = System.nanoTime();
    }

    public synchronized void setEndOfStream(boolean endOfStream) {
        this.endOfStream = endOfStream;
    }

    public synchronized boolean getEndOfStreamStatus() {
        return endOfStream;
    }

    /** Consumes the frames that real time has played out since the last call, if playing. */
    private void consume() {
        if (playState != PlayState.PLAYING) {
            return;
        }
        long dueFrames = (System.nanoTime() - lastConsumeNs) * SAMPLE_RATE / NANOS_PER_SECOND;
        // The time of whole frames is accounted for; an empty queue plays silence meanwhile.
        lastConsumeNs += dueFrames * NANOS_PER_SECOND / SAMPLE_RATE;
        long frames = Math.min(dueFrames, queuedSamples / numChannels);
        queuedSamples -= frames * numChannels;
        dequeuedFrames += frames;
    }
}
