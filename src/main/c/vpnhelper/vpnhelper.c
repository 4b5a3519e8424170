/*
 * libvpnhelper: the native methods of com.velledex.cacheengine.vpn.VPNHelper.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libvpnhelper.so vpnhelper.c
 */
#include <jni.h>
#include <poll.h>
#include <stdint.h>

/*
 * 1 when the file descriptor has data to read now, 0 when not, -1 on error (bad descriptor).
 */
JNIEXPORT jint JNICALL
Java_com_velledex_cacheengine_vpn_VPNHelper_isReadable(JNIEnv *env, jclass clazz, jint fd)
{
    struct pollfd p;
    int r;

    (void) env;
    (void) clazz;
    p.fd = fd;
    p.events = POLLIN;
    p.revents = 0;
    r = poll(&p, 1, 0);
    if (r < 0 || (p.revents & POLLNVAL)) {
        return -1;
    }
    return (r > 0 && (p.revents & (POLLIN | POLLHUP | POLLERR))) ? 1 : 0;
}

/*
 * Adds len bytes from offset as big-endian 16-bit words to the ones' complement sum, folding the
 * carry back in after each word; an odd last byte counts as the high byte of a word. For a
 * direct buffer offset is from its start, for a heap buffer from the start of its array (as
 * packet.OnesComplementChecksum reads them).
 */
JNIEXPORT jlong JNICALL
Java_com_velledex_cacheengine_vpn_VPNHelper_onesSum(JNIEnv *env, jclass clazz, jlong initial,
        jobject buf, jint offset, jint len)
{
    uint64_t sum = (uint64_t) initial;
    const uint8_t *bytes;
    jbyteArray array = NULL;
    jbyte *elements = NULL;
    jint i;

    (void) clazz;
    if (buf == NULL || offset < 0 || len <= 0) {
        return initial;
    }
    bytes = (const uint8_t *) (*env)->GetDirectBufferAddress(env, buf);
    if (bytes == NULL) {
        jclass bufferClass = (*env)->GetObjectClass(env, buf);
        jmethodID arrayMethod = (*env)->GetMethodID(env, bufferClass, "array", "()[B");
        if (arrayMethod == NULL) {
            return initial;
        }
        array = (jbyteArray) (*env)->CallObjectMethod(env, buf, arrayMethod);
        if ((*env)->ExceptionCheck(env) || array == NULL) {
            return initial;
        }
        if (offset + len > (*env)->GetArrayLength(env, array)) {
            return initial;
        }
        elements = (*env)->GetByteArrayElements(env, array, NULL);
        bytes = (const uint8_t *) elements;
    } else if ((jlong) offset + len > (*env)->GetDirectBufferCapacity(env, buf)) {
        return initial;
    }

    for (i = offset; len > 1; i += 2, len -= 2) {
        sum += ((uint64_t) bytes[i] << 8) | bytes[i + 1];
        if (sum & ~(uint64_t) 0xffff) {
            sum = (sum & 0xffff) + 1;
        }
    }
    if (len > 0) {
        sum += (uint64_t) bytes[i] << 8;
        if (sum & ~(uint64_t) 0xffff) {
            sum = (sum & 0xffff) + 1;
        }
    }
    if (elements != NULL) {
        (*env)->ReleaseByteArrayElements(env, array, elements, JNI_ABORT);
    }
    return (jlong) sum;
}
