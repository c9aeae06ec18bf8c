/*
 * Dagger binding that builds HomeFragment and fills its injected fields. attach must run first,
 * because it looks up the two bindings that get and injectMembers read. injectMembers sets
 * actionBar from the ActionBar binding, then passes the same object to the BaseFragment members
 * binding. That second step fills the fields declared in the superclass. get always constructs a
 * new fragment before injecting it.
 */
package com.mivitra.taxidriver.client.feature.home;

import dagger.internal.Binding;

import android.support.v7.app.ActionBar;

import dagger.internal.Linker;

import java.util.Set;

import unnamed.BaseFragment;

public final class HomeFragment$$InjectAdapter extends Binding<HomeFragment> {

    private Binding<ActionBar> actionBarAdapter;
    private Binding<BaseFragment> driverFragmentAdapter;

    public HomeFragment$$InjectAdapter() {
        // The "members/" key names the field-injection binding; false marks the provided binding
        // as not a singleton.
        super("com.mivitra.taxidriver.client.feature.home.HomeFragment",
                "members/com.mivitra.taxidriver.client.feature.home.HomeFragment", false,
                HomeFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        actionBarAdapter = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar",
                HomeFragment.class, getClass().getClassLoader());
        // The "members/" prefix asks for the superclass's field injector, not a provider, so only
        // BaseFragment's own fields are handled by it.
        driverFragmentAdapter = (Binding<BaseFragment>) linker.requestBinding("members/unnamed.BaseFragment",
                HomeFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
        // Both are listed as member-injection dependencies, since they are used only to fill
        // fields and never as constructor arguments.
        injectMembersBindings.add(actionBarAdapter);
        injectMembersBindings.add(driverFragmentAdapter);
    }

    @Override
    public HomeFragment get() {
        HomeFragment result = new HomeFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(HomeFragment object) {
        object.actionBar = actionBarAdapter.get();
        driverFragmentAdapter.injectMembers(object);
    }

}
