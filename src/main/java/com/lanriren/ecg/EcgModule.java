/*
 * Connects two JavaScript calls to native ECG-band algorithms and answers each one through a
 * promise. getHrv copies an array of RR intervals into an int array and runs the HRV analyzer. It
 * returns the fatigue label plus every field of the analyzer's JSON summary. getPpg copies raw PPG
 * samples, runs the PPG analyzer at a fixed rate and returns the peak indexes. Any exception
 * rejects the promise with code "2" and the exception message.
 */
package com.lanriren.ecg;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.lanriren.algo.ecgBandHRVAnalyze.EcgBandHRVAnalyzer;
import com.lanriren.algo.ecgBandPPGAlgo.EcgBandPPGAnalyzer;
import com.lanriren.algo.ecgBandPPGAlgo.EcgBandPPGResult;

import java.util.Iterator;

import org.json.JSONObject;

public class EcgModule extends ReactContextBaseJavaModule {
    private static final String TAG = "Jxr35";

    public EcgModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name, not under the class name.
        return "EcgBeltAlgo";
    }

    @ReactMethod
    public void getHrv(ReadableArray array, Promise promise) {
        try {
            int size = array.size();
            Log.i(TAG, "EcgModule -> getHrv.. size: " + size + ", array: " + array);
            // An empty input array gives a zero-length interval array, which is still passed to
            // the analyzer.
            int[] rrIntervals = new int[size];
            for(int i = 0; i < size; i++) {
                rrIntervals[i] = array.getInt(i);
            }
            // The rate, the second number and the model path are fixed here, and callers cannot
            // change them.
            EcgBandHRVAnalyzer analyzer = EcgBandHRVAnalyzer.ecgBandHRVResultFromRRIntervals(rrIntervals, 128,
                    25, "./fatigue.model");
            WritableMap writableMap = Arguments.createMap();
            int fatigueLabel = analyzer.getFatigueLabel();
            writableMap.putInt("fatigueLabel" , fatigueLabel);
            String hrvInfoJson = analyzer.getHrvInfoJson();
            // The analyzer's summary must parse as a JSON object; otherwise the constructor throws
            // and the promise is rejected.
            JSONObject jsonObject = new JSONObject(hrvInfoJson);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Every JSON value is put in as a string, so numbers reach JavaScript as strings.
                // A JSON key named fatigueLabel would replace the integer put above.
                writableMap.putString(key, jsonObject.getString(key));
            }
            Log.i(TAG, "EcgModule -> getHrv.. fatigueLabel: " + fatigueLabel + ", writableMap: " + writableMap);
            promise.resolve(writableMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "EcgModule -> getHrv Exception: " + e.getMessage());
            promise.reject("2", e.getMessage());
        }
    }

    @ReactMethod
    public void getPpg(ReadableArray array, Promise promise) {
        try {
            int size = array.size();
            Log.i(TAG, "EcgModule -> getPpg.. size: " + size + ", array: " + array);
            int[] ppgData = new int[size];
            for (int i = 0; i < size; i++) {
                ppgData[i] = array.getInt(i);
            }
            // Initialization runs on every call, right before each analysis, not once per module.
            EcgBandPPGAnalyzer.initPPGAlgo();
            // Samples are always analyzed at a fixed rate of 128.
            EcgBandPPGResult ppgResult = EcgBandPPGAnalyzer.analyzeResultFromPPGData(ppgData, 128);
            Log.i(TAG, "EcgModule -> getPpg.. ppgResult: " + ppgResult);
            WritableArray ppgArray = new WritableNativeArray();
            // A null result still resolves, with an empty ppgIndexArray. A null peak array inside
            // a non-null result throws in the loop, and the promise is rejected.
            if (ppgResult != null) {
                for (int ppgIndex : ppgResult.pPeakIndexs) {
                    ppgArray.pushInt(ppgIndex);
                }
            }
            WritableMap writableMap = Arguments.createMap();
            writableMap.putArray("ppgIndexArray", ppgArray);
            promise.resolve(writableMap);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "EcgModule -> getPpg Exception: " + e.getMessage());
            promise.reject("2", e.getMessage());
        }
    }
}
