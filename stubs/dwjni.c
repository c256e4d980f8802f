/*
 * Stand-in for the game's native engine libdwjni, a whole engine and renderer that is not rebuilt
 * here. It reports each call but mix through android.util.Log under the tag "dwjni", with its
 * arguments; mix fills the buffer with silence; back answers 1 (not consumed).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_brivarix_dwlite_DrainworksJNILib_##name

static void report(JNIEnv *env, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "dwjni"), (*env)->NewStringUTF(env, line));
}

/* String.valueOf(object), as UTF-8 in text */
static void text_of(JNIEnv *env, jobject object, char *text, size_t size)
{
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID value_of = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, string, value_of, object);
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(text, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

NATIVE(void, init)(JNIEnv *env, jclass c, jobject activity, jint depth, jint stencil, jstring path,
                   jstring save_path, jint screen_w, jint screen_h)
{
    char a[256], p[256], s[256];
    text_of(env, activity, a, sizeof a);
    text_of(env, path, p, sizeof p);
    text_of(env, save_path, s, sizeof s);
    report(env, "init %s %d %d %s %s %d %d", a, depth, stencil, p, s, screen_w, screen_h);
}

NATIVE(void, init2)(JNIEnv *env, jclass c) { report(env, "init2"); }

NATIVE(void, reinit)(JNIEnv *env, jclass c, jint screen_w, jint screen_h)
{
    report(env, "reinit %d %d", screen_w, screen_h);
}

NATIVE(void, step)(JNIEnv *env, jclass c) { report(env, "step"); }

NATIVE(void, tilt)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{
    report(env, "tilt %g %g %g", x, y, z);
}

NATIVE(void, bought)(JNIEnv *env, jclass c, jstring item_id)
{
    char item[256];
    text_of(env, item_id, item, sizeof item);
    report(env, "bought %s", item);
}

NATIVE(void, touch)(JNIEnv *env, jclass c, jint action, jint index, jfloat x, jfloat y)
{
    report(env, "touch %d %d %g %g", action, index, x, y);
}

NATIVE(void, mix)(JNIEnv *env, jclass c, jbyteArray buffer, jint length)
{
    jbyte *samples = (*env)->GetByteArrayElements(env, buffer, NULL);
    memset(samples, 0, length);
    (*env)->ReleaseByteArrayElements(env, buffer, samples, 0);
}

NATIVE(jint, back)(JNIEnv *env, jclass c)
{
    report(env, "back");
    return 1;
}
