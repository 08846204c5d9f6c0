package com.solrovex.dej_technology.detectorApp;

import android.content.Context;
import android.util.Log;

import com.solrovex.dej_technology.detectorApp.AudioAccess.MicrophoneAccess;
import com.solrovex.dej_technology.detectorApp.fftpack.RealDoubleFFT;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to receive ultrasonic signals.
 */
public class Receiver {
    private static final String TAG = "ReceiverC";
    // Context of the java class.
    private static Context context;
    // Sample rates supported by the receiving device.
    private static int[] mSampleRates = new int[]{44100};
    // Instant receiver class.
    private static Receiver receiver;
    // Callback function from the fragment.
    private static UltrasonicActivityFragment.ReceiverCallback receiverCallBack;
    // Text shown while waiting for data.
    public static StringBuilder waitingForData = new StringBuilder("waiting for data...");
    private boolean mStarted;
    private double[] window;
    long messageExpiry = 0;
    // RealDoubleFFT.
    RealDoubleFFT transformer;

    public Receiver() {
        // The transform and the window must both have TIME_BAND points, because calcFreq
        // multiplies every recorded sample by the window entry at the same index.
        transformer = new RealDoubleFFT(Config.TIME_BAND); // length should be equal to the transmitted time band.
        makeWindow(Config.TIME_BAND);
    }

    /**
     * Returns one shared instance. The stored context is replaced on every call, even when the
     * instance already exists.
     */
    public static Receiver getReceiver(Context contextL) {
        context = contextL;

        if (receiver == null) {
            receiver = new Receiver();
        }
        return receiver;
    }


    public int receive(MicrophoneAccess audioRecorder) {

        mStarted = false;

        List<ReceiverUtil.PeakIndex> scannedList = new ArrayList<>();

        short[] recordedData = new short[Config.TIME_BAND];

        messageExpiry = System.currentTimeMillis();
        Log.d("Expiry time", Long.toString(System.currentTimeMillis() - messageExpiry) + " and mStarted " + Boolean.toString(mStarted));

        long scanningTime = System.currentTimeMillis();
        // Reads TIME_BAND-sample blocks until WAITING_WINDOW has passed. 5000 ms of 0.5 s blocks
        // is about ten reads, and a read started just before the deadline still runs to the end.
        while (System.currentTimeMillis() - scanningTime < Config.WAITING_WINDOW) {

            audioRecorder.readSamples(recordedData);
            scannedList.addAll(parseRecData(recordedData));
            mStarted = false;

        }
        // The recorder is stopped before the analysis, so every call ends the recording.
        audioRecorder.stopRecorder();

        return analyseScannedList(scannedList);
    }

    /**
     * Classifies the scanned peaks into a risk level.
     *
     * @param scannedList The peaks collected while scanning.
     * @return The risk level.
     */
    private int analyseScannedList(List<ReceiverUtil.PeakIndex> scannedList) {
        int res;



        for (ReceiverUtil.PeakIndex peak : scannedList) {
            Log.d(TAG, " Inst max = " + String.valueOf(peak.getIndex()));
        }


        double variance;
        // With fewer than two peaks both variances divide by zero or by minus one. The ratio is
        // then NaN, every comparison below fails and the result is LOW_RISK.
        if (scannedList.size() == 0) {
            variance = 0.0;
        } else {
            variance = ReceiverHelper.getVariance(scannedList, true);
        }
        double energyVariance = ReceiverHelper.getVariance(scannedList, false);


        // A ratio strictly between 0 and 10 gives MEDIUM_RISK, 10 or more gives HIGH_RISK, and 0
        // or less gives LOW_RISK. A zero energy variance with a positive index variance gives
        // infinity, so HIGH_RISK.
        if ((variance / energyVariance) > Config.DIFFERENCE_UPPER && (variance / energyVariance) < Config.DIFFERENCE_LOWER) {
            res = Config.MEDIUM_RISK;
        } else if ((variance / energyVariance) > Config.DIFFERENCE_UPPER) {
            res = Config.HIGH_RISK;
        } else {
            res = Config.LOW_RISK;
        }

        Log.d("ReceiverCVariance", "variance = " + String.valueOf(variance));
        Log.d("ReceiverCVariance", "VARIANCE_ENERGY_HIGH = " + String.valueOf(energyVariance));

        Log.d("ReceiverCVariance", "Division = " + String.valueOf(variance / energyVariance));

        return res;
    }

    /**
     * Method to parse the received signal.
     *
     * @param recordedData The recorded samples.
     * @return The peaks found in the samples.
     */
    private List<ReceiverUtil.PeakIndex> parseRecData(short[] recordedData) {

        int size = recordedData.length;

        List<Double> nonZeroes = new ArrayList<>();

        // Converting the samples to doubles
        double[] floatData = new double[size];
        // A new double array is filled here because calcFreq windows and transforms its input in
        // place.
        for (int i = 0; i < size; i++) {
            floatData[i] = recordedData[i];
            if (recordedData[i] > 0) {
                nonZeroes.add((double) recordedData[i]);
            }
        }

        return calcFreq(floatData);
    }


    /**
     * Method to find the dominant peaks of the windowed FFT.
     *
     * @param floatData The data recorded by the microphone.
     */
    private List<ReceiverUtil.PeakIndex> calcFreq(double[] floatData) {
        List<Double> cumulativeEnergy = new ArrayList<>(); //The 4kHz of cumulative energy.

        long startTime = System.currentTimeMillis();
        for (int j = 0; j < floatData.length; j++) {
            floatData[j] *= window[j];
        }
        transformer.ft(floatData);
        long endTime = System.currentTimeMillis();
        Log.d("time for an fft process", Long.toString(endTime - startTime));
        // Adding 18 to 22 kHz to a list.
        for (int i = 0; i < 3950; i++) { // Treversing the indices relevant to us.
            cumulativeEnergy.add(Math.sqrt(findMagnitude(floatData[i + Config.BASE_FREQ])));
        }

        findMaximum(convertToLog(cumulativeEnergy));


        return ReceiverUtil.calcDominant(cumulativeEnergy);

    }

    /**
     * Method to find the magnitude of a single value.
     *
     * @param floatData The input value.
     * @return Absolute value of the input.
     */
    private double findMagnitude(double floatData) {
        return Math.sqrt(floatData * floatData);
    }


    private static int findMaximum(List<Double> cumulativeEnergyDb) {

        double max = 0.0;
        int maxIndex = 0;
        for (int i = 0; i < cumulativeEnergyDb.size(); i++) {
            double inst = cumulativeEnergyDb.get(i);
            if (inst > max) {
                max = inst;
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    /**
     * Method to change the amplitude values to decibels.
     *
     * @param sweepSumL Sweep summed list of values ranging from 18kHz to 22kHz.
     * @return Log values.
     */
    public static List<Double> convertToLog(List<Double> sweepSumL) {

        List<Double> logValuesL = new ArrayList<>();

        for (int i = 0; i < sweepSumL.size(); i++) {
            // Computes 20 * log10(x / 100): 100 gives 0 dB, 1000 gives 20 dB, and 0 gives negative
            // infinity.
            logValuesL.add(20 * Math.log10(sweepSumL.get(i) / 100));
        }
        return logValuesL;
    }

    /**
     * Needs n > 1. The weights are 0 at both ends and close to 1 in the middle.
     */
    protected void makeWindow(int n) {
        // Blackman window
        window = new double[n];
        for (int i = 0; i < window.length; i++)
            window[i] = 0.42 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1))
                    + 0.08 * Math.cos(4 * Math.PI * i / (n - 1));

    }

}
