package com.cybera.audio360exo2;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.AuxEffectInfo;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.audio.AudioSink;

import com.cybera.audio360.Audio360;
import com.cybera.audio360.ChannelMap;
import com.cybera.audio360.PlayState;
import com.cybera.audio360.SpatDecoderQueue;

import java.nio.ByteBuffer;

/**
 * AudioSink that hands 16-bit PCM to a SpatDecoderQueue and derives the playback position from the
 * queue's dequeued sample count, smoothed against the system clock while playing.
 */
@UnstableApi
public class Audio360Sink implements AudioSink {

    // Constants
    private static final String TAG = "Audio360Sink";
    /**
     * Only 48 kHz input is accepted; every sample-to-time conversion here assumes this rate.
     */
    private static final int SAMPLE_RATE = 48000;
    private static final int NUM_BITS = 16;
    private static final int NUM_BYTES_PER_SAMPLE = NUM_BITS / 8;
    private static final int MAX_CHANNELS = 18;
    private static final int MAX_PLAYHEAD_OFFSET_COUNT = 10;
    private static final int MIN_PLAYHEAD_OFFSET_SAMPLE_INTERVAL_US = 30000;
    /**
     * Sync states: NOT_SET until the first non-empty buffer, IN_SYNC while timestamps match the
     * submitted byte count, NEED_SYNC when startMediaTimeUs must be shifted on the next buffer.
     */
    private static final int START_NOT_SET = 0;
    private static final int START_IN_SYNC = 1;
    private static final int START_NEED_SYNC = 2;
    
    private SpatDecoderQueue spat;
    private ChannelMap channelMap;
    private int numChannels;
    private @Nullable AudioSink.Listener listener;
    
    // Clock parameters
    private long startMediaTimeUs;
    private int syncState;
    private long submittedPcmBytes;
    private long smoothedPlayheadOffsetUs;
    private long lastPlayheadSampleTimeUs;

    private final long[] playheadOffsets;
    private int nextPlayheadOffsetIndex;
    private int playheadOffsetCount;
    private long latencyUs;

    /**
     * Creates a Audio360Sink player using a SpatDecoderQueue and selecting a ChannelMap.
     * @param spatDec SpatDecoderQueue to process audio
     * @param channelMap Channel map to use with audio data
     */
    public Audio360Sink(SpatDecoderQueue spatDec, ChannelMap channelMap){
        // Zero latency means positions are not shifted back for output delay.
        this(spatDec, channelMap, 0.0);
    }

    /**
     * Creates a Audio360Sink player using a SpatDecoderQueue and selecting a ChannelMap.
     * @param spatDecoderQueue SpatDecoderQueue to process audio
     * @param channelMap Channel map to use with audio data
     * @param latencyMs output latency in milliseconds
     */
    public Audio360Sink(SpatDecoderQueue spatDecoderQueue, ChannelMap channelMap, double latencyMs){
        this.spat = spatDecoderQueue;
        this.channelMap = channelMap;
        startMediaTimeUs = 0;
        syncState = START_NOT_SET;
        playheadOffsets = new long[MAX_PLAYHEAD_OFFSET_COUNT];
        latencyUs = msToUs(latencyMs);
    }

    @Override
    public void configure(Format inputFormat, int specifiedBufferSize, @Nullable int[] outputChannels) throws ConfigurationException {
        // Only 16-bit PCM, 48 kHz and the channel count implied by the current ChannelMap are
        // accepted, even though getFormatSupport reports any linear PCM up to MAX_CHANNELS.
        if(inputFormat.pcmEncoding != C.ENCODING_PCM_16BIT) {
            throw new AudioSink.ConfigurationException(
                    "Incompatible bit depth", inputFormat
            );
        }

        if (inputFormat.sampleRate != SAMPLE_RATE) {
            throw new AudioSink.ConfigurationException(
                    "Incompatible sample rate", inputFormat
            );
        }

        int numChannelsFromMap = Audio360.getNumChannelsForMap(channelMap);

        if (numChannelsFromMap != inputFormat.channelCount) {
            throw new AudioSink.ConfigurationException(
                    "Incorrect number of channels for defined ChannelMap. " +
                            "The stream has " +  inputFormat.channelCount +
                            " channels," +
                            " expected " +
                            numChannelsFromMap +
                            " channels.",
                    inputFormat
            );
        }

        // Stored before reset so getSubmittedFrames never divides by a stale or zero channel count
        // once configured.
        numChannels = inputFormat.channelCount;
        reset();
    }

    @Override
    public void flush() {
        reset();
    }

    @Override
    public void reset() {
        // Reset and reflush everything
        spat.flushQueue();
        startMediaTimeUs = 0;
        syncState = START_NOT_SET;
        submittedPcmBytes = 0;
        resetClockParams();
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
            throws InitializationException, WriteException {

        if (!buffer.hasRemaining()) {
            // Nothing to write, treat the buffer as consumed
            return true;
        }

        // Initialize clock parameters if needed or if a discontinuity occurred
        if (syncState == START_NOT_SET) {
            // Negative start timestamps are clamped to zero.
            startMediaTimeUs = Math.max(0, presentationTimeUs);
            syncState = START_IN_SYNC;
        } else {
            // Check that the media time still aligns with the sample count if we're in sync
            long expectedPresentationTimeUs = startMediaTimeUs + audioSamplesToUs(getSubmittedFrames());
            
            // Gaps of up to 200 ms are tolerated as jitter; larger ones are treated as a
            // discontinuity.
            if (syncState == START_IN_SYNC
                    && Math.abs(expectedPresentationTimeUs - presentationTimeUs) > 200000) {
                Log.e(TAG, "Discontinuity detected [expected "
                        + expectedPresentationTimeUs + ", got " + presentationTimeUs + "]");
                syncState = START_NEED_SYNC;
            }
            
            if (syncState == START_NEED_SYNC) {
                // Adjust startMediaTimeUs to keep the sink in sync and notify the listener
                startMediaTimeUs += (presentationTimeUs - expectedPresentationTimeUs);
                syncState = START_IN_SYNC;
                if (listener != null) {
                    listener.onPositionDiscontinuity();
                }
            }
        }

        // Counts 16-bit values across all channels, not frames per channel.
        int numSamples = buffer.remaining() / NUM_BYTES_PER_SAMPLE;
        
        // A buffer is taken whole or not at all; returning false leaves it untouched so the caller
        // retries once the queue drains.
        if (spat.getFreeSpaceInQueue(channelMap) >= numSamples) {
            submittedPcmBytes += buffer.remaining();
            spat.enqueueDataInt16(buffer, numSamples, channelMap);
            return true;
        }
        
        // Not enough free space in the queue yet
        return false;
    }

    @Override
    public void play() {
        spat.play();
    }

    @Override
    public void handleDiscontinuity() {
        if (syncState == START_IN_SYNC) {
            syncState = START_NEED_SYNC;
        }
    }

    @Override
    public void pause() {
        spat.pause();
        // Offsets measured before the pause no longer match the wall clock, so smoothing restarts
        // when playback resumes.
        resetClockParams();
    }

    @Override
    public void setVolume(float v) {
        spat.setVolume(v, 0);
    }

    @Override
    public long getCurrentPositionUs(boolean sourceEnded) {

        if (!hasCurrentPositionUs()) {
            return CURRENT_POSITION_NOT_SET;
        }

        // Offsets are sampled only while playing, so a paused or stopped decoder does not feed
        // stale playhead values into the average.
        if (spat.getPlayState() == PlayState.PLAYING) {
            maybeInterpolateClock();
        }

        long systemClockUs = System.nanoTime() / 1000;

        // Until an offset has been sampled, the raw dequeued count is used; afterwards the wall
        // clock plus the smoothed offset gives a position that advances between decoder updates.
        long positionUs =
                playheadOffsetCount == 0
                        ? getSpatDequeuedInUs()
                        : systemClockUs + smoothedPlayheadOffsetUs;
        // Output latency is subtracted only while the source is still running; at the end the full
        // position is reported.
        if (!sourceEnded) {
            positionUs -= latencyUs;
        }
        return startMediaTimeUs + positionUs;
    }

    @Override
    public void playToEndOfStream() throws WriteException {
        spat.setEndOfStream(true);
    }

    @Override
    public boolean isEnded() {
        return spat.getEndOfStreamStatus() && !hasPendingData();
    }

    @Override
    public boolean hasPendingData() {
        // The queue is empty only when its free space equals its whole size.
        return spat.getFreeSpaceInQueue(channelMap) != spat.getQueueSize(channelMap);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean supportsFormat(Format format) {
        // This only checks channel count and PCM encoding, so configure may still reject a format
        // that is reported as supported here.
        return getFormatSupport(format) != SINK_FORMAT_UNSUPPORTED;
    }

    @Override
    public int getFormatSupport(Format format) {
        // Check if the format channels are under MAX_CHANNELS and is in PCM encoding
        if (format.channelCount <= MAX_CHANNELS
                    && Util.isEncodingLinearPcm(format.pcmEncoding)) {
            return SINK_FORMAT_SUPPORTED_DIRECTLY;
        }
        return SINK_FORMAT_UNSUPPORTED;
    }

    // Unsupported, ignore playback parameter changes
    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return PlaybackParameters.DEFAULT;
    }

    @Override
    public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
        // Method not supported, do nothing
    }

    @Override
    public boolean getSkipSilenceEnabled() {
        return false;
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes) {
    }

    @Override
    public @Nullable AudioAttributes getAudioAttributes() {
        return null;
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
    }

    @Override
    public void setAuxEffectInfo(AuxEffectInfo auxEffectInfo) {
    }

    @Override
    public void enableTunnelingV21() {
    }

    @Override
    public void disableTunneling() {
    }

    /**
     * Sets/changes the input channelMap.
     * @param channelMap Input channel map to set
     */
    public void setChannelMap(ChannelMap channelMap) {
        this.channelMap = channelMap;
    }

    /**
     * Returns the current channel map being used.
     */
    public ChannelMap getChannelMap() {
        return channelMap;
    }

    /**
     * Get number of decoder channels of the current stream.
     */
    public int getNumDecoderChannels() {
        return numChannels;
    }

    private long audioSamplesToUs(long audioSamples) {
        // Example: 48000 samples is 1000000 us; multiplying first keeps sub-second precision.
        return (1000000L * audioSamples) / SAMPLE_RATE;
    }

    private long msToUs(double milli) {
        return (long) (1000 * milli);
    }

    private long getSubmittedFrames() {
        // Bytes divided by channels and by 2 bytes per sample gives frames per channel.
        return submittedPcmBytes / numChannels / NUM_BYTES_PER_SAMPLE;
    }

    private boolean hasCurrentPositionUs() {
        return syncState != START_NOT_SET;
    }

    private long getSpatDequeuedInUs() {
        return audioSamplesToUs(spat.getNumSamplesDequeuedPerChannel().longValue());
    }

    private void maybeInterpolateClock() {
        long playheadOffsetUs = getSpatDequeuedInUs();

        // Nothing has been dequeued by the spat decoder yet
        if (playheadOffsetUs == 0) {
            return;
        }

        long systemClockUs = System.nanoTime() / 1000;

        // Once at least the sample interval has passed since the last sample, record the
        //  offset between the spat decoder playhead and the system clock and update the
        //  smoothed average over the recorded offsets.
        if ((systemClockUs - lastPlayheadSampleTimeUs) >= MIN_PLAYHEAD_OFFSET_SAMPLE_INTERVAL_US) {
            // Each entry holds playhead minus wall clock, so adding the current wall clock back
            // recovers an estimated playhead.
            playheadOffsets[nextPlayheadOffsetIndex] = playheadOffsetUs - systemClockUs;
            // A ring of MAX_PLAYHEAD_OFFSET_COUNT entries, with a new one taken at most every 30
            // ms, so the average spans about 300 ms once full.
            nextPlayheadOffsetIndex = (nextPlayheadOffsetIndex + 1) % MAX_PLAYHEAD_OFFSET_COUNT;
            if (playheadOffsetCount < MAX_PLAYHEAD_OFFSET_COUNT) {
                playheadOffsetCount++;
            }
            lastPlayheadSampleTimeUs = systemClockUs;
            smoothedPlayheadOffsetUs = 0;
            for (int i = 0; i < playheadOffsetCount; i++) {
                // Each term is divided before summing, which avoids overflow at the cost of up to
                // one microsecond of truncation per entry.
                smoothedPlayheadOffsetUs += playheadOffsets[i] / playheadOffsetCount;
            }
        }
    }

    private void resetClockParams(){
        smoothedPlayheadOffsetUs = 0;
        playheadOffsetCount = 0;
        nextPlayheadOffsetIndex = 0;
        lastPlayheadSampleTimeUs = 0;
    }
}
