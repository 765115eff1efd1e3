/*
 * Stand-in for the native game library, libmain, which is not rebuilt here. It holds only the
 * JNI bridges the app declares: Toque (touch state in, "ready" out) and Medidas (frame counters
 * out). Each touch state is written as one line on the JVM's System.out, and the counters come
 * from this library's own clock.
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>

#define QUANTIDADE 7

JNIEXPORT jboolean JNICALL Java_io_github_quararia_strikers_Toque_pronto(JNIEnv *env, jclass c) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_io_github_quararia_strikers_Toque_enviar(JNIEnv *env, jclass c,
        jint botoes, jint x1, jint y1, jint x2, jint y2, jint gE, jint gD) {
    char linha[160];
    snprintf(linha, sizeof linha, "toque %d %d %d %d %d %d %d", botoes, x1, y1, x2, y2, gE, gD);
    jclass sistema = (*env)->FindClass(env, "java/lang/System");
    jfieldID campo = (*env)->GetStaticFieldID(env, sistema, "out", "Ljava/io/PrintStream;");
    jobject saida = (*env)->GetStaticObjectField(env, sistema, campo);
    jclass impressora = (*env)->GetObjectClass(env, saida);
    jmethodID println = (*env)->GetMethodID(env, impressora, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, saida, println, (*env)->NewStringUTF(env, linha));
}

JNIEXPORT jint JNICALL Java_io_github_quararia_strikers_Medidas_quantidade(JNIEnv *env, jclass c) {
    return QUANTIDADE;
}

static long long agoraUs(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000000LL + t.tv_nsec / 1000;
}

/* The frame is the time since the previous call; the first call has none yet. */
JNIEXPORT jboolean JNICALL Java_io_github_quararia_strikers_Medidas_lerTudo(JNIEnv *env, jclass c,
        jlongArray saida) {
    static long long anterior, pior, quadros;
    long long agora = agoraUs();
    long long quadro = anterior ? agora - anterior : 0;
    anterior = agora;
    quadros++;
    if (quadro > pior) pior = quadro;
    jlong v[QUANTIDADE] = {
        quadro > 0 ? 100000000LL / quadro : 0, /* fps in hundredths */
        quadro, quadro, quadro, pior, quadros, 0 /* not in a match */
    };
    jsize n = (*env)->GetArrayLength(env, saida);
    (*env)->SetLongArrayRegion(env, saida, 0, n < QUANTIDADE ? n : QUANTIDADE, v);
    return JNI_TRUE;
}
