/*
 * Declares QUPService as an entry point of QUpServiceModule and contributes no bindings. newModule
 * lets Dagger create the module itself. In the constructor, the false before the final true marks
 * the module incomplete, so the service's dependencies resolve from the graph it is added to.
 */
package com.mivitra.taxidriver.client.core.service;

import dagger.internal.ModuleAdapter;

/**
 * The module manifest of {@link QUPService.QUpServiceModule}, written by hand since
 * dagger-compiler does not run: it lets the service be injected from the application graph.
 */
public final class QUPService$QUpServiceModule$$ModuleAdapter extends ModuleAdapter<QUPService.QUpServiceModule> {
  private static final String[] INJECTS = { "members/com.mivitra.taxidriver.client.core.service.QUPService", };

  private static final Class<?>[] STATIC_INJECTIONS = { };

  private static final Class<?>[] INCLUDES = { };

  public QUPService$QUpServiceModule$$ModuleAdapter() {
    super(QUPService.QUpServiceModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override protected QUPService.QUpServiceModule newModule() {
    return new QUPService.QUpServiceModule();
  }
}
