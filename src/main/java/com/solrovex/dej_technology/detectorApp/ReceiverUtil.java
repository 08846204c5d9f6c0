package com.solrovex.dej_technology.detectorApp;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to support receiver modules.
 */

public class ReceiverUtil {

    /**
     * 1975 two-entry sub-bands use all 3950 values that Receiver builds, and a larger count reads
     * past the list. This is separate from Config.NUM_OF_BANDS.
     */
    private final static int NUM_OF_BANDS = 1975;

    private static final String TAG = "ReceiverUtil";

    /**
     * Method to find the dominant sub bands.
     *
     * @param cumulativeEnergy The list with cumulative energy.
     * @return The sub bands above the threshold, sorted by descending energy.
     */
    public static List<PeakIndex> calcDominant(List<Double> cumulativeEnergy) {

        List<Double> subBands = new ArrayList<>();
        // Stride between sub-bands. Band i sums entries 2i and 2i + 1, which are transform indices
        // BASE_FREQ + 2i and BASE_FREQ + 2i + 1.
        int startingPoint = 2;
        for (int i = 0; i < NUM_OF_BANDS; i++) {

            double subBandEnergySum = 0;
            for (int j = i * startingPoint; j < ((i * startingPoint) + 2); j++) {

                subBandEnergySum += cumulativeEnergy.get(j); // Summing up two values.

            }
            subBands.add(subBandEnergySum);
        }

        List<Double> logValues = convertToLog(subBands); // converting to decibels for the ease of calculation.
        return findMaximum(logValues); //returning the findMaximum function.
    }

    /**
     * Method to find the sub bands above the threshold.
     *
     * @param cumulativeEnergy The list of sub band energies in decibels.
     * @return The sub bands above the threshold, sorted by descending energy.
     */
    private static List<PeakIndex> findMaximum(List<Double> cumulativeEnergy) {
        List<PeakIndex> maximumList = new ArrayList<>();
        // max starts at 0, so if no band is above 0 dB the logged maximum stays at index 0 with
        // value 0.
        double max = 0.0;
        int maxIndex = 0;
        // Strictly above THRESHOLD (10 dB) means a two-entry sum above 100 * 10^0.5, about 316.
        for (int i = 0; i < cumulativeEnergy.size(); i++) {
            //checking against the known values.
            if (cumulativeEnergy.get(i) > Config.THRESHOLD) {
                PeakIndex peakIndex = new PeakIndex();
                peakIndex.setIndex(i);
                peakIndex.setValue(cumulativeEnergy.get(i));
                maximumList.add(peakIndex);

            }
            double inst = cumulativeEnergy.get(i);
            if (inst > max) {
                max = inst;
                maxIndex = i;
            }
        }

        if (maximumList.size() > 0) {
            // A stable ascending sort followed by a reverse gives descending energy. Equal values
            // end up in descending index order.
            Collections.sort(maximumList);
            Collections.reverse(maximumList);
            for (int i = 0; i < 20 && i < maximumList.size(); i++) {
                Log.d(TAG, " MaxFromList  " + String.valueOf(maximumList.get(i).getValue()) + " MaxIndex  " + String.valueOf(maximumList.get(i).getIndex()));
            }
        }

        Log.d(TAG, "MaxIndex = " + String.valueOf(maxIndex) + " : MaxValue = " + String.valueOf(max));

        // Indices are sub-band numbers from 0 to 1974, not transform indices. Receiver takes their
        // variance.
        return maximumList;
    }

    /**
     * Method to convert the amplitudes to decibels.
     *
     * @param sweepSumL The sweep summed list
     * @return The values representing decibels.
     */
    private static List<Double> convertToLog(List<Double> sweepSumL) {

        List<Double> logValuesL = new ArrayList<>();

        for (int i = 0; i < sweepSumL.size(); i++) {
            logValuesL.add(20 * Math.log10(sweepSumL.get(i) / 100));
        }
        return logValuesL;
    }


    /**
     * Temporary class to hold the index
     * value of a particular frequency.
     */
    static class PeakIndex implements Comparable {
        private int index;
        private double value;

        int getIndex() {
            return index;
        }

        void setIndex(int index) {
            this.index = index;
        }

        double getValue() {
            return value;
        }

        void setValue(double value) {
            this.value = value;
        }

        /**
         * Orders by value only and ignores the index. Comparing with anything other than a
         * PeakIndex throws ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return Double.compare(value, ((PeakIndex) o).getValue());
        }
    }


}
