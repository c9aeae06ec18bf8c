package com.mivitra.taxidriver.client.feature.receipt;

import dagger.internal.Binding;

import android.support.v7.app.ActionBar;

import dagger.internal.Linker;

import java.util.Set;

import unnamed.AppState;

/**
 * A {@code Binding<SignatureActivity>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 *
 * <ul>
 * <li>Knowing the concrete type and dependencies for constructing instances
 * of {@code SignatureActivity}.
 * <li>Being able to inject values into fields and methods of
 * {@code SignatureActivity} instances.
 * </ul>
 *
 * @see SignatureActivity
 */
public final class SignatureActivity$$InjectAdapter extends Binding<SignatureActivity>
{
  private Binding<ActionBar> actionBarAdapter;
  private Binding<AppState> activityAdapter;

  /**
   * Creates a binding which injects members.
   */
  public SignatureActivity$$InjectAdapter()
  {
    // The two keys name the class, once for provision and once with the "members/" prefix for
    // members injection.
    super("com.mivitra.taxidriver.client.feature.receipt.SignatureActivity", "members/com.mivitra.taxidriver.client.feature.receipt.SignatureActivity", false,
        SignatureActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    actionBarAdapter = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", SignatureActivity.class,
        getClass().getClassLoader());
    // The supertype's injectable members come from this binding, requested by class name. It is
    // registered below as a members-injection dependency.
    activityAdapter = (Binding<AppState>) linker.requestBinding("members/unnamed.AppState", SignatureActivity.class,
        getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
                              Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(actionBarAdapter);
    injectMembersBindings.add(activityAdapter);
  }

  @Override
  public SignatureActivity get()
  {
    // The instance is built with its no-arg constructor and then filled by injectMembers.
    SignatureActivity result = new SignatureActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SignatureActivity object)
  {
    // The class's own field is set first, then the supertype's members through the linked binding.
    object.actionBar = actionBarAdapter.get();
    activityAdapter.injectMembers(object);
  }

}
