/*
 * Stand-in for libavbase.so, the base library of the codec engine that libMMCodecSdk.so builds on.
 * The Java side only loads it; it exports nothing.
 */
#include <jni.h>
