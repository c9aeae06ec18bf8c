/*
 * Supplies the app-wide singletons. DriverApplication builds its graph from this module once, in
 * onCreate, and each provider method runs only when something first asks for its type.
 */
package com.mivitra.taxidriver.client.core.app;

import android.app.Application;

import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import unnamed.MainThreadBus;

/**
 * The application graph. The bus delivers on the main thread, since the service posts from the
 * socket threads.
 */
@Module(
        injects = {LifecycleTracker.class},
        library = true
)
public class AppModule implements BaseModule {
    private final Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    @Provides @Singleton Bus provideBus() {
        // The inner bus is built with ThreadEnforcer.ANY so that it never rejects a post;
        // subscribers only ever see the MainThreadBus wrapper.
        return new MainThreadBus(new Bus(ThreadEnforcer.ANY));
    }

    @Provides @Singleton LifecycleTracker provideLifecycleTracker() {
        return new LifecycleTracker();
    }

    @Provides @Singleton QUpNotificationManager provideNotificationManager() {
        // Given the Application rather than an activity, so this singleton can outlive every
        // screen without holding one.
        return new QUpNotificationManager(application);
    }
}
