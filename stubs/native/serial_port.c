/*
 * Stand-in for the native library serial_port (android_serialport_api.SerialPort): opens the
 * device read/write, sets it raw at the given speed with termios and hands back a FileDescriptor.
 */
#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baud) {
    switch (baud) {
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        default: return B0;
    }
}

JNIEXPORT jobject JNICALL Java_android_1serialport_1api_SerialPort_open(JNIEnv *env, jclass clazz, jstring path,
                                                                      jint baudrate, jint flags) {
    speed_t speed = to_speed(baudrate);
    if (speed == B0) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(p, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (fd < 0) return NULL;
    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) { close(fd); return NULL; }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) { close(fd); return NULL; }
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    jmethodID init = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
    jfieldID field = (*env)->GetFieldID(env, fdClass, "fd", "I");
    jobject result = (*env)->NewObject(env, fdClass, init);
    (*env)->SetIntField(env, result, field, fd);
    return result;
}

JNIEXPORT void JNICALL Java_android_1serialport_1api_SerialPort_close(JNIEnv *env, jobject thiz) {
    jclass spClass = (*env)->GetObjectClass(env, thiz);
    jfieldID fdField = (*env)->GetFieldID(env, spClass, "mFd", "Ljava/io/FileDescriptor;");
    jobject fdObj = (*env)->GetObjectField(env, thiz, fdField);
    if (fdObj == NULL) return;
    jclass fdClass = (*env)->GetObjectClass(env, fdObj);
    jint fd = (*env)->GetIntField(env, fdObj, (*env)->GetFieldID(env, fdClass, "fd", "I"));
    close(fd);
}
