/*
 * Connects the touch and gyroscope controls to the first suitable pan/tilt device of a sensor and
 * sends all of their speed requests through setActiveCameraMovement. That method throttles moving
 * commands to one per coalescence window, always lets stop or forced commands through, and only
 * sends when the server device has a token. A fling starts a repeating inertia task that decays
 * the last speed until it falls below 1. start() saves the device's move timeouts and sets them to
 * 6, and stop() sends a final zero speed and restores the saved values once the device answers.
 */
package com.zentetor.mobile.movement;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.zentetor.sdk.cgi.NexusSensor;
import com.zentetor.sdk.cgi.commandrequest.NexusCommandRequest;
import com.zentetor.sdk.cgi.devices.NexusDevice;
import com.zentetor.sdk.cgi.devices.PTDevice;
import com.zentetor.utils.Definitions;

import java.util.ArrayList;

import org.json.JSONObject;

public class MotionViewController
{

    private NexusSensor nexusSensor = null;
    private boolean active = false;
    /**
     * Defaults used for the restore in stop() when the timeout queries fail or their response has
     * no usable TimeToStop.
     */
    private double saveElevationMoveTimeout = 6.0;
    private double saveAzimuthMoveTimeout = 6.0;

    private GestureControl gestureControl = null;
    private GyroControl gyroControl = null;
    private final static int COALESCENCE_TIME = 250; //ms
    private final static float DECELERATION_FACTOR = 0.9f;
    private float videoAspectRatio = 1;
    /**
     * Last speed passed to setActiveCameraMovement from any source, including calls that were
     * throttled; the inertia task decays it.
     */
    private float lastSpeedX = 0;
    private float lastSpeedY = 0;
    /**
     * Time of the last command that passed the throttle, in milliseconds; -1 means none was sent
     * yet.
     */
    private long lastTimeStampPTMovementSentCommand = -1;
    private final static int INERTIA_TASK_DELAY = 100; //ms
    private Handler ptMovementInertiaHandler = new Handler();
    /**
     * Every 100 ms scales the speed by 0.9 and resends it; e.g. a speed of 15 drops below 1 after
     * 26 ticks (15 × 0.9^26 ≈ 0.97), about 2.6 s, then motion is stopped and the touch moving flag
     * cleared. With the 250 ms window only some ticks actually reach the device.
     */
    private Runnable ptMovementInertiaTask = new Runnable()
    {
        @Override
        public void run()
        {
            lastSpeedX *= DECELERATION_FACTOR;
            lastSpeedY *= DECELERATION_FACTOR;

            if (Math.abs(lastSpeedX) >= 1 || Math.abs(lastSpeedY) >= 1)
            {
                setActiveCameraMovement(lastSpeedX, lastSpeedY, null, false);
                ptMovementInertiaHandler.postDelayed(ptMovementInertiaTask, INERTIA_TASK_DELAY);
            }
            else
            {
                stopPanAndTiltMotion();
                // Clears the flag that ACTION_UP left set when the fling began inertia.
                gestureControl.setIsPTMoving(false);
            }
        }
    };

    public MotionViewController(View view, NexusSensor nexusSensor)
    {
        this.nexusSensor = nexusSensor;

        gestureControl = new GestureControl(view);
        gestureControl.setGestureControlDelegate(new GestureControl.IGestureControlDelegate()
        {
            @Override
            public void setPTSpeed(float fSpeedX, float fSpeedY)
            {
                setActiveCameraMovement(fSpeedX, fSpeedY, null, false);
            }

            @Override
            public void stopPTMovement()
            {
                stopPanAndTiltMotion();
            }

            @Override
            public void startInertia()
            {
                // The fling already set the starting speed through setPTSpeed, so the first tick
                // decays from the fling speed.
                ptMovementInertiaHandler.postDelayed(ptMovementInertiaTask, INERTIA_TASK_DELAY);
            }
        });
        gestureControl.setGestureControlDataSource(new GestureControl.IGestureControlDataSource()
        {
            @Override
            public double getCurrentZoomDegrees()
            {
                // -1 tells the controls to use their default zoom.
                return nexusSensor != null && nexusSensor.getActiveCamera() != null ? nexusSensor.getActiveCamera().getZoomDegrees() : -1.0;
            }

            @Override
            public boolean hasSensorToken()
            {
                return nexusSensor != null && nexusSensor.getServerDevice() != null && nexusSensor.getServerDevice().hasToken();
            }
        });

        gyroControl = new GyroControl();
        gyroControl.setGyroControlDelegate(new GyroControl.IGyroControlDelegate()
        {
            @Override
            public void setPTSpeed(float fSpeedX, float fSpeedY)
            {
                // Gyro speeds are ignored while a touch drag or fling is moving the camera, so
                // touch takes priority.
                if(!gestureControl.getIsPTMoving()){
                    setActiveCameraMovement(fSpeedX, fSpeedY, null, false);
                }
            }
        });
        gyroControl.setGyroControlDataSource(new GyroControl.IGyroControlDataSource(){
            @Override
            public double getCurrentZoomDegrees() {
                return nexusSensor != null && nexusSensor.getActiveCamera() != null ? nexusSensor.getActiveCamera().getZoomDegrees() : -1.0;
            }
        });
    }

    /**
     * Only marks the controller active and prepares the device; touch handling is started
     * separately by startGesture().
     */
    public void start()
    {
        if (!active)
        {
            // We must retrieve current PTMoveTimeout configuration and save it in order to reapply it at the end
            final PTDevice ptDevice = getValidAssociatedPTDevice();
            if (ptDevice != null)
            {
                // Both queries are asynchronous and only update the saved values when their answer
                // arrives.
                ptDevice.PTElevationMoveTimeoutGet(new NexusCommandRequest.INexusCommandRequestResponseDelegate()
                {
                    @Override
                    public void handleResponse(JSONObject json, Error error)
                    {
                        if (json != null && error == null)
                        {
                            double timeToStop = json.optDouble("TimeToStop", -1);
                            if (timeToStop != -1)
                            {
                                saveElevationMoveTimeout = timeToStop;
                            }
                        }
                    }
                });

                ptDevice.PTAzimuthMoveTimeoutGet(new NexusCommandRequest.INexusCommandRequestResponseDelegate()
                {
                    @Override
                    public void handleResponse(JSONObject json, Error error)
                    {
                        if (json != null && error == null)
                        {
                            double timeToStop = json.optDouble("TimeToStop", -1);
                            if (timeToStop != -1)
                            {
                                saveAzimuthMoveTimeout = timeToStop;
                            }
                        }
                    }
                });

                // Configure PT moving defined timeout to handle properly moving commands
                ptDevice.PTElevationMoveTimeoutSet(Double.valueOf(6).intValue(), null);
                ptDevice.PTAzimuthMoveTimeoutSet(Double.valueOf(6).intValue(), null);
            }
            active = true;
        }
    }

    public void startGesture()
    {
        if (!gestureControl.isActive())
        {
            gestureControl.setVideoAspectRatio(videoAspectRatio);
            gestureControl.start();
        }
    }

    /**
     * The callback runs once the stop sequence ends: after the device answers the zero-speed
     * command, or at once when there is no suitable device.
     */
    public void stop(final Handler.Callback callback)
    {
        // Stop gestures
        if (gestureControl != null && gestureControl.isActive())
        {
            gestureControl.stop();
        }
        if (gyroControl != null && gyroControl.isActive())
        {
            gyroControl.stop();
        }

        // Reset PT moving defined timeout with save values
        final PTDevice ptDevice = getValidAssociatedPTDevice();
        if (ptDevice != null)
        {
            // Stop PT movement and reset PT moving defined timeout
            setActiveCameraMovement(0, 0, new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    ptDevice.PTElevationMoveTimeoutSet(Double.valueOf(saveElevationMoveTimeout).intValue(), null);
                    ptDevice.PTAzimuthMoveTimeoutSet(Double.valueOf(saveAzimuthMoveTimeout).intValue(), null);

                    // Callback to return at end of operation
                    if (callback != null)
                    {
                        callback.handleMessage(null);
                    }
                    return true;
                }
            }, true);
        }
        else
        {
            // Callback to return at end of operation
            if (callback != null)
            {
                callback.handleMessage(null);
            }
        }

        active = false;
    }

    /**
     * Enabling starts the gyro control with the current aspect ratio.
     */
    public void updateGyroStatus(boolean enabled){
        if (enabled)
        {
            startGyro();
        }
        else
        {
            stopGyro();

            //In case we stopped the gyro while it was moving the PT, this will stop it
            stopPanAndTiltMotion();
        }
    }

    /**
     * Reacts only to the MovingPT capability and only when the server device has a token; it
     * starts or stops device preparation but does not start touch handling.
     */
    public void updateFromCapability(Definitions.VideoDeviceCapability videoDeviceCapability, boolean hasCapability)
    {
        // Manage PT gestures from MovingPT capability, only if token is present on sensor
        if (nexusSensor != null && nexusSensor.getServerDevice() != null && nexusSensor.getServerDevice().hasToken() && videoDeviceCapability == Definitions.VideoDeviceCapability.MovingPT)
        {
            if (hasCapability)
            {
                if (!active)
                {
                    start();
                }
            }
            else
            {
                if (active)
                {
                    stop(null);
                }
            }
        }
    }

    /**
     * Starts both device preparation and touch handling, once per inactive period.
     */
    public void updateFromTokenReceived()
    {
        if (!active)
        {
            // We got a token, initialize gestures
            start();
            startGesture();
        }
    }

    public void handleOnTouch(MotionEvent motionEvent)
    {
        if (gestureControl != null)
        {
            gestureControl.handleOnTouch(motionEvent);
        }
    }

    public boolean isPTMoving()
    {
        boolean isPTMoving = false;
        if (gestureControl != null)
        {
            isPTMoving = gestureControl.getIsPTMoving();
        }
        return isPTMoving;
    }
    
    private void startGyro(){
        if(!gyroControl.isActive()){
            gyroControl.setVideoAspectRatio(videoAspectRatio);
            gyroControl.start();
        }
    }

    private void stopGyro(){
        if (gyroControl.isActive())
        {
            gyroControl.stop();
        }
    }

    /**
     * Removing the pending inertia task first keeps a queued tick from restarting motion after the
     * stop command.
     */
    private void stopPanAndTiltMotion()
    {
        ptMovementInertiaHandler.removeCallbacks(ptMovementInertiaTask);

        setActiveCameraMovement(0, 0, null, true);
    }

    /**
     * Returns null when there is no sensor or no matching device; the loop condition ends the
     * search at the first match.
     */
    private PTDevice getValidAssociatedPTDevice()
    {
        PTDevice validPTDevice = null;

        if (nexusSensor == null)
        {
            return validPTDevice;
        }

        // Retrieve the first PT device (category 1) whose driver id is not 15
        ArrayList<NexusDevice> ptDeviceList = nexusSensor.getDevices(Definitions.Device.Type.PT);
        if (ptDeviceList != null && ptDeviceList.size() > 0)
        {
            for (int indexDevice = 0; indexDevice < ptDeviceList.size() && validPTDevice == null; indexDevice++)
            {
                if (ptDeviceList.get(indexDevice).getDriverId() != 15)
                {
                    // Devices returned for the PT type are cast to PTDevice.
                    validPTDevice = (PTDevice)ptDeviceList.get(indexDevice);
                }
            }
        }

        return validPTDevice;
    }

    /**
     * Example: after a command at t=1000 ms, a move at 1200 is dropped because 1250 is not below
     * 1200, while one at 1300 is sent; either way lastSpeed is updated.
     */
    private void setActiveCameraMovement(final float fSpeedX, final float fSpeedY, final Handler.Callback callback, boolean forceServiceCall)
    {
        boolean canUseService = forceServiceCall || (fSpeedX == 0 && fSpeedY == 0);
        boolean canMove = (lastTimeStampPTMovementSentCommand == -1 || lastTimeStampPTMovementSentCommand + COALESCENCE_TIME < System.currentTimeMillis());

        lastSpeedX = fSpeedX;
        lastSpeedY = fSpeedY;

        // Send command only if coalescence time has expired since last command, or for stop / forced commands
        if ((canMove || canUseService) && (nexusSensor == null || nexusSensor.getServerDevice() == null || nexusSensor.getServerDevice().hasToken()))
        {
            final PTDevice ptDevice = getValidAssociatedPTDevice();
            if (ptDevice != null)
            {
                ptDevice.PTSpeedModeSet(fSpeedX, fSpeedY, new NexusCommandRequest.INexusCommandRequestResponseDelegate()
                {
                    @Override
                    public void handleResponse(JSONObject json, Error error)
                    {
                        if (callback != null)
                        {
                            callback.handleMessage(null);
                        }
                    }
                });
            }

            // The throttle clock restarts even when no PT device was found.
            lastTimeStampPTMovementSentCommand = System.currentTimeMillis();
        }
        else if (callback != null)
        {
            callback.handleMessage(null);
        }
    }
}
