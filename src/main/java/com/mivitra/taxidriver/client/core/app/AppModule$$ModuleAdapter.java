/*
 * Tells the Dagger runtime what AppModule provides. getBindings registers one ProvidesBinding for
 * each provider method, keyed by the fully qualified name of the type it returns. Each binding's
 * get() calls the matching method on the module instance it was built with. Because every binding
 * is marked singleton, the graph calls each get() at most once and reuses the result.
 */
package com.mivitra.taxidriver.client.core.app;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager;
import com.squareup.otto.Bus;

/**
 * A manifest of {@code @Provides} methods for {@link AppModule}, written by hand since
 * dagger-compiler does not run.
 */
public final class AppModule$$ModuleAdapter extends ModuleAdapter<AppModule> {
  /**
   * Entry points the graph accepts. The "members/" key for LifecycleTracker mirrors the module's
   * injects list, and it is what lets DriverApplication call appGraph.get(LifecycleTracker.class)
   * without the graph rejecting the request.
   */
  private static final String[] INJECTS = { "members/com.mivitra.taxidriver.client.core.app.LifecycleTracker", };

  private static final Class<?>[] STATIC_INJECTIONS = { };

  private static final Class<?>[] INCLUDES = { };

  public AppModule$$ModuleAdapter() {
    // Arguments after the lists, in order: overrides false, no includes, complete true and library
    // true, matching library = true on the @Module annotation.
    super(AppModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override public void getBindings(BindingsGroup bindings, AppModule module) {
    // An injection site that asks for Bus, LifecycleTracker or QUpNotificationManager is resolved
    // through these exact strings, so moving or renaming one of those types without updating its
    // key breaks the lookup.
    bindings.contributeProvidesBinding("com.squareup.otto.Bus", new ProvideBusProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.mivitra.taxidriver.client.core.app.LifecycleTracker", new ProvideLifecycleTrackerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager", new ProvideNotificationManagerProvidesAdapter(module));
  }

  public static final class ProvideBusProvidesAdapter extends ProvidesBinding<Bus> {
    private final AppModule module;

    public ProvideBusProvidesAdapter(AppModule module) {
      // The true marks the binding singleton, matching @Singleton on provideBus, so every
      // injection shares one MainThreadBus.
      super("com.squareup.otto.Bus", true, "com.mivitra.taxidriver.client.core.app.AppModule", "provideBus");
      this.module = module;
      // Library bindings are not reported as unused when nothing in the graph injects them.
      setLibrary(true);
    }

    @Override
    public Bus get() {
      return module.provideBus();
    }
  }

  public static final class ProvideLifecycleTrackerProvidesAdapter extends ProvidesBinding<LifecycleTracker> {
    private final AppModule module;

    public ProvideLifecycleTrackerProvidesAdapter(AppModule module) {
      super("com.mivitra.taxidriver.client.core.app.LifecycleTracker", true, "com.mivitra.taxidriver.client.core.app.AppModule", "provideLifecycleTracker");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public LifecycleTracker get() {
      return module.provideLifecycleTracker();
    }
  }

  public static final class ProvideNotificationManagerProvidesAdapter extends ProvidesBinding<QUpNotificationManager> {
    private final AppModule module;

    public ProvideNotificationManagerProvidesAdapter(AppModule module) {
      super("com.mivitra.taxidriver.client.feature.notification.QUpNotificationManager", true, "com.mivitra.taxidriver.client.core.app.AppModule", "provideNotificationManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public QUpNotificationManager get() {
      return module.provideNotificationManager();
    }
  }
}
