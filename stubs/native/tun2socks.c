/* Stands in for tun2socks: takes the TUN descriptor on its --sock-path socket and holds it until ended. */
#include <dirent.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>

static const char *sock_path;

static void on_term(int sig) {
    (void) sig;
    if (sock_path != NULL) unlink(sock_path);
    _exit(0);
}

/* Closes what the starting process left open, so no pipe or socket of it is held here. */
static void close_inherited(void) {
    DIR *dir = opendir("/proc/self/fd");
    if (dir == NULL) return;
    int keep = dirfd(dir);
    struct dirent *e;
    while ((e = readdir(dir)) != NULL) {
        int fd = atoi(e->d_name);
        if (fd > 2 && fd != keep) close(fd);
    }
    closedir(dir);
}

/* Receives one descriptor (SCM_RIGHTS) from the connection; -1 if none came. */
static int recv_fd(int conn) {
    char byte;
    struct iovec iov = {&byte, 1};
    union {
        struct cmsghdr align;
        char buf[CMSG_SPACE(sizeof(int))];
    } control;
    struct msghdr msg;
    memset(&msg, 0, sizeof(msg));
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = control.buf;
    msg.msg_controllen = sizeof(control.buf);
    if (recvmsg(conn, &msg, 0) <= 0) return -1;
    struct cmsghdr *cmsg = CMSG_FIRSTHDR(&msg);
    if (cmsg == NULL || cmsg->cmsg_level != SOL_SOCKET || cmsg->cmsg_type != SCM_RIGHTS) return -1;
    int fd;
    memcpy(&fd, CMSG_DATA(cmsg), sizeof(int));
    return fd;
}

int main(int argc, char **argv) {
    for (int i = 1; i + 1 < argc; i++) {
        if (strcmp(argv[i], "--sock-path") == 0) sock_path = argv[++i];
    }
    if (sock_path == NULL) {
        fprintf(stderr, "tun2socks: --sock-path is required\n");
        return 1;
    }
    close_inherited();
    struct sockaddr_un addr;
    memset(&addr, 0, sizeof(addr));
    addr.sun_family = AF_UNIX;
    if (strlen(sock_path) >= sizeof(addr.sun_path)) {
        fprintf(stderr, "tun2socks: socket path too long\n");
        return 1;
    }
    strcpy(addr.sun_path, sock_path);

    signal(SIGTERM, on_term);
    signal(SIGINT, on_term);
    signal(SIGPIPE, SIG_IGN);
    unlink(sock_path);
    int server = socket(AF_UNIX, SOCK_STREAM, 0);
    if (server < 0 || bind(server, (struct sockaddr *) &addr, sizeof(addr)) < 0 || listen(server, 1) < 0) {
        perror("tun2socks");
        return 1;
    }
    /* Runs in the background from here: stdio goes to /dev/null like a daemon's. */
    int null = open("/dev/null", O_RDWR);
    if (null >= 0) {
        dup2(null, 0);
        dup2(null, 1);
        dup2(null, 2);
        if (null > 2) close(null);
    }

    int tun = -1;
    while (tun < 0) {
        int conn = accept(server, NULL, NULL);
        if (conn < 0) continue;
        tun = recv_fd(conn);
        if (tun >= 0) {
            char ack = 1;
            send(conn, &ack, 1, 0);
        }
        close(conn);
    }
    close(server);
    for (;;) pause();
}
