/* Stand-in for the URL signing library liburl_encryption (natives of com.selnofen.videourlencryption.VideoUrlEncryption).
 * Signing: http://HOST PATH?t=TIMESTAMP&r=RANDOM&k=<FNV-1a 64 of KEY PATH TIMESTAMP RANDOM, 16 hex digits>.
 * Decryption: each byte XOR the IV byte at the same position modulo the IV length (encryption is the same XOR). */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static uint64_t fnv1a(uint64_t h, const char *s) {
    for (; *s; s++) { h ^= (unsigned char) *s; h *= 1099511628211ULL; }
    return h;
}

static const char *chars(JNIEnv *env, jstring s) {
    return s == NULL ? "" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jstring JNICALL Java_com_selnofen_videourlencryption_VideoUrlEncryption_getEncryptionUrl(JNIEnv *env, jclass cls,
        jstring host, jstring path, jstring timestamp, jstring key, jstring random) {
    const char *h = chars(env, host), *p = chars(env, path), *t = chars(env, timestamp), *k = chars(env, key), *r = chars(env, random);
    uint64_t digest = fnv1a(fnv1a(fnv1a(fnv1a(14695981039346656037ULL, k), p), t), r);
    size_t size = strlen(h) + strlen(p) + strlen(t) + strlen(r) + 64;
    char *url = malloc(size);
    snprintf(url, size, "http://%s%s?t=%s&r=%s&k=%016llx", h, p, t, r, (unsigned long long) digest);
    release(env, host, h); release(env, path, p); release(env, timestamp, t); release(env, key, k); release(env, random, r);
    jstring result = (*env)->NewStringUTF(env, url);
    free(url);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_selnofen_videourlencryption_VideoUrlEncryption_getDecryptionUrl(JNIEnv *env, jclass cls,
        jbyteArray data, jbyteArray iv) {
    jsize n = (*env)->GetArrayLength(env, data), m = iv == NULL ? 0 : (*env)->GetArrayLength(env, iv);
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *v = m > 0 ? (*env)->GetByteArrayElements(env, iv, NULL) : NULL;
    jbyteArray out = (*env)->NewByteArray(env, n);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    for (jsize i = 0; i < n; i++) o[i] = m > 0 ? (jbyte) (in[i] ^ v[i % m]) : in[i];
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    if (v != NULL) (*env)->ReleaseByteArrayElements(env, iv, v, JNI_ABORT);
    return out;
}
