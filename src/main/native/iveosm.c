/*
 * The native library iveosm15 behind com.ibm.ive.osMemory.OSMemory:
 * C memory allocation, typed access at pointer + offset, and logging
 * of allocations and frees.
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include "com_ibm_ive_osMemory_OSMemory.h"

/* True while allocations and frees are logged. */
static int logging = 0;

/* This library's own copy of the log file name, or NULL. */
static char *logFileName = NULL;

/* The C address of the byte at pointer + offset. */
static unsigned char *address(jlong pointer, jint offset) {
	return (unsigned char *) (intptr_t) pointer + offset;
}

/* Append one formatted line to the log file, if logging is on. */
static void logLine(const char *format, ...) {
	FILE *file;
	va_list arguments;
	if (!logging || NULL == logFileName) {
		return;
	}
	file = fopen(logFileName, "a");
	if (NULL == file) {
		return;
	}
	va_start(arguments, format);
	vfprintf(file, format, arguments);
	va_end(arguments);
	fclose(file);
}

/* Read width bytes at pointer + offset, most significant byte first. */
static unsigned long long getBE(jlong pointer, jint offset, int width) {
	unsigned char *bytes = address(pointer, offset);
	unsigned long long value = 0;
	int index;
	for (index = 0; index < width; index++) {
		value = (value << 8) | bytes[index];
	}
	return value;
}

/* Write the low width bytes of value at pointer + offset, most significant byte first. */
static void putBE(jlong pointer, jint offset, int width, unsigned long long value) {
	unsigned char *bytes = address(pointer, offset);
	int index;
	for (index = width - 1; index >= 0; index--) {
		bytes[index] = (unsigned char) value;
		value >>= 8;
	}
}

JNIEXPORT jint JNICALL Java_com_ibm_ive_osMemory_OSMemory_intSize(JNIEnv *env, jclass clazz) {
	return (jint) sizeof(int);
}

JNIEXPORT jboolean JNICALL Java_com_ibm_ive_osMemory_OSMemory_isBigEndian(JNIEnv *env, jclass clazz) {
	unsigned int one = 1;
	return 0 == *(unsigned char *) &one ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_ive_osMemory_OSMemory_isLoggingAvailable(JNIEnv *env, jclass clazz) {
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ibm_ive_osMemory_OSMemory_nativeSetLogging(JNIEnv *env, jclass clazz, jboolean theLogging) {
	logging = JNI_FALSE != theLogging;
}

JNIEXPORT void JNICALL Java_com_ibm_ive_osMemory_OSMemory_nativeSetLogFileName(JNIEnv *env, jclass clazz, jstring theLogFileName) {
	const char *name;
	free(logFileName);
	logFileName = NULL;
	if (NULL == theLogFileName) {
		return;
	}
	name = (*env)->GetStringUTFChars(env, theLogFileName, NULL);
	if (NULL == name) {
		return;
	}
	logFileName = strdup(name);
	(*env)->ReleaseStringUTFChars(env, theLogFileName, name);
}

JNIEXPORT jlong JNICALL Java_com_ibm_ive_osMemory_OSMemory_nativeMalloc(JNIEnv *env, jclass clazz, jint size) {
	jlong pointer = (jlong) (intptr_t) malloc((size_t) size);
	logLine("OSMemory malloc 0x%llx size %d\n", (unsigned long long) pointer, (int) size);
	return pointer;
}

JNIEXPORT void JNICALL Java_com_ibm_ive_osMemory_OSMemory_nativeFree(JNIEnv *env, jobject self, jlong thePointer) {
	logLine("OSMemory free 0x%llx\n", (unsigned long long) thePointer);
	free((void *) (intptr_t) thePointer);
}

JNIEXPORT void JNICALL Java_com_ibm_ive_osMemory_OSMemory_nativeMemcpy0(JNIEnv *env, jobject self, jbyteArray dst, jlong src, jint length) {
	(*env)->SetByteArrayRegion(env, dst, 0, length, (const jbyte *) address(src, 0));
}

JNIEXPORT void JNICALL Java_com_ibm_ive_osMemory_OSMemory_nativeMemcpy1(JNIEnv *env, jobject self, jlong dst, jbyteArray src, jint length) {
	(*env)->GetByteArrayRegion(env, src, 0, length, (jbyte *) address(dst, 0));
}

/* Getter and putter in the machine's own order, copied through memcpy so that any offset works. */
#define NATIVE_ORDER(Name, type) \
JNIEXPORT type JNICALL Java_com_ibm_ive_osMemory_OSMemory_nativeGet##Name(JNIEnv *env, jobject self, jlong pointer, jint offset) { \
	type value; \
	memcpy(&value, address(pointer, offset), sizeof value); \
	return value; \
} \
JNIEXPORT void JNICALL Java_com_ibm_ive_osMemory_OSMemory_nativePut##Name(JNIEnv *env, jobject self, jlong pointer, jint offset, type value) { \
	memcpy(address(pointer, offset), &value, sizeof value); \
}

/* Getter and putter with the most significant byte first, on any machine. */
#define BIG_ENDIAN_ORDER(Name, type) \
JNIEXPORT type JNICALL Java_com_ibm_ive_osMemory_OSMemory_nativeGet##Name##BE(JNIEnv *env, jobject self, jlong pointer, jint offset) { \
	return (type) getBE(pointer, offset, sizeof(type)); \
} \
JNIEXPORT void JNICALL Java_com_ibm_ive_osMemory_OSMemory_nativePut##Name##BE(JNIEnv *env, jobject self, jlong pointer, jint offset, type value) { \
	putBE(pointer, offset, sizeof(type), (unsigned long long) value); \
}

NATIVE_ORDER(Byte, jbyte)
NATIVE_ORDER(Short, jshort)
NATIVE_ORDER(Int, jint)
NATIVE_ORDER(Long, jlong)
BIG_ENDIAN_ORDER(Short, jshort)
BIG_ENDIAN_ORDER(Int, jint)
BIG_ENDIAN_ORDER(Long, jlong)
