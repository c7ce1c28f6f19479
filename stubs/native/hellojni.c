/*
 * Stand-in for libhellojni, the Xperia Play touchpad helper behind
 * com.example.hellojni.HelloJni: stringFromJNI logs "stringFromJNI(<instance>, <true|false>)"
 * through android.util.Log.i with the tag "hellojni" and reports the touchpad mode it was given.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_com_example_hellojni_HelloJni_stringFromJNI(JNIEnv *env, jclass cls, jint instance, jobject decorViewParent, jboolean processAsPointer)
{
	const char *mode = processAsPointer ? "true" : "false";
	char msg[64];
	jclass log;
	jmethodID i;
	jstring tag, text, result;

	snprintf(msg, sizeof msg, "touchpad as pointer: %s", mode);
	result = (*env)->NewStringUTF(env, msg);
	snprintf(msg, sizeof msg, "stringFromJNI(%d, %s)", instance, mode);
	log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL)
		return result;
	i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	tag = (*env)->NewStringUTF(env, "hellojni");
	text = (*env)->NewStringUTF(env, msg);
	(*env)->CallStaticIntMethod(env, log, i, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
	return result;
}
