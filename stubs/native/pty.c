/*
 * Stand-in for the serial line to the built-in reader: opens a pseudo-terminal whose slave side
 * the SDK opens as its serial port; the reader emulator sits on the master side.
 */
#define _XOPEN_SOURCE 600
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <termios.h>

/* Sets fd's descriptor to a new pty master (raw) and returns the slave's path, or null. */
JNIEXPORT jstring JNICALL Java_stubs_SerialPortLink_openPty(JNIEnv *env, jclass clazz, jobject fd) {
    int master = posix_openpt(O_RDWR | O_NOCTTY);
    if (master < 0 || grantpt(master) != 0 || unlockpt(master) != 0) return NULL;
    struct termios cfg;
    if (tcgetattr(master, &cfg) == 0) {
        cfmakeraw(&cfg);
        tcsetattr(master, TCSANOW, &cfg);
    }
    jclass fdClass = (*env)->GetObjectClass(env, fd);
    (*env)->SetIntField(env, fd, (*env)->GetFieldID(env, fdClass, "fd", "I"), master);
    return (*env)->NewStringUTF(env, ptsname(master));
}
