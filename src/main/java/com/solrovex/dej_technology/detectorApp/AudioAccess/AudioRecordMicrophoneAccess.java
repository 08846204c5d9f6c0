/*
 * Opens the microphone through one shared AudioRecord and reads 16-bit PCM samples from it.
 * startRecording either restarts the existing recorder or searches for a sample rate and channel
 * layout that initializes. It then starts that recorder only if RECORD_AUDIO is granted, and
 * otherwise asks the user at most once per instance. readSamples must follow startRecording,
 * because readFully reads through the recorder field. stopRecorder releases that recorder and
 * nulls it.
 */
package com.solrovex.dej_technology.detectorApp.AudioAccess;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.solrovex.dej_technology.detectorApp.Config;

class AudioRecordMicrophoneAccess implements  MicrophoneAccess{
    private static final String TAG = "AudioRecordMicrophoneA";
    /**
     * Single instance, so recorder state is shared by every caller.
     */
    private static AudioRecordMicrophoneAccess micAccess;
    private Context context;
    /**
     * Set after the first permission request, so later starts without permission do not prompt
     * again.
     */
    private boolean alreadyPermissionAsked=false;
    private AudioRecord recorder;
    /**
     * Set by findAudioRecord on success and never cleared, so startRecorder reuses a recorder only
     * when recorder is also non-null.
     */
    private RecorderConfiguration recorderConfiguration;

    private AudioRecordMicrophoneAccess(Context context)
    {
        this.context=context;
    }

    public static MicrophoneAccess getAudioRecordMicrophoneAccess(Context context)
    {
        // Lazily creates one shared instance. Each call hands it the caller's context, so a
        // recreated activity replaces the destroyed one.
        if(micAccess==null) micAccess=new AudioRecordMicrophoneAccess(context);
        micAccess.context=context;
        return micAccess;
    }

    public int startRecording(){
        recorder=startRecorder();
        // Stays stopped rather than RECORDSTATE_RECORDING while permission is still missing.
        return recorder.getRecordingState();
    }

    public void stopRecorder()
    {
         if(null != recorder){
            // A recorder that never initialized cannot be stopped, only released.
            if(recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
                recorder.stop();
            recorder.release();
            recorder = null;
        }

    }

    /**
     * Fills recordedData from index 0 with Config.TIME_BAND samples, so the array must hold at
     * least that many; the loop only logs the first positive sample.
     */
    public void readSamples(short[] recordedData)
    {
        readFully(recordedData, 0, Config.TIME_BAND);
        for(short sample: recordedData)
        {
            if(sample>0)
            {
                Log.d(TAG, "Read samples "+sample);
                break;
            }
        }
    }

    /**
     * After stopRecorder the recorder is null but recorderConfiguration remains, so this takes the
     * search path instead of restarting.
     */
    private AudioRecord startRecorder()
    {
        if(recorder !=null && recorderConfiguration !=null){
            recorder.startRecording();
        }else{
            recorder= findAudioRecord();
            recorder.getRecordingState();

            checkPermissionAndStartRecording();
            recorder.getSampleRate();
        }

        return recorder;
    }



    /**
     * When permission is missing, the cast requires context to be an AppCompatActivity, and the
     * request result goes to that activity.
     */
    private void checkPermissionAndStartRecording()
    {
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
            recorder.startRecording();
        }else if(!alreadyPermissionAsked){
            ActivityCompat.requestPermissions((AppCompatActivity)context,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    15);
            alreadyPermissionAsked=true;
        }
    }

    /**
     * Tries each rate in order, mono before stereo at the same rate: if mono fails at the first
     * rate, stereo at that rate is tried before the next rate. The first recorder to reach
     * STATE_INITIALIZED wins, and its configuration stores Config.TIME_BAND as the buffer size.
     */
    private AudioRecord findAudioRecord() {
        AudioRecord recorderL = null;
        for (int rate : Config.SAMPLE_RATE) {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {

                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        if (bufferSize == AudioRecord.ERROR_BAD_VALUE)
                            continue;
                        recorderL = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, bufferSize);

                        if (recorderL.getState() == AudioRecord.STATE_INITIALIZED) {
                            recorderConfiguration= new RecorderConfiguration(rate, Config.TIME_BAND, audioFormat, channelConfig);
                            return recorderL;
                        }
                        recorderL.release();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception, keep trying." +e.getMessage());
                    }
                }
            }
        }

        // Reached only when none initialized: the last recorder built, released, or null.
        return recorderL;

    }

    /**
     * read may return fewer shorts than asked: a request for 1024 that returns 600 moves offset to
     * 600 and asks for the remaining 424.
     */
    private void readFully(short[] data, int offset, int length){
        int amount_read;
        // stop on an error code or an empty read instead of looping forever
        while (length > 0 && (amount_read = recorder.read(data, offset, length)) > 0) {
            offset += amount_read;
            length -= amount_read;
        }

    }

}
