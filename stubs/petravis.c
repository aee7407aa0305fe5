/*
 * Stand-in for libpetravis, the game's native simulation engine, which is not here.
 * It runs no world: it keeps the surface size, turns each finger that comes down into the
 * `put` sound (SoundPool sample id 1) or, in the top-left corner (the stand-in's buy button),
 * into the buy intent, and hands those out through pollSound and pollBuyIntent.
 */
#include <jni.h>

#define FINGERS 4
#define QUEUE_SIZE 256
#define SOUND_PUT 1

static int running, width, height, buyIntent;
static int fingerX[FINGERS] = { -1, -1, -1, -1 };
static int queue[QUEUE_SIZE], queueHead, queueCount;

JNIEXPORT void JNICALL Java_com_norsanor_petravislite_SteinkraftLib_init(JNIEnv *env, jclass cls,
		jint w, jint h, jstring externalStorage, jint lang) {
	width = w;
	height = h;
	running = 1;
}

JNIEXPORT void JNICALL Java_com_norsanor_petravislite_SteinkraftLib_shutdown(JNIEnv *env, jclass cls) {
	running = width = height = buyIntent = queueHead = queueCount = 0;
	for (int i = 0; i < FINGERS; i++)
		fingerX[i] = -1;
}

JNIEXPORT void JNICALL Java_com_norsanor_petravislite_SteinkraftLib_step(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_norsanor_petravislite_SteinkraftLib_touch(JNIEnv *env, jclass cls,
		jint x1, jint y1, jint x2, jint y2, jint x3, jint y3, jint x4, jint y4) {
	int x[FINGERS] = { x1, x2, x3, x4 }, y[FINGERS] = { y1, y2, y3, y4 };
	if (!running)
		return;
	for (int i = 0; i < FINGERS; i++) {
		// A slot going from -1 to a position is a finger coming down.
		if (fingerX[i] == -1 && x[i] != -1) {
			if (x[i] < width / 8 && y[i] < height / 8)
				buyIntent = 1;
			else if (queueCount < QUEUE_SIZE)
				queue[(queueHead + queueCount++) % QUEUE_SIZE] = SOUND_PUT;
		}
		fingerX[i] = x[i];
	}
}

JNIEXPORT jint JNICALL Java_com_norsanor_petravislite_SteinkraftLib_pollSound(JNIEnv *env, jclass cls) {
	int sound;
	if (queueCount == 0)
		return -1;
	sound = queue[queueHead];
	queueHead = (queueHead + 1) % QUEUE_SIZE;
	queueCount--;
	return sound;
}

JNIEXPORT jint JNICALL Java_com_norsanor_petravislite_SteinkraftLib_pollBuyIntent(JNIEnv *env, jclass cls) {
	int set = buyIntent;
	buyIntent = 0;
	return set;
}
