/*
 * Captures mono 16-bit microphone audio in fixed-size frames and estimates each frame's frequency
 * by counting zero crossings. The constructor derives the frame and buffer sizes from
 * AudioRecorderConfig and starts a background handler thread. start() builds the AudioRecord,
 * registers the periodic listener on that thread and does a first read. Each periodic notification
 * turns the byte buffer into samples, logs estimates above 18000 Hz and reads the next frame while
 * the recording flag is set. stop() or cleanUp() stops and releases the recorder.
 */
package com.solrovex.dej_technology.detectorApp

import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 *
 *  - Easy interface to control recording process
 *  - Automatically calculates the recording frequency
 */
open class AudioRecorder {

    private val TAG = "AudioRecorder"
    /**
     * Frames per notification period; with the config values 44100 * 50 / 1000 gives 2205.
     */
    private var framePeriod : Int
    private var bufferSize : Int = 0
    private var buffer : ByteArray
    private var recording = false
    private val recorderThread : HandlerThread
    private lateinit var recorder : AudioRecord


    init {
        buffer = ByteArray(bufferSize)
        var nChannels = 1

        if(AudioRecorderConfig.channelConfig == AudioFormat.CHANNEL_IN_MONO) {
            nChannels = 1
        }

        val recordingLength = AudioRecorderConfig.recordingLength
        val sampleRate = AudioRecorderConfig.sampleRate
        val bSamples = AudioRecorderConfig.bSamples

        //calculate stuff
        framePeriod = sampleRate * recordingLength / 1000
        // For 2205 frames of 16-bit mono this is 2205 * 2 * 16 / 8 = 8820 bytes, room for two
        // periods.
        bufferSize = framePeriod * 2 * bSamples  * nChannels / 8 //optimal buffersize
        val audioBufferInit = AudioRecord.getMinBufferSize(sampleRate, nChannels,AudioRecorderConfig.audioFormat)

        if(bufferSize < audioBufferInit) {
            bufferSize = audioBufferInit
            // The buffer grows to the platform minimum, and framePeriod is recomputed so the
            // buffer still holds two periods, at 4 bytes per frame with the current config.
            framePeriod = bufferSize / (2 * bSamples * nChannels / 8)
            Log.w(TAG, "Increased buffer size to $bufferSize")
        }

        // Holds one period: 2205 * 16 / 8 = 4410 bytes, half of bufferSize.
        buffer = ByteArray(framePeriod * bSamples  * nChannels / 8 )

        Log.d(TAG,"Thread ID: ${Thread.currentThread().id}")

        //initialize AudioRecord Thread
        recorderThread = HandlerThread("RecorderThread",Process.THREAD_PRIORITY_BACKGROUND)
        recorderThread.start()

        Log.d(TAG,"Constructor finished")
        Log.d(TAG,"framePeriod = $framePeriod")
        Log.d(TAG,"bufferSize = $bufferSize")
        Log.d(TAG,"buffer.size = ${buffer.size}")
        Log.d(TAG,"AudioBufferInit = $audioBufferInit")

    }

    private fun initRecorder() {

        Log.d(TAG, "initRecorder")

        val sampleRate = AudioRecorderConfig.sampleRate

        //init AudioRecord
        try {
            recorder = AudioRecord(AudioRecorderConfig.audioSource,sampleRate,AudioRecorderConfig.channelConfig,AudioRecorderConfig.audioFormat, bufferSize)
        }
        catch (e : IllegalArgumentException){
            Log.e(TAG, e.localizedMessage)
        }
        // Notifications arrive on recorderThread's looper, so the listener runs off the caller's
        // thread; init has already started that thread.
        val recorderHandler = Handler(recorderThread.looper)

        recorder.setRecordPositionUpdateListener(updateListener,recorderHandler)
        // A periodic notification fires every framePeriod frames.
        recorder.positionNotificationPeriod = framePeriod

        recording = true


    }


    fun start() {

        initRecorder()

        if(recorder.state == AudioRecord.STATE_INITIALIZED) {
            if(recorder.recordingState == AudioRecord.RECORDSTATE_STOPPED) {
                Log.d(TAG,"Start recorder")
                recorder.startRecording()
                // A blocking read on the caller's thread that fills the first frame.
                recorder.read(buffer,0,buffer.size)
            }
        }

    }

    fun stop() {

        // Cleared first so the listener stops queueing further reads.
        recording = false

        if(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop()

            Log.d(TAG,"Recorder stopped")
        }
        recorder.release()
        recorderThread.interrupt()
    }

    fun cleanUp() {
        Log.d(TAG, "Clean up everything")

        if(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop()
        }
        recorder.release()
        // Ends the recorder thread: its looper would outlive an interrupt.
        recorderThread.quit()
    }


    private val updateListener = object : AudioRecord.OnRecordPositionUpdateListener {
        override fun onMarkerReached(recorder: AudioRecord) {
            Log.d(TAG, "Marker reached")
        }

        override fun onPeriodicNotification(recorder: AudioRecord) {


            //Only called when buffer read is full
            val audioData = ShortArray(buffer.size/2) //cast byte to short
            // Each little-endian byte pair becomes one Short, so 4410 bytes give 2205 samples.
            ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(audioData)
            val freq = calculate(AudioRecorderConfig.sampleRate,audioData)

            if(freq > 18000) {
                Log.d(TAG,"Recorded frequency = $freq")
            }

            if(recording) {
                // queue the next read into the buffer
                recorder.read(buffer,0,buffer.size)
            }
        }
    }


    // estimates the frequency from the number of zero crossings
    private fun calculate (sampleRate : Int, audioData : ShortArray) : Float{
        val numSamples = audioData.size
        var numCrossing = 0
        // Compares each adjacent pair; a move from positive to non-positive, or from negative to
        // non-negative, counts as one crossing.
        for (p in 0..numSamples - 1 - 1){
            if ((audioData[p] > 0 && audioData[p + 1] <= 0) || (audioData[p] < 0 && audioData[p + 1] >= 0)) {
                numCrossing++
            }
        }
        val numSecondsRecorded = numSamples.toFloat() / sampleRate.toFloat()
        // There are two crossings per cycle, and integer division drops an odd one. For example,
        // 1900 crossings in 2205 samples (0.05 s) give 950 / 0.05 = 19000 Hz.
        val numCycles = (numCrossing / 2).toFloat()
        return numCycles / numSecondsRecorded
    }





}
