/*
 * Stand-in for libstccore, the native core behind FileTransfer, ImageCapture and LicenseRegister
 * (its source is not in the project). It keeps the transfer queue, which libstccam reads through
 * the stcq_* functions, and the last photo. Like a licence server, it refuses every inner token.
 */
#include "stc.h"

struct item { int no; char *path; struct item *next; };
static pthread_mutex_t qmx = PTHREAD_MUTEX_INITIALIZER;
static struct item *head;
static int last_no;   /* file numbers are never reused in the life of the process */

int stcq_take(char **path)
{
    pthread_mutex_lock(&qmx);
    struct item *it = head;
    int no = it ? it->no : 0;
    if (it) { head = it->next; *path = it->path; free(it); }
    pthread_mutex_unlock(&qmx);
    return no;
}

int stcq_remove(int no)
{
    int r = -1;
    pthread_mutex_lock(&qmx);
    for (struct item **p = &head; *p; p = &(*p)->next)
        if ((*p)->no == no) {
            struct item *it = *p;
            *p = it->next;
            free(it->path);
            free(it);
            r = 0;
            break;
        }
    pthread_mutex_unlock(&qmx);
    return r;
}

int stcq_count(void)
{
    int n = 0;
    pthread_mutex_lock(&qmx);
    for (struct item *it = head; it; it = it->next) n++;
    pthread_mutex_unlock(&qmx);
    return n;
}

JNIEXPORT jint JNICALL Java_jp_co_zensavia_stc_sdk_FileTransfer_tranferFileRegist(JNIEnv *env, jobject thiz, jstring path, jstring xml)
{
    struct item *it = calloc(1, sizeof *it), **p;
    it->path = jdup(env, path);
    FILE *f = fopen(it->path, "rb");
    if (!f) { free(it->path); free(it); return -1; }
    fclose(f);
    pthread_mutex_lock(&qmx);
    it->no = ++last_no;
    for (p = &head; *p; p = &(*p)->next) ;
    *p = it;
    pthread_mutex_unlock(&qmx);
    return 0;
}

static pthread_mutex_t pmx = PTHREAD_MUTEX_INITIALIZER;
static jbyte *photo;
static jint photo_len, photo_w, photo_h, photo_fmt;

JNIEXPORT jint JNICALL Java_jp_co_zensavia_stc_sdk_ImageCapture_setPhotoData(JNIEnv *env, jobject thiz, jbyteArray data, jint w, jint h, jint format)
{
    jint len = (*env)->GetArrayLength(env, data);
    jbyte *copy = malloc(len ? len : 1);
    (*env)->GetByteArrayRegion(env, data, 0, len, copy);
    pthread_mutex_lock(&pmx);
    free(photo);
    photo = copy; photo_len = len; photo_w = w; photo_h = h; photo_fmt = format;
    pthread_mutex_unlock(&pmx);
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_zensavia_stc_sdk_LicenseRegister_setStcInnerToken(JNIEnv *env, jobject thiz, jstring token)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_zensavia_stc_sdk_LicenseRegister_deleteStcLicense(JNIEnv *env, jobject thiz)
{
    return 0;
}
