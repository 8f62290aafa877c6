/*
 * Loads the native library on first use of the class and exposes native calls for PPG
 * initialization and peak analysis.
 */
package com.lanriren.algo.ecgBandPPGAlgo;

public class EcgBandPPGAnalyzer {

    static {
        System.loadLibrary("EcgBandPPGAnalyzer_V0_1_0");
    }


    public static native void initPPGAlgo();

    public static native EcgBandPPGResult analyzeResultFromPPGData(int[] ppgData, int samplingRate);



}
