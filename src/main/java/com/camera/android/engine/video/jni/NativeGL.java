/*
 * Loads the native-gl library when the class initializes and exposes one native pixel-read call.
 */
package com.camera.android.engine.video.jni;

public class NativeGL {

    static {
        System.loadLibrary("native-gl");
    }

    public static native void glReadPixels(int iWidth,int iHeight,int formatid,int typeid,int formatid2,int typeid2,long l2);

}
