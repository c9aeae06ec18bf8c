/*
 * Shows one fragment at a time in R.id.main_frame and reacts to bus events for it. A ScreenEvent
 * picks the screen: 1 resolves a booking through showBooking, which reads the stored bookings from
 * AppSettings and chooses a screen by status, 4 is home, and 10 opens TopUpActivity. MeterData
 * makes the shown fragment advance the trip. ActionBarEvent and BookRefreshEvent keep the action
 * bar in step with the trip screen. The menu switches screens, and logout returns to sign-in only
 * after the server's "logout" response succeeds.
 */
package com.mivitra.taxidriver.client.core.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.avisbudget.driverplus.generic.R;
import com.mivitra.taxidriver.client.feature.credit.TopUpActivity;
import com.mivitra.taxidriver.client.feature.drop.DropOffFragment;
import com.mivitra.taxidriver.client.feature.hardwaremeter.HardwareMeterFragment;
import com.mivitra.taxidriver.client.feature.home.HomeFragment;
import com.mivitra.taxidriver.client.feature.pickup.PickUpFragment;
import com.mivitra.taxidriver.client.feature.profile.ProfileFragment;
import com.mivitra.taxidriver.client.feature.receipt.PendingReceiptFragment;
import com.mivitra.taxidriver.client.feature.receipt.ReceiptActivity;
import com.mivitra.taxidriver.client.feature.report.ReportFragment;
import com.mivitra.taxidriver.client.feature.signin.SignInActivity;
import com.squareup.otto.Subscribe;

import unnamed.ActionBarEvent;
import unnamed.AppSettings;
import unnamed.AppState;
import unnamed.BookRefreshEvent;
import unnamed.BookUpdateEvent;
import unnamed.Booking;
import unnamed.BookingChangedEvent;
import unnamed.DialogUtils;
import unnamed.HardwareMeterInfo;
import unnamed.MeterData;
import unnamed.ScreenEvent;
import unnamed.SocketResponse;

/**
 * The main screen: hosts home, the trip screens of a booking, profile, reports and the meter, and
 * shows the one a ScreenEvent asks for (from the intent's "event" extra or the bus).
 */
public class QUpMainActivity extends AppState {

    @Override
    protected int getLayoutId() {
        return R.layout.main_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a fresh start. After recreation the fragment manager restores the shown
        // fragment itself, and showing one again would replace it. With no "event" extra,
        // ScreenEvent(1) routes through showBooking.
        if (savedInstanceState == null) {
            ScreenEvent event = (ScreenEvent) getIntent().getSerializableExtra("event");
            onScreenEvent(event != null ? event : new ScreenEvent(1));
        }
    }

    @Subscribe
    public void onScreenEvent(ScreenEvent event) {
        // Screen numbers other than 1, 4 and 10 are ignored.
        switch (event.getScreen()) {
            case 1:
                showBooking(event.getBookId());
                break;
            case 4:
                showFragment(new HomeFragment(), null);
                break;
            case 10:
                openActivity(TopUpActivity.class);
                break;
        }
    }

    /**
     * The screen of the named booking by its status: 1-2 pickup, 3 drop-off, 4 and 6 pending
     * receipt. Without a stored booking of that id, the first accepted booking is shown, else home.
     */
    private void showBooking(String bookId) {
        AppSettings settings = AppSettings.getInstance(this);
        // A null id skips the lookup and goes straight to the scan; this is how the Home menu item
        // reaches the trip under way.
        Booking booking = bookId != null ? settings.getBooking(bookId) : null;
        if (booking == null) {
            for (Booking stored : settings.getBook()) {
                // Takes the first match in the order settings.getBook() returns, so when several
                // bookings are active, that order decides which one is shown.
                if (stored.getStatus() >= 1 && stored.getStatus() <= 6) {
                    booking = stored;
                    break;
                }
            }
        }
        // 0 stands for "no booking" and falls to the default, home. Example: a stored booking with
        // status 3 shows a DropOffFragment given that booking's id.
        int status = booking != null ? booking.getStatus() : 0;
        switch (status) {
            case 1:
            case 2:
                showFragment(new PickUpFragment(), booking.getBookId());
                break;
            case 3:
                showFragment(new DropOffFragment(), booking.getBookId());
                break;
            case 4:
            case 6:
                showFragment(new PendingReceiptFragment(), booking.getBookId());
                break;
            default:
                showFragment(new HomeFragment(), null);
                break;
        }
    }

    /**
     * Replaces the shown fragment unless the same screen without a booking is already up. A trip
     * screen is always built again: its booking's step may have changed (a started trip).
     */
    private void showFragment(Fragment fragment, String bookId) {
        Fragment current = getCurrentFragment();
        // The class must match exactly. Example: choosing Profile while ProfileFragment is shown
        // does nothing, while any call with a booking id goes on to build a new fragment.
        if (current != null && current.getClass() == fragment.getClass() && bookId == null) {
            return;
        }
        if (bookId != null) {
            Bundle args = new Bundle();
            // The trip fragments receive their booking through this "bookId" argument.
            args.putString("bookId", bookId);
            fragment.setArguments(args);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Every switch hides the up arrow; a trip screen turns it back on by posting
            // ActionBarEvent(0).
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_frame, fragment)
                .commitAllowingStateLoss();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** A trip screen that set its bar gets the up arrow; pressing it is posted back as 1. */
    @Subscribe
    public void onActionBarEvent(ActionBarEvent event) {
        ActionBar actionBar = getSupportActionBar();
        // Only action 0 is handled here; any other action, including the 1 this activity posts
        // itself for Up, is ignored.
        if (event.getAction() == 0 && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** A trip screen changed its booking's step: the bar shows the step of the trip screen in front. */
    @Subscribe
    public void onBookRefreshEvent(BookRefreshEvent event) {
        Fragment fragment = getCurrentFragment();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // Any other fragment in front keeps the current title.
        if (fragment instanceof PickUpFragment) {
            actionBar.setTitle(((PickUpFragment) fragment).getTitle());
        } else if (fragment instanceof DropOffFragment) {
            actionBar.setTitle(((DropOffFragment) fragment).getTitle());
        }
    }

    /** A note dispatch edited (4) reaches the trip screen as an edited booking does. */
    @Subscribe
    public void onBookingChangedEvent(BookingChangedEvent event) {
        // Other values of getIsContinue are not forwarded.
        if (event.getIsContinue() == 4) {
            postEvent(new BookUpdateEvent(event.getBooking(), 4));
        }
    }

    /**
     * The meter drives the trip on the screen shown: hired starts a street hail on home or takes
     * the passenger on board at pickup; vacant ends the trip with the meter's reading at the last fix.
     */
    @Subscribe
    public void onMeterData(MeterData data) {
        Fragment fragment = getCurrentFragment();
        // Each branch is skipped while its inherited isProcessing flag is set, so repeated meter
        // readings do not restart a step that is already under way.
        if (data.getCarStatus() == 3) {
            if (fragment instanceof HomeFragment && !isProcessingHailing) {
                ((HomeFragment) fragment).processHailingCab(false);
            } else if (fragment instanceof PickUpFragment && !isProcessingDropOff) {
                ((PickUpFragment) fragment).callSocketPickUpWithMeter();
            }
        } else if (data.getCarStatus() == 5 && fragment instanceof DropOffFragment && !isProcessingReceipt) {
            // Set before the location arrives, so a second vacant reading that comes in while
            // waiting is ignored.
            isProcessingReceipt = true;
            // AppSettings is read inside the callback, so the forced-meter setting is taken at the
            // moment the location is delivered and paired with this MeterData.
            forwardLocation(location -> ((DropOffFragment) fragment).processDropOffHardwareMeter(
                    new HardwareMeterInfo(data, location), AppSettings.getInstance(this).isForceMeter()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu is shown, so the meter item follows the current hardware-meter
        // setting without recreating the activity.
        menu.findItem(R.id.action_hardware_meter).setVisible(AppSettings.getInstance(this).getHardwareMeter());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up does not navigate here; the press is posted as ActionBarEvent(1) for
                // whichever subscriber handles it.
                postEvent(new ActionBarEvent(1));
                return true;
            case R.id.action_home:
                // Home, or the trip under way while there is one.
                showBooking(null);
                return true;
            case R.id.action_profile:
                showFragment(new ProfileFragment(), null);
                return true;
            case R.id.action_report:
                showFragment(new ReportFragment(), null);
                return true;
            case R.id.action_receipts:
                openActivity(ReceiptActivity.class);
                return true;
            case R.id.action_hardware_meter:
                showFragment(new HardwareMeterFragment(), null);
                return true;
            case R.id.action_logout:
                // The progress dialog stays open until the "logout" response closes it in
                // onSocketResponse.
                DialogUtils.showProgress(this);
                logOut(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSocketResponse(String event, SocketResponse response) {
        // Socket events other than "logout" are ignored on this screen.
        if ("logout".equals(event)) {
            DialogUtils.closeMessage();
            if (response.isSuccess()) {
                Intent intent = new Intent(this, SignInActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back
                // from sign-in cannot return to the signed-in screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                // On failure the driver stays signed in, on this screen.
                DialogUtils.showMessage(this, R.string.server_unavailable);
            }
        }
    }
}
