package com.solrovex.dej_technology.detectorApp;

import android.media.AudioFormat;

/**
 * TIME_BAND samples at the 44100 Hz rate last 0.5 s, the same as TRANSMIT_DURATION. BASE_FREQ is
 * used as an offset into the transform output, so BASE_FREQ plus 3950 must not exceed TIME_BAND.
 */
public class Config {
    // Sweep start frequency
    public static final short BASE_FREQ = 18100;

    // Sweep stop frequency
    public static final short MAX_FREQ = 22050;

    public static final short FREQ_STEP = 300;
    public static final short SINGLE_BAND = 2;

    public static final int NUM_OF_BANDS = 30;

    // Time band
    public static final int TIME_BAND = 22050;


    // Duration of tone
    public static final double TRANSMIT_DURATION = 0.5;

    // sample rate value in Hz
    public static final int[] SAMPLE_RATE = {44100};

    // listening time
    public static final int LISTENING_TIME_IN_MS = 500;

    // Audio format for recording and playback
    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    // Scanning time window in ms.
    static final int WAITING_WINDOW = 5000;

    public static final int FACTOR = 1;

    public static final int START_COUNTER_LIMIT = 1;

    public static final int STOP_COUNTER_LIMIT = 1;

    /**
     * Used as the exclusive upper bound of the variance ratio for MEDIUM_RISK, with
     * DIFFERENCE_UPPER as the exclusive lower bound. Ratios of 10 or more give HIGH_RISK.
     */
    static final double DIFFERENCE_LOWER = 10.0;
    static final double DIFFERENCE_UPPER = 0;
    static final double VARIANCE_LOWER = 0.1;
    static final double VARIANCE_UPPER = 1500.0;
    static final double DIFFERENCE_THRESHOLD = 18.0;
    static final double THRESHOLD = 10.0;

    static final double VARIANCE_ENERGY_HIGH = 5.0;


    static final int LOW_RISK = 0, MEDIUM_RISK = 1, HIGH_RISK = 2;

}
