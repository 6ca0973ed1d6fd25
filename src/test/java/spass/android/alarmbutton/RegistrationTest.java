/*
 * Tests the licence and registration screens against the server. Accepting the licence opens
 * RegisterActivity, which shows the form, shows the waiting panel or finishes, depending on the
 * phone's state on the server. Registering sends the typed number and then waits for approval.
 */
package spass.android.alarmbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alarmserver.AlarmServer;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import spass.android.alarmbutton.activity.LicenseActivity;
import spass.android.alarmbutton.activity.MainActivity;
import spass.android.alarmbutton.activity.RegisterActivity;
import spass.android.alarmbutton.tools.PreferencesTools;
import watchdog.driver.sos.proto.message.Code;

public class RegistrationTest extends ServerTestBase {

    private void waitForPanel(RegisterActivity activity, int panel) throws InterruptedException {
        // Polls through waitFor because the panel is switched asynchronously, not during launch.
        waitFor(() -> activity.findViewById(panel).getVisibility() == View.VISIBLE);
    }

    @Test
    public void licenceAcceptOpensRegistration() {
        LicenseActivity licence = launch(LicenseActivity.class);
        licence.findViewById(R.id.accept).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStartedActivity());
        assertTrue(licence.isFinishing());
    }

    @Test
    public void registrationCheckFollowsTheServer() throws Exception {
        // An unknown phone gets the form; destroyStarted closes each activity before the next
        // state is tried.
        waitForPanel(launch(RegisterActivity.class), R.id.register_form);
        destroyStarted();

        server.phones.put(IMEI, AlarmServer.State.WAITING);
        waitForPanel(launch(RegisterActivity.class), R.id.register_wait);
        destroyStarted();

        server.phones.put(IMEI, AlarmServer.State.REGISTERED);
        // A registered phone skips the form: the activity finishes, stores the flag and opens the
        // main screen.
        RegisterActivity approved = launch(RegisterActivity.class);
        waitFor(approved::isFinishing);
        assertTrue(PreferencesTools.isRegistered(app));
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void registerSendsTheNumberAndWaitsForApproval() throws Exception {
        RegisterActivity activity = launch(RegisterActivity.class);
        waitForPanel(activity, R.id.register_form);
        EditText phone = activity.findViewById(R.id.phone_num);
        View register = activity.findViewById(R.id.register);

        // An empty number is not sent: the field takes focus and the form stays.
        register.performClick();
        assertTrue(phone.isFocused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.register_form).getVisibility());

        phone.setText("9161234567");
        // An eleventh digit is refused and the field keeps ten, while clearing it to empty is
        // allowed.
        phone.append("8");
        assertEquals("9161234567", phone.getText().toString());
        phone.getText().clear();
        assertEquals("", phone.getText().toString());
        phone.setText("9161234567");

        register.performClick();
        waitForPanel(activity, R.id.register_wait);
        // Exactly one REG reaches the server with the number, and the phone waits there until
        // approve.
        assertEquals(1, received(Code.REG).size());
        assertEquals("9161234567", server.registrations.get(IMEI).getPhoneNumber());
        assertEquals(AlarmServer.State.WAITING, server.phones.get(IMEI));

        server.approve(IMEI);
        waitFor(activity::isFinishing);
        assertTrue(PreferencesTools.isRegistered(app));
        assertEquals(MainActivity.class.getName(), nextStartedActivity());
    }
}
