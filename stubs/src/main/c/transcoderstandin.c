/*
 * Stand-in for the native transcoding library that com.lanteza.wms.transcoder.model.TranscoderSessionNative
 * binds to (its "native" methods). The real library is a host that is not rebuilt here. This stand-in
 * transcodes nothing: it hands out instance handles, answers the licence challenge with a random number and
 * refuses every licence response, so no instance is ever licensed; every other call is refused with
 * RESULT_REFUSED (DECODERESULT_ERROR) and leaves its outputs alone. Each refusal is queued as a warning that
 * getLogStatements hands back as TranscoderLogStatement objects.
 *
 * TranscoderSessionNative's static initializer calls nativeInitialize(), so the class cannot load unless a
 * library defining these symbols has been loaded into its class loader first (System.load of this library).
 *
 * Build: gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *            -o libtranscoderstandin.so transcoderstandin.c
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <time.h>

#define RESULT_OK 0
#define RESULT_REFUSED 0x40
#define MAX_LOGS 32

typedef struct
{
	int licensed;
	int logCount;
	char logs[MAX_LOGS][128];
} standin_instance;

static void queue_log(jlong inst, const char *statement)
{
	standin_instance *instance = (standin_instance *)(intptr_t)inst;
	if (instance == NULL || instance->logCount >= MAX_LOGS)
		return;
	snprintf(instance->logs[instance->logCount++], sizeof(instance->logs[0]), "%s", statement);
}

static jlong refuse(jlong inst, const char *call)
{
	char statement[128];
	standin_instance *instance = (standin_instance *)(intptr_t)inst;
	if (instance != NULL && !instance->licensed)
	{
		snprintf(statement, sizeof(statement), "transcoder stand-in: %s refused: not licensed", call);
		queue_log(inst, statement);
	}
	return RESULT_REFUSED;
}

#define REFUSED(suffix, ...) \
	JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_##suffix(JNIEnv *env, jobject self, __VA_ARGS__) \
	{ return refuse(inst, #suffix); }

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_nativeInitialize(JNIEnv *env, jobject self)
{
	srand((unsigned int)time(NULL));
	return RESULT_OK;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_createInstance(JNIEnv *env, jobject self)
{
	standin_instance *instance = (standin_instance *)calloc(1, sizeof(standin_instance));
	return (jlong)(intptr_t)instance;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_destroyInstance(JNIEnv *env, jobject self, jlong inst)
{
	free((void *)(intptr_t)inst);
	return RESULT_OK;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_getLicenseChallenge(JNIEnv *env, jobject self, jlong inst, jobject lenChallenge)
{
	jclass cls;
	jfieldID valueField;
	jlong challenge = ((jlong)rand() << 32) ^ (jlong)rand();
	if (lenChallenge == NULL)
		return RESULT_REFUSED;
	cls = (*env)->GetObjectClass(env, lenChallenge);
	valueField = (*env)->GetFieldID(env, cls, "value", "J");
	if (valueField == NULL)
		return RESULT_REFUSED;
	(*env)->SetLongField(env, lenChallenge, valueField, challenge);
	return RESULT_OK;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_setLicenseResponse(JNIEnv *env, jobject self, jlong inst, jlong len)
{
	/* no response is ever accepted */
	queue_log(inst, "transcoder stand-in: licence response refused");
	return RESULT_REFUSED;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_setNativeLibPath(JNIEnv *env, jobject self, jlong inst, jstring libPath)
{
	return RESULT_OK;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_initInstance(JNIEnv *env, jobject self, jlong inst)
{
	return refuse(inst, "initInstance");
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_getLogStatements(JNIEnv *env, jobject self, jlong inst, jobject logList)
{
	standin_instance *instance = (standin_instance *)(intptr_t)inst;
	jclass statementClass;
	jmethodID constructor;
	jmethodID addMethod;
	int i;
	if (instance == NULL || logList == NULL || instance->logCount == 0)
		return RESULT_OK;
	statementClass = (*env)->FindClass(env, "com/lanteza/wms/transcoder/model/TranscoderLogStatement");
	if (statementClass == NULL)
		return RESULT_REFUSED;
	constructor = (*env)->GetMethodID(env, statementClass, "<init>", "()V");
	addMethod = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, logList), "add", "(Ljava/lang/Object;)Z");
	if (constructor == NULL || addMethod == NULL)
		return RESULT_REFUSED;
	for (i = 0; i < instance->logCount; i++)
	{
		jobject statement = (*env)->NewObject(env, statementClass, constructor);
		if (statement == NULL)
			return RESULT_REFUSED;
		(*env)->SetIntField(env, statement, (*env)->GetFieldID(env, statementClass, "level", "I"), 3);
		(*env)->SetObjectField(env, statement, (*env)->GetFieldID(env, statementClass, "statement", "Ljava/lang/String;"), (*env)->NewStringUTF(env, instance->logs[i]));
		(*env)->CallBooleanMethod(env, logList, addMethod, statement);
		(*env)->DeleteLocalRef(env, statement);
	}
	instance->logCount = 0;
	return RESULT_OK;
}

REFUSED(vodTranscoderTranscodeFrames, jlong inst, jobject settings, jobjectArray packetSet, jobject packetSetOut)
REFUSED(vodTranscoderGetCodecConfig, jlong inst, jobject settings, jobject packetOut)
REFUSED(vodEncoderRun, jlong inst)
REFUSED(videoDecoderCreate__JJJJ, jlong inst, jlong codecType, jlong width, jlong height)
REFUSED(videoDecoderCreate__JJJ, jlong inst, jlong id, jlong codecType)
REFUSED(videoDecoderBuffersCreate, jlong inst, jlong id)
REFUSED(videoDecoderBufferGetVideoFrame, jlong inst, jlong id, jobject videoFrame)
REFUSED(videoDecoderBufferSetOverlayVideoFrame, jlong inst, jlong id, jobject videoFrame)
REFUSED(videoDecoderSetGPUID, jlong inst, jlong gpuID)
REFUSED(videoDecoderApplyParameters, jlong inst)
REFUSED(videoDecoderSetParameterValues, jlong inst, jobjectArray values)
REFUSED(videoDecoderGetParameterValues, jlong inst, jobjectArray values)
REFUSED(videoDecoderInitialize, jlong inst)
REFUSED(videoDecoderDecodeCodecConfig, jlong inst, jbyteArray data, jlong length, jlong seqHeader)
REFUSED(videoDecoderAddFrame, jlong inst, jbyteArray frame, jlong length, jlong keyFrame, jlong pts, jlong dts)
REFUSED(videoDecoderDecode, jlong inst, jlong retries, jobject valid, jobject ready)
REFUSED(videoDecoderGetFrame, jlong inst, jlong id, jobject decodeResult)
REFUSED(videoDecoderTransferFrame, jlong inst, jlong id, jlong keepValid)
REFUSED(videoDecoderTransferFrameSingle, jlong inst, jlong keepValid, jlong id, jlong allowReturnFrame)
REFUSED(videoDecoderSetFrameSizeLimits, jlong inst, jlong controlCode, jlong maxWidth, jlong maxHeight, jlong resultCode)
REFUSED(videoEncoderBufferSetsCreate, jlong inst, jlong id)
REFUSED(videoEncoderBufferAdd, jlong inst, jlong id, jlong encodeIndex, jlong encoderIndex, jlong estimatedReadyCount, jlong futureFrameCount, jobject bufferID)
REFUSED(videoEncoderBufferGetVideoFrame, jlong inst, jlong id, jlong encodeIndex, jobject videoFrame)
REFUSED(videoEncoderBufferSetOverlayVideoFrame, jlong inst, jlong id, jlong encodeIndex, jobject videoFrame)
REFUSED(videoEncoderBufferSetCrop, jlong inst, jlong id, jlongArray data)
REFUSED(videoEncoderBufferSetSourceRect, jlong inst, jlong id, jlongArray data)
REFUSED(videoEncoderBufferSetPadding, jlong inst, jlong id, jlongArray data)
REFUSED(videoEncoderBufferSetDestinationRect, jlong inst, jlong id, jlongArray data)
REFUSED(videoEncoderAdd, jlong inst, jlong id, jlong encoderType, jobject codecContext)
REFUSED(videoEncoderSetDefaults, jlong inst, jlong codecID, jlong encoderIndex, jlong optProfile)
REFUSED(videoEncoderSetBitrate, jlong inst, jlong codecID, jlong bitrate)
REFUSED(videoEncoderSetFrameSize, jlong inst, jlong codecID, jlong width, jlong height)
REFUSED(videoEncoderSetKeyFrameFollow, jlong inst, jlong codecID, jlong keyFrameFollow)
REFUSED(videoEncoderSetFrameRate, jlong inst, jlong codecID, jdouble frameRate)
REFUSED(videoEncoderSetGPUID, jlong inst, jlong codecID, jlong gpuID)
REFUSED(videoEncoderApplyParameters, jlong inst, jlong codecID)
REFUSED(videoEncoderGetParameterValues, jlong inst, jlong codecID, jobjectArray values)
REFUSED(videoEncoderSetParameterValues, jlong inst, jlong codecID, jobjectArray values)
REFUSED(videoEncoderInitialize, jlong inst, jlong codecID)
REFUSED(videoEncoderPreprocessFrame, jlong inst, jlong codecID, jlong encodeIndex, jlong preprocessIndex)
REFUSED(videoEncoderAddFrame, jlong inst, jlong encodeIndex, jlong encoderIndex, jlong keyFrame, jlong frameNr)
REFUSED(videoEncoderGetEncodedFrames, jlong inst, jlong encoderIndex, jobject packetSetOut)
REFUSED(audioDecoderCreate__JJJJ, jlong inst, jlong codecType0, jlong sampleRate, jlong channels)
REFUSED(audioDecoderCreate__JJJ, jlong inst, jlong id, jlong codecType)
REFUSED(audioDecoderApplyParameters, jlong inst)
REFUSED(audioDecoderSetParameterValues, jlong inst, jobjectArray parms)
REFUSED(audioDecoderGetParameterValues, jlong inst, jobjectArray parms)
REFUSED(audioDecoderInitialize, jlong inst)
REFUSED(audioDecoderDecodeCodecConfig, jlong inst, jbyteArray data, jlong length, jlong seqHeader)
REFUSED(audioDecoderIsFirstFrameDecoded, jlong inst)
REFUSED(audioDecoderDecodeFirstFrame, jlong inst, jbyteArray frameData, jlong length, jlong pts)
REFUSED(audioDecoderDecodeFrame, jlong inst, jbyteArray frameData, jlong length, jlong channelCount, jlong pts, jlong transfer)
REFUSED(audioDecoderResetDecodedFrameState, jlong inst)
REFUSED(audioDecoderGetSampleRate, jlong inst, jobject sampleRate)
REFUSED(audioDecoderGetChannels, jlong inst, jobject channels)
REFUSED(audioDecoderBuffersCreate, jlong inst, jlong id)
REFUSED(audioDecoderBuffersAllocate, jlong inst, jlong id, jlong samplesPerFrame, jlong bufferCount)
REFUSED(audioEncoderAdd, jlong inst, jlong id, jlong encoderIndex, jobject codecContext)
REFUSED(audioEncoderSetSampleRate, jlong inst, jlong codecId, jlong sampleRate)
REFUSED(audioEncoderSetChannels, jlong inst, jlong codecId, jlong channelCount)
REFUSED(audioEncoderSetQuality, jlong inst, jlong codecId, jdouble quality)
REFUSED(audioEncoderSetBitrate, jlong inst, jlong codecId, jlong bitrate)
REFUSED(audioEncoderApplyParameters, jlong inst, jlong codecID)
REFUSED(audioEncoderSetParameterValues, jlong inst, jlong codecID, jobjectArray values)
REFUSED(audioEncoderGetParameterValues, jlong inst, jlong codecID, jobjectArray values)
REFUSED(audioEncoderInitialize, jlong inst, jlong encoderIndex)
REFUSED(audioEncoderGetHeaders, jlong inst, jlong codecId, jobject packetSet)
REFUSED(audioEncoderAddSampleBuffer, jlong inst, jlong codecId, jlong timestamp, jobject packetSet)
