/*
 * Stand-in for the arbitrage gateway's JNI library (not the real one): ObteNo.ObteNoJNI loads
 * "ObteNo.dll" from the working directory with System.load. This bridge, built into that file,
 * forwards each native method of ObteNoJNI to the static method of the same name and signature of
 * stubs.obteno.ObteNoGateway, which does the work in Java. Build (Linux; the name stays .dll
 * because ObteNoJNI loads that name on every system):
 *   gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o <working dir>/ObteNo.dll stubs/src/main/native/ObteNo.c
 */
#include <jni.h>

#define CB "LObteNo/ObteNoCallbackInterface;"
#define S "Ljava/lang/String;"
#define ORDER_SIG "(" S S "I" S ")I"

static jmethodID gateway(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
	*cls = (*env)->FindClass(env, "stubs/obteno/ObteNoGateway");
	return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define CALL(type, Kind, fail, name, sig, ...) \
	jclass c; jmethodID m = gateway(env, &c, name, sig); \
	return m ? (*env)->CallStatic##Kind##Method(env, c, m, ##__VA_ARGS__) : (type) fail;

JNIEXPORT jboolean JNICALL Java_ObteNo_ObteNoJNI_CreateApi(JNIEnv *env, jclass k, jstring path) {
	CALL(jboolean, Boolean, JNI_FALSE, "CreateApi", "(" S ")Z", path)
}

JNIEXPORT void JNICALL Java_ObteNo_ObteNoJNI_ReleaseApi(JNIEnv *env, jclass k) {
	jclass c; jmethodID m = gateway(env, &c, "ReleaseApi", "()V");
	if (m) (*env)->CallStaticVoidMethod(env, c, m);
}

JNIEXPORT void JNICALL Java_ObteNo_ObteNoJNI_RegisterSpi(JNIEnv *env, jclass k, jobject cb) {
	jclass c; jmethodID m = gateway(env, &c, "RegisterSpi", "(" CB ")V");
	if (m) (*env)->CallStaticVoidMethod(env, c, m, cb);
}

JNIEXPORT jint JNICALL Java_ObteNo_ObteNoJNI_GetLastErrorCode(JNIEnv *env, jclass k) {
	CALL(jint, Int, -1, "GetLastErrorCode", "()I")
}

JNIEXPORT jstring JNICALL Java_ObteNo_ObteNoJNI_GetLastErrorMessage(JNIEnv *env, jclass k) {
	CALL(jstring, Object, NULL, "GetLastErrorMessage", "()" S)
}

JNIEXPORT jint JNICALL Java_ObteNo_ObteNoJNI_Init(JNIEnv *env, jclass k, jint timeout) {
	CALL(jint, Int, -1, "Init", "(I)I", timeout)
}

JNIEXPORT jlong JNICALL Java_ObteNo_ObteNoJNI_Login(JNIEnv *env, jclass k, jint system, jstring account,
		jint type, jstring password) {
	CALL(jlong, Long, -1, "Login", "(I" S "I" S ")J", system, account, type, password)
}

JNIEXPORT jint JNICALL Java_ObteNo_ObteNoJNI_Logout(JNIEnv *env, jclass k, jlong session) {
	CALL(jint, Int, -1, "Logout", "(J)I", session)
}

#define ORDER(name) \
	JNIEXPORT jint JNICALL Java_ObteNo_ObteNoJNI_##name(JNIEnv *env, jclass k, jstring engine, jstring id, \
			jint req, jstring info) { \
		CALL(jint, Int, -1, #name, ORDER_SIG, engine, id, req, info) \
	}

ORDER(InsertAlgoOrder)
ORDER(CancelAlgoOrder)
ORDER(ModifyAlgoOrder)
ORDER(PauseAlgoOrder)
ORDER(QueryAlgoOrder)
ORDER(QueryEntrust)
ORDER(QueryRealdone)
