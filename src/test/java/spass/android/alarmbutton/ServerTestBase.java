/*
 * Shared setup for the app tests under Robolectric. Each test gets a fixed ANDROID_ID and a new
 * AlarmServer on port 3030 that stores photos in a temporary folder. Helpers launch activities,
 * start SOSService the way the main screen does, poll the main looper and filter received
 * messages. Every activity or service started here is recorded and destroyed after the test,
 * before the server stops.
 */
package spass.android.alarmbutton;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alarmserver.AlarmServer;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;

import spass.android.alarmbutton.activity.MainActivity;
import spass.android.alarmbutton.service.SOSService;
import spass.android.alarmbutton.tools.PreferencesTools;
import watchdog.driver.sos.proto.message.Code;
import watchdog.driver.sos.proto.message.Message;

/** The app under Robolectric, talking to the stand-in alarm server on port 3030 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    /** What NetworkService makes of the ANDROID_ID below */
    protected static final long IMEI = 0x1a2b3c4d5e6f7a8bL;

    @Rule
    public TemporaryFolder photos = new TemporaryFolder();

    protected Application app;
    protected AlarmServer server;
    protected MainActivity main;
    /**
     * Controllers of every component launched here, so that destroyStarted can tear them down.
     */
    private final List<ComponentController<?, ?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before anything reads it, so the app derives the IMEI constant from this value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7a8b");
        startServer();
    }

    /** A new stand-in server on port 3030, knowing no phones */
    protected void startServer() throws InterruptedException {
        // Each call replaces server with a new instance, so messages sent to earlier instances are
        // not in received.
        server = new AlarmServer(photos.getRoot());
        server.start(3030);
    }

    @After
    public void stopAll() {
        destroyStarted();
        server.stop();
    }

    protected void destroyStarted() {
        for (ComponentController<?, ?> controller : started) {
            controller.destroy();
        }
        started.clear();
    }

    protected <T extends Activity> T launch(Class<T> activity) {
        // setup() takes the activity through create, start and resume, so onCreate side effects
        // such as starting the service have happened on return.
        ComponentController<?, T> controller = Robolectric.buildActivity(activity).setup();
        started.add(controller);
        return controller.get();
    }

    /** A registered phone opens the main screen, which starts the service */
    protected SOSService startSosService() {
        PreferencesTools.setRegistered(app, true);
        // MainActivity's onCreate calls startService; the service is then built from that recorded
        // intent and run through onCreate and onStartCommand with flags 0 and startId 1.
        main = launch(MainActivity.class);
        ServiceController<SOSService> controller =
                Robolectric.buildService(SOSService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        started.add(controller);
        return controller.get();
    }

    /** Runs the main looper until the condition holds, for up to 30 seconds */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1500 rounds of idle plus a 20 ms sleep give the 30 seconds, and the sleep lets work on
        // other threads progress between rounds.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    protected String nextStartedActivity() {
        // Consumes the next recorded activity start, so repeated calls walk through the starts in
        // order.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    protected List<Message> received(Code code) {
        return server.received.stream().filter(m -> m.getCode() == code).collect(Collectors.toList());
    }
}
