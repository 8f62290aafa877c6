/*
 * Stand-in for the vendor library libEcgBandPPGAnalyzer_V0_1_0.so (see README). A pulse peak is a
 * local maximum above the data's mean at least 0.3 s after the previous peak.
 */
#include <jni.h>
#include <limits.h>
#include <stdlib.h>

/* The detector's state: the index of the last peak. */
static int last_peak;

JNIEXPORT void JNICALL Java_com_lanriren_algo_ecgBandPPGAlgo_EcgBandPPGAnalyzer_initPPGAlgo(JNIEnv *env, jclass cls) {
    last_peak = INT_MIN / 2;
}

JNIEXPORT jobject JNICALL Java_com_lanriren_algo_ecgBandPPGAlgo_EcgBandPPGAnalyzer_analyzeResultFromPPGData(
        JNIEnv *env, jclass cls, jintArray ppgData, jint samplingRate) {
    jsize n = (*env)->GetArrayLength(env, ppgData);
    if (n < samplingRate) {
        return NULL;
    }
    jint *x = (*env)->GetIntArrayElements(env, ppgData, NULL);
    jint *peaks = malloc(n * sizeof(jint));
    double mean = 0;
    int count = 0;
    for (int i = 0; i < n; i++) {
        mean += (double) x[i] / n;
    }
    for (int i = 1; i + 1 < n; i++) {
        if (x[i] > mean && x[i] >= x[i - 1] && x[i] > x[i + 1] && i - last_peak >= 0.3 * samplingRate) {
            peaks[count++] = i;
            last_peak = i;
        }
    }
    (*env)->ReleaseIntArrayElements(env, ppgData, x, JNI_ABORT);
    jclass type = (*env)->FindClass(env, "com/lanriren/algo/ecgBandPPGAlgo/EcgBandPPGResult");
    jobject result = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
    jintArray indexes = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, indexes, 0, count, peaks);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, type, "pPeakIndexs", "[I"), indexes);
    free(peaks);
    return result;
}
