/*
 * Stand-in for a Cocos2d-x game's native library (libcocos2dcpp.so), which Cocos2dxActivity loads:
 * only the function of the game's glue that the SDK calls, Cocos2DRecorder.onStateChange. The
 * game's listener number id gets each state; here it tells stub.game.Game, as
 * "listener <id>:<state>".
 */
#include <stdio.h>

#include <jni.h>

JNIEXPORT void JNICALL Java_cn_milalia_recorder_impl_Cocos2DRecorder_onStateChange(JNIEnv *env,
		jobject thiz, jint id, jint state)
{
	char receiver[32], message[16];
	jclass game;
	jmethodID receive;
	jstring r, m;

	game = (*env)->FindClass(env, "stub/game/Game");
	if (!game) {
		return;
	}
	receive = (*env)->GetStaticMethodID(env, game, "receive", "(Ljava/lang/String;Ljava/lang/String;)V");
	if (!receive) {
		return;
	}
	snprintf(receiver, sizeof(receiver), "listener %d", (int)id);
	snprintf(message, sizeof(message), "%d", (int)state);
	r = (*env)->NewStringUTF(env, receiver);
	m = (*env)->NewStringUTF(env, message);
	(*env)->CallStaticVoidMethod(env, game, receive, r, m);
	(*env)->DeleteLocalRef(env, r);
	(*env)->DeleteLocalRef(env, m);
	(*env)->DeleteLocalRef(env, game);
}
