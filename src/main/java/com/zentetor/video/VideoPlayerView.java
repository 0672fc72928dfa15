package com.zentetor.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Java front-end of the native player in VideoPlayerLib. The native player is a single global
 * one, so every call into it is made under one lock. Frames are pulled from the player at its
 * output size (this view's size) and drawn in onDraw; stream information is polled once a second
 * and handed to the delegate.
 */
public class VideoPlayerView extends SurfaceView {

    /**
     * 40 ms between pulls gives at most 25 frames a second.
     */
    private static final int FRAME_INTERVAL_MILLISECONDS = 40;
    private static final int VIDEO_INFORMATION_INTERVAL_MILLISECONDS = 1000;
    /**
     * Static, so all views share one lock just as they share the one native player.
     */
    private static final Object PLAYER_LOCK = new Object();
    /**
     * Guarded by PLAYER_LOCK; init runs once per process however many views play.
     */
    private static boolean isPlayerInitialized = false;

    private IVideoPlayerViewDelegate videoPlayerViewDelegate = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private RectF crop = new RectF(0, 0, 0, 0);
    /**
     * Written by playVideo off the UI thread and read on it by the polling tasks.
     */
    private volatile String url = null;
    private volatile boolean isPlaying = false;
    private int outputWidth = 0;
    private int outputHeight = 0;
    private int[] frameData = null;
    private Bitmap frameBitmap = null;
    private boolean hasFrame = false;

    /**
     * Pulls one frame from the player and redraws; repeats while playing.
     */
    private Runnable stepTask = new Runnable() {
        @Override
        public void run() {
            if (isPlaying) {
                // There is no buffer until the view has a size. Polling goes on, so frames start
                // as soon as onSizeChanged makes one.
                if (frameData != null) {
                    synchronized (PLAYER_LOCK) {
                        VideoPlayerLib.step();
                        VideoPlayerLib.sendImageByteArray(frameData);
                    }
                    // Outside the lock: the buffer and bitmap are replaced only in onSizeChanged,
                    // on the same UI thread as this task.
                    frameBitmap.setPixels(frameData, 0, outputWidth, 0, 0, outputWidth, outputHeight);
                    hasFrame = true;
                    invalidate();
                }
                handler.postDelayed(stepTask, FRAME_INTERVAL_MILLISECONDS);
            }
        }
    };

    /**
     * Reports the player's frame and byte rates for the url being played; repeats while playing.
     */
    private Runnable videoInformationTask = new Runnable() {
        @Override
        public void run() {
            if (isPlaying) {
                int fps;
                int byteRate;
                synchronized (PLAYER_LOCK) {
                    fps = VideoPlayerLib.getFPS();
                    byteRate = VideoPlayerLib.getByteRate();
                }
                // The delegate may restart playback from here, so the next report is scheduled
                // only if this one has not stopped the view.
                handler.postDelayed(videoInformationTask, VIDEO_INFORMATION_INTERVAL_MILLISECONDS);
                if (videoPlayerViewDelegate != null) {
                    videoPlayerViewDelegate.setVideoInformation(fps, byteRate, url);
                }
            }
        }
    };

    /**
     * Callbacks from the player view: the frame asked for with captureBitmapAsync, and the stream
     * information polled while playing.
     */
    public interface IVideoPlayerViewDelegate {
        void getBitmap(Bitmap bitmapCaptured);
        void setVideoInformation(int fps, int byteRate, String url);
    }

    public VideoPlayerView(Context context) {
        super(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVideoPlayerViewDelegate(IVideoPlayerViewDelegate videoPlayerViewDelegate) {
        this.videoPlayerViewDelegate = videoPlayerViewDelegate;
    }

    /**
     * true selects the TCP transport (NexusSensorInfo transport type 0).
     */
    public void setVideoTransportType(boolean isTCPTransport) {
        synchronized (PLAYER_LOCK) {
            VideoPlayerLib.setTransportType(isTCPTransport);
        }
    }

    /**
     * Starts the stream at url and returns; the frames are then pulled on the UI thread. Called on
     * a background thread.
     */
    public void playVideo(String url) {
        synchronized (PLAYER_LOCK) {
            if (!isPlayerInitialized) {
                VideoPlayerLib.init();
                isPlayerInitialized = true;
            }
            // Stopping first lets a new url replace a stream already playing. Resizing waits for a
            // size; otherwise onSizeChanged does it.
            VideoPlayerLib.stop();
            if (outputWidth > 0 && outputHeight > 0) {
                VideoPlayerLib.resize(outputWidth, outputHeight);
            }
            applyCrop();
            VideoPlayerLib.play(url);
            this.url = url;
            isPlaying = true;
        }
        // Removing before posting keeps only one copy of each loop when playVideo is called again
        // while playing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(stepTask);
                handler.removeCallbacks(videoInformationTask);
                handler.post(stepTask);
                handler.postDelayed(videoInformationTask, VIDEO_INFORMATION_INTERVAL_MILLISECONDS);
            }
        });
    }

    /**
     * Stops the player and the frame and information polling. Safe to call after a direct
     * VideoPlayerLib.stop() and when nothing plays.
     */
    public void stopTask() {
        // Cleared first, so a task already running does not post itself again.
        isPlaying = false;
        handler.removeCallbacks(stepTask);
        handler.removeCallbacks(videoInformationTask);
        synchronized (PLAYER_LOCK) {
            VideoPlayerLib.stop();
        }
    }

    /**
     * Crop edges are fractions of the frame; an all-zero rectangle means no crop.
     */
    public void setCrop(RectF crop) {
        // A copy, so later changes to the caller's rectangle do not move the crop; null means no
        // crop.
        this.crop = (crop != null) ? new RectF(crop) : new RectF(0, 0, 0, 0);
        synchronized (PLAYER_LOCK) {
            applyCrop();
        }
    }

    /**
     * Hands the current frame to the delegate's getBitmap, off the UI thread.
     */
    public void captureBitmapAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = getBitmap();
                if (videoPlayerViewDelegate != null && bitmap != null) {
                    videoPlayerViewDelegate.getBitmap(bitmap);
                }
            }
        }).start();
    }

    /**
     * A copy of the last frame at the output size, or null before the view has a size.
     */
    public Bitmap getBitmap() {
        int[] pixels;
        int width;
        int height;
        synchronized (PLAYER_LOCK) {
            if (frameData == null) {
                return null;
            }
            width = outputWidth;
            height = outputHeight;
            // A fresh array, so the buffer drawn on screen is not shared. Width and height are
            // read under the lock, so they match what the player fills.
            pixels = new int[width * height];
            VideoPlayerLib.sendImageByteArray(pixels);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Zero sizes are ignored and the previous buffers kept.
        if (width > 0 && height > 0) {
            synchronized (PLAYER_LOCK) {
                outputWidth = width;
                outputHeight = height;
                frameData = new int[width * height];
                frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // The new bitmap is blank, so nothing is drawn until the first frame at the new
                // size.
                hasFrame = false;
                VideoPlayerLib.resize(width, height);
                applyCrop();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hasFrame && frameBitmap != null) {
            canvas.drawBitmap(frameBitmap, null, new RectF(0, 0, getWidth(), getHeight()), framePaint);
        }
    }

    /**
     * Converts the fractional crop into pixels of the output size; called with PLAYER_LOCK held.
     */
    private void applyCrop() {
        if (crop.left == 0 && crop.top == 0 && crop.right == 0 && crop.bottom == 0) {
            VideoPlayerLib.setCrop(0, 0, 0, 0);
        } else if (outputWidth > 0 && outputHeight > 0) {
            // With left 0.25, right 0.75 and a 640 px output: left 160, width 320.
            int left = Math.round(crop.left * outputWidth);
            int top = Math.round(crop.top * outputHeight);
            int width = Math.round((crop.right - crop.left) * outputWidth);
            int height = Math.round((crop.bottom - crop.top) * outputHeight);
            VideoPlayerLib.setCrop(left, top, width, height);
        }
    }
}
