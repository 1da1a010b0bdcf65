/* Stand-in for the P2P streaming library libvbyte-v7a (natives of com.lanrorex.p2p.old.p2pNativeInterface):
 * it makes the FIFO it is given as play path and answers statistics and play time from what was opened and when. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>

#define STANDIN_VERSION "1.0.0-standin"
#define EVENT_CHANNEL_INFO_SUCCESS 0x00

static jclass event_class;
static jmethodID post_event;
static char fifo_path[1024], channel[256], app_id[128];
static int mode, start_position, opened;
static time_t open_time;

static void copy_string(JNIEnv *env, jstring s, char *dst, size_t size) {
    dst[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* FindClass runs on the calling Java thread, so it sees the application's class loader. */
static void find_event_class(JNIEnv *env) {
    if (event_class != NULL) return;
    jclass c = (*env)->FindClass(env, "com/lanrorex/p2p/old/p2pEventHandler");
    if (c == NULL) { (*env)->ExceptionClear(env); return; }
    event_class = (*env)->NewGlobalRef(env, c);
    post_event = (*env)->GetStaticMethodID(env, event_class, "postEvent", "(I)V");
}

static int seconds_open(void) {
    return opened ? (int) (time(NULL) - open_time) : 0;
}

JNIEXPORT void JNICALL Java_com_lanrorex_p2p_old_p2pNativeInterface_initSDK(JNIEnv *env, jclass cls) {
    find_event_class(env);
}

JNIEXPORT void JNICALL Java_com_lanrorex_p2p_old_p2pNativeInterface_setAppInfo(JNIEnv *env, jclass cls,
        jstring appId, jstring appKey, jstring appSecret, jstring uuid, jobject context) {
    copy_string(env, appId, app_id, sizeof(app_id));
}

JNIEXPORT void JNICALL Java_com_lanrorex_p2p_old_p2pNativeInterface_openNative(JNIEnv *env, jclass cls,
        jstring fifoPath, jstring aChannel, jint aMode, jint start) {
    copy_string(env, fifoPath, fifo_path, sizeof(fifo_path));
    copy_string(env, aChannel, channel, sizeof(channel));
    mode = aMode;
    start_position = start;
    open_time = time(NULL);
    opened = 1;
    struct stat st;
    if (stat(fifo_path, &st) != 0 || !S_ISFIFO(st.st_mode)) {
        unlink(fifo_path);
        mkfifo(fifo_path, 0666);
    }
    find_event_class(env);
    if (event_class != NULL && post_event != NULL) {
        (*env)->CallStaticVoidMethod(env, event_class, post_event, (jint) EVENT_CHANNEL_INFO_SUCCESS);
    }
}

JNIEXPORT void JNICALL Java_com_lanrorex_p2p_old_p2pNativeInterface_closeNative(JNIEnv *env, jclass cls) {
    if (opened && fifo_path[0]) unlink(fifo_path);
    opened = 0;
    fifo_path[0] = 0;
    channel[0] = 0;
}

JNIEXPORT jstring JNICALL Java_com_lanrorex_p2p_old_p2pNativeInterface_getSDKVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, STANDIN_VERSION);
}

JNIEXPORT jstring JNICALL Java_com_lanrorex_p2p_old_p2pNativeInterface_getPlayPath(JNIEnv *env, jclass cls) {
    return opened ? (*env)->NewStringUTF(env, fifo_path) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_lanrorex_p2p_old_p2pNativeInterface_getStatistics(JNIEnv *env, jclass cls) {
    char json[1024];
    snprintf(json, sizeof(json), "{\"appId\":\"%s\",\"channel\":\"%s\",\"mode\":%d,\"start\":%d,\"seconds\":%d,\"opened\":%s}",
            app_id, channel, mode, start_position, seconds_open(), opened ? "true" : "false");
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jint JNICALL Java_com_lanrorex_p2p_old_p2pNativeInterface_getCurrentPlayTime(JNIEnv *env, jclass cls) {
    return opened ? start_position + seconds_open() : 0;
}

JNIEXPORT void JNICALL Java_com_lanrorex_p2p_old_p2pNativeInterface_seekTo(JNIEnv *env, jclass cls, jint seekTime) {
    start_position = seekTime;
    open_time = time(NULL);
}
