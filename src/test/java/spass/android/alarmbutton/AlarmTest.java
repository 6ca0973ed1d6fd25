/*
 * Drives the whole alarm flow under Robolectric against the AlarmServer from ServerTestBase: the
 * main screen starts SOSService, clicks go out as protocol messages, and assertions read what the
 * server received, the notifications posted and the shadowed system services. The cases cover the
 * SOS position, refined positions, resending once the server is back, the tracking window, the
 * patrol notice, an unregistered phone, lost network and a photo upload in parts.
 */
package spass.android.alarmbutton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLocationManager;

import spass.android.alarmbutton.activity.LicenseActivity;
import spass.android.alarmbutton.activity.MainActivity;
import spass.android.alarmbutton.service.SOSService;
import spass.android.alarmbutton.tools.PreferencesTools;
import watchdog.driver.sos.proto.message.Code;
import watchdog.driver.sos.proto.message.PhotoMessage;
import watchdog.driver.sos.proto.message.SosMessage;

public class AlarmTest extends ServerTestBase {

    /**
     * Reads back the notification posted under this id, or null if none was posted.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Counts the locations made so far in a test, so that each new one gets a later elapsed time.
     */
    private int fixes;

    /** A fix that comes past the service's 30 s update interval */
    private Location fix(double latitude, long time, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // The first location sits at 40 s, the second at 80 s, and so on.
        location.setElapsedRealtimeNanos(Duration.ofSeconds(40L * ++fixes).toNanos());
        location.setLatitude(latitude);
        location.setLongitude(37.6);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    /** A registered phone with the location permission, GPS on, and the SOS button pressed */
    private void pressSos() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Without approve the server reports the phone as unregistered and the service stops, as
        // unknownPhoneIsToldItIsNotRegistered shows.
        server.approve(IMEI);
        startSosService();
        main.findViewById(R.id.sos).performClick();
        waitFor(() -> !received(Code.SOS).isEmpty());
    }

    @Test
    public void launchOpensLicenceUnlessRegistered() {
        // With no registration flag, MainActivity finishes at once, opens the licence and starts
        // no service.
        MainActivity unregistered = launch(MainActivity.class);
        assertTrue(unregistered.isFinishing());
        assertEquals(LicenseActivity.class.getName(), nextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());

        PreferencesTools.setRegistered(app, true);
        MainActivity main = launch(MainActivity.class);
        assertFalse(main.isFinishing());
        assertEquals(SOSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void sosSendsTheLastKnownPosition() throws Exception {
        // Set before the press, so the SOS must carry exactly 55.75, 37.6 and 20 m.
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(55.75, 1000, 20));
        pressSos();
        SosMessage sos = (SosMessage) received(Code.SOS).get(0);
        assertEquals(IMEI, sos.getImei());
        assertEquals(55.75, sos.getLatitude(), 1e-9);
        assertEquals(37.6, sos.getLongitude(), 1e-9);
        assertEquals(20, sos.getAccuracy());
        assertEquals("Нажата тревожная кнопка", text(notification(SOSService.SOS_NOTIFY_ID)));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void onlyBetterFixesGoOutAsSosRect() throws Exception {
        pressSos();
        long now = System.currentTimeMillis();
        // Worked case: no last known location is set, the second location is three minutes older
        // than the first, which is beyond the two-minute window in LocationTools, and the third is
        // one second newer with equal accuracy, so only latitudes 1 and 3 may go out as SOS_RECT,
        // in that order.
        locationManager().simulateLocation(fix(1, now, 50));
        locationManager().simulateLocation(fix(2, now - Duration.ofMinutes(3).toMillis(), 5));
        locationManager().simulateLocation(fix(3, now + 1000, 50));
        waitFor(() -> received(Code.SOS_RECT).size() >= 2);
        List<Double> sent = received(Code.SOS_RECT).stream()
                .map(m -> ((SosMessage) m).getLatitude()).collect(Collectors.toList());
        assertEquals(List.of(1.0, 3.0), sent);
    }

    @Test
    public void sosPressedWhileTheServerIsDownGoesOutWhenItIsBack() throws Exception {
        startSosService();
        // With the server stopped, the press cannot be delivered and the service logs an error
        // under the tag alarm-button.
        server.stop();
        main.findViewById(R.id.sos).performClick();
        waitFor(() -> ShadowLog.getLogsForTag("alarm-button").stream().anyMatch(log -> log.type == Log.ERROR));
        // startServer builds a new server that has received nothing, so one SOS arriving shows the
        // press was resent after reconnecting.
        startServer();
        waitFor(() -> received(Code.SOS).size() == 1);
    }

    @Test
    public void secondSosTracksForItsOwnTenMinutes() throws Exception {
        pressSos();
        // Timeline: the first press is at 0 and the second at 6 minutes; at 12 minutes the first
        // ten-minute window is over but the second still runs, so a listener must remain, and at
        // 16 minutes the second is over too and none may be left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        main.findViewById(R.id.sos).performClick();
        waitFor(() -> received(Code.SOS).size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertFalse(locationManager().getLocationUpdateListeners().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void patrolShowsTheCrewUntilTheNextAlarm() throws Exception {
        pressSos();
        // The notice starts hidden and only a status broadcast shows it.
        View crew = main.findViewById(R.id.gbr_text);
        assertEquals(View.GONE, crew.getVisibility());

        // A patrol from the server shows the crew notice and changes the SOS notification text.
        server.patrol(IMEI);
        waitFor(() -> crew.getVisibility() == View.VISIBLE);
        assertEquals("К Вам выслан экипаж ГБР", text(notification(SOSService.SOS_NOTIFY_ID)));

        // A new press both hides the notice again and sends a second SOS.
        main.findViewById(R.id.sos).performClick();
        waitFor(() -> crew.getVisibility() == View.GONE && received(Code.SOS).size() == 2);
    }

    @Test
    public void unknownPhoneIsToldItIsNotRegistered() throws Exception {
        // There is no approve call, so the server does not know this phone.
        SOSService service = startSosService();
        main.findViewById(R.id.sos).performClick();
        // Waits until the app has cleared its registration flag in response.
        waitFor(() -> !PreferencesTools.isRegistered(app));

        SosMessage sos = (SosMessage) received(Code.SOS).get(0);
        // The SOS still goes out, with coordinates left at 0 because no location or permission was
        // provided.
        assertEquals(0, sos.getLatitude(), 0);
        assertEquals(0, sos.getLongitude(), 0);
        // The service stops itself and leaves a notification whose tap opens the licence screen,
        // the last of the intents its PendingIntent holds.
        assertTrue(shadowOf(service).isStoppedBySelf());
        Notification notRegistered = notification(SOSService.NOT_REG_NOTIFY_ID);
        assertEquals("Ваш телефон не зарегистрирован", text(notRegistered));
        Intent[] opens = shadowOf(notRegistered.contentIntent).getSavedIntents();
        assertEquals(LicenseActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    public void lostNetworkShowsInTheNotification() {
        // the main screen opened again starts the service again
        startSosService().onStartCommand(null, 0, 2);
        // After the second start, the connectivity receiver must still be registered exactly once.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        // No active network plus the connectivity broadcast must post the network notification,
        // whose tap opens the data roaming settings.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Notification status = notification(SOSService.NETWORK_NOTIFY_ID);
        assertEquals("Отсутствует подключение к интернету", text(status));
        Intent[] opens = shadowOf(status.contentIntent).getSavedIntents();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, opens[opens.length - 1].getAction());
    }

    @Test
    public void photoReachesTheServerWholeAndLostPartsGoAgain() throws Exception {
        startSosService();
        main.findViewById(R.id.photo).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera came back without a picture, which a phone's decoder can't read
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // This first result comes before any image has been written to the output URI.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();

        // A seeded random 320x240 opaque image gives the same pixels on every run and compresses
        // poorly, so the JPEG is large enough to need several parts.
        int[] pixels = new int[320 * 240];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        Bitmap picture = Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888);
        // Writes through the content URI the activity put into the camera intent, where a camera
        // would deliver the picture.
        try (OutputStream out = app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // the server is down when the first part goes out
        server.stop();
        // The second result comes after the picture exists, but the server is down, so the send
        // fails and logs an error.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> ShadowLog.getLogsForTag("alarm-button").stream().anyMatch(log -> log.type == Log.ERROR));
        startServer();
        // Advancing the main looper clock by 10 seconds lets any work delayed on it within that
        // time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // Waits until some PHOTO message reports that the upload is complete.
        waitFor(() -> received(Code.PHOTO).stream().anyMatch(m -> ((PhotoMessage) m).isComplete()));
        byte[] scaled = Files.readAllBytes(new File(app.getExternalFilesDir(null), "sos_scaled.jpg").toPath());
        // The scaled file must exceed 2000 bytes and not be a multiple of 1000, and the server's
        // copy must match it byte for byte.
        assertTrue(scaled.length > 2000 && scaled.length % 1000 != 0);
        assertArrayEquals(scaled, Files.readAllBytes(server.photoFile(IMEI).toPath()));
        List<Integer> parts = received(Code.PHOTO).stream().map(m -> ((PhotoMessage) m).getPart()).collect(Collectors.toList());
        // Worked numbers: a 2500-byte file must give 2500 / 1000 + 2 = 4 PHOTO messages, the last
        // carrying part number 4.
        assertEquals(scaled.length / 1000 + 2, parts.size());
        assertEquals(parts.size(), (int) parts.get(parts.size() - 1));
    }
}
