/*
 * A Dagger module for a graph that extends AppModule. It names the classes that may be injected
 * from that graph and provides the AppState passed in as the Context, along with its support
 * ActionBar. Both provider methods are singleton, so each value is read once per graph and then
 * reused. The module keeps its AppState for the graph's lifetime.
 */
package com.mivitra.taxidriver.client.core.app;

import android.content.Context;
import android.support.v7.app.ActionBar;

import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.about.TermOfUseActivity;
import com.mivitra.taxidriver.client.feature.agreement.AgreementActivity;
import com.mivitra.taxidriver.client.feature.credit.CreditHistoryActivity;
import com.mivitra.taxidriver.client.feature.credit.TopUpActivity;
import com.mivitra.taxidriver.client.feature.documents.DocumentDetailActivity;
import com.mivitra.taxidriver.client.feature.drop.NavigationActivity;
import com.mivitra.taxidriver.client.feature.hardwaremeter.DeviceListActivity;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.location.SearchLocationActivity;
import com.mivitra.taxidriver.client.feature.pickup.MeetGreatActivity;
import com.mivitra.taxidriver.client.feature.pickup.MessagesActivity;
import com.mivitra.taxidriver.client.feature.profile.ChangePasswordActivity;
import com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity;
import com.mivitra.taxidriver.client.feature.profile.SettingNavigatorActivity;
import com.mivitra.taxidriver.client.feature.profile.ShiftActivity;
import com.mivitra.taxidriver.client.feature.receipt.ClosedReceiptActivity;
import com.mivitra.taxidriver.client.feature.receipt.InputCCActivity;
import com.mivitra.taxidriver.client.feature.receipt.PaymentCompletedActivity;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptActivity;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptDetailActivity;
import com.mivitra.taxidriver.client.feature.receipt.SignatureActivity;
import com.mivitra.taxidriver.client.feature.report.ReportActivity;
import com.mivitra.taxidriver.client.feature.report.ReportDetailActivity;
import com.mivitra.taxidriver.client.feature.report.SettlementActivity;
import com.mivitra.taxidriver.client.feature.request.RequestActivity;
import com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import unnamed.AppState;
import unnamed.PrintUtils;

/**
 * Only classes in the injects list can be injected from this graph, and addsTo makes AppModule's
 * bindings visible as well. library = true stops provided bindings that no listed class uses from
 * being reported as errors.
 */
@Module(
        addsTo = AppModule.class,
        injects = {
                MessagesActivity.class, SignInActivity.class, ReportDetailActivity.class, RequestActivity.class,
                SearchLocationActivity.class, ReceiptDetailActivity.class, NavigationActivity.class, ShiftActivity.class,
                TermOfUseActivity.class, ClosedReceiptActivity.class, SplashActivity.class, PaymentCompletedActivity.class,
                PlateNumberActivity.class, InputCCActivity.class, AgreementActivity.class, QUPService.class,
                UpdateActivity.class, QUpMainActivity.class, FleetCodeActivity.class, SelectCarActivity.class,
                ChangePasswordActivity.class, SettingNavigatorActivity.class, DeviceListActivity.class, PrintUtils.class,
                ReportActivity.class, ReceiptActivity.class, SettlementActivity.class, MeetGreatActivity.class,
                SignatureActivity.class, TopUpActivity.class, CreditHistoryActivity.class, DocumentDetailActivity.class
        },
        library = true
)
public class ActivityModule implements BaseModule {
    // Kept for as long as the graph holds this module, so the object given here stays reachable
    // for that long.
    private final AppState activity;

    public ActivityModule(AppState activity) {
        this.activity = activity;
    }

    // Requests for Context in this graph receive the AppState itself; because of @Singleton, the
    // same object is returned every time.
    @Provides @Singleton Context provideActivityContext() {
        return activity;
    }

    // The action bar is read at the first injection that needs it and that result is reused for
    // the graph, so it must already be set up by then.
    @Provides @Singleton
    ActionBar provideActionBar() {
        return activity.getSupportActionBar();
    }
}
