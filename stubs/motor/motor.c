/*
 * Stand-in for libchatwith, the native engine behind group.nakrul.chatwith.Motor.
 * It is not llama.cpp: it loads no model. A "model" is any readable, non-empty file;
 * each Unicode code point of the text is one token (its id is the code point), and
 * generating echoes the prompt's tokens back in order.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

typedef struct {
    int n_ctx;
    int solo_vocab;
} Modelo;

static volatile int detenido = 0;

static int64_t ms_ahora(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t) t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

JNIEXPORT void JNICALL
Java_group_nakrul_chatwith_Motor_iniciarNativo(JNIEnv *env, jobject self, jstring dir_libs) {
    (void) env; (void) self; (void) dir_libs;
}

JNIEXPORT jstring JNICALL
Java_group_nakrul_chatwith_Motor_infoSistemaNativo(JNIEnv *env, jobject self) {
    (void) self;
    char linea[128];
    snprintf(linea, sizeof linea, "chatwith stand-in engine (not llama.cpp) | CPUs: %ld",
             sysconf(_SC_NPROCESSORS_ONLN));
    return (*env)->NewStringUTF(env, linea);
}

JNIEXPORT jlong JNICALL
Java_group_nakrul_chatwith_Motor_cargarNativo(JNIEnv *env, jobject self, jstring ruta,
                                              jboolean solo_vocab, jint n_ctx, jint hilos) {
    (void) self; (void) hilos;
    const char *r = (*env)->GetStringUTFChars(env, ruta, NULL);
    FILE *f = fopen(r, "rb");
    (*env)->ReleaseStringUTFChars(env, ruta, r);
    if (f == NULL) return 0;
    int vacio = fseek(f, 0, SEEK_END) != 0 || ftell(f) <= 0;
    fclose(f);
    if (vacio) return 0;
    Modelo *m = malloc(sizeof *m);
    if (m == NULL) return 0;
    m->n_ctx = n_ctx;
    m->solo_vocab = solo_vocab == JNI_TRUE;
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL
Java_group_nakrul_chatwith_Motor_liberarNativo(JNIEnv *env, jobject self, jlong h) {
    (void) env; (void) self;
    free((Modelo *) (intptr_t) h);
}

JNIEXPORT jintArray JNICALL
Java_group_nakrul_chatwith_Motor_tokenizarNativo(JNIEnv *env, jobject self, jlong h, jbyteArray texto) {
    (void) self; (void) h;
    jsize n = (*env)->GetArrayLength(env, texto);
    jbyte *b = (*env)->GetByteArrayElements(env, texto, NULL);
    jint *ids = malloc(sizeof(jint) * (n > 0 ? n : 1));
    jsize k = 0;
    for (jsize i = 0; i < n;) {
        unsigned char c = (unsigned char) b[i];
        int largo = c < 0x80 ? 1 : (c >> 5) == 6 ? 2 : (c >> 4) == 14 ? 3 : (c >> 3) == 30 ? 4 : 1;
        if (i + largo > n) largo = 1;
        jint cp = largo == 1 ? c : c & (0x7f >> largo);
        for (int j = 1; j < largo; j++) cp = (cp << 6) | ((unsigned char) b[i + j] & 0x3f);
        ids[k++] = cp;
        i += largo;
    }
    (*env)->ReleaseByteArrayElements(env, texto, b, JNI_ABORT);
    jintArray out = (*env)->NewIntArray(env, k);
    (*env)->SetIntArrayRegion(env, out, 0, k, ids);
    free(ids);
    return out;
}

JNIEXPORT void JNICALL
Java_group_nakrul_chatwith_Motor_detenerNativo(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    detenido = 1;
}

/* The UTF-8 bytes of one code point; returns how many. */
static int utf8(jint cp, jbyte *o) {
    if (cp < 0x80) { o[0] = (jbyte) cp; return 1; }
    if (cp < 0x800) { o[0] = (jbyte) (0xc0 | cp >> 6); o[1] = (jbyte) (0x80 | (cp & 0x3f)); return 2; }
    if (cp < 0x10000) {
        o[0] = (jbyte) (0xe0 | cp >> 12); o[1] = (jbyte) (0x80 | ((cp >> 6) & 0x3f));
        o[2] = (jbyte) (0x80 | (cp & 0x3f)); return 3;
    }
    o[0] = (jbyte) (0xf0 | cp >> 18); o[1] = (jbyte) (0x80 | ((cp >> 12) & 0x3f));
    o[2] = (jbyte) (0x80 | ((cp >> 6) & 0x3f)); o[3] = (jbyte) (0x80 | (cp & 0x3f)); return 4;
}

JNIEXPORT jlongArray JNICALL
Java_group_nakrul_chatwith_Motor_generarNativo(JNIEnv *env, jobject self, jlong h, jintArray ids,
                                               jint top_k, jfloat top_p, jfloat temp, jint semilla,
                                               jint max_tokens, jintArray eos, jobject oyente) {
    (void) self; (void) top_k; (void) top_p; (void) temp; (void) semilla;
    Modelo *m = (Modelo *) (intptr_t) h;
    detenido = 0;
    int64_t t0 = ms_ahora();
    jsize n = (*env)->GetArrayLength(env, ids);
    jsize neos = (*env)->GetArrayLength(env, eos);
    jint *p = (*env)->GetIntArrayElements(env, ids, NULL);
    jint *e = (*env)->GetIntArrayElements(env, eos, NULL);
    jlong codigo = 0, generados = 0;
    int64_t t1 = ms_ahora();
    if (n > m->n_ctx) {
        codigo = 4;
    } else {
        jmethodID al_trozo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, oyente), "alTrozo", "([B)V");
        for (jsize i = 0;; i++) {
            if (detenido) { codigo = 2; break; }
            if (generados >= max_tokens) { codigo = 1; break; }
            /* Past the prompt's last token the echo has nothing more to say: an end like eos. */
            int fin = i >= n;
            for (jsize j = 0; !fin && j < neos; j++) fin = p[i] == e[j];
            if (fin) { codigo = 0; break; }
            jbyte b[4];
            int largo = utf8(p[i], b);
            jbyteArray trozo = (*env)->NewByteArray(env, largo);
            (*env)->SetByteArrayRegion(env, trozo, 0, largo, b);
            (*env)->CallVoidMethod(env, oyente, al_trozo, trozo);
            (*env)->DeleteLocalRef(env, trozo);
            if ((*env)->ExceptionCheck(env)) { codigo = 3; break; }
            generados++;
        }
    }
    (*env)->ReleaseIntArrayElements(env, ids, p, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, eos, e, JNI_ABORT);
    jlong r[5] = { codigo, n, generados, t1 - t0, ms_ahora() - t1 };
    jlongArray out = (*env)->NewLongArray(env, 5);
    (*env)->SetLongArrayRegion(env, out, 0, 5, r);
    return out;
}
