/*
 * libupgradejni: NativeUpgrade.SendUpgradeFile(ipPort, filePath) sends a firmware file to the
 * board's upload port (8844, or the port after ':' in ipPort). The board is sent the file's size
 * as a decimal line, then the file, and answers "OK\n" once it has taken every byte.
 * Returns 0 when the board took it all, non-zero otherwise.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/stat.h>

#define UPGRADE_PORT 8844

static int send_all(int fd, const char *buf, size_t len)
{
    while (len > 0) {
        ssize_t n = send(fd, buf, len, 0);
        if (n <= 0)
            return -1;
        buf += n;
        len -= (size_t) n;
    }
    return 0;
}

static int send_upgrade_file(const char *ipPort, const char *path)
{
    char host[64];
    int port = UPGRADE_PORT;
    const char *colon = strchr(ipPort, ':');
    size_t hostLen = colon ? (size_t) (colon - ipPort) : strlen(ipPort);
    if (hostLen >= sizeof(host))
        return -1;
    memcpy(host, ipPort, hostLen);
    host[hostLen] = '\0';
    if (colon)
        port = atoi(colon + 1);

    FILE *file = fopen(path, "rb");
    if (file == NULL)
        return -2;
    struct stat st;
    if (fstat(fileno(file), &st) != 0) {
        fclose(file);
        return -2;
    }

    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0 || inet_pton(AF_INET, host, &addr.sin_addr) != 1
            || connect(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
        if (fd >= 0)
            close(fd);
        fclose(file);
        return -3;
    }

    int ret = 0;
    char buf[4096];
    int headLen = snprintf(buf, sizeof(buf), "%lld\n", (long long) st.st_size);
    if (send_all(fd, buf, (size_t) headLen) != 0)
        ret = -4;
    size_t n;
    while (ret == 0 && (n = fread(buf, 1, sizeof(buf), file)) > 0) {
        if (send_all(fd, buf, n) != 0)
            ret = -4;
    }
    fclose(file);

    if (ret == 0) {
        char answer[8] = {0};
        ssize_t got = recv(fd, answer, 3, MSG_WAITALL);
        if (got < 3 || strncmp(answer, "OK\n", 3) != 0)
            ret = -5;
    }
    close(fd);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_fenverio_endoscope_utils_NativeUpgrade_SendUpgradeFile(JNIEnv *env, jobject thiz,
                                                                jstring ipPort, jstring filePath)
{
    if (ipPort == NULL || filePath == NULL)
        return -1;
    const char *ip = (*env)->GetStringUTFChars(env, ipPort, NULL);
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    int ret = send_upgrade_file(ip, path);
    (*env)->ReleaseStringUTFChars(env, ipPort, ip);
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    return ret;
}
