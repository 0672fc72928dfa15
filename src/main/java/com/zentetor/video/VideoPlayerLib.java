/*
 * Exposes a native video player through static native methods; the static initializer loads the
 * FFmpeg libraries, the STLport runtime and the player library, so they are in place before any of
 * these methods runs.
 */
package com.zentetor.video;

public class VideoPlayerLib {

    static {
        System.loadLibrary("avutil-52");
        System.loadLibrary("swresample-0");
        System.loadLibrary("avcodec-55");
        System.loadLibrary("avformat-55");
        System.loadLibrary("swscale-2");

        // The shared C++ runtime is loaded before the player library itself.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("videoplayer");
    }

    public static native void init();

    public static native void resize(int w, int h);

    public static native void play(String url);

    public static native void sendImageByteArray(int[] data);

    public static native void stop();

    public static native int getFPS();

    public static native int getByteRate();

    public static native void setTransportType(boolean one_pin_coax);

    public static native void setCrop(int l, int t, int w, int h);

    public static native void step();
}
