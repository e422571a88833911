/*
 * Stand-in for libstccam, the streaming core behind StcCameraActivity and CameraEncoderProxy
 * (its source is not in the project). It keeps settings, writes the log, plays the live status
 * sequence and the file transfer progress back through the activity, counts encoded frames,
 * and keeps the registration values. Its trace log notes the session values it is handed and
 * each live destination. It connects to nothing.
 */
#include "stc.h"
#include <stdarg.h>
#include <stdint.h>
#include <sys/stat.h>

#define A(name) JNICALL Java_jp_co_zensavia_stc_sdk_StcCameraActivity_##name
#define E(name) JNICALL Java_jp_co_zensavia_stc_sdk_CameraEncoderProxy_##name
#define LOCK(m) pthread_mutex_lock(&m)
#define UNLOCK(m) pthread_mutex_unlock(&m)

/* NativeActivity looks this up when it opens the library; the window is not used. */
JNIEXPORT void ANativeActivity_onCreate(void *activity, void *state, size_t size) {}

static JavaVM *vm;
static pthread_mutex_t amx = PTHREAD_MUTEX_INITIALIZER;
static jobject act;
static jclass act_cls;
static jmethodID m_status, m_xfer;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) { vm = jvm; return JNI_VERSION_1_6; }

static long now_sec(void) { struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t); return t.tv_sec; }

static void spawn(void *(*fn)(void *), void *arg)
{
    pthread_t t;
    pthread_create(&t, NULL, fn, arg);
    pthread_detach(t);
}

static JNIEnv *attach(void)
{
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
    return env;
}

/* Calls OnStcStatusChange (status != NULL) or OnStcFileTransferStateChange on the activity. */
static void callback(JNIEnv *env, const char *status, int a, int b)
{
    LOCK(amx);
    jobject o = act ? (*env)->NewLocalRef(env, act) : NULL;
    UNLOCK(amx);
    if (!o) return;
    if (status) {
        jstring s = (*env)->NewStringUTF(env, status);
        (*env)->CallVoidMethod(env, o, m_status, s, a);
        (*env)->DeleteLocalRef(env, s);
    } else
        (*env)->CallVoidMethod(env, o, m_xfer, a, b);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    (*env)->DeleteLocalRef(env, o);
}

JNIEXPORT jint A(stcInitialize)(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    LOCK(amx);
    if (act) { (*env)->DeleteGlobalRef(env, act); (*env)->DeleteGlobalRef(env, act_cls); }
    act = (*env)->NewGlobalRef(env, thiz);
    act_cls = (*env)->NewGlobalRef(env, cls);
    m_status = (*env)->GetMethodID(env, cls, "OnStcStatusChange", "(Ljava/lang/String;I)V");
    m_xfer = (*env)->GetMethodID(env, cls, "OnStcFileTransferStateChange", "(II)V");
    UNLOCK(amx);
    return 0;
}

/* ---- log ---- */
static pthread_mutex_t logmx = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file;

JNIEXPORT jint A(logStart)(JNIEnv *env, jobject thiz, jstring dir)
{
    char *d = jdup(env, dir), ts[20], *path = malloc(strlen(d) + 40);
    stamp(ts, sizeof ts, 1);
    sprintf(path, "%s%sstc_%s.log", d, *d && d[strlen(d) - 1] == '/' ? "" : "/", ts);
    LOCK(logmx);
    if (log_file) fclose(log_file);
    log_file = fopen(path, "a");
    jint r = log_file ? 0 : -1;
    UNLOCK(logmx);
    free(path); free(d);
    return r;
}

JNIEXPORT jint A(logStop)(JNIEnv *env, jobject thiz)
{
    LOCK(logmx);
    if (log_file) fclose(log_file);
    log_file = NULL;
    UNLOCK(logmx);
    return 0;
}

JNIEXPORT void A(traceLog)(JNIEnv *env, jobject thiz, jstring msg)
{
    char *m = jdup(env, msg);
    LOCK(logmx);
    logline(log_file, m);
    UNLOCK(logmx);
    free(m);
}

/* Notes in the trace log what the core was handed, so that what reached it can be read there. */
static void note(const char *fmt, ...)
{
    char line[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    LOCK(logmx);
    logline(log_file, line);
    UNLOCK(logmx);
}


/* ---- settings and kept values ---- */
struct setting { char *key, *value; struct setting *next; };
static pthread_mutex_t smx = PTHREAD_MUTEX_INITIALIZER;
static struct setting *settings;

JNIEXPORT jint A(setSetting)(JNIEnv *env, jobject thiz, jstring key, jstring value)
{
    char *k = jdup(env, key), *v = jdup(env, value);
    struct setting *s;
    LOCK(smx);
    for (s = settings; s && strcmp(s->key, k); s = s->next) ;
    if (s) { free(s->value); free(k); }
    else { s = malloc(sizeof *s); s->key = k; s->next = settings; settings = s; }
    s->value = v;
    UNLOCK(smx);
    return 0;
}

JNIEXPORT jstring A(getSetting)(JNIEnv *env, jobject thiz, jstring key)
{
    char *k = jdup(env, key);
    struct setting *s;
    LOCK(smx);
    for (s = settings; s && strcmp(s->key, k); s = s->next) ;
    jstring r = (*env)->NewStringUTF(env, s ? s->value : "");
    UNLOCK(smx);
    free(k);
    return r;
}

#define KEEP(name) static volatile jint v_##name; \
    JNIEXPORT jint A(name)(JNIEnv *env, jobject thiz, jint v) { v_##name = v; note(#name " %d", (int)v); return 0; }
KEEP(setPALSupport) KEEP(setChannel) KEEP(setEncryption) KEEP(setAudioFrequency) KEEP(setAudioStereo)
KEEP(setAudioBand) KEEP(setAutomaticRecording) KEEP(setMixingLocalAudio) KEEP(setCodec)

static volatile jint encode_mode, regist_status;
JNIEXPORT jint E(SetVideoEncodeMode)(JNIEnv *env, jobject thiz, jint mode) { encode_mode = mode; return 0; }
JNIEXPORT void A(setLicenseRegistStatus)(JNIEnv *env, jobject thiz, jint s) { regist_status = s; }

/* ---- live status: reports run in call order, each pair on its own thread ---- */
static pthread_mutex_t lmx = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t lcv = PTHREAD_COND_INITIALIZER;
static int live_wanted, live_state, tickets, served;   /* live_state: 0 idle, 2 connected */
static long connected_at;

static void *live_thread(void *arg)
{
    int ticket = (intptr_t)arg >> 1, up = (intptr_t)arg & 1;
    JNIEnv *env = attach();
    LOCK(lmx);
    while (served != ticket) pthread_cond_wait(&lcv, &lmx);
    UNLOCK(lmx);
    callback(env, up ? "connecting" : "disconnecting", 0, 0);
    LOCK(lmx);
    live_state = up ? 2 : 0;
    connected_at = now_sec();
    UNLOCK(lmx);
    callback(env, up ? "connected" : "disconnected", 0, 0);
    LOCK(lmx);
    served++;
    pthread_cond_broadcast(&lcv);
    UNLOCK(lmx);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static jint live(int up)
{
    LOCK(lmx);
    int change = live_wanted != up, ticket = tickets;
    if (change) { live_wanted = up; tickets++; }
    UNLOCK(lmx);
    if (change) spawn(live_thread, (void *)(intptr_t)(ticket << 1 | up));
    return change || !up ? 0 : -1;
}

/* The destination is noted as "address" or "address:port". */
JNIEXPORT jint A(liveStartWithPort)(JNIEnv *env, jobject thiz, jstring address, jint port)
{
    char *a = jdup(env, address);
    note(port > 0 ? "liveStart %s:%d" : "liveStart %s", a, (int)port);
    free(a);
    return live(1);
}
JNIEXPORT jint A(liveStart)(JNIEnv *env, jobject thiz, jstring address) { return A(liveStartWithPort)(env, thiz, address, 0); }
JNIEXPORT jint A(liveStop)(JNIEnv *env, jobject thiz) { return live(0); }

JNIEXPORT jlong A(getConnectTime)(JNIEnv *env, jobject thiz)
{
    LOCK(lmx);
    jlong r = live_state == 2 ? now_sec() - connected_at : 0;
    UNLOCK(lmx);
    return r;
}

/* ---- frame counts: bitrate and framerate over the last full second ---- */
static pthread_mutex_t fmx = PTHREAD_MUTEX_INITIALIZER;
static long fsec, frames, bytes, last_frames, last_bytes;

static void count(long size, int frame)
{
    long s = now_sec();
    LOCK(fmx);
    if (s != fsec) {
        last_frames = s == fsec + 1 ? frames : 0;
        last_bytes = s == fsec + 1 ? bytes : 0;
        frames = bytes = 0;
        fsec = s;
    }
    frames += frame;
    bytes += size;
    UNLOCK(fmx);
}

JNIEXPORT jint A(SetVideoDataBuffer)(JNIEnv *env, jobject thiz, jbyteArray data, jint off, jint size, jint codec, jint w, jint h, jboolean key, jlong ts, jint transport)
{ count(size, 1); return 0; }
JNIEXPORT jint E(SetVideoDataBuffer)(JNIEnv *env, jobject thiz, jbyteArray data, jint size, jint w, jint h, jint stride, jboolean active, jlong ts, jint type)
{ count(size, 1); return 0; }

JNIEXPORT jint A(getBitrate)(JNIEnv *env, jobject thiz)
{
    count(0, 0);
    LOCK(fmx);
    jint r = last_bytes * 8 / 1024;
    UNLOCK(fmx);
    return r;
}

JNIEXPORT jint A(getFramerate)(JNIEnv *env, jobject thiz)
{
    count(0, 0);
    LOCK(fmx);
    jint r = last_frames;
    UNLOCK(fmx);
    return r;
}

/* ---- file transfer over the queue of libstccore ---- */
static pthread_mutex_t xmx = PTHREAD_MUTEX_INITIALIZER;
static int xrunning, cur_no, cur_stop;
static jlong xbytes;

/* Reports progress unless the file was cancelled; 0 once it was. */
static int progress(JNIEnv *env, int no, int prog)
{
    LOCK(xmx);
    int go = !cur_stop;
    if (go) callback(env, NULL, no, prog);
    UNLOCK(xmx);
    return go;
}

static void *xfer_thread(void *unused)
{
    JNIEnv *env = attach();
    char *path, buf[65536];
    for (;;) {
        LOCK(xmx);
        int no = stcq_take(&path);
        if (no) { cur_no = no; cur_stop = 0; } else xrunning = 0;
        UNLOCK(xmx);
        if (!no) break;
        FILE *f = fopen(path, "rb");
        free(path);
        if (!f) continue;
        struct stat st;
        fstat(fileno(f), &st);
        long chunk = (st.st_size + 9) / 10;
        for (int i = 0; progress(env, no, i * 10) && i < 10; i++) {
            struct timespec ms5 = {0, 5000000};
            nanosleep(&ms5, NULL);
            size_t n;
            for (long left = chunk; left > 0 && (n = fread(buf, 1, left < (long)sizeof buf ? left : (long)sizeof buf, f)) > 0; left -= n) {
                LOCK(xmx);
                xbytes += n;
                UNLOCK(xmx);
            }
        }
        fclose(f);
        LOCK(xmx);
        cur_no = 0;
        UNLOCK(xmx);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint A(fileTransferStart)(JNIEnv *env, jobject thiz, jstring address)
{
    LOCK(xmx);
    int start = !xrunning && stcq_count() > 0;
    if (start) { xrunning = 1; spawn(xfer_thread, NULL); }
    UNLOCK(xmx);
    return start ? 0 : -1;
}

JNIEXPORT jint A(fileTransferStartWithPort)(JNIEnv *env, jobject thiz, jstring address, jint port)
{ return A(fileTransferStart)(env, thiz, address); }

JNIEXPORT jint A(fileTransferCancel)(JNIEnv *env, jobject thiz, jint no)
{
    LOCK(xmx);
    jint r = no != 0 && no == cur_no ? (cur_stop = 1) : stcq_remove(no);
    UNLOCK(xmx);
    return r;
}

JNIEXPORT jlong A(getTransferSize)(JNIEnv *env, jobject thiz)
{
    LOCK(xmx);
    jlong r = xbytes;
    UNLOCK(xmx);
    return r;
}

/* ---- licence values: registLicense(ANDROID_ID, product key) ---- */
static pthread_mutex_t rmx = PTHREAD_MUTEX_INITIALIZER;
static char *device_id, *product_key;

JNIEXPORT jint A(registLicense)(JNIEnv *env, jobject thiz, jstring key, jstring url)
{
    char *k = jdup(env, key), *u = jdup(env, url);
    LOCK(rmx);
    free(device_id); free(product_key);
    device_id = k; product_key = u;
    UNLOCK(rmx);
    /* 0 = register through the licence server (never the local closed-network token). */
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "registLicense", "(I)V"), 0);
    return 0;
}

JNIEXPORT jstring A(getRegistToken)(JNIEnv *env, jclass cls, jint kind)
{
    LOCK(rmx);
    const char *v = kind == 2 ? product_key : kind == 1 || kind == 4 ? device_id : NULL;
    jstring r = (*env)->NewStringUTF(env, v ? v : "");
    UNLOCK(rmx);
    return r;
}

JNIEXPORT jstring A(makeSaltHash)(JNIEnv *env, jobject thiz, jstring seed, jstring md5, jstring md5Key)
{
    char *s = jdup(env, seed), *m = jdup(env, md5), *k = jdup(env, md5Key);
    jstring r = salt_hash(env, m, s, k);
    free(s); free(m); free(k);
    return r;
}
