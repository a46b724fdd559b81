/*
 * Stand-in for the maker's native library infBase, which can't be had. It keeps the terminal
 * name of the running session, prints device requests (the device isn't rebuilt), checks that a
 * handwriting file can be read (the server isn't rebuilt), reads weather from the UTF-8 file
 * named by INFBASE_WEATHER (one area a line: showType|AreaName|Weather1|Weather2|Temperature|Wind)
 * and XORs packet bytes with their mask.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define SHOW_TYPE_LOCAL 0
#define SHOW_TYPE_COUNT 6

static char *g_terminalName = NULL;
static char *g_localArea = NULL;
/* per showType: how many matching lines getNextWeather has given */
static int g_weatherCursor[SHOW_TYPE_COUNT];

static char *copyString(JNIEnv *env, jstring value)
{
	if (value == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return copy;
}

JNIEXPORT jboolean JNICALL Java_com_talvatia_infbase_InfoClient_NativeInitialize(JNIEnv *env, jobject self,
		jstring facilityName, jint clientType, jstring terminalName)
{
	if (facilityName == NULL || (*env)->GetStringLength(env, facilityName) == 0)
		return JNI_FALSE;
	free(g_terminalName);
	g_terminalName = copyString(env, terminalName);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_talvatia_infbase_InfoClient_NativeUninitialize(JNIEnv *env, jobject self)
{
	free(g_terminalName);
	g_terminalName = NULL;
}

JNIEXPORT jstring JNICALL Java_com_talvatia_infbase_InfoClient_NativeGetTerminalName(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, g_terminalName != NULL ? g_terminalName : "");
}

JNIEXPORT void JNICALL Java_com_talvatia_infbase_InfoClient_SetScreenRotation(JNIEnv *env, jobject self, jint rotation)
{
	fprintf(stderr, "infBase stand-in: SetScreenRotation %d\n", (int)rotation);
}

JNIEXPORT void JNICALL Java_com_talvatia_infbase_InfoClient_SetPowerControllerPort(JNIEnv *env, jobject self, jstring portName)
{
	char *port = copyString(env, portName);
	fprintf(stderr, "infBase stand-in: SetPowerControllerPort %s\n", port != NULL ? port : "(null)");
	free(port);
}

JNIEXPORT jboolean JNICALL Java_com_talvatia_infbase_InfoClient_UploadHandwritingFile(JNIEnv *env, jobject self, jstring fileName)
{
	char *path = copyString(env, fileName);
	struct stat info;
	jboolean readable = path != NULL && stat(path, &info) == 0 && S_ISREG(info.st_mode) && access(path, R_OK) == 0;
	free(path);
	return readable;
}

JNIEXPORT void JNICALL Java_com_talvatia_infbase_WeatherInfo_setLocalWeatherArea(JNIEnv *env, jclass cls, jstring areaName)
{
	free(g_localArea);
	g_localArea = copyString(env, areaName);
	g_weatherCursor[SHOW_TYPE_LOCAL] = 0;
}

static void setStringField(JNIEnv *env, jobject obj, const char *name, const char *value)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
	(*env)->SetObjectField(env, obj, field, (*env)->NewStringUTF(env, value));
}

static void setIntField(JNIEnv *env, jobject obj, const char *name, const char *value)
{
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I");
	(*env)->SetIntField(env, obj, field, atoi(value));
}

JNIEXPORT jboolean JNICALL Java_com_talvatia_infbase_WeatherInfo_getNextWeather(JNIEnv *env, jobject self, jint showType)
{
	const char *fileName = getenv("INFBASE_WEATHER");
	FILE *file = fileName != NULL ? fopen(fileName, "r") : NULL;
	if (file == NULL || showType < 0 || showType >= SHOW_TYPE_COUNT) {
		if (file != NULL)
			fclose(file);
		return JNI_FALSE;
	}

	char line[1024];
	int matched = 0;
	jboolean found = JNI_FALSE;
	while (!found && fgets(line, sizeof(line), file) != NULL) {
		line[strcspn(line, "\r\n")] = '\0';
		char *fields[6];
		char *rest = line;
		int count = 0;
		while (count < 6 && rest != NULL) {
			fields[count++] = rest;
			rest = strchr(rest, '|');
			if (rest != NULL)
				*rest++ = '\0';
		}
		if (count < 6 || atoi(fields[0]) != showType)
			continue;
		if (showType == SHOW_TYPE_LOCAL && (g_localArea == NULL || strcmp(fields[1], g_localArea) != 0))
			continue;
		if (matched++ < g_weatherCursor[showType])
			continue;

		setStringField(env, self, "AreaName", fields[1]);
		setIntField(env, self, "Weather1", fields[2]);
		setIntField(env, self, "Weather2", fields[3]);
		setStringField(env, self, "Temperature", fields[4]);
		setStringField(env, self, "Wind", fields[5]);
		found = JNI_TRUE;
	}
	fclose(file);

	/* past the last line the next call starts again from the first */
	g_weatherCursor[showType] = found ? g_weatherCursor[showType] + 1 : 0;
	return found;
}

JNIEXPORT void JNICALL Java_com_talvatia_infbase_NetPacket_encodeData(JNIEnv *env, jobject self, jlong mask, jbyteArray data)
{
	jsize length = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	for (jsize i = 0; i < length; ++i)
		bytes[i] ^= (jbyte)(mask >> (8 * (i % 4)));
	(*env)->ReleaseByteArrayElements(env, data, bytes, 0);
}
