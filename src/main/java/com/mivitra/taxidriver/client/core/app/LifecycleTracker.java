/*
 * Counts started activities to tell whether any screen is visible, and remembers the last resumed
 * activity. The started count going from 0 to 1 stamps foregroundStartTime and calls each listener
 * with the starting activity's intent. The count going from 1 to 0 calls onAppEnteredBackground.
 * The callbacks only arrive after DriverApplication registers the instance.
 */
package com.mivitra.taxidriver.client.core.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the activities to know which screen is in front and whether the app is in the
 * foreground; listeners hear when the app comes to the front or goes to the back.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onAppEnteredForeground(Intent intent);

        void onAppEnteredBackground();
    }

    private final List<Listener> listeners = new ArrayList<>();
    private Activity current;
    /**
     * Number of activities between onActivityStarted and onActivityStopped. A count rather than a
     * flag keeps the app in the foreground while one screen replaces another, because Android
     * starts the new activity before stopping the old one.
     */
    private int started;
    /**
     * Wall-clock milliseconds of the latest 0-to-1 transition; 0 until the app is first shown.
     */
    private long foregroundStartTime;

    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The screen in front, or null when none is. */
    public Context getContext() {
        return current;
    }

    public boolean isAppIsInForeground() {
        return started > 0;
    }

    public long getForegroundStartTime() {
        return foregroundStartTime;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            foregroundStartTime = System.currentTimeMillis();
            // Iterates over a copy so a listener that unregisters itself during the callback does
            // not cause a ConcurrentModificationException.
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onAppEnteredForeground(activity.getIntent());
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is still the current one, so a pause from a screen
        // that another has already replaced leaves the newer one in place.
        if (current == activity) {
            current = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The started > 0 guard keeps the count from going negative when a stop arrives whose
        // start was never counted, for example for an activity started before registration.
        if (started > 0 && --started == 0) {
            for (Listener listener : new ArrayList<>(listeners)) {
                listener.onAppEnteredBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Also cleared on destroy, so the tracker never keeps a destroyed activity as the current
        // context.
        if (current == activity) {
            current = null;
        }
    }
}
