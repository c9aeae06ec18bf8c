/*
 * Lets the injector build and fill a FleetCodeActivity. attach asks the linker for the ActionBar
 * binding and for AppState's members binding, and getDependencies reports both as member-injection
 * needs. injectMembers sets actionBar and then runs AppState's own member injection on the same
 * object. attach must run before get or injectMembers, since both binding fields are null until
 * then.
 */
package com.mivitra.taxidriver.client.feature.signin;

import dagger.internal.Binding;

import android.support.v7.app.ActionBar;

import dagger.internal.Linker;

import java.util.Set;

import unnamed.AppState;

public final class FleetCodeActivity$$InjectAdapter extends Binding<FleetCodeActivity> {
  private Binding<ActionBar> actionBar;
  private Binding<AppState> supertype;

  public FleetCodeActivity$$InjectAdapter() {
    // The third argument, false, marks the binding as not a singleton.
    super("com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity", "members/com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity", false, FleetCodeActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    actionBar = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", FleetCodeActivity.class, getClass().getClassLoader());
    // Superclass members are resolved under AppState's members key.
    supertype = (Binding<AppState>) linker.requestBinding("members/unnamed.AppState", FleetCodeActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(actionBar);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FleetCodeActivity get() {
    // Uses the no-argument constructor, then fills fields as for any injected instance.
    FleetCodeActivity result = new FleetCodeActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FleetCodeActivity object) {
    object.actionBar = actionBar.get();
    supertype.injectMembers(object);
  }

}
