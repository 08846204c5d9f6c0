/*
 * Hands out the shared AudioRecord-based microphone access, updated with the caller's context.
 */
package com.solrovex.dej_technology.detectorApp.AudioAccess;

import android.content.Context;

public class MicrophoneAccessFactory {
    public static MicrophoneAccess getMicAccess(Context context)
    {
        return AudioRecordMicrophoneAccess.getAudioRecordMicrophoneAccess(context);
    }

}
