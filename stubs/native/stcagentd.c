/*
 * Stand-in for libstcagentd, the heartbeat agent behind cmhd.core.CommPostBase (its source is not
 * in the project). It keeps the device info, status, GPS sentences and capability block, and
 * while started it holds a TCP connection to the primary (else secondary) address from
 * setServerAddr. Wire format, one JSON object per '\n'-terminated line (ASCII, JSON escaping):
 *   sends {"info":{"1":..,"5":..},"status":{"1":..,"12":..},"gps":[..],"available":{..},"interval":n}
 *         on connect and whenever a held value changes or unlockSockWait/unlockGPSWait is called
 *         (at most 5 a second), with "reset":1 added to the first one after resetTargetTimestamp;
 *         and {"log":".."}, {"manual":"connect"} or {"manual":"disconnect"} as they are asked for.
 *   reads lines and hands each to CommPostBase.onReceiveCmd(String).
 * A failed or closed connection is retried every 2 s until stopAgent.
 */
#include "stc.h"
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

#define B(name) JNICALL Java_jp_co_zensavia_stc_sdk_cmhd_core_CommPostBase_##name
#define LOCK(m) pthread_mutex_lock(&m)
#define UNLOCK(m) pthread_mutex_unlock(&m)

static JavaVM *vm;
static jclass base_cls;
static jmethodID m_cmd;
static int wake[2] = {-1, -1};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
    vm = jvm;
    pipe(wake);
    fcntl(wake[0], F_SETFL, O_NONBLOCK);
    fcntl(wake[1], F_SETFL, O_NONBLOCK);
    return JNI_VERSION_1_6;
}

/* ---- log: <logdir>/agent.log once permission is enabled ---- */
static pthread_mutex_t logmx = PTHREAD_MUTEX_INITIALIZER;
static char *logdir;
static int permitted;
static FILE *log_file;

static void agent_log(const char *msg)
{
    LOCK(logmx);
    if (!log_file && permitted && logdir) {
        char *p = malloc(strlen(logdir) + 12);
        sprintf(p, "%s%sagent.log", logdir, *logdir && logdir[strlen(logdir) - 1] == '/' ? "" : "/");
        log_file = fopen(p, "a");
        free(p);
    }
    logline(log_file, msg);
    UNLOCK(logmx);
}

JNIEXPORT void B(setLogDir)(JNIEnv *env, jobject thiz, jstring dir)
{
    char *d = jdup(env, dir);
    LOCK(logmx);
    if (log_file && strcmp(d, logdir)) { fclose(log_file); log_file = NULL; }
    free(logdir);
    logdir = d;
    UNLOCK(logmx);
}

JNIEXPORT void B(setPermissionEnable)(JNIEnv *env, jobject thiz, jint on)
{
    LOCK(logmx);
    permitted = on;
    UNLOCK(logmx);
}

JNIEXPORT void B(traceLog)(JNIEnv *env, jobject thiz, jstring msg)
{
    char *m = jdup(env, msg);
    agent_log(m);
    free(m);
}

/* ---- held state ---- */
static pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;
static char *info[6], *status[13], *gps[2], *avail, *extra;
static char *addr[2];
static int port[2], mode, interval, dirty, reset, running;
static pthread_t agent;

static void poke(void) { if (write(wake[1], "", 1) < 0) {} }

/* A malloc'd JSON string literal of s: quoted, escaped, non-ASCII as \uXXXX. */
static char *jjson(JNIEnv *env, jstring s)
{
    jsize n = s ? (*env)->GetStringLength(env, s) : 0;
    const jchar *c = s ? (*env)->GetStringChars(env, s, NULL) : NULL;
    char *r = malloc(6 * n + 3), *p = r;
    *p++ = '"';
    for (jsize i = 0; i < n; i++)
        if (c[i] == '"' || c[i] == '\\') { *p++ = '\\'; *p++ = c[i]; }
        else if (c[i] < 0x20 || c[i] > 0x7e) p += sprintf(p, "\\u%04x", c[i]);
        else *p++ = c[i];
    strcpy(p, "\"");
    if (s) (*env)->ReleaseStringChars(env, s, c);
    return r;
}

/* Replaces *slot with v (taking it) and marks the state changed if it differs. */
static void hold(char **slot, char *v)
{
    LOCK(mx);
    int changed = !*slot || strcmp(*slot, v);
    free(*slot);
    *slot = v;
    if (changed) dirty = 1;
    UNLOCK(mx);
    if (changed) poke();
}

/* Appends a formatted piece to a malloc'd string, with sep before it if the string is not empty. */
static void append(char **s, const char *sep, const char *piece)
{
    size_t l = *s ? strlen(*s) : 0;
    *s = realloc(*s, l + strlen(sep) + strlen(piece) + 1);
    sprintf(*s + l, "%s%s", l ? sep : "", piece);
}

JNIEXPORT jint B(setDeviceInfo)(JNIEnv *env, jobject thiz, jint pos, jstring value)
{
    if (pos < 1 || pos > 5) return -1;
    hold(&info[pos], jjson(env, value));
    return 0;
}

JNIEXPORT jint B(setDeviceStatus)(JNIEnv *env, jobject thiz, jint pos, jstring value)
{
    if (pos < 1 || pos > 12) return -1;
    hold(&status[pos], jjson(env, value));
    return 0;
}

JNIEXPORT jint B(setGPSData)(JNIEnv *env, jobject thiz, jstring data)
{
    char *v = jjson(env, data);
    LOCK(mx);
    free(gps[0]);
    gps[0] = gps[1];   /* the last two sentences: one $GPGGA and one $GPRMC per fix */
    gps[1] = v;
    dirty = 1;
    UNLOCK(mx);
    poke();
    return 0;
}

/* Capability block: Start clears it, the set calls add to it, Flush commits it as a JSON object. */
static char *cap[5];   /* codec, framerate, audio_sample, audio_channel, reso */

static void add_cap(int i, const char *piece)
{
    LOCK(mx);
    append(&cap[i], ",", piece);
    UNLOCK(mx);
}

JNIEXPORT void B(setAvailableInfoStart)(JNIEnv *env, jobject thiz)
{
    LOCK(mx);
    for (int i = 0; i < 5; i++) { free(cap[i]); cap[i] = NULL; }
    UNLOCK(mx);
}

JNIEXPORT void B(setAvailableCodec)(JNIEnv *env, jobject thiz, jint c)
{ char b[16]; sprintf(b, "%d", c); add_cap(0, b); }
JNIEXPORT void B(setAvailableFramerate)(JNIEnv *env, jobject thiz, jint stage, jfloat min, jfloat max)
{ char b[64]; sprintf(b, "[%d,%g,%g]", stage, min, max); add_cap(1, b); }
JNIEXPORT void B(setAvailableAudioSample)(JNIEnv *env, jobject thiz, jint s)
{ char b[16]; sprintf(b, "%d", s); add_cap(2, b); }
JNIEXPORT void B(setAvailableAudioChannel)(JNIEnv *env, jobject thiz, jint c)
{ char b[16]; sprintf(b, "%d", c); add_cap(3, b); }
JNIEXPORT void B(setAvailableReso)(JNIEnv *env, jobject thiz, jint w, jint h)
{ char b[32]; sprintf(b, "[%d,%d]", w, h); add_cap(4, b); }

JNIEXPORT void B(setAvailableInfoFlush)(JNIEnv *env, jobject thiz)
{
    static const char *names[5] = {"codec", "framerate", "audio_sample", "audio_channel", "reso"};
    char *block = NULL, b[64];
    LOCK(mx);
    for (int i = 0; i < 5; i++) {
        snprintf(b, sizeof b, "\"%s\":[", names[i]);
        append(&block, ",", b);
        append(&block, "", cap[i] ? cap[i] : "");
        append(&block, "", "]");
    }
    UNLOCK(mx);
    hold(&avail, block);
}

/* The state line, malloc'd; called with mx held. */
static char *state_line(void)
{
    char *s = NULL, b[32];
    append(&s, "", "{\"info\":{");
    for (int i = 1; i <= 5; i++) { snprintf(b, sizeof b, "%s\"%d\":", i > 1 ? "," : "", i); append(&s, "", b); append(&s, "", info[i] ? info[i] : "\"\""); }
    append(&s, "", "},\"status\":{");
    for (int i = 1; i <= 12; i++) { snprintf(b, sizeof b, "%s\"%d\":", i > 1 ? "," : "", i); append(&s, "", b); append(&s, "", status[i] ? status[i] : "\"\""); }
    append(&s, "", "},\"gps\":[");
    append(&s, "", gps[0] ? gps[0] : "");
    if (gps[1]) append(&s, gps[0] ? "," : "", gps[1]);
    append(&s, "", "],\"available\":{");
    append(&s, "", avail ? avail : "");
    snprintf(b, sizeof b, "},\"interval\":%d%s}\n", interval, reset ? ",\"reset\":1" : "");
    append(&s, "", b);
    reset = 0;
    return s;
}

static int send_all(int fd, const char *s)
{
    for (size_t n = strlen(s); n > 0;) {
        ssize_t w = send(fd, s, n, MSG_NOSIGNAL);
        if (w <= 0) return -1;
        s += w; n -= w;
    }
    return 0;
}

static int dial(const char *host, int p)
{
    struct addrinfo hints = {0}, *ai;
    char ps[16];
    int fd = -1;
    if (!host || !*host || p <= 0) return -1;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(ps, sizeof ps, "%d", p);
    if (getaddrinfo(host, ps, &hints, &ai)) return -1;
    fd = socket(ai->ai_family, SOCK_STREAM, 0);
    struct timeval tv = {2, 0};   /* bounds connect, so stopAgent never waits long */
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen)) { close(fd); fd = -1; }
    freeaddrinfo(ai);
    return fd;
}

static void on_line(JNIEnv *env, const char *line)
{
    if (!*line) return;
    jstring s = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticVoidMethod(env, base_cls, m_cmd, s);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    (*env)->DeleteLocalRef(env, s);
}

static long now_ms(void) { struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t); return t.tv_sec * 1000L + t.tv_nsec / 1000000; }

static void drain(void) { char b[64]; while (read(wake[0], b, sizeof b) > 0) ; }

/* Runs one connection until it closes or stopAgent; called and returns with mx held. */
static void serve(JNIEnv *env, int fd)
{
    char *in = NULL;
    size_t len = 0;
    long last = 0;
    int ok = 1;
    dirty = 1;
    while (ok && running) {
        long wait = dirty ? last + 200 - now_ms() : -1;
        char *line = dirty && wait <= 0 ? state_line() : NULL, *more = extra;
        if (line) { dirty = 0; last = now_ms(); }
        extra = NULL;
        UNLOCK(mx);
        ok = (!line || !send_all(fd, line)) && (!more || !send_all(fd, more));
        struct pollfd pf[2] = {{fd, POLLIN, 0}, {wake[0], POLLIN, 0}};
        if (ok && poll(pf, 2, line ? -1 : wait) > 0) {
            drain();
            char b[4096];
            ssize_t n = pf[0].revents ? recv(fd, b, sizeof b, 0) : 1;
            if (pf[0].revents && (ok = n > 0)) {
                in = realloc(in, len + n + 1);
                memcpy(in + len, b, n);
                in[len += n] = 0;
                for (char *nl; (nl = memchr(in, '\n', len));) {
                    *nl = 0;
                    on_line(env, in);
                    len -= nl + 1 - in;
                    memmove(in, nl + 1, len + 1);
                }
            }
        }
        free(line); free(more);
        LOCK(mx);
    }
    free(in);
}

static int sock = -1;

static void *agent_main(void *unused)
{
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
    LOCK(mx);
    while (running) {
        char *a0 = addr[0] ? strdup(addr[0]) : NULL, *a1 = addr[1] ? strdup(addr[1]) : NULL;
        int p0 = port[0], p1 = port[1];
        UNLOCK(mx);
        int fd = dial(a0, p0);
        if (fd < 0) fd = dial(a1, p1);
        free(a0); free(a1);
        agent_log(fd < 0 ? "agent: connect failed" : "agent: connected");
        LOCK(mx);
        if (fd >= 0) {
            sock = fd;
            serve(env, fd);
            sock = -1;
            close(fd);
            agent_log("agent: disconnected");
        }
        long until = now_ms() + 2000, w;   /* retry after 2 s; stopAgent wakes this at once */
        while (running && (w = until - now_ms()) > 0) {
            struct pollfd pw = {wake[0], POLLIN, 0};
            UNLOCK(mx);
            poll(&pw, 1, w);
            drain();
            LOCK(mx);
        }
    }
    UNLOCK(mx);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint B(init)(JNIEnv *env, jobject thiz)
{
    if (!base_cls) {
        base_cls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "jp/co/zensavia/stc/sdk/cmhd/core/CommPostBase"));
        m_cmd = (*env)->GetStaticMethodID(env, base_cls, "onReceiveCmd", "(Ljava/lang/String;)V");
    }
    return 0;
}

/* Called as (mode, primary address, primary port, secondary address, secondary port). */
JNIEXPORT jint B(setServerAddr)(JNIEnv *env, jobject thiz, jint type, jstring a0, jint p0, jstring a1, jint p1)
{
    char *s0 = jdup(env, a0), *s1 = jdup(env, a1);
    LOCK(mx);
    mode = type;
    free(addr[0]); free(addr[1]);
    addr[0] = s0; addr[1] = s1;
    port[0] = p0; port[1] = p1;
    UNLOCK(mx);
    return 0;
}

JNIEXPORT jint B(startAgent)(JNIEnv *env, jobject thiz)
{
    LOCK(mx);
    if (!running) { running = 1; pthread_create(&agent, NULL, agent_main, NULL); }
    UNLOCK(mx);
    return 0;
}

JNIEXPORT jint B(stopAgent)(JNIEnv *env, jobject thiz)
{
    LOCK(mx);
    int was = running;
    running = 0;
    if (sock >= 0) shutdown(sock, SHUT_RDWR);
    UNLOCK(mx);
    poke();
    if (was) pthread_join(agent, NULL);
    return 0;
}

/* Marks the state line to be sent again, after setting *var (if given) to value. */
static void resend(int *var, int value)
{
    LOCK(mx);
    if (var) *var = value;
    dirty = 1;
    UNLOCK(mx);
    poke();
}

JNIEXPORT jint B(setHartbeatInterval)(JNIEnv *env, jobject thiz, jint i) { resend(&interval, i); return 0; }
JNIEXPORT void B(resetTargetTimestamp)(JNIEnv *env, jobject thiz) { resend(&reset, 1); }
JNIEXPORT void B(unlockSockWait)(JNIEnv *env, jobject thiz) { resend(NULL, 0); }
JNIEXPORT void B(unlockGPSWait)(JNIEnv *env, jobject thiz) { resend(NULL, 0); }

/* Queues a line that is sent once, as soon as the agent is connected. */
static void send_once(const char *a, char *json, const char *b)
{
    LOCK(mx);
    append(&extra, "", a);
    append(&extra, "", json);
    append(&extra, "", b);
    UNLOCK(mx);
    poke();
    free(json);
}

JNIEXPORT void B(doManualConnect)(JNIEnv *env, jobject thiz) { send_once("{\"manual\":", strdup("\"connect\""), "}\n"); }
JNIEXPORT void B(doManualDisconnect)(JNIEnv *env, jobject thiz) { send_once("{\"manual\":", strdup("\"disconnect\""), "}\n"); }
JNIEXPORT void B(sendTerminalLog)(JNIEnv *env, jobject thiz, jstring log) { send_once("{\"log\":", jjson(env, log), "}\n"); }
