/*
 * Converts RR intervals from samples to milliseconds, takes the mean in one pass and SDNN, RMSSD
 * and NN50 around it in a second, then marks the result fatigued when SDNN or RMSSD is below its
 * threshold from a properties file. The private constructor leaves the static factory as the only
 * way to build the label and JSON pair.
 */
package com.lanriren.algo.ecgBandHRVAnalyze;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Time-domain HRV of RR intervals given in samples, and a fatigue label (1 fatigued, 0 rested)
 * from the SDNN and RMSSD thresholds in the model file.
 */
public class EcgBandHRVAnalyzer {

    private final int fatigueLabel;

    private final String hrvInfoJson;

    private EcgBandHRVAnalyzer(int fatigueLabel, String hrvInfoJson) {
        this.fatigueLabel = fatigueLabel;
        this.hrvInfoJson = hrvInfoJson;
    }

    public static EcgBandHRVAnalyzer ecgBandHRVResultFromRRIntervals(int[] rrIntervals, int samplingRate,
            int minCount, String modelPath) throws IOException, JSONException {
        int n = rrIntervals.length;
        // SDNN, RMSSD and pNN50 all divide by n - 1, so with minCount under 2 a single interval
        // would give NaN.
        if (n < minCount) {
            throw new IllegalArgumentException("need at least " + minCount + " RR intervals, got " + n);
        }
        double[] rr = new double[n];
        double meanRR = 0;
        for (int i = 0; i < n; i++) {
            // At 128 Hz, 128 samples become 1000 ms and 96 become 750 ms.
            rr[i] = rrIntervals[i] * 1000.0 / samplingRate;
            meanRR += rr[i] / n;
        }
        double squares = 0;
        double successiveSquares = 0;
        int nn50 = 0;
        for (int i = 0; i < n; i++) {
            squares += Math.pow(rr[i] - meanRR, 2);
            if (i > 0) {
                double diff = rr[i] - rr[i - 1];
                successiveSquares += diff * diff;
                // Counts successive differences strictly over 50 ms; pNN50 divides this count by
                // the n - 1 differences.
                nn50 += Math.abs(diff) > 50 ? 1 : 0;
            }
        }
        double sdnn = Math.sqrt(squares / (n - 1));
        double rmssd = Math.sqrt(successiveSquares / (n - 1));

        Properties model = new Properties();
        try (InputStream in = new FileInputStream(modelPath)) {
            model.load(in);
        }
        // A key missing from the model file gives a null property, and parseDouble then throws
        // NullPointerException.
        boolean fatigued = sdnn < Double.parseDouble(model.getProperty("sdnn"))
                || rmssd < Double.parseDouble(model.getProperty("rmssd"));
        JSONObject json = new JSONObject()
                .put("meanRR", round(meanRR))
                .put("meanHR", round(60000 / meanRR))
                .put("sdnn", round(sdnn))
                .put("rmssd", round(rmssd))
                .put("pnn50", round(100.0 * nn50 / (n - 1)));
        return new EcgBandHRVAnalyzer(fatigued ? 1 : 0, json.toString());
    }

    private static double round(double value) {
        // Keeps two decimals, with halves rounding up: a mean RR of 880 ms gives 60000 / 880 =
        // 68.1818, then 6818.18, 6818 and 68.18.
        return Math.round(value * 100) / 100.0;
    }

    public int getFatigueLabel() {
        return fatigueLabel;
    }

    public String getHrvInfoJson() {
        return hrvInfoJson;
    }
}
