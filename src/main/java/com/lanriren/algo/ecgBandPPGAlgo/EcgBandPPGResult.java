/*
 * Carries the peak indexes that the native PPG analysis returns, and gives them a string form for
 * logging.
 */
package com.lanriren.algo.ecgBandPPGAlgo;

import java.util.Arrays;

public class EcgBandPPGResult {

    public int[] pPeakIndexs;

    @Override
    public String toString() {
        return "EcgBandPPGResult{" +
                "pPeakIndexs=" + Arrays.toString(pPeakIndexs) +
                '}';
    }
}
