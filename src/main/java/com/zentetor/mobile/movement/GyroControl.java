/*
 * Turns gyroscope rotation rates into pan/tilt speeds for a delegate while the control is active.
 * The listener is registered in the constructor if a gyroscope exists, but events are ignored
 * until start(); stop() unregisters it and start() registers it again. Each reading is converted
 * to degrees per second, passed through a dead zone, scaled by current zoom against a 50 degree
 * reference, and remapped to the screen rotation before being sent.
 */
package com.zentetor.mobile.movement;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zentetor.mobile.FLIRMobileApplication;

public class GyroControl implements SensorEventListener {

    /**
     * Interface to notify about PT speed changes
     */
    public interface IGyroControlDelegate {
        void setPTSpeed(float fSpeedX, float fSpeedY);
    }

    /**
     * Interface to get data from host activity
     */
    public interface IGyroControlDataSource{
        double getCurrentZoomDegrees();
    }

	private final static float DEFAULT_ZOOM_DEGREES = 30.0f;

    private boolean active = false;
    private float videoAspectRatio = 1.0f;
    private IGyroControlDelegate gyroControlDelegate = null;
    private IGyroControlDataSource gyroControlDataSource = null;
    private SensorManager sensorManager;
    private Sensor gyroSensor;
    /**
     * Timestamp of the last handled event; while it is 0 an event only records its time, so the
     * first event after construction sends nothing. stop() does not reset it.
     */
    private long timestamp;
    private Context context = null;
    private Display display;


    /**
     * Uses the application context for the sensor and window services.
     */
    public GyroControl(){
        context = FLIRMobileApplication.getInstance().getApplicationContext();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if(available()){
            gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public boolean isActive()
    {
        return active;
    }

    public void setVideoAspectRatio(float videoAspectRatio){
        this.videoAspectRatio = videoAspectRatio;
    }

    public void setGyroControlDelegate(IGyroControlDelegate gyroControlDelegate)
    {
        this.gyroControlDelegate = gyroControlDelegate;
    }

    public void setGyroControlDataSource(IGyroControlDataSource gyroControlDataSource){
        this.gyroControlDataSource = gyroControlDataSource;
    }

    public void start(){
        active = true;
        if(gyroSensor != null){
            sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop(){
        active = false;
        // Unregisters this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this);
    }

    public boolean available(){
        return sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Inactive periods neither send speeds nor update the timestamp.
        if (isActive()){
            if (timestamp != 0) {
                //gyroscope measured as rad/s, we convert to degrees per second
                float axisX = (float) Math.toDegrees(event.values[0]);
                float axisY = (float) Math.toDegrees(event.values[1]);

                axisX = SmoothStep(axisX);
                axisY = SmoothStep(axisY);

                double currentZoomDegrees = -1;
                if(gyroControlDataSource != null){
                    currentZoomDegrees = gyroControlDataSource.getCurrentZoomDegrees();
                }

                if(currentZoomDegrees <= 0)
                    currentZoomDegrees = DEFAULT_ZOOM_DEGREES;

                double zoomHDegrees = currentZoomDegrees;
                // Example: zoom 25 and aspect 1.25 give 25 horizontal and 20 vertical degrees,
                // i.e. ratios 0.5 and 0.4 against the 50 degree limit, so 10 deg/s becomes 5 and
                // 4.
                double zoomVDegrees = currentZoomDegrees / (videoAspectRatio > 0 ? videoAspectRatio : 1.0);

                //we use the camera HFOV as the union value to limit the acceleration
                double limitX =50;
                double limitY= 50;

                double ratioX = zoomHDegrees != 0 ? zoomHDegrees / limitX : 1;
                double ratioY = zoomVDegrees != 0 ? zoomVDegrees / limitY : 1;

                axisX *= ratioX;
                axisY *= ratioY;

                if (gyroControlDelegate != null) {
                    // Rotation is read on every event so the axis mapping follows the current
                    // screen orientation; each of the four cases swaps or negates the device axes
                    // differently before sending pan and tilt.
                    int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_0) gyroControlDelegate.setPTSpeed(-axisY, axisX);
                    if (rotation == Surface.ROTATION_90) gyroControlDelegate.setPTSpeed(-axisX, -axisY);
                    if (rotation == Surface.ROTATION_180) gyroControlDelegate.setPTSpeed(+axisY, -axisX);
                    if (rotation == Surface.ROTATION_270) gyroControlDelegate.setPTSpeed(axisX, axisY);
                }
            }

            timestamp = event.timestamp;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Dead zone: magnitudes below 0.6 deg/s become 0, so a hand holding the phone still does not
     * move the camera; e.g. 0.5 gives 0 while -0.7 stays -0.7.
     */
    private float SmoothStep(float value){
        float limit = 0.6f;
        if(Math.abs(value) < limit){
            value = 0.f;
        }

        return value;
    }
}
