/* JNI binding of OpusJNI to libopus' multistream decoder. */
#include <jni.h>
#include <stdint.h>
#include <opus/opus_multistream.h>

#define JNI_FUNCTION(name) Java_com_cybera_audio360exo2_OpusJNI_##name

JNIEXPORT jlong JNICALL JNI_FUNCTION(opusInit)(JNIEnv *env, jclass clazz, jint sampleRate,
    jint channels, jint streams, jint coupled, jbyteArray mapping, jint gain) {
  int error;
  jbyte *map = (*env)->GetByteArrayElements(env, mapping, NULL);
  OpusMSDecoder *decoder = opus_multistream_decoder_create(
      sampleRate, channels, streams, coupled, (const unsigned char *) map, &error);
  (*env)->ReleaseByteArrayElements(env, mapping, map, JNI_ABORT);
  if (error != OPUS_OK) {
    return 0;
  }
  opus_multistream_decoder_ctl(decoder, OPUS_SET_GAIN(gain));
  return (jlong) (intptr_t) decoder;
}

JNIEXPORT jint JNICALL JNI_FUNCTION(opusDecode)(JNIEnv *env, jclass clazz, jlong decoder,
    jobject input, jint inputSize, jobject output, jint maxFrames) {
  const unsigned char *in = (*env)->GetDirectBufferAddress(env, input);
  opus_int16 *out = (*env)->GetDirectBufferAddress(env, output);
  if (in == NULL || out == NULL) {
    return OPUS_BAD_ARG;
  }
  return opus_multistream_decode(
      (OpusMSDecoder *) (intptr_t) decoder, in, inputSize, out, maxFrames, 0);
}

JNIEXPORT void JNICALL JNI_FUNCTION(opusReset)(JNIEnv *env, jclass clazz, jlong decoder) {
  opus_multistream_decoder_ctl((OpusMSDecoder *) (intptr_t) decoder, OPUS_RESET_STATE);
}

JNIEXPORT void JNICALL JNI_FUNCTION(opusClose)(JNIEnv *env, jclass clazz, jlong decoder) {
  opus_multistream_decoder_destroy((OpusMSDecoder *) (intptr_t) decoder);
}

JNIEXPORT jstring JNICALL JNI_FUNCTION(opusGetErrorMessage)(JNIEnv *env, jclass clazz,
    jint errorCode) {
  return (*env)->NewStringUTF(env, opus_strerror(errorCode));
}
