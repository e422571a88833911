/*
 * Stand-in for the native side of the SDK: helpers shared by the stand-ins of libstccore,
 * libstccam and libstcagentd (whose source is not in the project), and the transfer queue that
 * libstccore exports to libstccam.
 */
#ifndef STC_STUB_H
#define STC_STUB_H
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Transfer queue kept by libstccore. Files are numbered 1, 2, 3 ... in registration order. */
int stcq_take(char **path);   /* pops the oldest file: its number and a malloc'd path, 0 if empty */
int stcq_remove(int no);      /* 0 if a queued file was removed, -1 if the number is not queued */
int stcq_count(void);

/* A malloc'd copy of a Java string ("" for null). */
static inline char *jdup(JNIEnv *env, jstring s)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
    char *r = strdup(c);
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Local time as "yyyyMMdd_HHmmss" (file) or "yyyy-MM-dd HH:mm:ss.SSS" (log line). */
static inline void stamp(char *buf, size_t n, int file)
{
    struct timespec ts;
    struct tm tm;
    clock_gettime(CLOCK_REALTIME, &ts);
    localtime_r(&ts.tv_sec, &tm);
    size_t l = strftime(buf, n, file ? "%Y%m%d_%H%M%S" : "%Y-%m-%d %H:%M:%S", &tm);
    if (!file) snprintf(buf + l, n - l, ".%03ld", ts.tv_nsec / 1000000);
}

/* Appends one time-stamped line to f, if open; the caller holds the log's lock. */
static inline void logline(FILE *f, const char *msg)
{
    char ts[40];
    if (!f) return;
    stamp(ts, sizeof ts, 0);
    fprintf(f, "%s %s\n", ts, msg);
    fflush(f);
}

/* Lower-case hex SHA-256 of a+b+c, through java.security.MessageDigest. */
static inline jstring salt_hash(JNIEnv *env, const char *a, const char *b, const char *c)
{
    size_t la = strlen(a), lb = strlen(b), lc = strlen(c);
    char hex[65];
    jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject d = (*env)->CallStaticObjectMethod(env, md,
            (*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
            (*env)->NewStringUTF(env, "SHA-256"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyteArray in = (*env)->NewByteArray(env, la + lb + lc);
    (*env)->SetByteArrayRegion(env, in, 0, la, (const jbyte *)a);
    (*env)->SetByteArrayRegion(env, in, la, lb, (const jbyte *)b);
    (*env)->SetByteArrayRegion(env, in, la + lb, lc, (const jbyte *)c);
    jbyteArray out = (*env)->CallObjectMethod(env, d, (*env)->GetMethodID(env, md, "digest", "([B)[B"), in);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyte h[32];
    (*env)->GetByteArrayRegion(env, out, 0, 32, h);
    for (int i = 0; i < 32; i++) sprintf(hex + 2 * i, "%02x", (unsigned char)h[i]);
    return (*env)->NewStringUTF(env, hex);
}
#endif
