package com.solrovex.dej_technology.detectorApp;

import android.content.Context;

import com.solrovex.dej_technology.detectorApp.AudioAccess.MicrophoneAccessFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test helpers: WAV files of tones for the microphone stand-in, and the microphone singleton. */
final class TestSupport {
    private static final int SAMPLES = 4410; // 0.1 s: whole cycles of every tone used, so the file loops cleanly

    /** A 16-bit mono 44.1 kHz WAV file of the sum of the given sine tones. */
    static String tones(double... hertz) throws IOException {
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * SAMPLES).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * SAMPLES)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * SAMPLES);
        for (int i = 0; i < SAMPLES; i++) {
            double sample = 0;
            for (double f : hertz) {
                sample += 8000 * Math.sin(2 * Math.PI * f * i / 44100);
            }
            wav.putShort((short) sample);
        }
        File file = File.createTempFile("tones", ".wav");
        file.deleteOnExit();
        Files.write(file.toPath(), wav.array());
        return file.getPath();
    }

    /** The app keeps one microphone access for its lifetime; each test starts a new app. */
    static void forgetMicrophoneAccess() throws Exception {
        Field access = Class.forName(MicrophoneAccessFactory.class.getPackage().getName() + ".AudioRecordMicrophoneAccess")
                .getDeclaredField("micAccess");
        access.setAccessible(true);
        access.set(null, null);
    }

    /** The AudioRecord that the app's microphone access holds, or null when it has none. */
    static Object heldRecorder(Context context) throws Exception {
        Object access = MicrophoneAccessFactory.getMicAccess(context);
        Field recorder = access.getClass().getDeclaredField("recorder");
        recorder.setAccessible(true);
        return recorder.get(access);
    }
}
