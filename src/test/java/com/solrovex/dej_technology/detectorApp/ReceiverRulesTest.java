/*
 * Checks two receiver rules with small numbers: which sub-bands calcDominant reports, and the
 * sample variance getVariance computes.
 */
package com.solrovex.dej_technology.detectorApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReceiverRulesTest {

    private static ReceiverUtil.PeakIndex peak(int index, double value) {
        ReceiverUtil.PeakIndex peak = new ReceiverUtil.PeakIndex();
        peak.setIndex(index);
        peak.setValue(value);
        return peak;
    }

    @Test
    public void dominantSubBandsAreThoseAbove10dBStrongestFirst() {
        // Band k covers energy bins 2k and 2k+1, so 3950 bins make 1975 bands. Band 9 is bins 18
        // and 19, and band 1974 is bins 3948 and 3949.
        List<Double> energy = new ArrayList<>(Collections.nCopies(3950, 0.0));
        energy.set(10, 200.0);   // band 5 sums 400: 12 dB
        energy.set(11, 200.0);
        energy.set(14, 150.0);   // band 7 sums 300: 9.5 dB, below the threshold
        energy.set(15, 150.0);
        energy.set(18, 1000.0);  // band 9: 20 dB
        energy.set(3949, 400.0); // band 1974, the last: 12 dB
        List<Integer> bands = new ArrayList<>();
        for (ReceiverUtil.PeakIndex peak : ReceiverUtil.calcDominant(energy)) {
            bands.add(peak.getIndex());
        }
        // Band 7 is left out, being below 10 dB, and the rest are ordered by energy. The figures
        // in the comments fit 20·log10(sum/100): 1000 gives 20, 400 gives 12.0 and 300 gives 9.5.
        assertEquals(Arrays.asList(9, 1974, 5), bands);
    }

    @Test
    public void varianceOfPeakIndicesAndValuesDividesByNMinusOne() {
        List<ReceiverUtil.PeakIndex> peaks = Arrays.asList(peak(10, 1), peak(12, 2), peak(14, 3));
        // With true, the indices 10, 12 and 14 have mean 12 and squared deviations 4+0+4 = 8, and
        // 8/(3−1) = 4. With false, the values 1, 2 and 3 give 2/2 = 1.
        assertEquals(4.0, ReceiverHelper.getVariance(peaks, true), 1e-9);
        assertEquals(1.0, ReceiverHelper.getVariance(peaks, false), 1e-9);
    }
}
