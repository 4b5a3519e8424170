/*
 * JNI side of com.velledex.proxyserver.stats.ProcFileHelper (library mobo_prochelper_v1):
 * finds the uid that owns a local port in the kernel's socket tables (/proc/<pid>/net/tcp,
 * tcp6, udp, udp6).
 *
 * The callers pass character offsets into each table row, counted from the sixth character of
 * the row (just past the "%4d:" slot number): the port's four hex digits start at portColumn and
 * the right-aligned uid field starts at uidColumn. For example tcp uses 10 and 71, udp (whose
 * slot number is one character wider) 11 and 72, tcp6 34 and 119, udp6 35 and 120.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ROW_OFFSET 5

static int hex_value(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

/* Returns the uid of the row whose local port is port, or -1. */
static int find_in_table(const char *path, int port, int portColumn, int uidColumn)
{
    FILE *file = fopen(path, "r");
    char line[512];
    int uid = -1;
    int first = 1;

    if (file == NULL) {
        return -1;
    }
    while (fgets(line, sizeof(line), file) != NULL) {
        size_t length = strlen(line);
        int value = 0;
        int i;
        const char *p;

        if (first) {            /* the header row */
            first = 0;
            continue;
        }
        if (length < (size_t) (ROW_OFFSET + uidColumn + 1)
                || length < (size_t) (ROW_OFFSET + portColumn + 4)) {
            continue;
        }
        for (i = 0; i < 4; i++) {
            int digit = hex_value(line[ROW_OFFSET + portColumn + i]);
            if (digit < 0) {
                value = -1;
                break;
            }
            value = value * 16 + digit;
        }
        if (value != port) {
            continue;
        }
        p = line + ROW_OFFSET + uidColumn;
        while (*p == ' ') {
            p++;
        }
        if (*p >= '0' && *p <= '9') {
            uid = (int) strtol(p, NULL, 10);
            break;
        }
    }
    fclose(file);
    return uid;
}

JNIEXPORT jint JNICALL
Java_com_velledex_proxyserver_stats_ProcFileHelper_readFile(JNIEnv *env, jclass clazz,
        jstring filename, jint port, jint importantColumn, jint spaceCount)
{
    const char *path;
    int uid;

    (void) clazz;
    if (filename == NULL) {
        return -1;
    }
    path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (path == NULL) {
        return -1;
    }
    uid = find_in_table(path, port, importantColumn, spaceCount);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return uid;
}

JNIEXPORT jint JNICALL
Java_com_velledex_proxyserver_stats_ProcFileHelper_findUid(JNIEnv *env, jclass clazz, jint port)
{
    static const struct {
        const char *path;
        int portColumn;
        int uidColumn;
    } tables[] = {
        { "/proc/self/net/tcp", 10, 71 },
        { "/proc/self/net/tcp6", 34, 119 },
        { "/proc/self/net/udp", 11, 72 },
        { "/proc/self/net/udp6", 35, 120 },
    };
    size_t i;

    (void) env;
    (void) clazz;
    for (i = 0; i < sizeof(tables) / sizeof(tables[0]); i++) {
        int uid = find_in_table(tables[i].path, port, tables[i].portColumn, tables[i].uidColumn);
        if (uid != -1) {
            return uid;
        }
    }
    return -1;
}
