#include <jni.h>
#include <stdint.h>

JNIEXPORT jlong JNICALL
Java_com_galnenia_jni_JNINativeInterface_getDirectBufferAddress(JNIEnv *env, jclass clazz, jobject buffer)
{
    return (jlong)(intptr_t)(*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT jlong JNICALL
Java_com_galnenia_jni_JNINativeInterface_getDirectBufferCapacity(JNIEnv *env, jclass clazz, jobject buffer)
{
    return (*env)->GetDirectBufferCapacity(env, buffer);
}
