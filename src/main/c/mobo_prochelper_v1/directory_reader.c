/*
 * The directory listing of com.velledex.cacheengine.AndroidDirectoryReader, part of
 * libmobo_prochelper_v1 (its /proc readers are in the other sources of this folder).
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libmobo_prochelper_v1.so *.c
 */
#include <jni.h>
#include <dirent.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

/* The directory stream as a handle, or -1 when the directory can't be opened. */
JNIEXPORT jlong JNICALL
Java_com_velledex_cacheengine_AndroidDirectoryReader_openDirectory(JNIEnv *env, jclass clazz, jstring path)
{
    const char *cpath;
    DIR *dir;

    (void) clazz;
    if (path == NULL) {
        return -1;
    }
    cpath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cpath == NULL) {
        return -1;
    }
    dir = opendir(cpath);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    return dir == NULL ? -1 : (jlong) (intptr_t) dir;
}

/*
 * The next entry's name (without "." and ".."), or null at the end. timestamp[0] gets its
 * modification time in seconds; when maxAge (seconds) is positive and the entry was read within
 * the last maxAge seconds after its last change, its access time is given instead.
 */
JNIEXPORT jstring JNICALL
Java_com_velledex_cacheengine_AndroidDirectoryReader_readDirectory(JNIEnv *env, jclass clazz, jlong handle,
        jstring basePath, jlong maxAge, jlongArray timestamp)
{
    DIR *dir = (DIR *) (intptr_t) handle;
    struct dirent *entry;
    const char *base;
    char full[PATH_MAX];
    struct stat st;
    jlong stamp = 0;

    (void) clazz;
    if (handle == -1 || dir == NULL) {
        return NULL;
    }
    do {
        entry = readdir(dir);
    } while (entry != NULL && (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0));
    if (entry == NULL) {
        return NULL;
    }
    if (basePath != NULL) {
        base = (*env)->GetStringUTFChars(env, basePath, NULL);
        if (base != NULL) {
            snprintf(full, sizeof(full), "%s/%s", base, entry->d_name);
            (*env)->ReleaseStringUTFChars(env, basePath, base);
            if (stat(full, &st) == 0) {
                stamp = (jlong) st.st_mtime;
                if (maxAge > 0 && st.st_atime > st.st_mtime
                        && (jlong) (time(NULL) - st.st_atime) <= maxAge) {
                    stamp = (jlong) st.st_atime;
                }
            }
        }
    }
    if (timestamp != NULL && (*env)->GetArrayLength(env, timestamp) > 0) {
        (*env)->SetLongArrayRegion(env, timestamp, 0, 1, &stamp);
    }
    return (*env)->NewStringUTF(env, entry->d_name);
}

JNIEXPORT void JNICALL
Java_com_velledex_cacheengine_AndroidDirectoryReader_closeDirectory(JNIEnv *env, jclass clazz, jlong handle)
{
    (void) env;
    (void) clazz;
    if (handle != -1 && handle != 0) {
        closedir((DIR *) (intptr_t) handle);
    }
}
