/*
 * Stand-in for the device's video engine library, which the phone keeps at
 * /system/lib/liblifevibes_mediashare_sw_jni.so. MediaShare.loadLibrary only
 * System.load()s it; the engine's work is done by the Java stand-in in
 * stubs/engine (package com.drataza.videoeditor). This object is empty.
 */
int mediashare_jni_stand_in;
