/*
 * Stand-in for the native libraries bluenetcomm, nfcnetcomm and otgnetcomm (the vendor .so files
 * cannot be had). Built three times from this one file; CLS names the Java class and SFX the
 * suffix of its callbacks ("", "_nfc", "_otg").
 *
 * Connect opens a TCP link to the decoding-server stand-in, sends a hello and runs the session on
 * its own thread. The server drives it with frames of [type][4-byte big-endian length][payload]:
 *   'A' apdu -> OnReceiveCallBack(apdu, len), answered with 'a' + reply
 *   'F'      -> OnReadFileCallBack(), answered with 'f' + one byte (1 = true)
 *   'G' id   -> OnGetFileCallBack(id), answered with 'g' + file bytes
 *   'R' [len result][len dn][len uid] -> OnReceiveResult, and the session ends
 *   'E' code -> OnReceiveError(code), and the session ends
 * getXXX is the photo stand-in: a 102x126 24-bit BMP made from the wlt bytes.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <stdlib.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define CAT3(a, b, c) a##b##c
#define JNAME(cls, name) CAT3(Java_com_ralvivan_ndk_, cls, _##name)
#define FN(name) JNAME(CLS, name)
#define STR2(x) #x
#define STR(x) STR2(x)
#define SUFFIX STR(SFX)

static JavaVM *vm;
static jclass cls;
static int sock = -1;

static int read_full(int fd, unsigned char *buf, int len) {
    int got = 0;
    while (got < len) {
        int n = (int) recv(fd, buf + got, len - got, 0);
        if (n <= 0) return -1;
        got += n;
    }
    return 0;
}

static int send_frame(int fd, char type, const unsigned char *data, int len) {
    unsigned char head[5];
    head[0] = (unsigned char) type;
    head[1] = (len >> 24) & 0xFF; head[2] = (len >> 16) & 0xFF;
    head[3] = (len >> 8) & 0xFF; head[4] = len & 0xFF;
    if (send(fd, head, 5, MSG_NOSIGNAL) != 5) return -1;
    if (len > 0 && send(fd, data, len, MSG_NOSIGNAL) != len) return -1;
    return 0;
}

static int get_int(const unsigned char *p) {
    return (p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
}

static jbyteArray to_array(JNIEnv *env, const unsigned char *data, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) data);
    return a;
}

static void send_array(JNIEnv *env, int fd, char type, jbyteArray a) {
    int len = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    unsigned char *buf = malloc(len + 1);
    if (len > 0) (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) buf);
    send_frame(fd, type, buf, len);
    free(buf);
}

static void *session(void *arg) {
    int fd = (int) (long) arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    for (;;) {
        unsigned char head[5];
        if (read_full(fd, head, 5) < 0) break;
        int len = get_int(head + 1);
        unsigned char *body = malloc(len + 1);
        if (read_full(fd, body, len) < 0) { free(body); break; }
        int done = 0;
        if (head[0] == 'A') {
            jmethodID m = (*env)->GetStaticMethodID(env, cls, "OnReceiveCallBack" SUFFIX, "([BI)[B");
            jbyteArray r = (*env)->CallStaticObjectMethod(env, cls, m, to_array(env, body, len), len);
            send_array(env, fd, 'a', r);
        } else if (head[0] == 'F') {
            jmethodID m = (*env)->GetStaticMethodID(env, cls, "OnReadFileCallBack" SUFFIX, "()Z");
            unsigned char ok = (*env)->CallStaticBooleanMethod(env, cls, m) ? 1 : 0;
            send_frame(fd, 'f', &ok, 1);
        } else if (head[0] == 'G') {
            jmethodID m = (*env)->GetStaticMethodID(env, cls, "OnGetFileCallBack" SUFFIX, "(I)[B");
            jbyteArray r = (*env)->CallStaticObjectMethod(env, cls, m, get_int(body));
            send_array(env, fd, 'g', r);
        } else if (head[0] == 'R') {
            int rlen = get_int(body);
            int dlen = get_int(body + 4 + rlen);
            int ulen = get_int(body + 8 + rlen + dlen);
            jbyteArray result = to_array(env, body + 4, rlen);
            jbyteArray dn = to_array(env, body + 8 + rlen, dlen);
#ifdef NFC
            jmethodID m = (*env)->GetStaticMethodID(env, cls, "OnReceiveResult" SUFFIX, "([BI[B)V");
            (*env)->CallStaticVoidMethod(env, cls, m, result, rlen, dn);
#else
            jbyteArray uid = to_array(env, body + 12 + rlen + dlen, ulen);
            jmethodID m = (*env)->GetStaticMethodID(env, cls, "OnReceiveResult" SUFFIX, "([BI[B[B)V");
            (*env)->CallStaticVoidMethod(env, cls, m, result, rlen, dn, uid);
#endif
            done = 1;
        } else if (head[0] == 'E') {
            jmethodID m = (*env)->GetStaticMethodID(env, cls, "OnReceiveError" SUFFIX, "(I)V");
            (*env)->CallStaticVoidMethod(env, cls, m, get_int(body));
            done = 1;
        }
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        free(body);
        if (done) break;
    }
    close(fd);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void put_string(JNIEnv *env, unsigned char *buf, int *pos, jstring s) {
    const char *c = s == NULL ? "" : (*env)->GetStringUTFChars(env, s, NULL);
    int n = (int) strlen(c);
    buf[(*pos)++] = (n >> 8) & 0xFF; buf[(*pos)++] = n & 0xFF;
    memcpy(buf + *pos, c, n);
    *pos += n;
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* hello: "CLS" name, then the device id, ICCID, key name, reader serial and mode */
static jboolean do_connect(JNIEnv *env, jobject thiz, jstring ip, jint port, jstring meid, jstring iccid,
                           jstring key, jbyteArray serial, jboolean busy) {
    const char *host = ip == NULL ? NULL : (*env)->GetStringUTFChars(env, ip, NULL);
    if (host == NULL) return JNI_FALSE;
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    int valid = inet_pton(AF_INET, host, &addr.sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, ip, host);
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (!valid || fd < 0 || connect(fd, (struct sockaddr *) &addr, sizeof addr) < 0) {
        if (fd >= 0) close(fd);
        return JNI_FALSE;
    }
    (*env)->GetJavaVM(env, &vm);
    if (cls == NULL) cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
    int slen = serial == NULL ? 0 : (*env)->GetArrayLength(env, serial);
    unsigned char *buf = malloc(4096 + slen);
    int pos = 0;
    const char *name = STR(CLS);
    buf[pos++] = 0; buf[pos++] = (unsigned char) strlen(name);
    memcpy(buf + pos, name, strlen(name));
    pos += (int) strlen(name);
    put_string(env, buf, &pos, meid);
    put_string(env, buf, &pos, iccid);
    put_string(env, buf, &pos, key);
    buf[pos++] = (slen >> 8) & 0xFF; buf[pos++] = slen & 0xFF;
    if (slen > 0) (*env)->GetByteArrayRegion(env, serial, 0, slen, (jbyte *) (buf + pos));
    pos += slen;
    buf[pos++] = busy ? 1 : 0;
    int sent = send_frame(fd, 'H', buf, pos);
    free(buf);
    unsigned char head[5];
    if (sent < 0 || read_full(fd, head, 5) < 0 || head[0] != 'h') {
        close(fd);
        return JNI_FALSE;
    }
    sock = fd;
    pthread_t t;
    pthread_create(&t, NULL, session, (void *) (long) fd);
    pthread_detach(t);
    return JNI_TRUE;
}

#ifdef NFC
JNIEXPORT jboolean JNICALL FN(Connect)(JNIEnv *env, jobject thiz, jstring ip, jint port, jstring meid,
                                       jstring iccid, jstring key) {
    return do_connect(env, thiz, ip, port, meid, iccid, key, NULL, JNI_FALSE);
}
#else
JNIEXPORT jboolean JNICALL FN(Connect)(JNIEnv *env, jobject thiz, jstring ip, jint port, jstring meid,
                                       jstring iccid, jstring key, jbyteArray serial, jboolean busy) {
    return do_connect(env, thiz, ip, port, meid, iccid, key, serial, busy);
}
#endif

JNIEXPORT void JNICALL FN(Close)(JNIEnv *env, jobject thiz) {
    if (sock >= 0) shutdown(sock, SHUT_RDWR);
    sock = -1;
}

JNIEXPORT void JNICALL FN(setJNIEnv)(JNIEnv *env, jobject thiz) {
    (*env)->GetJavaVM(env, &vm);
    if (cls == NULL) cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
}

JNIEXPORT void JNICALL FN(ReleaseJNIEnv)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL FN(getICCID)(JNIEnv *env, jobject thiz) {
}

/* 102x126 pixels, 24 bits, rows padded to 308 bytes, 54-byte header: 38862 bytes in all */
JNIEXPORT jint JNICALL FN(getXXX)(JNIEnv *env, jobject thiz, jbyteArray wlt, jbyteArray out) {
    int wlen = wlt == NULL ? 0 : (*env)->GetArrayLength(env, wlt);
    int olen = out == NULL ? 0 : (*env)->GetArrayLength(env, out);
    if (wlen == 0 || olen < 38862) return -1;
    unsigned char *w = malloc(wlen);
    (*env)->GetByteArrayRegion(env, wlt, 0, wlen, (jbyte *) w);
    unsigned char *b = calloc(38862, 1);
    int size = 38862, data = 38862 - 54;
    b[0] = 'B'; b[1] = 'M';
    b[2] = size & 0xFF; b[3] = (size >> 8) & 0xFF; b[4] = (size >> 16) & 0xFF;
    b[10] = 54; b[14] = 40;
    b[18] = 102; b[22] = 126;
    b[26] = 1; b[28] = 24;
    b[34] = data & 0xFF; b[35] = (data >> 8) & 0xFF; b[36] = (data >> 16) & 0xFF;
    for (int y = 0; y < 126; y++)
        for (int x = 0; x < 102 * 3; x++)
            b[54 + y * 308 + x] = w[(y * 102 * 3 + x) % wlen];
    (*env)->SetByteArrayRegion(env, out, 0, 38862, (jbyte *) b);
    free(b);
    free(w);
    return 1;
}
