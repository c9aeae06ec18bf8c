package com.mivitra.taxidriver.client.core.app;

/**
 * Marks the Dagger modules that add onto the application graph.
 */
public interface BaseModule {
}
