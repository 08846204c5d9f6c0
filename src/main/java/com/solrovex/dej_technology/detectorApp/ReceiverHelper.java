/*
 * Statistical helpers for lists of peaks and for plain arrays. They compute the mean and the n-1
 * sample variance, run a 3-point median filter whose residuals are scaled by the local standard
 * deviation, detect peaks from step differences, and subtract a list's mean.
 * Receiver.analyseScannedList calls getVariance on its collected PeakIndex list twice, once over
 * the indices and once over the values, and takes the ratio of the two results.
 */
package com.solrovex.dej_technology.detectorApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class to Receiver.
 */

public class ReceiverHelper {

    /**
     * Helper method to remove the faulty values.
     * Subtracts a 3-point median filter from the samples and divides the
     * difference by the local standard deviation.
     */
    private static List<Double> medianFilter(List<Double> samples) {

        ArrayList<Double> medianFiltered = new ArrayList<>();
        ArrayList<Double> medianFilteredSubtracted = new ArrayList<>();
        ArrayList<Double> standardDeviationFiltered = new ArrayList<>();


        // Filtering the values that are too divergent from the median
        for (int i = 0; i < samples.size(); i++) {
            // The edge samples are repeated so every window holds three values. A list of one
            // sample throws on get(i + 1), and an empty list yields an empty result.
            if (i == 0) {
                medianFiltered.add(findMedian(new double[]{samples.get(i), samples.get(i), samples.get(i + 1)}));
            } else if (i == samples.size() - 1) {
                medianFiltered.add(findMedian(new double[]{samples.get(i - 1), samples.get(i), samples.get(i)}));
            } else {
                medianFiltered.add(findMedian(new double[]{samples.get(i - 1), samples.get(i), samples.get(i + 1)}));
            }
        }

        // Subtracting the samples from the Median filtered samples
        for (int j = 0; j < samples.size(); j++) {
            // The residual keeps only the part that sticks out of its neighbourhood. For samples
            // [1, 9, 2], the median at position 1 is 2, so its residual is 7.
            medianFilteredSubtracted.add(samples.get(j) - medianFiltered.get(j));
        }

        // Apply standard deviation over the difference.
        for (int i = 0; i < medianFilteredSubtracted.size(); i++) {
            if (i == 0) {
                // Each residual is divided by the square root of the variance of its own 3-point
                // window. If the three residuals are equal, that variance is 0 and the result is
                // NaN or infinite.
                standardDeviationFiltered.add(medianFilteredSubtracted.get(i) / Math.sqrt(getVariance(new double[]{medianFilteredSubtracted.get(i), medianFilteredSubtracted.get(i), medianFilteredSubtracted.get(i + 1)})));
            } else if (i == samples.size() - 1) {
                standardDeviationFiltered.add(medianFilteredSubtracted.get(i) / Math.sqrt(getVariance(new double[]{medianFilteredSubtracted.get(i - 1), medianFilteredSubtracted.get(i), medianFilteredSubtracted.get(i)})));
            } else {
                standardDeviationFiltered.add(medianFilteredSubtracted.get(i) / Math.sqrt(getVariance(new double[]{medianFilteredSubtracted.get(i - 1), medianFilteredSubtracted.get(i), medianFilteredSubtracted.get(i + 1)})));
            }
        }


        return standardDeviationFiltered;

    }

    static double getVariance(double[] scannedList) {

        double mean = getMean(scannedList);

        double temp = 0;

        for (double a : scannedList)
            temp += (a - mean) * (a - mean);
        // Dividing by length - 1 gives the sample variance. For {1, 2, 3}, the mean is 2 and the
        // squared deviations sum to 2, giving 1. A single element gives 0/0, which is NaN.
        return temp / (scannedList.length - 1);


    }

    private static double findMedian(double b[]) {
        double median = 0.0;

        // Arrays.sort reorders the caller's array in place, so callers here pass freshly built
        // arrays.
        Arrays.sort(b);

        //If b has an even length, median will be average sum of
        //two middle elements
        if (b.length % 2 == 0) {
            // For an even length, the two middle values are averaged, so {1, 3} gives 2.
            median = (b[b.length / 2] + b[b.length / 2 - 1]) / 2;
        } else {
            median = b[b.length / 2];
        }

        return median;

    }

    static double getMean(double[] scannedList) {
        double sum = 0.0;
        for (double a : scannedList)
            sum += a;
        return sum / scannedList.length;
    }

    private static List<ReceiverUtil.PeakIndex> calculatePeaks(List<Double> squareSummedSamples) {

        List<ReceiverUtil.PeakIndex> peaks = new ArrayList<>();
        // previousSign starts at 1, so the first peak needs a negative difference, meaning the
        // next value is more than DIFFERENCE_THRESHOLD above the current one. After that
        // previousSign stays -1 and only drops qualify. For [0, 20, 0], the method records index 1
        // with value -20, then index 2 with value 20.
        int previousSign = 1;
        for (int i = 0; i < squareSummedSamples.size() - 1; i++) {

            double instantDifference = (squareSummedSamples.get(i) - (squareSummedSamples.get(i + 1)));
            if (Math.abs(instantDifference) > Config.DIFFERENCE_THRESHOLD && previousSign * instantDifference < 0) {
                ReceiverUtil.PeakIndex peakIndex = new ReceiverUtil.PeakIndex();
                peakIndex.setValue(instantDifference);
                peakIndex.setIndex(i + 1);
                peaks.add(peakIndex);
                previousSign = -1;
            }

        }
        return peaks;
    }

    /**
     * Method designed to remove the average from the list.
     *
     * @param maximumList The non-zero list.
     */
    private static void meanFilter(List<ReceiverUtil.PeakIndex> maximumList) {
        double sum = 0;
        for (ReceiverUtil.PeakIndex peakIndex : maximumList) {
            sum += peakIndex.getValue();
        }
        // An empty list makes the mean NaN, but the loop below then does nothing. Values are
        // changed on the caller's PeakIndex objects.
        double mean = sum / maximumList.size();

        for (ReceiverUtil.PeakIndex peakIndex : maximumList) {
            peakIndex.setValue(peakIndex.getValue() - mean);
        }

    }

    static double getMean(List<ReceiverUtil.PeakIndex> scannedList, boolean isIndex) {

        if (isIndex) {
            double sum = 0.0;
            for (ReceiverUtil.PeakIndex a : scannedList)
                sum += a.getIndex();
            return sum / scannedList.size();
        } else {
            double sum = 0.0;
            for (ReceiverUtil.PeakIndex a : scannedList)
                sum += a.getValue();
            return sum / scannedList.size();
        }
    }

    /**
     * With an empty list the loop adds nothing, so 0 / -1 returns -0.0. With one element it
     * returns NaN. For indices {3, 5}, the mean is 4 and the result is 2 / 1 = 2.
     */
    static double getVariance(List<ReceiverUtil.PeakIndex> scannedList, boolean isIndex) {

        if (isIndex) {
            double mean = getMean(scannedList, isIndex);

            double temp = 0;

            for (ReceiverUtil.PeakIndex a : scannedList)
                temp += (a.getIndex() - mean) * (a.getIndex() - mean);
            return temp / (scannedList.size() - 1);
        } else {
            double mean = getMean(scannedList, isIndex);

            double temp = 0;

            for (ReceiverUtil.PeakIndex a : scannedList)
                temp += (a.getValue() - mean) * (a.getValue() - mean);
            return temp / (scannedList.size() - 1);
        }
    }
}
