/* JNI library "system" for com.green.marmot.System: command lines, and descriptor passing to tun2socks. */
#include <errno.h>
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/un.h>
#include <sys/wait.h>

/* Runs the command line with /bin/sh -c, keeping none of the caller's descriptors past stderr;
 * returns its exit status, or -1 if no shell ran. */
JNIEXPORT jint JNICALL Java_com_green_marmot_System_exec(JNIEnv *env, jclass clazz, jstring cmd) {
    const char *c = (*env)->GetStringUTFChars(env, cmd, NULL);
    if (c == NULL) return -1;
    int status = -1;
    pid_t pid = fork();
    if (pid == 0) {
        closefrom(3);
        execl("/bin/sh", "sh", "-c", c, (char *) NULL);
        _exit(127);
    }
    if (pid > 0) {
        while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {
        }
    }
    (*env)->ReleaseStringUTFChars(env, cmd, c);
    if (pid < 0 || !WIFEXITED(status)) return -1;
    return WEXITSTATUS(status);
}

/* Sends fd with one byte over the unix socket at path and waits for a one-byte ack: 0 when done, else -1. */
JNIEXPORT jint JNICALL Java_com_green_marmot_System_sendfd(JNIEnv *env, jclass clazz, jint fd, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return -1;
    struct sockaddr_un addr;
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    if (strlen(p) >= sizeof(addr.sun_path)) {
        (*env)->ReleaseStringUTFChars(env, path, p);
        return -1;
    }
    strcpy(addr.sun_path, p);
    (*env)->ReleaseStringUTFChars(env, path, p);

    int sock = socket(AF_UNIX, SOCK_STREAM, 0);
    if (sock < 0) return -1;
    struct timeval tv = {3, 0};
    setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    setsockopt(sock, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
    if (connect(sock, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
        close(sock);
        return -1;
    }

    char byte = 0;
    struct iovec iov = {&byte, 1};
    union {
        struct cmsghdr align;
        char buf[CMSG_SPACE(sizeof(int))];
    } control;
    memset(&control, 0, sizeof(control));
    struct msghdr msg;
    memset(&msg, 0, sizeof(msg));
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = control.buf;
    msg.msg_controllen = sizeof(control.buf);
    struct cmsghdr *cmsg = CMSG_FIRSTHDR(&msg);
    cmsg->cmsg_level = SOL_SOCKET;
    cmsg->cmsg_type = SCM_RIGHTS;
    cmsg->cmsg_len = CMSG_LEN(sizeof(int));
    memcpy(CMSG_DATA(cmsg), &fd, sizeof(int));

    int ok = sendmsg(sock, &msg, MSG_NOSIGNAL) == 1 && recv(sock, &byte, 1, 0) == 1;
    close(sock);
    return ok ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_green_marmot_System_jniclose(JNIEnv *env, jclass clazz, jint fd) {
    close(fd);
}

/* The Android ABI of the machine this library was built for. */
JNIEXPORT jstring JNICALL Java_com_green_marmot_System_getABI(JNIEnv *env, jclass clazz) {
#if defined(__aarch64__)
    const char *abi = "arm64-v8a";
#elif defined(__arm__)
    const char *abi = "armeabi-v7a";
#elif defined(__x86_64__)
    const char *abi = "x86_64";
#elif defined(__i386__)
    const char *abi = "x86";
#else
    const char *abi = "unknown";
#endif
    return (*env)->NewStringUTF(env, abi);
}
