/*
 * Splash screen that checks the stored fleet id and then picks the next screen. onCreate may ask
 * for an exemption from battery optimisation and closes a duplicate launcher instance. Each
 * onResume that has fine-location permission passes through LocationUtils.isProviderEnabled and
 * then starts a delayed verifyFleetCode. That check calls the fleet-code REST endpoint, stores the
 * returned settings, and then either starts QUPService or opens SignInActivity. Socket responses
 * delivered to onSocketResponse choose the next activity from the return code. The timer and REST
 * subscriptions are disposed in onPause, so every resume starts the check again.
 */
package com.mivitra.taxidriver.client.feature.splash;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.core.app.QUpMainActivity;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.home.SelectCarActivity;
import com.mivitra.taxidriver.client.feature.signin.FleetCodeActivity;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.mivitra.taxidriver.client.feature.update.UpdateActivity;
import com.mivitra.taxidriver.library.network.QUpRestAdapter;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.DialogUtils;
import unnamed.CurrencyUtils;
import unnamed.MapApiClient;
import unnamed.ReceiptRequests;
import unnamed.LocationUtils;
import unnamed.QupLog;
import unnamed.AppState;
import unnamed.ScreenEvent;
import unnamed.SocketRequest;
import unnamed.DeviceDatabase;
import unnamed.AppSettings;
import unnamed.UserInfo;
import unnamed.DriverApi;
import unnamed.SocketResponse;
import unnamed.AuthorizeResponse;

public class SplashActivity extends AppState {

    /**
     * The pending delayed fleet check; each scheduleFleetCheck call replaces it.
     */
    private Disposable timerSubscription;
    /**
     * The in-flight fleet-code request, kept so onPause can cancel it.
     */
    private Disposable fleetCodeSubscription;

    @SuppressLint("BatteryLife")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isIgnoringBatteryOptimizations exists only from API 23, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            String packageName = getPackageName();
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                // startActivity throws if no activity handles the action; the error is swallowed
                // and the splash continues.
                try {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                    intent.setData(Uri.parse("package:" + packageName));
                    startActivity(intent);
                } catch (Throwable e) {
                    // do nothing
                }
            }
        }

        // When the launcher starts this activity in a task that already holds other activities, it
        // finishes at once. A finish inside onCreate skips onResume, so no fleet check is
        // scheduled.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
            finish();
        }
    }

    /**
     * Cancelling the earlier timer keeps only the latest schedule. For example, onResume at 500 ms
     * followed by onActivityResult at 300 ms runs a single check. With no scheduler given,
     * Observable.timer emits on RxJava's computation scheduler.
     */
    private void scheduleFleetCheck(long delay) {
        if (timerSubscription != null && !timerSubscription.isDisposed())
            timerSubscription.dispose();
        timerSubscription = Observable.timer(delay, TimeUnit.MILLISECONDS).subscribe(l -> {
            verifyFleetCode();
        }, Throwable::printStackTrace);
    }

    private void verifyFleetCode() {
        // TextUtils.isEmpty is true for null as well, so a missing fleet id skips the request and
        // starts the service directly.
        if (!TextUtils.isEmpty(DeviceDatabase.getInstance(this).getFleetId())) {
            HashMap<String, String> params = new HashMap<>();
            params.put("fleetId", DeviceDatabase.getInstance(this).getFleetId());
            fleetCodeSubscription = QUpRestAdapter.createApi(this, DriverApi.class).checkFleetCode(params)
                    .compose(MapApiClient.apply())
                    .subscribe(fleetCodeResponse -> {
                        // Only returnCode 200 counts as valid. A null response or any other code
                        // shows the invalid-fleet dialog, and dismissing it ends the process.
                        if (fleetCodeResponse != null && fleetCodeResponse.getReturnCode() == 200) {
                            QupLog.init(fleetCodeResponse.getLogLevel(), false);
                            UserInfo userInfo = AppSettings.getInstance(this).getUserInfo();
                            // This comparison must run before addPasswordSetting overwrites the
                            // stored value, or it would always be true.
                            boolean samePasswordSetting = DeviceDatabase.getInstance(this).isPasswordRequire() == fleetCodeResponse.isPassword();
                            DeviceDatabase.getInstance(this).addPasswordSetting(fleetCodeResponse.isPassword());
                            DeviceDatabase.getInstance(this).addSMSVerify(fleetCodeResponse.isSmsVerifyDriver());
                            DeviceDatabase.getInstance(this).addRegBy(fleetCodeResponse.getRegBy());
                            // The service starts only if a user is stored and the password
                            // requirement is unchanged. For example, stored false and server true
                            // gives SignInActivity with password=true.
                            if (userInfo != null && samePasswordSetting) {
                                Intent service = new Intent(this, QUPService.class);
                                service.putExtra("startByUser", true);
                                startService(service);
                            } else {
                                Intent intent = new Intent(this, SignInActivity.class);
                                intent.putExtra("password", fleetCodeResponse.isPassword());
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            DialogUtils.showMessage(this, R.string.error_input_fleet_code_invalid, () -> {
                                finish();
                                stopService(new Intent(this, QUPService.class));
                                System.runFinalization();
                                System.exit(0);
                            });
                        }
                    }, error -> {
                        // On a network error, cancel finishes the splash and try again schedules a
                        // new check after 500 ms.
                        DialogUtils.showMessageConfirm(this, R.string.error_connection, R.string.cancel, R.string.try_again, () -> {
                            finish();
                        }, () -> scheduleFleetCheck(500));
                    });
        } else {
            // With no fleet id, the service starts and this activity stays open.
            Intent service = new Intent(this, QUPService.class);
            service.putExtra("startByUser", true);
            startService(service);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without fine-location permission nothing is scheduled, so the splash waits until a later
        // resume.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // 1170 is the request code that onActivityResult matches below; the callback schedules
            // the check after 500 ms.
            LocationUtils.isProviderEnabled(this, 1170, () -> {
                scheduleFleetCheck(500);
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_CANCELED schedules a check after 300 ms. Cancel finishes,
        // stops the service and exits the process.
        if (requestCode == 1170) {
            if (resultCode != RESULT_CANCELED) {
                scheduleFleetCheck(300);
            } else {
                finish();
                stopService(new Intent(this, QUPService.class));
                System.runFinalization();
                System.exit(0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both subscriptions are disposed so their callbacks do not run while the activity is
        // paused; onResume schedules a fresh check.
        if (timerSubscription != null && !timerSubscription.isDisposed())
            timerSubscription.dispose();

        if (fleetCodeSubscription != null && !fleetCodeSubscription.isDisposed())
            fleetCodeSubscription.dispose();
    }

    private void disconnectSocket() {
        SocketRequest socketRequest = new SocketRequest("disconnect", 7, null);
        callSocket(socketRequest);
    }

    @Override
    public void onSocketResponse(String action, SocketResponse response) {
        // Failed socket responses are ignored, and no navigation happens.
        if (!response.isSuccess()) {
            return;
        }
        // The cast requires the model to be an AuthorizeResponse; any other type throws
        // ClassCastException.
        AuthorizeResponse socketModel = (AuthorizeResponse) response.getModel();
        // Java matches the case labels whatever their order, so default handles only codes not
        // listed, for example 3 or 9. Every branch ends with break.
        switch (socketModel.getReturnCode()) {
            case 1:
                // The update screen opens when the current revision is older than the fixed
                // revision string and no reminder is recorded. Otherwise an empty plate number
                // leads to car selection and a set one to the main screen. The splash finishes on
                // every path.
                if (CurrencyUtils.isOlderVersion(socketModel.getCurrentRev(), "4.6.2600") && !DeviceDatabase.getInstance(this).isUpdateAppReminded()) {
                    Intent intent = new Intent(this, UpdateActivity.class);
                    intent.putExtra("from", 2);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    if (TextUtils.isEmpty(AppSettings.getInstance(this).getPlateNumber())) {
                        openActivity(SelectCarActivity.class);
                    } else {
                        openActivity(QUpMainActivity.class, new ScreenEvent(1));
                    }
                }
                finish();
                break;
            default:
                // Stored user info is cleared, then the user goes to fleet-code entry if no fleet
                // id is stored, or to sign-in if one is.
                disconnectSocket();
                QUPService.clearAllUserInfo(this);
                if (TextUtils.isEmpty(DeviceDatabase.getInstance(this).getFleetId())) {
                    openActivity(FleetCodeActivity.class);
                } else {
                    openActivity(SignInActivity.class);
                }
                finish();
                break;
            case 7:
                disconnectSocket();
                openActivity(UpdateActivity.class);
                finish();
                break;
            case 0:
                disconnectSocket();
                DialogUtils.showMessage(this, R.string.server_unavailable, this::finish);
                break;
            case 6:
                disconnectSocket();
                DialogUtils.showMessage(this, R.string.server_maintenance, this::finish);
                break;
            case 8:
                // Only disconnects, so the splash stays open with no dialog.
                disconnectSocket();
                break;
            case 10:
                disconnectSocket();
                DialogUtils.showMessage(this, socketModel.getMsg(), this::finish);
                break;
            case 11:
                disconnectSocket();
                // Before sign-in opens with password=true, the stored password requirement is set
                // to true.
                DeviceDatabase.getInstance(this).addPasswordSetting(true);
                Intent intent = new Intent(this, SignInActivity.class);
                intent.putExtra("password", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case 14:
                // getUserInfo is dereferenced without a null check; its dispatch and map values
                // are stored before registering again.
                UserInfo userInfo = socketModel.getUserInfo();
                DeviceDatabase.getInstance(this).addTestingInfo(userInfo.getDispatch(), userInfo.getMap());
                sendRegister();
                break;
            case -1:
                // The dialog is posted to the UI thread; its try-again button calls sendRegister.
                runOnUiThread(this::showConnectionError);
                break;
        }
    }

    private void sendRegister() {
        // regBy 1 selects the registerUsername action and any other value selects register. The
        // choice is written to the static QUPService.ACTION_REGISTER field.
        boolean isRegisterUsername = DeviceDatabase.getInstance(SplashActivity.this).getRegBy() == 1;
        QUPService.ACTION_REGISTER = isRegisterUsername ? "registerUsername" : "register";

        JSONObject req = ReceiptRequests.getJSONAuthorise(AppSettings.getInstance(this).getUserInfo(), isRegisterUsername, this);
        SocketRequest socketRequest = new SocketRequest(req, QUPService.ACTION_REGISTER, this);
        socketRequest.setMode(4);
        callSocket(socketRequest);
    }

    private void showConnectionError() {
        // Cancel disconnects the socket before finishing, and try again resends the register
        // request.
        DialogUtils.showMessageConfirm(this, R.string.error_connection, R.string.cancel, R.string.try_again, () -> {
            disconnectSocket();
            finish();
        }, this::sendRegister);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity; it does not stop the service or dispose the
        // subscriptions here.
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.splash_activity;
    }
}
