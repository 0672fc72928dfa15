package com.zentetor.stubs;

import com.zentetor.video.VideoPlayerLib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native video libraries that com.zentetor.video.VideoPlayerLib loads (avutil,
 * swresample, avcodec, avformat, swscale, stlport_shared and videoplayer), which are not part of
 * this project. It is a Robolectric shadow (registered in robolectric.properties): the static
 * initializer loads nothing, and the native methods keep what they are given (URL, output size,
 * crop, transport) and give a plain frame of one colour at the set size while playing. Tests read
 * the kept values through the static getters.
 */
@Implements(VideoPlayerLib.class)
public class ShadowVideoPlayerLib {

    /** Colour of every pixel of the plain frame. */
    public static final int FRAME_COLOR = 0xFF2F5F8F;
    /** Frame rate reported while playing. */
    public static final int PLAYING_FPS = 25;
    /** Byte rate reported while playing (200 KB/s). */
    public static final int PLAYING_BYTE_RATE = 200 * 1024;

    private static boolean playing;
    private static String url;
    private static int width;
    private static int height;
    private static int[] crop = new int[4];
    private static boolean tcpTransport;

    @Implementation
    protected static void __staticInitializer__() {
        // No System.loadLibrary: nothing native is loaded.
    }

    @Implementation
    protected static void init() {
        // Nothing to set up.
    }

    @Implementation
    protected static synchronized void resize(int w, int h) {
        width = w;
        height = h;
    }

    @Implementation
    protected static synchronized void play(String streamUrl) {
        url = streamUrl;
        playing = true;
    }

    /** Fills data with the plain frame (as many pixels as the set size has) while playing. */
    @Implementation
    protected static synchronized void sendImageByteArray(int[] data) {
        if (playing && data != null) {
            int pixels = Math.min(data.length, width * height);
            for (int i = 0; i < pixels; i++) {
                data[i] = FRAME_COLOR;
            }
        }
    }

    @Implementation
    protected static synchronized void stop() {
        playing = false;
    }

    @Implementation
    protected static synchronized int getFPS() {
        return playing ? PLAYING_FPS : 0;
    }

    @Implementation
    protected static synchronized int getByteRate() {
        return playing ? PLAYING_BYTE_RATE : 0;
    }

    @Implementation
    protected static synchronized void setTransportType(boolean oneTransport) {
        tcpTransport = oneTransport;
    }

    @Implementation
    protected static synchronized void setCrop(int l, int t, int w, int h) {
        crop = new int[]{l, t, w, h};
    }

    @Implementation
    protected static void step() {
        // The plain frame does not change from one step to the next.
    }

    public static synchronized boolean isPlaying() {
        return playing;
    }

    /** The URL last given to play. */
    public static synchronized String getUrl() {
        return url;
    }

    public static synchronized int getWidth() {
        return width;
    }

    public static synchronized int getHeight() {
        return height;
    }

    /** The crop last given, as {left, top, width, height}; all zero means no crop. */
    public static synchronized int[] getCrop() {
        return crop.clone();
    }

    public static synchronized boolean isTcpTransport() {
        return tcpTransport;
    }

    @Resetter
    public static synchronized void reset() {
        playing = false;
        url = null;
        width = 0;
        height = 0;
        crop = new int[4];
        tcpTransport = false;
    }
}
