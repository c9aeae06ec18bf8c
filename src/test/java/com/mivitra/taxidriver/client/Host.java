/*
 * Drives the app's activities and its service by hand under Robolectric, because Robolectric by
 * itself only records start and bind requests. A Host creates the service once and registers it as
 * the target of every bind. launch and open push activity controllers onto a private back stack.
 * pump then repeatedly idles the main looper, forwards recorded service starts, opens recorded
 * activity starts and tears down finishing activities, until a round changes nothing. waitFor
 * repeats pump with short sleeps for replies arriving from other threads, deliverLocation injects
 * a fix as a broadcast, and describe renders the front screen as text.
 */
package com.mivitra.taxidriver.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;
import com.mivitra.mapprovider.map.LocationProvider;
import com.mivitra.taxidriver.client.core.service.QUPService;
import com.mivitra.taxidriver.client.feature.splash.SplashActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.DeviceDatabase;
import unnamed.MapApiClient;

/**
 * Plays the part of Android around the app under Robolectric, for the tests and the start run:
 * runs the service the app binds and starts, opens the activities it starts and closes the ones it
 * finishes, and delivers location fixes the way Play services would. The driver has granted the
 * location permission and turned GPS on.
 */
public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final QUPService service;
    /**
     * Back stack of activity controllers with the front at the end; current, pump, open and
     * sendToBackground all rely on this order.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Connections already counted, so each new bind cancels exactly one matching start record, and
     * only in the round it first appears.
     */
    private final Set<ServiceConnection> boundConnections = new HashSet<>();
    /**
     * Counter handed to onStartCommand, incremented before each call so the first start gets id 1
     * and every later one a larger id.
     */
    private int startId;

    /**
     * Points the app at a dispatch server, with the fleet and its password setting as a finished
     * fleet check would have stored them (no fleet: ""). The server also stands in for the map web
     * service.
     */
    public static void useServer(String baseUrl, String fleetId, boolean passwordRequired) {
        // Static and writing only shared storage and a static field, so it affects every Host and
        // later test in the same process; it must run before the app launches to be seen at start.
        DeviceDatabase.getInstance(RuntimeEnvironment.getApplication())
                .addTestingInfo(baseUrl, fleetId, 0, passwordRequired, baseUrl);
        MapApiClient.webServiceUrl = baseUrl;
    }

    public Host() {
        // Permissions and the GPS provider are set before the service is created, so the service
        // and later screens find location available from their first call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service is created but not started; onStartCommand is reached only from pump, when
        // the app has asked to start it.
        service = Robolectric.buildService(QUPService.class).create().get();
        // Every bindService to this component gets the binder of this single service instance, so
        // all screens share its state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, QUPService.class),
                service.onBind(new Intent(app, QUPService.class)));
    }

    public QUPService service() {
        return service;
    }

    /** Starts the app from its launcher, the way a tap on its icon does. */
    public Activity launch() {
        // Mirrors a launcher tap (MAIN action, LAUNCHER category, aimed at the splash screen);
        // pump then follows whatever the splash starts, so the returned screen may be a later one.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        open(intent);
        pump();
        return current();
    }

    /** Opens one screen directly, as the app would with this intent. */
    public <T extends Activity> T open(Class<T> activity, Intent intent) {
        // The intent's target is overwritten with the given class; the cast throws
        // ClassCastException if pump has meanwhile moved on to a different screen.
        open(intent.setClass(app, activity));
        pump();
        return activity.cast(current());
    }

    /** The screen in front, or null once the app has closed. */
    public Activity current() {
        // Only controllers still on the stack count, so this returns null once pump has removed
        // the last finishing activity.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs what the app has posted and does what it asked of the system. */
    public void pump() {
        // At most 20 rounds; each round may trigger new requests, so a chain longer than that is
        // left for the next pump or waitFor call.
        for (int round = 0; round < 20; round++) {
            // Idling first runs the posted work, which is where most start, bind and finish
            // requests get issued.
            shadowOf(Looper.getMainLooper()).idle();
            boolean acted = false;
            // Robolectric also records each bindService as a started service: those records are
            // the plain intents of connections not seen before.
            int newBinds = 0;
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                if (boundConnections.add(connection)) {
                    newBinds++;
                }
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // While new binds are still unmatched, each start record without extras is taken
                // as a bind's echo and dropped; any other start aimed at QUPService is delivered.
                if (newBinds > 0 && started.getExtras() == null) {
                    newBinds--;
                } else if (started.getComponent() != null && QUPService.class.getName().equals(started.getComponent().getClassName())) {
                    // Flags are 0 and each start gets the next id, as the system hands out a fresh
                    // id per start.
                    service.onStartCommand(started, 0, ++startId);
                    acted = true;
                }
            }
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                // Only intents for the app's own package are opened; other intents, such as ones
                // for outside apps, are consumed and dropped.
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(started);
                    acted = true;
                }
            }
            // Walks from the front so that removing an entry never shifts the indices still to be
            // visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    // Only the front screen is resumed, so only it gets pause and stop, and the
                    // one beneath it is brought back with start and resume; a finishing screen
                    // further down is just destroyed.
                    boolean front = i == stack.size() - 1;
                    stack.remove(i);
                    if (front) {
                        controller.pause().stop();
                        if (!stack.isEmpty()) {
                            stack.get(stack.size() - 1).start().resume();
                        }
                    }
                    controller.destroy();
                    acted = true;
                }
            }
            // A round that changed nothing ends pumping; work that other threads post later needs
            // another pump, which waitFor supplies.
            if (!acted) {
                return;
            }
        }
    }

    /** The driver leaves the app for another (true) or comes back to it (false): the screen in front stops or resumes. */
    public void sendToBackground(boolean away) {
        // Acts on the front controller only and throws IndexOutOfBoundsException when the stack is
        // empty.
        ActivityController<? extends Activity> front = stack.get(stack.size() - 1);
        if (away) {
            front.pause().stop();
        } else {
            // restart runs onRestart and onStart before resume, and pump then handles whatever the
            // screen requests on return; going away needs no pump.
            front.restart().resume();
            pump();
        }
    }

    /** Pumps until the condition holds or the time is up; the socket replies come in real time. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // A wall-clock deadline, because the awaited replies arrive on real sockets rather than
        // through Robolectric's scheduler.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            // Checked after every pump and before the deadline test, so even a zero timeout
            // evaluates the condition once.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // 20 ms between rounds keeps the loop from spinning while socket threads deliver their
            // replies.
            Thread.sleep(20);
        }
    }

    /** Waits until the screen in front is of this class. */
    public boolean waitForScreen(Class<? extends Activity> activity, long timeoutMs) throws InterruptedException {
        return waitFor(() -> activity.isInstance(current()), timeoutMs);
    }

    /**
     * Static, so fix times keep rising across Host instances and tests in the same JVM.
     */
    private static long lastFixTime;

    /** A fix from the device's GPS, delivered as a fused location batch. */
    public void deliverLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // The service takes only a better fix: one of the same accuracy must be newer.
        lastFixTime = Math.max(System.currentTimeMillis(), lastFixTime + 1);
        // Example: if the last fix was stamped 1000 and the clock still reads 1000, this fix gets
        // 1001; with the clock at 1500 it gets 1500.
        location.setTime(lastFixTime);
        // Targets the provider's receiver with its processing action and puts the fix, as a
        // one-element LocationResult, under the extra key Play services use, so the app's own
        // receiver path handles it; pump then delivers the broadcast.
        Intent intent = new Intent(app, LocationProvider.LocationUpdatesBroadcastReceiver.class)
                .setAction("location.update.action.PROCESS_UPDATES")
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.singletonList(location)));
        app.sendBroadcast(intent);
        pump();
    }

    /** The screen in front as a person sees it: its class, fragments, texts and any dialog's texts. */
    public String describe() {
        Activity activity = current();
        if (activity == null) {
            return "(no screen)";
        }
        // Example format: "MainActivity / HomeFragment: [a, b] dialog: [c]": the class name, each
        // visible fragment, the visible texts in view order, then the texts of any showing dialog.
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) {
                    text.append(" / ").append(fragment.getClass().getSimpleName());
                }
            }
        }
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        text.append(": ").append(texts);
        // Only the latest dialog Robolectric recorded is checked, so an older dialog still showing
        // beneath it is not listed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            List<String> dialogTexts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), dialogTexts);
            text.append(" dialog: ").append(dialogTexts);
        }
        return text.toString();
    }

    /**
     * Emulates the task flags. CLEAR_TASK pops every screen, CLEAR_TOP pops down to and including
     * an existing instance of the target, and with neither flag the new screen simply goes on top.
     * Example: with stack [Splash, Main, Plate], a CLEAR_TOP intent for Main closes Plate, then
     * Main, and a fresh Main is built over Splash. The intent must name a component, or
     * getComponent() fails here.
     */
    private void open(Intent intent) {
        int flags = intent.getFlags();
        String target = intent.getComponent().getClassName();
        for (int i = stack.size() - 1; i >= 0; i--) {
            boolean clearTask = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && hasInStack(target);
            if (!clearTask && !clearTop) {
                break;
            }
            ActivityController<? extends Activity> controller = stack.remove(i);
            boolean isTarget = controller.get().getClass().getName().equals(target);
            // After the removal, i == stack.size() means the popped controller was the front, the
            // only one still resumed and so the only one needing pause and stop.
            close(controller, i == stack.size());
            if (isTarget && !clearTask) {
                break;
            }
        }
        // The screen being covered gets onPause and onStop before the new screen's onCreate runs.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(target);
            // Built with the intent, so the screen's getIntent() returns it; setup then drives it
            // through create, start, post-create, resume and visible in one step.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            controller.setup();
        } catch (ClassNotFoundException e) {
            // A component that is not a loadable class means the test itself is wrong, so it
            // surfaces as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private boolean hasInStack(String className) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().getClass().getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    private void close(ActivityController<? extends Activity> controller, boolean front) {
        if (front) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden and gone subtrees are skipped whole, so their texts never appear even where a
        // child's own visibility is VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            // Blank and whitespace-only texts are dropped, and kept texts are trimmed.
            if (value != null && value.toString().trim().length() > 0) {
                texts.add(value.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
