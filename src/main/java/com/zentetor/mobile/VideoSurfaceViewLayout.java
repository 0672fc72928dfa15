/*
 * Hosts a video player view inside a linear layout, starts and stops its stream from a device's
 * network destination, sizes the view to the reported frame aspect ratio, and saves snapshots as
 * PNG files announced by a notification. Play posts a handler task that launches a background
 * stream task, and that task retries every 250 ms while isPlaying is still set by a previous run.
 * The stream task reports the frame size, which SetSizeAsyncTask applies to the surface holder and
 * turns into the aspect ratio that onLayout uses. The areFramesReady flag reaches the sensor
 * capabilities through a data source installed by setNexusSensor, and each setter of it posts a
 * capability refresh. A snapshot request goes to the player, whose bitmap callback starts the save
 * task and, on an Activity context, plays a sound and a shrink-and-grow animation.
 */
package com.zentetor.mobile;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zentetor.sdk.NexusSensorCapabilities;
import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.NexusSensorInfo;
import com.zentetor.sdk.cgi.devices.deviceswithvideo.VideoStreamDevice;
import com.zentetor.utils.SafeAsyncTask;
import com.zentetor.video.VideoPlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class VideoSurfaceViewLayout extends LinearLayout{

    /**
     * Folder that receives snapshot files; the save task creates it when it is missing, and the
     * full file path built under it travels in the notification extras.
     */
    private static final String PROJECT_PATH_NOTIFICATION = "/storage/emulated/0/FLIR Mobile";

    /**
     * A zero rectangle means no crop; Play resets crop to this value for each new stream.
     */
    private static final RectF NO_CROP_CONFIGURATION = new RectF(0, 0, 0, 0);
    private static final String SCALE_X_PROPERTY = "scaleX";
    private static final String SCALE_Y_PROPERTY = "scaleY";
    /**
     * The only child view, created and added in init, which every constructor calls; methods that
     * use it rely on that.
     */
    private VideoPlayerView videoSurfaceView = null;
    private Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Last captured frame: set by the player's bitmap callback, replaced in the save task by the
     * player's current bitmap, and then shown as the notification image.
     */
    private Bitmap actualFrame = null;
    boolean firstTimePlay ;
    /**
     * True from the moment taskOpenVideo decides to launch a stream task until that task's
     * background work begins.
     */
    boolean isAboutToLaunchStartStreamAsyncTask;
    /**
     * Set when a stream task's background work starts and cleared in its onPostExecute;
     * taskOpenVideo keeps waiting while it is true.
     */
    boolean isPlaying;
    /**
     * True keeps the whole frame visible inside the container; false fills the container and lets
     * the frame overflow. resizeVideo toggles it.
     */
    private boolean fitVideoToScreen = true;
    private boolean isSurfaceReady = false;
    private boolean isLayoutChangeListenerAdded = false;
    /**
     * Receives size changes of the video view and stream information; size changes are only
     * forwarded when it is set.
     */
    private IVideoSurfaceViewLayoutDelegate videoSurfaceViewLayoutDelegate = null;
    /**
     * Whether decoded frames are available; the capabilities data source reads it live as the
     * recording capability.
     */
    private boolean areFramesReady = false;
    private VideoStreamDevice videoStreamDevice = null;
    private NexusSensorInfo nexusSensorInfo = null;
    private NexusSensor nexusSensor = null;
    private RectF crop = NO_CROP_CONFIGURATION;
    /**
     * Both handlers bind to the looper of the thread that builds this view, so their tasks run on
     * that thread.
     */
    private Handler updateVideoCapabilitiesTaskHandler = new Handler();
    private Runnable updateVideoRecordingCapabilitiesTask = new Runnable() {

        @Override
        public void run() {
            // Asks the capabilities to recompute the recording capability, which reads
            // areFramesReady back through the data source set in setNexusSensor.
            if (VideoSurfaceViewLayout.this.nexusSensor != null && VideoSurfaceViewLayout.this.nexusSensor.getCapabilities()!= null) {
                VideoSurfaceViewLayout.this.nexusSensor.getCapabilities().updateActiveCameraRecordingCapability(null);
            }
        }
    };
    private Handler handlerOpenVideo = new Handler();
    /**
     * Launches a stream only when no stream task is active; otherwise it reposts itself every 250
     * ms until onPostExecute clears isPlaying.
     */
    private Runnable taskOpenVideo = new Runnable() {
        @Override
        public void run() {
            if (!VideoSurfaceViewLayout.this.isPlaying) {
                // Set before execution so that the pending launch stays visible until the task's
                // background work clears it.
                VideoSurfaceViewLayout.this.isAboutToLaunchStartStreamAsyncTask = true;
                (new StartStreamAsyncTask()).safeExecute(videoStreamDevice);
            }
            else {
                // Retry until the previous stream task has finished
                VideoSurfaceViewLayout.this.handlerOpenVideo.postDelayed(taskOpenVideo, 250);
            }
        }
    };
    String fps = "";
    String decoding = "";
    String rendering = "";
    /**
     * The -1 sentinels make the first real size report differ from the stored one, so it always
     * starts SetSizeAsyncTask.
     */
    int frameWidth = -1;
    int frameHeight = -1;
    /**
     * Frame width divided by frame height, set by SetSizeAsyncTask; for example, 1280 by 720 gives
     * about 1.778.
     */
    float videoAspectRatio = -1;
    /**
     * Callbacks to the hosting screen for stream information and for changes in the video view's
     * bounds.
     */
    public interface IVideoSurfaceViewLayoutDelegate {
        void setVideoInformation(int fps, int byteRate, String url);
        void didChangedSize(int left, int top, int right, int bottom);
    }
    /**
     * Each constructor passes its arguments to the LinearLayout constructor and then builds the
     * player child in init.
     */
    public VideoSurfaceViewLayout(Context context) {
        super(context);
        init(context);
    }
    public VideoSurfaceViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public VideoSurfaceViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Update nexus sensor instance and set the DataSource.
     * @param nexusSensor
     */
    public void setNexusSensor(NexusSensor nexusSensor) {
        // The installed data source returns areFramesReady at query time rather than when it is
        // installed, so later changes are seen without reinstalling it.
        this.nexusSensor = nexusSensor;
        if (nexusSensor != null && nexusSensor.getCapabilities() != null) {
            nexusSensor.getCapabilities().setCapabilitiesDataSource(new NexusSensorCapabilities.INexusSensorCapabilitiesDataSource() {
                @Override
                public boolean hasRecordingCapability() {
                    return areFramesReady;
                }
            });
        }
    }


    public void setVideoSurfaceViewLayoutDelegate(IVideoSurfaceViewLayoutDelegate videoSurfaceViewLayoutDelegate) {
        this.videoSurfaceViewLayoutDelegate = videoSurfaceViewLayoutDelegate;
    }


    public View getSurfaceView(){
        return this.videoSurfaceView;
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (videoSurfaceView != null) {

            // The cast matches the LinearLayout parameters that init set on the player view.
            LayoutParams videoLayout = (LayoutParams) videoSurfaceView.getLayoutParams();
            if (videoLayout != null) {
                int previousWidth = videoLayout.width;
                int previousHeight = videoLayout.height;
                int previousTopMargin = videoLayout.topMargin;


                // Gravity centers the view horizontally; vertical centering comes from the top
                // margin computed below.
                videoLayout.gravity = Gravity.CENTER;
                // Example: a 1080 by 1920 container has ratio 0.5625. Fit mode with a 1.778 video
                // gives width 1080, height 607 and top margin 656. Fill mode gives width 3413 and
                // height 1920.
                float containerAspectRatio = (float)getMeasuredWidth() / (float)getMeasuredHeight();

                if (fitVideoToScreen) {
                    if (videoAspectRatio >= containerAspectRatio) {
                        videoLayout.width = getMeasuredWidth();
                        videoLayout.height = (int) ((float) getMeasuredWidth() / videoAspectRatio);
                    } else {
                        videoLayout.width = (int) ((float) getMeasuredHeight() * videoAspectRatio);
                        videoLayout.height = getMeasuredHeight();
                    }
                }
                else {
                    {
                        if (videoAspectRatio >= containerAspectRatio) {
                            videoLayout.width = (int) ((float) getMeasuredHeight() * videoAspectRatio);
                            videoLayout.height = getMeasuredHeight();
                        } else {
                            videoLayout.width = getMeasuredWidth();
                            videoLayout.height = (int) ((float) getMeasuredWidth() / videoAspectRatio);
                        }
                    }
                }

                // The margin becomes negative when the video is taller than the container, which
                // shifts the view up by half of the overflow.
                videoLayout.topMargin = (getMeasuredHeight() - videoLayout.height) / 2;

                // Parameters are reapplied only on change, because setLayoutParams requests
                // another layout and an unconditional call would start onLayout again.
                if (previousWidth != videoLayout.width || previousHeight != videoLayout.height || previousTopMargin != videoLayout.topMargin) {
                    videoSurfaceView.setLayoutParams(videoLayout);
                }
            }

            // The flag keeps later layout passes from stacking duplicate listeners on the player
            // view.
            if (!isLayoutChangeListenerAdded) {
                isLayoutChangeListenerAdded = true;
                videoSurfaceView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Only real bound changes are forwarded, so repeated layouts at the same
                        // position do not notify the delegate.
                        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                            if (  videoSurfaceViewLayoutDelegate != null) {
                                videoSurfaceViewLayoutDelegate.didChangedSize(left,top,right,bottom);
                            }
                        }

                    }
                });
            }
        }
    }

    /**
     * Switches between the fit and fill modes; the requested layout makes onLayout recompute the
     * size and margin of the player view.
     */
    public void resizeVideo() {
        this.fitVideoToScreen = !this.fitVideoToScreen;
        this.requestLayout();
    }

    /**
     * The capture is asynchronous: the bitmap returns through getBitmap in the delegate set in
     * init, and that callback starts the save.
     */
    public void saveImageToGallery() {
        videoSurfaceView.captureBitmapAsync();
    }

    public boolean getAreFramesReady() {
        return areFramesReady;
    }

    /**
     * Posting the refresh lets the capabilities reread the new value on the handler's thread.
     */
    public void setAreFramesReady(boolean areFramesReady) {
        this.areFramesReady = areFramesReady;
        updateVideoCapabilitiesTaskHandler.post(updateVideoRecordingCapabilitiesTask);
    }

    /**
     * Clears frame readiness and crop for the new stream, then removes any queued open task before
     * posting it, so only one open task is queued at a time.
     */
    public void Play(VideoStreamDevice videoStreamDevice, NexusSensorInfo nexusSensorInfo) {
        areFramesReady = false;

        updateVideoCapabilitiesTaskHandler.post(updateVideoRecordingCapabilitiesTask);
        this.videoStreamDevice = videoStreamDevice;
        this.nexusSensorInfo = nexusSensorInfo;

        crop = NO_CROP_CONFIGURATION;

        if (isPlaying){
            if (!isAboutToLaunchStartStreamAsyncTask){
            }
        }
        handlerOpenVideo.removeCallbacks(taskOpenVideo);
        handlerOpenVideo.post(taskOpenVideo);

    }
    /**
     * Cancels a queued or retrying open task and stops the player; isPlaying is cleared only when
     * the running stream task's onPostExecute runs.
     */
    public void Stop() {
        areFramesReady = false;
        updateVideoCapabilitiesTaskHandler.post(updateVideoRecordingCapabilitiesTask);
        handlerOpenVideo.removeCallbacks(taskOpenVideo);

        videoSurfaceView.stopTask();

    }
    /**
     * Stores the crop, requests a layout of the player view and passes the crop on to the player.
     */
    public void setCrop(RectF crop) {
        this.crop = crop;
        getSurfaceView().requestLayout();
        videoSurfaceView.setCrop(crop);
    }
    public void SetFPS(final String value) {
        try{
            fps = value;
        }catch (Exception ex){
        }
    }
    public void SetDecoding(final String value) {
        try{
            decoding = value;
        }catch (Exception ex){
        }
    }
    public void SetRendering(final String value) {
        try{
            rendering = value;
        }catch (Exception ex){
        }
    }

    /**
     * Only a change in either dimension starts SetSizeAsyncTask, which applies the size on the UI
     * thread; reporting 640 by 480 twice starts it once.
     */
    public void SetFrameSize( int width,  int height) {
        try {
            if (frameWidth != width || frameHeight != height) {
                frameWidth = width;
                frameHeight = height;

                (new SetSizeAsyncTask()).safeExecute(null);
            } else {
                frameWidth = width;
                frameHeight = height;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Builds the player as a full-size child, wires its callbacks to the snapshot flow and the
     * delegate, and adds it to this layout.
     */
    private void init(final Context context) {

       this.videoSurfaceView = new com.zentetor.video.VideoPlayerView(context);
        final LinearLayout.LayoutParams cameraLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.videoSurfaceView.setLayoutParams(cameraLayoutParams);
        // Clearing the will-not-draw flag lets the player view's own drawing run.
        this.videoSurfaceView.setWillNotDraw(false);

        this.videoSurfaceView.setVideoPlayerViewDelegate(new com.zentetor.video.VideoPlayerView.IVideoPlayerViewDelegate() {
            @Override
            public void getBitmap(Bitmap bitmapCaptured) {
                // Stores the captured frame before starting the save task that writes it.
                actualFrame = bitmapCaptured;
                VideoSurfaceViewLayout.SaveSnapshotAsyncTask saveSnapshotAsyncTask = new SaveSnapshotAsyncTask();
                saveSnapshotAsyncTask.safeExecute();

                // The animation needs the UI thread, so it is posted through the Activity, and it
                // is skipped for any other kind of context.
                if (context instanceof  Activity){
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            VideoSurfaceViewLayout.this.SnapshotAnimation();
                        }
                    });
                }

            }
            @Override
            public void setVideoInformation(int fps, int byteRate, String url){
                // Stream information goes straight to the delegate set through
                // setVideoTransportType's owner screen.
                videoSurfaceViewLayoutDelegate.setVideoInformation(fps, byteRate, url);
            }
        });

        this.addView(this.videoSurfaceView);
    }

    /**
     * Snapshot feedback: plays the shutter sound, then scales the view with the given id to half
     * size over 250 ms and back over another 250 ms.
     */
    private void SnapshotAnimation(){
        // playing music
        int soundResource = R.raw.snapshot;
        MediaPlayer mp = MediaPlayer.create(getContext(), soundResource);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The sound player is released once the sound ends.
                mp.release();
            }
        });
        mp.start();
        // animate image
        final View viewCamera = findViewById(R.id.videoSurfaceViewLayout);
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(viewCamera, SCALE_X_PROPERTY, 1f, 0.5f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(viewCamera, SCALE_Y_PROPERTY, 1f, 0.5f);
        scaleDownX.setDuration(250);
        scaleDownY.setDuration(250);
        AnimatorSet scaleDown = new AnimatorSet();
        AnimatorSet.Builder builderAnimatedScaleDown = scaleDown.play(scaleDownX);
        if (builderAnimatedScaleDown != null) {
            builderAnimatedScaleDown.with(scaleDownY);
        }
        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(viewCamera, SCALE_X_PROPERTY, 0.5f, 1f);
        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(viewCamera, SCALE_Y_PROPERTY, 0.5f, 1f);
        scaleUpX.setDuration(250);
        scaleUpY.setDuration(250);
        AnimatorSet scaleUp = new AnimatorSet();
        AnimatorSet.Builder builderAnimatedScaleUp = scaleUp.play(scaleUpX);
        if (builderAnimatedScaleUp != null) {
            // With after, scaleDown joins the scaleUp set, so starting scaleUp first runs the
            // shrink and then the growth.
            builderAnimatedScaleUp.with(scaleUpY).after(scaleDown);
        }
        scaleUp.start();
    }

    /**
     * Runs the stream start off the UI thread; isPlaying brackets its life so that taskOpenVideo
     * never starts a second one on top of it before onPostExecute runs.
     */
    public class StartStreamAsyncTask extends SafeAsyncTask<VideoStreamDevice, Void, String> {
        @Override
        protected String doInBackground(VideoStreamDevice... params) {
            // The pending flag is cleared once the work begins, and isPlaying takes over from
            // here.
            VideoSurfaceViewLayout.this.isAboutToLaunchStartStreamAsyncTask = false;

            isPlaying = true;
            if (nexusSensorInfo!=null){
                // A transport type of 0 passes true to the player, and any other value passes
                // false.
                videoSurfaceView.setVideoTransportType((nexusSensorInfo.getTransportType() != 0)?false:true);
            }
            // Starts the stream from the device's network destination; isPlaying stays true until
            // this method returns and onPostExecute runs.
            videoSurfaceView.playVideo(params[0].getDestinationNetwork());
            // Reports the size the device declares; SetFrameSize moves the UI work into a
            // SetSizeAsyncTask.
            SetFrameSize(params[0].getWidth(),params[0].getHeight());

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Clearing isPlaying lets a retrying taskOpenVideo launch the next stream.
            isPlaying = false;
            firstTimePlay = false;
            super.onPostExecute(result);
        }
    }
    /**
     * The background step does nothing; the task exists so that onPostExecute applies the size and
     * aspect ratio on the UI thread.
     */
    public class SetSizeAsyncTask extends SafeAsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
        @Override
        protected void onPostExecute(final Void aux) {
            videoSurfaceView.getHolder().setFixedSize(frameWidth,frameHeight);
            videoAspectRatio = (float)frameWidth / (float)frameHeight;
            requestLayout();
            super.onPostExecute(null);
        }
    }

    /**
     * Writes the current frame as a PNG named from the date and time to the minute, with a
     * numbered suffix on clashes, then shows a notification with delete and gallery actions and
     * has the media scanner index the file.
     */
    public class SaveSnapshotAsyncTask extends SafeAsyncTask<Bitmap, Void, Void> {
        private static final String APPEND_STRING_TO_ADJUST_NUMBER_OF_DIGITS = "0";
        private static final String IMAGE_FILE_EXTENSION = ".png";
        private static final int INITIAL_TWO_DIGITS_VALUE = 10;
        private static final int NOTIFICATION_ID = 123;
        private static final int INITIAL_SNAPSHOT_IDENTIFIER_FOR_FILES_IN_SAME_MINUTE = 2;
        private File completePath = null;
        private boolean snapshotSaved = false;
        /**
         * Used for left padding: 7 becomes "07", while 10 and above stay as they are.
         */
        private boolean isValueWithLessThanTwoDigits(int value){
            boolean isValueWithLessThanTwoDigits = value < SaveSnapshotAsyncTask.INITIAL_TWO_DIGITS_VALUE ? true : false;
            return isValueWithLessThanTwoDigits;
        }
        @Override
        protected Void doInBackground(Bitmap... params) {
            boolean fileCreated = false;
            // Numbering starts at 2, so the second snapshot within one minute gets "(2)".
            int duplicateFileIdentifier = INITIAL_SNAPSHOT_IDENTIFIER_FOR_FILES_IN_SAME_MINUTE;//First file must not have identifier number
            if (getContext() != null) {
                File projectFolderPath = new File(PROJECT_PATH_NOTIFICATION);
                if (!projectFolderPath.exists()) {
                    projectFolderPath.mkdirs();
                }
                try {
                    Calendar calendar = Calendar.getInstance();
                    String currentYear = String.valueOf(calendar.get(Calendar.YEAR));

                    //Build the file name with the current date and time
                    int currentMonthInt = calendar.get(Calendar.MONTH) + 1;//January is 0
                    // Calendar months start at 0, so one is added before padding.
                    String currentMonth = (isValueWithLessThanTwoDigits(currentMonthInt) ? SaveSnapshotAsyncTask.APPEND_STRING_TO_ADJUST_NUMBER_OF_DIGITS + String.valueOf(currentMonthInt) : String.valueOf(currentMonthInt));

                    int dayOfMonthInt = calendar.get(Calendar.DATE);
                    String currentDayOfMonth = (isValueWithLessThanTwoDigits(dayOfMonthInt) ? SaveSnapshotAsyncTask.APPEND_STRING_TO_ADJUST_NUMBER_OF_DIGITS + String.valueOf(dayOfMonthInt) : String.valueOf(dayOfMonthInt));

                    // Calendar.HOUR gives the hour within a half day, from 0 to 11.
                    int currentHourInt = calendar.get(Calendar.HOUR);
                    String currentHour = (isValueWithLessThanTwoDigits(currentHourInt) ? SaveSnapshotAsyncTask.APPEND_STRING_TO_ADJUST_NUMBER_OF_DIGITS + String.valueOf(currentHourInt) : String.valueOf(currentHourInt));

                    int currentMinuteInt = calendar.get(Calendar.MINUTE);

                    String currentMinute = isValueWithLessThanTwoDigits(currentMinuteInt) ? SaveSnapshotAsyncTask.APPEND_STRING_TO_ADJUST_NUMBER_OF_DIGITS + String.valueOf(currentMinuteInt) : String.valueOf(currentMinuteInt);
                    //Built with the file extension
                    String fileNameWithoutIdentifier = currentYear + currentMonth + currentDayOfMonth + currentHour + currentMinute;
                    // For example, month 3, day 9, hour 4 and minute 5 follow the year as
                    // 03090405, and the name ends in .png.
                    completePath = new File(PROJECT_PATH_NOTIFICATION, fileNameWithoutIdentifier + SaveSnapshotAsyncTask.IMAGE_FILE_EXTENSION);

                    // If the snapshot file does not exist, the new file is created
                    if (!completePath.exists()) {
                        completePath.createNewFile();
                    } else {
                        //if the snapshot file exist, file is created with identifier
                        while (!fileCreated) {
                            // Tries (2), (3) and so on, creating the first name that does not
                            // exist yet; the counter advances after each try.
                            completePath = new File(PROJECT_PATH_NOTIFICATION, fileNameWithoutIdentifier + "(" + duplicateFileIdentifier + ")" + SaveSnapshotAsyncTask.IMAGE_FILE_EXTENSION);
                            duplicateFileIdentifier++;
                            if (!completePath.exists()) {
                                completePath.createNewFile();
                                fileCreated = true;
                            }
                        }
                    }
                    // The written frame is read again from the player here and replaces the bitmap
                    // that the callback delivered.
                    actualFrame = videoSurfaceView.getBitmap();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 0 does not reduce the image.
                    actualFrame.compress(Bitmap.CompressFormat.PNG, 0, bytes);
                    byte[] byteArray = bytes.toByteArray();
                    FileOutputStream fileOutputStream = new FileOutputStream(completePath);
                    fileOutputStream.write(byteArray);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // Set only after the whole write succeeds; any exception leaves it false, and
                    // then onPostExecute shows no notification.
                    snapshotSaved = true;

                } catch (Exception e) {

                }
            }
            return null;
        }
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(final Void aux) {
            // The notification and the media scan happen only for a saved file.
            if (getContext() != null && snapshotSaved) {
                //Intent sent by the delete action of the notification
                Intent deleteNotificationIntent = new Intent(getContext(), NotificationReceiver.class);
                deleteNotificationIntent.setAction(FLIRMobileApplication.getInstance().getString(R.string.delete_action_notification));
                deleteNotificationIntent.putExtra(FLIRMobileApplication.getInstance().getString(R.string.snapshot_file_notification), completePath.toString());
                // The three intents share a request code but differ in action, so each
                // PendingIntent is distinct; FLAG_UPDATE_CURRENT puts the newest file path into
                // the extras.
                PendingIntent piDimiss = PendingIntent.getBroadcast(getContext(), SaveSnapshotAsyncTask.NOTIFICATION_ID, deleteNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                //Intent sent to go to the gallery
                Intent intentGallery= new Intent(getContext(), NotificationReceiver.class);
                intentGallery.setAction(FLIRMobileApplication.getInstance().getString(R.string.gallery_action_notification));
                PendingIntent piGallery = PendingIntent.getBroadcast(getContext(), SaveSnapshotAsyncTask.NOTIFICATION_ID, intentGallery, PendingIntent.FLAG_UPDATE_CURRENT);
                //Intent sent on notification click that shows the captured snapshot
                Intent resultIntent = new Intent(getContext(), NotificationReceiver.class);
                resultIntent.putExtra(FLIRMobileApplication.getInstance().getString(R.string.snapshot_file_notification), completePath.toString());
                resultIntent.setAction(FLIRMobileApplication.getInstance().getString(R.string.snapshot_action_notification));
                PendingIntent piResultIntent = PendingIntent.getBroadcast(getContext(), SaveSnapshotAsyncTask.NOTIFICATION_ID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Below API 16 the notification uses big-text style with the frame as its large
                // icon; from API 16 on it uses big-picture style with the frame as the picture.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    Notification  notification = new NotificationCompat.Builder(getContext())
                            .setContentTitle(FLIRMobileApplication.getInstance().getString(R.string.content_title_snapshot_notification))
                            .setContentText(FLIRMobileApplication.getInstance().getString(R.string.content_text_snapshot_notification))
                            .setLargeIcon(actualFrame)
                            .setContentIntent(piResultIntent)
                            .setSmallIcon(R.drawable.ic_logo_small)
                            .setTicker(FLIRMobileApplication.getInstance().getString(R.string.content_title_snapshot_notification))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(FLIRMobileApplication.getInstance().getString(R.string.content_text_snapshot_notification)))
                            .addAction(R.drawable.ic_action_content_discard, FLIRMobileApplication.getInstance().getString(R.string.delete_action_notification), piDimiss)
                            .addAction(R.drawable.ic_quick_toolbar_snapshot, FLIRMobileApplication.getInstance().getString(R.string.gallery_action_notification), piGallery)
                            .build();

                    NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // All of this app's notifications are cleared first, so only the newest
                    // snapshot notification remains under the shared ID.
                    notificationManager.cancelAll();
                    //Show the notification on the device
                    notificationManager.notify(SaveSnapshotAsyncTask.NOTIFICATION_ID, notification);
                }
                else {
                    // Notification style for Big Picture
                    NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle();
                    notificationStyle.setBigContentTitle(FLIRMobileApplication.getInstance().getString(R.string.content_title_snapshot_notification));
                    // Add summary description to the notification
                    notificationStyle.setSummaryText(FLIRMobileApplication.getInstance().getString(R.string.content_text_snapshot_notification));
                    notificationStyle.bigPicture(actualFrame);
                    // Parent Stack
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
                    // Adds the parent stack of MultiSensorActivity
                    stackBuilder.addParentStack(MultiSensorActivity.class);
                    // Adds the Intents that will be launched for the Notification
                    stackBuilder.addNextIntent(intentGallery);
                    Notification notificationJellyBean = new NotificationCompat.Builder(getContext())
                            .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher))
                            .setSmallIcon(R.drawable.ic_logo_small)
                            .setAutoCancel(true)
                            .setContentIntent(piResultIntent)
                            .setContentInfo("")
                            .addAction(R.drawable.ic_action_content_discard, FLIRMobileApplication.getInstance().getString(R.string.delete_action_notification), piDimiss)
                            .addAction(R.drawable.ic_quick_toolbar_snapshot, FLIRMobileApplication.getInstance().getString(R.string.gallery_action_notification), piGallery)
                            .setContentTitle(FLIRMobileApplication.getInstance().getString(R.string.content_title_snapshot_notification))
                            .setSubText(FLIRMobileApplication.getInstance().getString(R.string.content_text_snapshot_notification))
                            .setTicker(FLIRMobileApplication.getInstance().getString(R.string.content_title_snapshot_notification))
                            .setStyle(notificationStyle)
                            .build();

                    NotificationManager notificationManagerJellyBean = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManagerJellyBean.cancelAll();
                    //Show the notification on the device
                    notificationManagerJellyBean.notify(SaveSnapshotAsyncTask.NOTIFICATION_ID, notificationJellyBean);
                }

                // Scanning adds the new file to the media store so that gallery apps list it.
                MediaScannerConnection.scanFile(getContext(), new String[]{ completePath.toString() }, null, null); // Causes preloaded image to be seen in the gallery application

            }
            // The superclass's post-execute step runs on both paths, whether or not a notification
            // was shown.
            super.onPostExecute(null);
        }

    }

}
