/*
 * Checks AudioRecorder against a sine tone played through WavMicrophone, reading back the
 * frequencies it logs under the tag "AudioRecorder". Each test starts recording and then delivers
 * one position event to the AudioRecord by reflection, as its native layer would. It then runs the
 * recorder's own looper so the handler runs before the log is read. The expected outcome is that
 * 19 kHz is logged once, within 30 Hz, and that 17 kHz is not logged. After stop, the AudioRecord
 * must be both stopped and uninitialized.
 */
package com.solrovex.dej_technology.detectorApp;

import android.media.AudioRecord;
import android.os.HandlerThread;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import microphone.WavMicrophone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    /**
     * Reads a private field by reflection, so the names passed in must match AudioRecorder's own
     * fields; a renamed field fails with NoSuchFieldException.
     */
    private static Object field(AudioRecorder recorder, String name) throws Exception {
        Field field = AudioRecorder.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(recorder);
    }

    /** Records a tone and delivers one periodic notification as the platform does; returns the logged frequencies. */
    private static List<Float> recordedFrequencies(AudioRecorder recorder, double hertz) throws Exception {
        WavMicrophone.plugIn(TestSupport.tones(hertz));
        recorder.start();
        // postEventFromNative is the static method that AudioRecord's native side calls, and it
        // takes a weak reference to the record it is meant for.
        Method post = AudioRecord.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(field(recorder, "recorder")), 3 /* NATIVE_EVENT_NEW_POS */, 0, 0, null);
        // The event is handled on the recorder thread's looper, not the main one, so that looper
        // must be idled before the log holds any result.
        shadowOf(((HandlerThread) field(recorder, "recorderThread")).getLooper()).idle();
        List<Float> frequencies = new ArrayList<>();
        // Only lines with the fixed prefix count, and each is parsed as a float from the text
        // after it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AudioRecorder")) {
            if (item.msg.startsWith("Recorded frequency = ")) {
                frequencies.add(Float.parseFloat(item.msg.substring("Recorded frequency = ".length())));
            }
        }
        return frequencies;
    }

    @Test
    public void logsTheUltrasonicFrequencyItRecordsThenStops() throws Exception {
        AudioRecorder recorder = new AudioRecorder();
        List<Float> frequencies = recordedFrequencies(recorder, 19000);
        assertEquals(1, frequencies.size());
        assertEquals(19000f, frequencies.get(0), 30f);
        AudioRecord record = (AudioRecord) field(recorder, "recorder");
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
        recorder.stop();
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
    }

    @Test
    public void frequenciesUpTo18kHzAreNotLogged() throws Exception {
        AudioRecorder recorder = new AudioRecorder();
        assertTrue(recordedFrequencies(recorder, 17000).isEmpty());
        // No frequency was logged here, so the test ends with cleanUp rather than stop and makes
        // no check on the AudioRecord's state.
        recorder.cleanUp();
    }
}
