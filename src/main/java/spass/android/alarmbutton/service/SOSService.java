/*
 * Keeps a foreground service that watches connectivity, location providers and call state, and
 * turns local broadcasts from the rest of the app into alarm actions. An "SOS" broadcast posts a
 * notice, vibrates, starts location updates on every provider and sends the alarm through
 * NetworkService; each better fix is then sent through sosRect until a delayed handler message
 * ends tracking. A "PHOTO" broadcast downscales sos.jpg into sos_scaled.jpg and sends it in
 * 1000-byte parts, one at a time, each resent after ten seconds unless a "PHOTO_ACK" broadcast
 * moves on to the requested part. The receivers, the handler and the call listener are set up in
 * onCreate through registerService and released in onDestroy, which also broadcasts
 * ACTION_SOS_FINISH.
 */
package spass.android.alarmbutton.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import spass.android.alarmbutton.R;
import spass.android.alarmbutton.activity.LicenseActivity;
import spass.android.alarmbutton.activity.MainActivity;
import spass.android.alarmbutton.tools.LocationTools;
import spass.android.alarmbutton.tools.PreferencesTools;

import watchdog.driver.sos.proto.message.PhotoMessage;

/**
 * Location callbacks arrive through this class itself, registered in registerLocationListener and
 * removed when the tracking timeout fires.
 */
public class SOSService extends Service implements LocationListener {
    /**
     * Id of the foreground notification; NETWORK_NOTIFY_ID has the same value 1, so status updates
     * built by createMainNotify replace the foreground notification's content.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * Broadcast action sent when the service is torn down, limited to this app's package in
     * sendResponse.
     */
    public static final String ACTION_SOS_FINISH = "spass.android.alarmbutton.service.SOSService.finish";

    /**
     * Best fix seen so far, as ranked by LocationTools.isBetterLocation; null until a last known
     * or live fix is accepted, and passed as is to sos and sosRect.
     */
    private Location current;
    private BroadcastReceiver networkReceiver;
    private BroadcastReceiver locProviderReceiver;
    private BroadcastReceiver sosReceiver;
    private BroadcastReceiver photoReceiver;
    private BroadcastReceiver patrolReceiver;
    private BroadcastReceiver notRegReceiver;
    private BroadcastReceiver photoAckReceiver;
    private PhoneStateListener stateListener;

    private Handler handler;
    /**
     * Last call state reported by the phone listener; it starts at 0, which equals
     * TelephonyManager.CALL_STATE_IDLE, so vibration is allowed before any callback arrives.
     */
    private int callState;

    String CHANNEL_ID = "SPASS.SOS_channel_01";

    public static final int NETWORK_NOTIFY_ID = 1;
    public static final int NOT_GPS_NOTIFY_ID = 1;
    /**
     * SOS press and patrol notices share id 3, so a patrol notice replaces the SOS one; the
     * not-registered notice uses 5 and stays separate.
     */
    public static final int SOS_NOTIFY_ID = 3;
    public static final int NOT_REG_NOTIFY_ID = 5;

    /**
     * Handler message codes: 0 ends location tracking, 5 resends a photo part that got no
     * acknowledgement.
     */
    private static final int HANDLER_MSG_NETWORK_TTL = 0;
    private static final int HANDLER_MSG_PHOTO_ACK_TTL = 5;

    /**
     * Wait before the same photo part is sent again when no PHOTO_ACK arrives.
     */
    private static final long PHOTO_ACK_TIMEOUT = TimeUnit.SECONDS.toMillis(10);

    /**
     * Set by checkLocationProviders and checkConnection and read by createMainNotify to choose the
     * status text.
     */
    private boolean hasLocation = false;
    private boolean hasInternet = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns the Service default, START_STICKY, so the system may recreate the service after
        // killing it; all setup stays in onCreate.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Promotes the service to foreground with a notification showing the given string. From
     * Android O a channel must exist before posting, so it is created first; calling
     * createNotificationChannel again with the same id does not make a duplicate.
     */
    private void runAsForeground(String title) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setOngoing(true)
                    .setContentTitle(title)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            startForeground(NOTIFICATION_ID, notification);
        }
        else
        {
            // Below O there are no channels, so the id is ignored, and the string goes into the
            // content text rather than the title.
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentText(title)
                    .build();

            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * When the app is not registered the service only stops itself, so no receivers, handler or
     * foreground notification exist in that case.
     */
    private void registerService() {
        if (!PreferencesTools.isRegistered(this)) {
            stopSelf();
            return;
        }

        // The initial checks run before the receivers exist, so a missing network or GPS vibrates
        // once at start; the flags they set are the ones createMainNotify reads later.
        checkConnection();
        checkLocationProviders();
        runAsForeground("SOS_Button");
        registerNetworkListener();
        registerLocProviderListener();
        registerPatrolReceiver();
        registerNotRegReceiver();
        registerSosListener();
        registerPhotoListener();
        registerPhotoAckListener();
        // The SOS and photo receivers registered just above use this handler, so it must exist
        // before any of their broadcasts is handled.
        registerStopHandler();
        registerCallListener();
    }

    /**
     * Releases what registerService set up and then broadcasts ACTION_SOS_FINISH. System receivers
     * are unregistered from the context only if they were created; local ones are removed through
     * LocalBroadcastManager.
     */
    private void unregisterService() {
        Log.i("alarm-button", "Остановка сервиса AlarmService");

        Log.d("alarm-button", "Отмена регистрации обработчика изменения состояния подключения к сети интернет");
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }

        if (locProviderReceiver != null) {
            unregisterReceiver(locProviderReceiver);
        }

        Log.d("alarm-button", "Отмена регистрации обработчика кнопки SOS");

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(sosReceiver);
        manager.unregisterReceiver(photoReceiver);
        manager.unregisterReceiver(photoAckReceiver);
        manager.unregisterReceiver(patrolReceiver);
        manager.unregisterReceiver(notRegReceiver);
        unregisterCallListener();
        sendResponse();
    }

    /**
     * Picks one status for the shared status notification: no internet wins over no GPS, and a tap
     * opens the matching system settings screen; with both available the text is empty and a tap
     * opens MainActivity.
     */
    private Notification createMainNotify(){
        Intent intent;
        String text;

        if (!hasInternet) {
            intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            text = "Отсутствует подключение к интернету";
        } else if (!hasLocation) {
            intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            text = "Определение местоположения по спутникам не доступно";
        } else {
            intent = new Intent(this, MainActivity.class);
            text = "";
        }
        return createNotification(intent, text);
    }

    /**
     * Sets hasLocation only when the GPS provider is among the enabled providers, so network-based
     * providers alone count as unavailable. It vibrates on every call that finds GPS missing,
     * including each provider-change broadcast.
     */
    private boolean checkLocationProviders() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> providers = manager.getProviders(true);

        hasLocation = false;

        for (String provider : providers) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                hasLocation = true;
                break;
            }
        }

        if (!hasLocation) {
            notifyGpsUnavailable();
        }

        return hasLocation;
    }

    /**
     * A Handler built without an explicit looper binds to the looper of the creating thread, here
     * the one running onCreate. Message 0 is posted by handleSOS for the end of tracking; message
     * 5 is posted by handlePhotoPart with the part index in arg1, so a timed-out part is read and
     * sent again.
     */
    private void registerStopHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_MSG_NETWORK_TTL:
                        unregisterLocationListener();
                        break;
                    case HANDLER_MSG_PHOTO_ACK_TTL:
                        handlePhotoPart(msg.arg1);
                        break;
                }
            }
        };
    }

    private void registerSosListener() {
        Log.d("alarm-button", "Регистрация обработчика кнопки SOS");

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        sosReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSOS();
            }
        };

        manager.registerReceiver(sosReceiver, new IntentFilter("SOS"));
    }

    private void registerPhotoListener() {
        Log.d("alarm-button", "Регистрация обработчика кнопки SOS и фото");

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        photoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handlePhoto();
            }
        };

        manager.registerReceiver(photoReceiver, new IntentFilter("PHOTO"));
    }

    private void registerPhotoAckListener() {
        Log.d("alarm-button", "Регистрация обработчика подтверждения доставки части фото");

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        photoAckReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The next part index comes from the "part" extra; a missing extra gives 0, which
                // restarts the photo from its first part.
                handlePhotoPart(intent.getIntExtra("part", 0));
            }
        };

        manager.registerReceiver(photoAckReceiver, new IntentFilter("PHOTO_ACK"));
    }

    /**
     * Only stores the latest call state, which notifyNetworkUnavailable reads to stay silent
     * during calls.
     */
    private void registerCallListener() {
        TelephonyManager manager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        stateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                callState = state;
            }
        };

        manager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Returns at once on a second call; LISTEN_NONE stops the callbacks before the reference is
     * dropped.
     */
    private void unregisterCallListener() {
        if (stateListener == null) {
            return;
        }

        TelephonyManager manager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        manager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
        stateListener = null;
    }

    private void registerLocProviderListener() {
        Log.d("alarm-button", "Регистрация обработчика изменения состояния определения местоположения");

        locProviderReceiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkLocationProviders();
                // Both status receivers refresh their flag and then repost the status notification
                // under NETWORK_NOTIFY_ID, which shares the foreground notification's id.
                SOSService.this.notify(NETWORK_NOTIFY_ID, createMainNotify());
            }
        };

        // Registered with the context rather than LocalBroadcastManager, because provider and
        // connectivity changes are system broadcasts.
        registerReceiver(locProviderReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    private void registerNetworkListener() {
        Log.d("alarm-button", "Регистрация обработчика изменения состояния подключения к сети интернет");

        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkConnection();
                SOSService.this.notify(NETWORK_NOTIFY_ID, createMainNotify());
            }
        };

        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    private void registerPatrolReceiver() {
        Log.d("alarm-button", "Регистрация обработчика получения сообщения PATROL");

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        patrolReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                patrolNotify();
            }
        };

        manager.registerReceiver(patrolReceiver, new IntentFilter("PATROL"));
    }

    private void registerNotRegReceiver() {
        Log.d("alarm-button", "Регистрация обработчика получения сообщения NOT_REG");

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        notRegReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notRegNotify();
            }
        };

        manager.registerReceiver(notRegReceiver, new IntentFilter("NOT_REG"));
    }

    /**
     * Reacts to a PATROL message: posts a notice under the SOS id, vibrates three 200 ms pulses
     * with 100 ms pauses and no repeat (-1), and informs in-app screens through a package-limited
     * broadcast with status 100.
     */
    private void patrolNotify() {
        Intent patrolIntent = new Intent("ru.startandroid.develop.sospravorosta.servicebackbroadcast");
        notify(SOS_NOTIFY_ID, "Тревожная кнопка", "К Вам выслан экипаж ГБР", new Intent(this, MainActivity.class));
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(new long[] { 0, 200, 100, 200, 100, 200 }, -1);
        try
        {
            patrolIntent.setPackage("spass.android.alarmbutton");
            patrolIntent.putExtra("status", 100);
            sendBroadcast(patrolIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears the registered flag before stopping, so while it stays cleared each later onCreate
     * stops the service at once in registerService. The notice opens LicenseActivity, and ringtone
     * failures are only logged.
     */
    private void notRegNotify() {
        PreferencesTools.setRegistered(this, false);

        notify(NOT_REG_NOTIFY_ID, "Тревожная кнопка", "Ваш телефон не зарегистрирован", new Intent(this, LicenseActivity.class));
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(200);

        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopSelf();
    }

    /**
     * Sends the same action as patrolNotify with status 200; called at each SOS press and when
     * tracking ends in unregisterLocationListener.
     */
    private void hideGBRtext(){


        try
        {
            Intent patrolIntent = new Intent("ru.startandroid.develop.sospravorosta.servicebackbroadcast");
            patrolIntent.putExtra("status", 200);
            patrolIntent.setPackage("spass.android.alarmbutton");
            sendBroadcast(patrolIntent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends status 200 first, then posts the alarm notice and vibrates for 500 ms.
     */
    private void handleSOS() {
        hideGBRtext();
        notify(SOS_NOTIFY_ID, "Тревожная кнопка", "Нажата тревожная кнопка", new Intent(this, MainActivity.class));
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500);

        // Tracking runs for NetworkService.ACTIVE_NETWORK_TIME from the latest press, after which
        // the handler stops updates.
        registerLocationListener();
        handler.removeMessages(HANDLER_MSG_NETWORK_TTL);
        handler.sendEmptyMessageDelayed(HANDLER_MSG_NETWORK_TTL, NetworkService.ACTIVE_NETWORK_TIME);

        // Location listeners are registered before this, so a last known fix can fill current
        // before the alarm is sent; current is still null here if no provider had one. When a fix
        // is found, sosRect goes out before sos, because setCurrentLocation sends it at once.
        NetworkService.getInstance().sos(this, current);
    }

    /**
     * Expects the camera image at sos.jpg in the app's external files directory. The first decode
     * reads only the dimensions; the target is 800x600 for landscape and 600x800 otherwise, and
     * the smaller whole-number ratio becomes inSampleSize.
     */
    private void handlePhoto() {
        int sizes[][] = new int[][] {
                new int[] {800, 600},
                new int[] {600, 800}
        };
        String path = new File(getExternalFilesDir(null), "sos.jpg").toString();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;

// Determine how much to scale down the image
        int[] targetSize = outWidth > outHeight ?
                sizes[0] :
                sizes[1];
        // For 3264x2448, 3264/800 = 4 and 2448/600 = 4, so the bitmap decodes at 816x612. An image
        // smaller than the target gives 0, which the decoder treats like 1, and the decoder may
        // round the factor down to a power of two.
        int scaleFactor = Math.min(outWidth / targetSize[0], outHeight / targetSize[1]);

// Decode the image file into a Bitmap sized to fill the view
        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleFactor;
        options.inPurgeable = true;
        // A missing or undecodable file gives null here, and no part is sent.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            Log.d("alarm-button", "Не удалось прочитать фото " + path);
            return;
        }
        try {
            OutputStream oStream = new FileOutputStream(new File(getExternalFilesDir(null), "sos_scaled.jpg"));
            // JPEG quality 20 keeps the file small, so fewer 1000-byte parts need to be sent.
            bitmap.compress (Bitmap.CompressFormat.JPEG, 20, oStream);
            oStream.close();
        } catch (IOException e) {
            Log.e("alarm-button", e.getMessage(), e);
        }

        // Sending starts at part index 0; later parts come from PHOTO_ACK broadcasts and handler
        // timeouts.
        handlePhotoPart(0);
    }

    /**
     * Sends one 1000-byte slice of sos_scaled.jpg, starting at byte 1000 * part, as a PhotoMessage
     * numbered part + 1. Any pending retry is cancelled first, so only the part sent most recently
     * waits for a resend.
     */
    private void handlePhotoPart(int part) {
        handler.removeMessages(HANDLER_MSG_PHOTO_ACK_TTL);

        File file = new File(getExternalFilesDir(null), "sos_scaled.jpg");
        try {
            if (part == 23) {
                Log.d("alarm-button", "1");
            }
            RandomAccessFile rFile = new RandomAccessFile(file, "r");
            // Seeking past the end does not throw, and the early return below fires only once the
            // offset is at least 1000 bytes past the end. For a 2500-byte file, part 3 seeks to
            // 3000, the read returns -1 and the closing message is sent, while part 4 seeks to
            // 4000 >= 3500 and sends nothing.
            rFile.seek(1000 * part);
            if (rFile.getFilePointer() >= rFile.length() + 1000) {
                rFile.close();
                return;
            }

            // The read fills at most 1000 bytes, so the last data part may be shorter, e.g. 500
            // bytes at part 2 of a 2500-byte file; flip then makes exactly those bytes readable
            // for the copy below.
            ByteBuffer buffer = ByteBuffer.allocate(1000);
            int bytesRead = rFile.getChannel().read(buffer);
            rFile.close();
            buffer.flip();

            PhotoMessage photo = new PhotoMessage();
            photo.setPart(part + 1);
            // At or past the end of the file the read returns -1, which marks the closing empty
            // message.
            photo.setComplete(bytesRead <= 0);

            if (photo.isComplete()) {
                photo.setLen(0);
                photo.setPhotoData(new byte[0]);
            } else {
                byte[] photoData = new byte[bytesRead];
                buffer.get(photoData);

                photo.setLen(bytesRead);
                photo.setPhotoData(photoData);
            }
            Log.i("alarm-button", "Отправляю фото часть " + photo.getPart());
            NetworkService.getInstance().photo(this, photo);

            // повторная отправка части, если подтверждение не пришло вовремя
            Message msg = new Message();
            // The retry carries the zero-based index, not the message number, so the timeout
            // resends the same slice.
            msg.what = HANDLER_MSG_PHOTO_ACK_TTL;
            msg.arg1 = part;

            handler.sendMessageDelayed(msg, PHOTO_ACK_TIMEOUT);
        } catch (FileNotFoundException e) {
            Log.d("alarm-button", "Не найден файл с фото" + file);
        } catch (IOException e) {
            Log.d("alarm-button", e.getMessage(), e);
        }
    }

    /**
     * Called for each accepted fix through setCurrentLocation, so every fix taken as current is
     * sent to the server.
     */
    private void handleSOSRect() {
        NetworkService.getInstance().sosRect(this, current);
    }

    /**
     * Counts any active network as internet without checking whether it is connected, and vibrates
     * when there is none.
     */
    private boolean checkConnection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        hasInternet = networkInfo != null;

        if (!hasInternet) {
            notifyNetworkUnavailable();
        }

        return hasInternet;
    }

    private void notifyNetworkAvailable() {
        notify(NETWORK_NOTIFY_ID, createNotification(new Intent(this, MainActivity.class), ""));
    }

    /**
     * Only network loss is muted during calls; notifyGpsUnavailable vibrates even while a call is
     * active.
     */
    private void notifyNetworkUnavailable() {
        if (callState != TelephonyManager.CALL_STATE_IDLE) {
            return; // во время звонка не вибрировать
        }

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
    }

    private void notifyGpsUnavailable() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
    }

    private void notifyGpsAvailable() {
        notify(NETWORK_NOTIFY_ID, createNotification(new Intent(this, MainActivity.class), ""));
    }

    /**
     * Posts a prepared notification, replacing any shown under the same id.
     */
    private void notify(int notifyId, Notification notification) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(notifyId, notification);
    }

    /**
     * Builds a notice whose tap opens the given activity with MainActivity as its parent on the
     * back stack. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later unless
     * FLAG_MUTABLE is given.
     */
    private void notify(int id, String title, String text, Intent intent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setContentText(text);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());

        notify(id, builder.build());
    }

    /**
     * Runs when the tracking period ends: removes updates from all providers for this listener and
     * sends status 200.
     */
    private void unregisterLocationListener() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(this);
        hideGBRtext();
    }

    /**
     * Registers on every provider, enabled or not, with updates at most every 30 s or 50 m. If
     * neither location permission is granted the method returns at the first provider, so none is
     * registered. Each provider's last known fix is adopted when LocationTools ranks it better
     * than current.
     */
    private void registerLocationListener() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = manager.getProviders(false);
        for (String provider : providers) {
            Log.i("alarm-button", "Регистрация обработчика изменеий геопозиции для провайдера " + provider);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            manager.requestLocationUpdates(
                    provider,
                    TimeUnit.SECONDS.toMillis(30),
                    50,
                    this);

            Location lastLoc = manager.getLastKnownLocation(provider);
            if (lastLoc != null && LocationTools.isBetterLocation(lastLoc, current)) {
                setCurrentLocation(lastLoc);
            }
        }
    }

    /**
     * Every accepted fix is stored and sent at once through handleSOSRect.
     */
    private void setCurrentLocation(Location loc) {
        Log.d("alarm-button", String.format("Установлена текущаяя локация [%s] %7.5f - %8.5f", loc.getProvider(), loc.getLatitude(), loc.getLongitude()));

        current = loc;
        handleSOSRect();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("alarm-button", "Запуск сервиса AlarmService");
        // Once per service: the main screen starts it again each time it opens.
        registerService();
    }

    @Override
    public void onDestroy() {
        // Acks no longer reach a stopped service, so its photo parts are not sent again.
        if (handler != null) {
            handler.removeMessages(HANDLER_MSG_PHOTO_ACK_TTL);
        }
        // unregisterService runs before super.onDestroy and ends with the ACTION_SOS_FINISH
        // broadcast.
        unregisterService();
        super.onDestroy();
    }

    private void sendResponse() {
        Intent it = new Intent();
        it.setAction(SOSService.ACTION_SOS_FINISH);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.setPackage("spass.android.alarmbutton");

        sendBroadcast(it);
    }

    /**
     * Builds the status notification used by createMainNotify; setWhen(0) gives it a fixed
     * timestamp, so reposting it does not change the time shown.
     */
    private Notification createNotification(Intent intent, String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setWhen(0)
                .setContentTitle("Тревожная кнопка")
                .setContentText(content);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        return builder
                .build();

    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix that LocationTools does not rank better is only logged, neither stored nor sent.
        if (LocationTools.isBetterLocation(location, current)) {
            setCurrentLocation(location);
        }

        Log.d("alarm-button", "onLocationChanged: Location = " + location + ";");
    }

    /**
     * The remaining LocationListener callbacks only log; provider changes are followed through the
     * provider-change receiver instead.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("alarm-button", "onStatusChanged: Provider = " + provider + "; status = " + status + ";");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("alarm-button", "onProviderEnabled: Provider = " + provider + ";");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("alarm-button", "onProviderDisabled: Provider = " + provider + ";");
    }
}
