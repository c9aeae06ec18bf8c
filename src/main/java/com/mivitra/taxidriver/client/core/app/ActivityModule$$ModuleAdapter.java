/*
 * Describes ActivityModule to Dagger's graph at runtime. The constructor hands over the list of
 * injectable class keys, the empty static-injection and include lists, and the module flags.
 * getBindings adds one binding per provider method, keyed by the fully qualified name of the
 * provided type. Each binding calls back into the same module instance when the graph asks for a
 * value, so requests for Context or ActionBar in this graph resolve to the module's methods.
 */
package com.mivitra.taxidriver.client.core.app;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;

import android.content.Context;
import android.support.v7.app.ActionBar;

import dagger.internal.ProvidesBinding;


/**
 * A manifest of {@code @Provides} methods for {@link ActivityModule}.
 */
public final class ActivityModule$$ModuleAdapter extends ModuleAdapter<ActivityModule> {
  /**
   * Each key is "members/" plus a fully qualified class name, one for each entry in the module's
   * injects list. A class missing here cannot be injected from this graph. The fragments and
   * QRCodeDialog, which inject through their activity, are listed here too.
   */
  private static final String[] INJECTS = { "members/com.mivitra.taxidriver.client.feature.pickup.MessagesActivity", "members/com.mivitra.taxidriver.client.feature.signin.SignInActivity", "members/com.mivitra.taxidriver.client.feature.report.ReportDetailActivity", "members/com.mivitra.taxidriver.client.feature.request.RequestActivity", "members/com.mivitra.taxidriver.client.feature.location.SearchLocationActivity", "members/com.mivitra.taxidriver.client.feature.receipt.ReceiptDetailActivity", "members/com.mivitra.taxidriver.client.feature.drop.NavigationActivity", "members/com.mivitra.taxidriver.client.feature.profile.ShiftActivity", "members/com.mivitra.taxidriver.client.feature.about.TermOfUseActivity", "members/com.mivitra.taxidriver.client.feature.receipt.ClosedReceiptActivity", "members/com.mivitra.taxidriver.client.feature.splash.SplashActivity", "members/com.mivitra.taxidriver.client.feature.receipt.PaymentCompletedActivity", "members/com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity", "members/com.mivitra.taxidriver.client.feature.receipt.InputCCActivity", "members/com.mivitra.taxidriver.client.feature.agreement.AgreementActivity", "members/com.mivitra.taxidriver.client.core.service.QUPService", "members/com.mivitra.taxidriver.client.feature.update.UpdateActivity", "members/com.mivitra.taxidriver.client.core.app.QUpMainActivity", "members/com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity", "members/com.mivitra.taxidriver.client.feature.home.SelectCarActivity", "members/com.mivitra.taxidriver.client.feature.profile.ChangePasswordActivity", "members/com.mivitra.taxidriver.client.feature.profile.SettingNavigatorActivity", "members/com.mivitra.taxidriver.client.feature.hardwaremeter.DeviceListActivity", "members/unnamed.PrintUtils", "members/com.mivitra.taxidriver.client.feature.report.ReportActivity", "members/com.mivitra.taxidriver.client.feature.receipt.ReceiptActivity", "members/com.mivitra.taxidriver.client.feature.report.SettlementActivity", "members/com.mivitra.taxidriver.client.feature.pickup.MeetGreatActivity", "members/com.mivitra.taxidriver.client.feature.receipt.SignatureActivity", "members/com.mivitra.taxidriver.client.feature.credit.TopUpActivity", "members/com.mivitra.taxidriver.client.feature.credit.CreditHistoryActivity", "members/com.mivitra.taxidriver.client.feature.documents.DocumentDetailActivity", "members/com.mivitra.taxidriver.client.feature.home.HomeFragment", "members/com.mivitra.taxidriver.client.feature.pickup.PickUpFragment", "members/com.mivitra.taxidriver.client.feature.drop.DropOffFragment", "members/com.mivitra.taxidriver.client.feature.profile.ProfileFragment", "members/com.mivitra.taxidriver.client.feature.receipt.ReceiptFragment", "members/com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment", "members/com.mivitra.taxidriver.client.feature.receipt.QRCodeDialog", "members/com.mivitra.taxidriver.client.feature.hardwaremeter.HardwareMeterFragment", "members/com.mivitra.taxidriver.client.feature.location.SearchLocationFragment", "members/com.mivitra.taxidriver.client.feature.report.ReportFragment", };

  /**
   * Empty: no static fields are injected by this module.
   */
  private static final Class<?>[] STATIC_INJECTIONS = { };

  /**
   * Empty: no other modules are pulled in through this list.
   */
  private static final Class<?>[] INCLUDES = { };

  /**
   * The arguments are the module class, the injects keys, the static injections, overrides =
   * false, the includes, complete = true and library = true; the last two mirror the module
   * annotation, and library stops bindings that go unused by the listed classes from being
   * reported as errors.
   */
  public ActivityModule$$ModuleAdapter() {
    super(ActivityModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true,
        true);
  }



  /**
   * Both adapters share the one module instance passed in, so they read from the same activity.
   */
  @Override public void getBindings(BindingsGroup bindings, ActivityModule module) {
    bindings.contributeProvidesBinding("android.content.Context", new ProvideActivityContextProvidesAdapter(module));
    bindings.contributeProvidesBinding("android.support.v7.app.ActionBar", new ProvideActionBarProvidesAdapter(module));
  }

  public static final class ProvideActivityContextProvidesAdapter extends ProvidesBinding<Context> {
    private final ActivityModule module;

    public ProvideActivityContextProvidesAdapter(ActivityModule module) {
      super("android.content.Context", true, "com.mivitra.taxidriver.client.core.app.ActivityModule", "provideActivityContext");
      this.module = module;
      // Marks the binding as a library binding, so it is not reported when nothing injects it.
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.provideActivityContext();
    }
  }

  /**
   * Same layout as the Context adapter, also marked singleton, so the ActionBar is read from the
   * module once per graph.
   */
  public static final class ProvideActionBarProvidesAdapter extends ProvidesBinding<ActionBar> {
    private final ActivityModule module;

    public ProvideActionBarProvidesAdapter(ActivityModule module) {
      super("android.support.v7.app.ActionBar", true, "com.mivitra.taxidriver.client.core.app.ActivityModule", "provideActionBar");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ActionBar get() {
      return module.provideActionBar();
    }
  }
}
