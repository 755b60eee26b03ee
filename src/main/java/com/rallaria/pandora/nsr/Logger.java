/*
 * Sends each log message to the native logger when NDKHelper reports the library as loaded.
 * Otherwise it goes to logcat under one tag: type 0 is logged as debug, type 1 as error, and any
 * other type is dropped.
 */
package com.rallaria.pandora.nsr;

import android.util.Log;

import com.rallaria.pandora.srp.util.NDKHelper;

public class Logger {
    public static void logMessage(String msg, int type) {
        Boolean useFile;
        if (!NDKHelper.libraryLoaded) {
            // This warning is printed on every call made while the library is unloaded, just
            // before the message itself is handled.
            Log.e("NDKHelper",
                    "--------------------------------------------\n.so has not been loaded. To use JUI helper, please initialize with \nNDKHelper::Init( ANativeActivity* activity, const char* helper_class_name, const char* native_soname);\n--------------------------------------------\n");
            useFile = Boolean.FALSE;
        } else {
            useFile = Boolean.TRUE;
        }
        if( useFile ) {
            nativeLog( msg, type);
        }
        else {
            if( type == 0) {
                Log.d( "GameJoyRecorder", msg);
            }
            else if( type == 1) {
                Log.e( "GameJoyRecorder", msg);
            }
        }
    }

    public static native void nativeLog(String msg, int type);
}
