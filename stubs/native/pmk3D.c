/*
 * Stand-in for libpmk3D, the native game engine and renderer: every native method of CTC,
 * CTCRenderer, CTCGLSurfaceView and IAPManager. It keeps what it is told (the package and
 * full-game product from setParams, purchases from PurchaseResponse, which nativeIsFullVersion
 * reports), draws nothing (nativeRender returns true) and logs each call but frames through
 * android.util.Log.i with the tag "pmk3D", as "name(arg1, arg2, ...)".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define STR_MAX 1024
#define DEFAULT_PACKAGE "com.vellafen.pacmankart"
#define MAX_PRODUCTS 16

/* Catalogue: index 0 the full game, index 1 the monthly (MRC) subscription. */
static char packageName[STR_MAX] = DEFAULT_PACKAGE;
static char catalogue[2][STR_MAX] = { DEFAULT_PACKAGE ".buyfullgame", DEFAULT_PACKAGE ".monthly" };

/* Purchase state per product id, as PurchaseResponse reported it. */
static struct {
	char id[STR_MAX];
	int purchased;
} products[MAX_PRODUCTS];
static int productCount;

static void say(JNIEnv *env, const char *fmt, ...)
{
	char msg[4 * STR_MAX];
	va_list ap;
	jclass log;
	jmethodID i;
	jstring tag, text;

	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL)
		return;
	i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	tag = (*env)->NewStringUTF(env, "pmk3D");
	text = (*env)->NewStringUTF(env, msg);
	(*env)->CallStaticIntMethod(env, log, i, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf (STR_MAX bytes), or "null". */
static char *str(JNIEnv *env, jstring s, char *buf)
{
	const char *chars;

	if (s == NULL) {
		strcpy(buf, "null");
		return buf;
	}
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, STR_MAX, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

/* Writes a String[] into buf (size bytes) as "[a, b]", or "null". */
static char *list(JNIEnv *env, jobjectArray a, char *buf, size_t size)
{
	char item[STR_MAX];
	size_t len;
	jsize n, k;
	jobject s;

	if (a == NULL) {
		strcpy(buf, "null");
		return buf;
	}
	n = (*env)->GetArrayLength(env, a);
	len = snprintf(buf, size, "[");
	for (k = 0; k < n && len < size; k++) {
		s = (*env)->GetObjectArrayElement(env, a, k);
		len += snprintf(buf + len, size - len, "%s%s", k ? ", " : "", str(env, s, item));
		(*env)->DeleteLocalRef(env, s);
	}
	if (len < size)
		snprintf(buf + len, size - len, "]");
	return buf;
}

static int isPurchased(const char *id)
{
	int k;

	for (k = 0; k < productCount; k++)
		if (strcmp(products[k].id, id) == 0)
			return products[k].purchased;
	return 0;
}

static void setPurchased(const char *id, int purchased)
{
	int k;

	for (k = 0; k < productCount && strcmp(products[k].id, id) != 0; k++)
		;
	if (k == productCount) {
		if (productCount == MAX_PRODUCTS)
			return;
		strcpy(products[productCount++].id, id);
	}
	products[k].purchased = purchased;
}

/* com.syravan.pmk3D.CTC */

JNIEXPORT jboolean JNICALL Java_com_syravan_pmk3D_CTC_nativeIsFullVersion(JNIEnv *env, jobject self)
{
	say(env, "nativeIsFullVersion()");
	return isPurchased(catalogue[0]) || isPurchased(catalogue[1]) ? JNI_TRUE : JNI_FALSE;
}

/* com.syravan.pmk3D.CTCRenderer */

JNIEXPORT void JNICALL Java_com_syravan_pmk3D_CTCRenderer_setParams(JNIEnv *env, jclass cls, jstring package, jstring buyFullGameProductId, jint adEnabledMode)
{
	str(env, package, packageName);
	str(env, buyFullGameProductId, catalogue[0]);
	snprintf(catalogue[1], STR_MAX, "%.*s.monthly", STR_MAX - 9, packageName);
	say(env, "setParams(%s, %s, %d)", packageName, catalogue[0], adEnabledMode);
}

JNIEXPORT void JNICALL Java_com_syravan_pmk3D_CTCRenderer_nativeDone(JNIEnv *env, jobject self)
{
	say(env, "nativeDone()");
}

JNIEXPORT void JNICALL Java_com_syravan_pmk3D_CTCRenderer_nativeInit(JNIEnv *env, jobject self, jstring apkFilePath, jstring filesPath, jstring deviceModel, jstring deviceManufacturer, jint deviceModelId)
{
	char a[STR_MAX], b[STR_MAX], c[STR_MAX], d[STR_MAX];

	say(env, "nativeInit(%s, %s, %s, %s, %d)", str(env, apkFilePath, a), str(env, filesPath, b), str(env, deviceModel, c), str(env, deviceManufacturer, d), deviceModelId);
}

JNIEXPORT void JNICALL Java_com_syravan_pmk3D_CTCRenderer_nativeResize(JNIEnv *env, jobject self, jint w, jint h)
{
	say(env, "nativeResize(%d, %d)", w, h);
}

JNIEXPORT jboolean JNICALL Java_com_syravan_pmk3D_CTCRenderer_nativeRender(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_syravan_pmk3D_CTCRenderer_nativePause(JNIEnv *env, jobject self)
{
	say(env, "nativePause()");
}

JNIEXPORT void JNICALL Java_com_syravan_pmk3D_CTCRenderer_nativeResume(JNIEnv *env, jobject self)
{
	say(env, "nativeResume()");
}

JNIEXPORT void JNICALL Java_com_syravan_pmk3D_CTCRenderer_nativeKeyPressed(JNIEnv *env, jobject self, jint k)
{
	say(env, "nativeKeyPressed(%d)", k);
}

JNIEXPORT void JNICALL Java_com_syravan_pmk3D_CTCRenderer_nativeKeyReleased(JNIEnv *env, jobject self, jint k)
{
	say(env, "nativeKeyReleased(%d)", k);
}

JNIEXPORT void JNICALL Java_com_syravan_pmk3D_CTCRenderer_nativeSendMessage(JNIEnv *env, jobject self, jint msg)
{
	say(env, "nativeSendMessage(%d)", msg);
}

JNIEXPORT void JNICALL Java_com_syravan_pmk3D_CTCRenderer_nativeBack(JNIEnv *env, jobject self)
{
	say(env, "nativeBack()");
}

/* com.syravan.pmk3D.CTCGLSurfaceView */

JNIEXPORT void JNICALL Java_com_syravan_pmk3D_CTCGLSurfaceView_nativeAccelerometerEvent(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z, jint turn)
{
	say(env, "nativeAccelerometerEvent(%.2f, %.2f, %.2f, %d)", x, y, z, turn);
}

JNIEXPORT void JNICALL Java_com_syravan_pmk3D_CTCGLSurfaceView_nativeTouchEvent(JNIEnv *env, jclass cls, jint id, jint type, jint x, jint y)
{
	say(env, "nativeTouchEvent(%d, %d, %d, %d)", id, type, x, y);
}

/* com.zenlelor.iap.IAPManager */

JNIEXPORT void JNICALL Java_com_zenlelor_iap_IAPManager_PurchaseResponse(JNIEnv *env, jclass cls, jstring id, jint response)
{
	char s[STR_MAX];

	say(env, "PurchaseResponse(%s, %d)", str(env, id, s), response);
	if (response == 2 || response == 3)
		setPurchased(s, response == 2);
}

JNIEXPORT jobjectArray JNICALL Java_com_zenlelor_iap_IAPManager_getIAPList(JNIEnv *env, jclass cls)
{
	jclass string;
	jobjectArray ids;
	jstring s;
	int k;

	string = (*env)->FindClass(env, "java/lang/String");
	ids = (*env)->NewObjectArray(env, 2, string, NULL);
	for (k = 0; k < 2; k++) {
		s = (*env)->NewStringUTF(env, catalogue[k]);
		(*env)->SetObjectArrayElement(env, ids, k, s);
		(*env)->DeleteLocalRef(env, s);
	}
	(*env)->DeleteLocalRef(env, string);
	say(env, "getIAPList()");
	return ids;
}

JNIEXPORT jint JNICALL Java_com_zenlelor_iap_IAPManager_getFullGameIAPIndex(JNIEnv *env, jclass cls)
{
	say(env, "getFullGameIAPIndex()");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenlelor_iap_IAPManager_getMRCIAPIndex(JNIEnv *env, jclass cls)
{
	say(env, "getMRCIAPIndex()");
	return 1;
}

JNIEXPORT void JNICALL Java_com_zenlelor_iap_IAPManager_setPurchaseFailedText(JNIEnv *env, jclass cls, jstring text)
{
	char s[STR_MAX];

	say(env, "setPurchaseFailedText(%s)", str(env, text, s));
}

JNIEXPORT void JNICALL Java_com_zenlelor_iap_IAPManager_callIAPWithNetworkError(JNIEnv *env, jclass cls)
{
	say(env, "callIAPWithNetworkError()");
}

JNIEXPORT jstring JNICALL Java_com_zenlelor_iap_IAPManager_getTMobileGameId(JNIEnv *env, jclass cls)
{
	jstring id = (*env)->NewStringUTF(env, "pmk3d");

	say(env, "getTMobileGameId()");
	return id;
}

JNIEXPORT void JNICALL Java_com_zenlelor_iap_IAPManager_setIAPPricesAndApplicationDesc(JNIEnv *env, jclass cls, jobjectArray prices, jstring title)
{
	char p[2 * STR_MAX], t[STR_MAX];

	say(env, "setIAPPricesAndApplicationDesc(%s, %s)", list(env, prices, p, sizeof p), str(env, title, t));
}
