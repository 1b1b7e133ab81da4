/*
 * Stand-in for the hev-socks5-tunnel JNI library (tun2socks), which is not served here.
 * mainFromStr reads the TUN descriptor and counts each read as a packet until quit() is called,
 * or until the descriptor fails (then it returns -1, as a tunnel that exits on its own). No
 * SOCKS traffic is made. The CoreProcessHandle natives answer that this stand-in has no process
 * descriptors, so nothing here ever signals the host process.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <unistd.h>

static volatile int quit_requested;
static volatile jlong counters[4]; /* tx packets, tx bytes, rx packets, rx bytes */

JNIEXPORT jint JNICALL
Java_com_ralrelix_deernet_1app_HevSocks5Tunnel_mainFromStr(JNIEnv *env, jobject self, jbyteArray config,
                                                          jint config_length, jint tun_fd) {
    char buffer[65536];
    int result = 0;
    (void) env; (void) self; (void) config; (void) config_length;
    counters[0] = counters[1] = counters[2] = counters[3] = 0;
    while (!quit_requested) {
        struct pollfd descriptor = { tun_fd, POLLIN, 0 };
        int ready = poll(&descriptor, 1, 20);
        if (ready < 0 && errno != EINTR) { result = -1; break; }
        if (ready <= 0) continue;
        if (descriptor.revents & (POLLNVAL | POLLERR)) { result = -1; break; }
        ssize_t n = read(tun_fd, buffer, sizeof buffer);
        if (n > 0) {
            counters[0] += 1;
            counters[1] += n;
        } else if (n == 0) {
            usleep(20000); /* a regular file at its end: wait for more */
        } else if (errno != EINTR && errno != EAGAIN) {
            result = -1;
            break;
        }
    }
    quit_requested = 0;
    return result;
}

JNIEXPORT void JNICALL
Java_com_ralrelix_deernet_1app_HevSocks5Tunnel_quit(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    quit_requested = 1;
}

JNIEXPORT void JNICALL
Java_com_ralrelix_deernet_1app_HevSocks5Tunnel_stats(JNIEnv *env, jobject self, jlongArray stats) {
    jlong values[4] = { counters[0], counters[1], counters[2], counters[3] };
    jsize length = (*env)->GetArrayLength(env, stats);
    (void) self;
    (*env)->SetLongArrayRegion(env, stats, 0, length < 4 ? length : 4, values);
}

JNIEXPORT jint JNICALL
Java_com_ralrelix_deernet_1app_CoreProcessHandle_nativeOpen(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return -1;
}

JNIEXPORT jboolean JNICALL
Java_com_ralrelix_deernet_1app_CoreProcessHandle_nativeHasExited(JNIEnv *env, jobject self, jint fd) {
    (void) env; (void) self; (void) fd;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_ralrelix_deernet_1app_CoreProcessHandle_nativeTerminate(JNIEnv *env, jobject self, jint fd) {
    (void) env; (void) self; (void) fd;
    return JNI_FALSE;
}
