/*
 * Shows a splash layout for one second and then opens the main multi-sensor screen if any Nexus
 * sensors are already known, or the first-time discovery screen if none are. The delay runs on a
 * Handler task. The isClosingNormally flag decides whether onPause cancels that task and onResume
 * restarts it, so the wait starts over after the activity has been in the background. Pressing
 * back cancels the task, so no next screen opens.
 */
package com.zentetor.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.zentetor.sdk.Network;

public class SplashScreenActivity extends Activity {
    /**
     * Delay in milliseconds before the timeout task runs.
     */
    private static final int SPLASH_SCREEN_TIMEOUT = 1000; //1sec
    /**
     * Starts true so the first onResume does not post a second task after onCreate's. onResume
     * then sets it false, so a later onPause cancels the task and the next onResume posts a fresh
     * full delay.
     */
    private boolean isClosingNormally = true;
    private Handler splashScreenTimeoutHandler = new Handler();

    /**
     * SplashScreen Activity timeout task
     */
    private Runnable splashScreenTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Set back to true so the onPause caused by finish() does not try to remove the task.
            isClosingNormally = true;
            //On timeout we first check if we have previously added cameras or we new to the
            //application if we have we go directly to MultiSensorActivity(the main activity) else
            //we go to FirstTimeDiscover.
            Intent i;
            if (Network.getInstance().getNexusSensorList().size() > 0) {
                i = new Intent(SplashScreenActivity.this, MultiSensorActivity.class);
            } else {
                i = new Intent(SplashScreenActivity.this, FirstTimeDiscoverActivity.class);
            }
            startActivity(i);
            overridePendingTransition(R.anim.splashscreen_fade_in, R.anim.splashscreen_fade_out);
            // Finishing removes the splash from the back stack, so back from the next screen does
            // not return here.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        splashScreenTimeoutHandler.postDelayed(splashScreenTimeoutTask, SPLASH_SCREEN_TIMEOUT);
    }

    @Override
    protected void onPause() {
        if (!isClosingNormally) {
            splashScreenTimeoutHandler.removeCallbacks(splashScreenTimeoutTask);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (!isClosingNormally) {
            splashScreenTimeoutHandler.postDelayed(splashScreenTimeoutTask, SPLASH_SCREEN_TIMEOUT);
        }
        isClosingNormally = false;
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Without this, the pending task would still open the next screen after the user
                // has backed out of the splash.
                splashScreenTimeoutHandler.removeCallbacks(splashScreenTimeoutTask);
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
