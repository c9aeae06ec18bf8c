/*
 * Builds the Dagger graph once per process in onCreate and registers the graph's LifecycleTracker
 * for activity callbacks. Screens reach the graph through getAppGraph, and the analytics tracker
 * is created lazily on first request.
 */
package com.mivitra.taxidriver.client.core.app;

import ca.centrodyne.meter.BtMeterApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import dagger.ObjectGraph;

/**
 * The application: holds the Dagger graph every screen and the service add onto, and the
 * analytics tracker. It extends the meter SDK's application so the Centrodyne meter lives with it.
 */
public class DriverApplication extends BtMeterApplication {

    /**
     * Null until onCreate has run.
     */
    private ObjectGraph appGraph;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        appGraph = ObjectGraph.create(new AppModule(this));
        // The tracker comes from the graph so that whatever is injected with LifecycleTracker
        // shares the instance that receives the callbacks.
        registerActivityLifecycleCallbacks(appGraph.get(LifecycleTracker.class));
    }

    public ObjectGraph getAppGraph() {
        return appGraph;
    }

    public synchronized Tracker getTracker() {
        // Created on first use; synchronized so that two threads asking at once cannot build two
        // trackers.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return tracker;
    }
}
