/*
 * Recording contract: start, read fixed-size sample blocks, then stop and release.
 */
package com.solrovex.dej_technology.detectorApp.AudioAccess;

public interface MicrophoneAccess  {
    int startRecording();
    public void stopRecorder();
    void readSamples(short[] recordedData);
}
