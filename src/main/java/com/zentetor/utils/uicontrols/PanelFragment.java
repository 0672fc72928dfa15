/*
 * Declares the contract each panel fragment fulfils: start and stop hooks, a panel title, and
 * receiving a sensor.
 */
package com.zentetor.utils.uicontrols;

import android.support.v4.app.Fragment;

import com.zentetor.sdk.cgi.NexusSensor;

/**
 * Base class for panel fragments.
 */
public abstract class PanelFragment extends Fragment
{
    public abstract void start();
    public abstract void stop();
    public abstract String getPanelTitle();
    public abstract void setNexusSensor(NexusSensor nexusSensor);
}
