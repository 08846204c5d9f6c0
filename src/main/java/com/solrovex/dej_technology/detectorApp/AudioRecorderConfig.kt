package com.solrovex.dej_technology.detectorApp

import android.media.AudioFormat
import android.media.MediaRecorder

/**
 * This class contains audio-configuration parameters
 */
class AudioRecorderConfig {

    companion object Static {
        val audioSource = MediaRecorder.AudioSource.MIC //MIC shows that audio comes from the microphone
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT // how the audio data processed
        /**
         * Sets the notification period: 44100 * 50 / 1000 = 2205 frames.
         */
        val recordingLength = 50 // in milliseconds
        val sampleRate = 44100 // in Hz (we use the one that is used by phones)
        /**
         * A channel mask for AudioRecord, not a channel count.
         */
        val channelConfig = AudioFormat.CHANNEL_IN_MONO // mono / stereo
        /**
         * Must match the 16-bit encoding above, because AudioRecorder derives its buffer sizes
         * from it.
         */
        val bSamples = 16 // Bits per Sample: /AudioFormat
    }

}
