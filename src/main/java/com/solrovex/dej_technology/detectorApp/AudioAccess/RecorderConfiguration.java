/*
 * Holds the settings of the recorder that initialized: sample rate, PCM encoding, channel layout
 * and a buffer size.
 */
package com.solrovex.dej_technology.detectorApp.AudioAccess;

public class RecorderConfiguration {

    private int sampleRate;

    private short audioFormat;
    private short channelConfig;

    private int bufferSize;

    /**
     * Takes bufferSize second, before audioFormat and channelConfig, unlike the field order.
     */
    public RecorderConfiguration(int sampleRate, int bufferSize, short audioFormat, short channelConfig) {
        this.sampleRate = sampleRate;
        this.audioFormat = audioFormat;
        this.channelConfig = channelConfig;
        this.bufferSize = bufferSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public short getAudioFormat() {
        return audioFormat;
    }

    public short getChannelConfig() {
        return channelConfig;
    }



    public int getBufferSize() {
        return bufferSize;
    }
}
