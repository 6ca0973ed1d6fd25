/*
 * Runs the alarm screen for a registered phone and sends an unregistered one to LicenseActivity
 * instead. The SOS and photo buttons reach the rest of the app only through in-process
 * LocalBroadcastManager intents named "SOS" and "PHOTO". The photo intent goes out only after the
 * camera returns a picture. Status comes back the other way as a system broadcast on
 * STATUS_ACTION, whose "status" extra shows or hides the crew notice. Every registered create
 * requests location permission if it is missing and starts SOSService.
 */
package spass.android.alarmbutton.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import spass.android.alarmbutton.R;
import spass.android.alarmbutton.service.SOSService;
import spass.android.alarmbutton.tools.PreferencesTools;

public class MainActivity extends Activity {

    private static final int REQUEST_LOCATION = 10002;
    private static final int REQUEST_PHOTO = 10003;

    /**
     * The receiver is registered through Context, not LocalBroadcastManager, so status must arrive
     * as a system broadcast with exactly this action.
     */
    private static final String STATUS_ACTION = "ru.startandroid.develop.sospravorosta.servicebackbroadcast";

    private TextView gbrText;
    private BroadcastReceiver statusReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before the layout and receiver are set up, so statusReceiver stays null for this
        // instance, and onDestroy checks for that.
        if (!PreferencesTools.isRegistered(this)) {
            startActivity(new Intent(this, LicenseActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        gbrText = findViewById(R.id.gbr_text);

        findViewById(R.id.sos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("SOS"));
            }
        });

        findViewById(R.id.photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        // 100 - выслан экипаж ГБР, 200 - скрыть сообщение
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as 0 and, like any value other than 100 or 200, leaves the
                // notice as it is.
                switch (intent.getIntExtra("status", 0)) {
                    case 100:
                        gbrText.setVisibility(View.VISIBLE);
                        break;
                    case 200:
                        gbrText.setVisibility(View.GONE);
                        break;
                }
            }
        };
        registerReceiver(statusReceiver, new IntentFilter(STATUS_ACTION));

        // The answer is not awaited: the service below is started whether or not permission is
        // granted.
        if (!isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION);
        }

        startService(new Intent(this, SOSService.class));
    }

    private boolean isPermissionGranted(String permission) {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    private void takePhoto() {
        // Every shot goes to the same sos.jpg, so a new photo overwrites the previous one.
        File file = new File(getExternalFilesDir(null), "sos.jpg");
        // The authority must match a FileProvider configured for the app whose paths cover the
        // external files directory.
        Uri uri = FileProvider.getUriForFile(this, "spass.android.alarmbutton.fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed captures send nothing; data is not read because the picture is
        // already in sos.jpg.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("PHOTO"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
        }
    }
}
