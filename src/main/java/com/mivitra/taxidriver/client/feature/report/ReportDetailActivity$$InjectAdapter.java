/*
 * Lets the Dagger runtime create and fill a ReportDetailActivity. attach looks up a binding for
 * ActionBar and a members binding for the AppState superclass, and getDependencies reports both.
 * injectMembers sets the actionBar field and then hands the same object to the superclass binding.
 * attach has to run before get or injectMembers, because both adapter fields start out null.
 */
package com.mivitra.taxidriver.client.feature.report;

import dagger.internal.Binding;

import android.support.v7.app.ActionBar;

import dagger.internal.Linker;

import java.util.Set;

import unnamed.AppState;

/**
 * A class used by the runtime to perform dependency injection.
 * 
 */
public final class ReportDetailActivity$$InjectAdapter extends Binding<ReportDetailActivity>
{

	private Binding<ActionBar> actionBarAdapter;
	private Binding<AppState> activityAdapter;

	public ReportDetailActivity$$InjectAdapter() 
	{
		// The false argument marks the binding as not a singleton, so each get call builds a new
		// activity.
		super("com.mivitra.taxidriver.client.feature.report.ReportDetailActivity", "members/com.mivitra.taxidriver.client.feature.report.ReportDetailActivity", false, ReportDetailActivity.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		actionBarAdapter = (Binding<ActionBar>)linker.requestBinding("android.support.v7.app.ActionBar", ReportDetailActivity.class, getClass().getClassLoader());
		activityAdapter = (Binding<AppState>)linker.requestBinding("members/unnamed.AppState", ReportDetailActivity.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(actionBarAdapter);
		injectMembersBindings.add(activityAdapter);
	}

	@Override
	public ReportDetailActivity get()
	{
		ReportDetailActivity result = new ReportDetailActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ReportDetailActivity object)
	{
		object.actionBar = actionBarAdapter.get();

		activityAdapter.injectMembers(object);
	}

}
