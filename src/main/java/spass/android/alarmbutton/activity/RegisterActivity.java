/*
 * Drives the phone-number registration screen: each time it starts, it asks the server through
 * NetworkService whether this device is already registered, and the Register button sends the
 * entered number. Three panels are swapped by visibility: the form, a progress panel while a
 * request is pending, and a waiting panel. Server replies arrive as the local broadcasts AUTH,
 * NOT_REG and WAIT_REG, and a Handler message posted one minute after each request acts as a
 * timeout. The inProgress flag stops a late timeout from undoing a screen the server has already
 * settled, and AUTH marks the device registered and replaces this screen with MainActivity.
 */
package spass.android.alarmbutton.activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import spass.android.alarmbutton.R;
import spass.android.alarmbutton.service.NetworkService;
import spass.android.alarmbutton.service.SOSService;
import spass.android.alarmbutton.tools.InputFilterMinMax;
import spass.android.alarmbutton.tools.PreferencesTools;

public class RegisterActivity extends Activity {

    /**
     * Request code for the phone-number permission prompt; onRequestPermissionsResult matches on
     * it to fill the field once the user grants access.
     */
    private static final int REQUEST_READ_PHONE_STATE = 10001;

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    private EditText phoneNum;
    private Button register;
    private LinearLayout registerForm;
    private LinearLayout registerProgress;
    private LinearLayout registerWait;
    /**
     * Taken once in onCreate, so register() sends the time the screen was created as the contract
     * date, not the time of the click.
     */
    private Calendar date;
    private Handler handler;

    private BroadcastReceiver regReceiver;
    private BroadcastReceiver notRegReceiver;
    private BroadcastReceiver waitRegReceiver;

    /**
     * Set from the moment a request is sent until a reply or the timeout settles it;
     * registerTimeout and onBackPressed act only while it is set.
     */
    private boolean inProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);


        phoneNum = findViewById(R.id.phone_num);
        register = findViewById(R.id.register);
        registerForm = findViewById(R.id.register_form);
        registerProgress = findViewById(R.id.register_progress);
        registerWait = findViewById(R.id.register_wait);
        date = Calendar.getInstance();

        // Passes InputFilterMinMax the range 0 to 9999999999, the largest value with ten digits.
        phoneNum.setFilters(new InputFilter[]{new InputFilterMinMax(0L, 9999999999L)});

        TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        String mPhoneNumber = null;
        // Without the permission the field stays empty for now; the prompt is asynchronous, and
        // its answer fills the field in onRequestPermissionsResult.
        if (isPermissionGranted(Manifest.permission.READ_PHONE_NUMBERS)) {
            mPhoneNumber = tMgr.getLine1Number();
        } else{
            requestPermission(Manifest.permission.READ_PHONE_NUMBERS, REQUEST_READ_PHONE_STATE);
        }

        // strip the two-character country prefix
        if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
            phoneNum.setText(mPhoneNumber.substring(2));
        }


        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        // what 1 is the one-minute timeout posted by getRegister and register; what 0 takes the
        // same path as an AUTH broadcast.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        registerComplite();
                        break;
                    case 1:
                        registerTimeout();
                        break;
                }
            }
        };

        regReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registerComplite();
            }
        };

        notRegReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cancels the pending one-minute timeout, since the server's answer already ends
                // the wait; registerTimeout then restores the form only if a request was in
                // progress.
                handler.removeMessages(1);
                registerTimeout();
            }
        };

        waitRegReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the panel changes here; the queued timeout still fires later, but it finds
                // inProgress false and returns without touching the screen.
                registerWait();
            }
        };

        // Receivers live from onCreate to onDestroy, so replies that arrive while the activity is
        // stopped still switch its panels.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(notRegReceiver, new IntentFilter("NOT_REG"));
        lbm.registerReceiver(regReceiver, new IntentFilter("AUTH"));
        lbm.registerReceiver(waitRegReceiver, new IntentFilter("WAIT_REG"));


        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels any notification shown under SOSService.NOT_REG_NOTIFY_ID now that the user is
        // on the registration screen.
        nMgr.cancel(SOSService.NOT_REG_NOTIFY_ID);
    }

    private boolean isPermissionGranted(String permission) {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                // An empty grantResults means the prompt was interrupted, and the field is then
                // left as it is.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String mPhoneNumber = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
                    if (mPhoneNumber != null && !mPhoneNumber.isEmpty()) {
                        phoneNum.setText(mPhoneNumber.substring(2));
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so the server is asked again each time and the
        // screen opens on the progress panel.
        getRegister();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(notRegReceiver);
        lbm.unregisterReceiver(regReceiver);
        lbm.unregisterReceiver(waitRegReceiver);
    }

    /**
     * Shows the progress panel, asks the server for this device's registration state and restarts
     * the one-minute timeout; removing earlier what-1 messages first keeps at most one timeout
     * pending.
     */
    private void getRegister() {
        inProgress = true;
        registerForm.setVisibility(View.INVISIBLE);
        registerWait.setVisibility(View.INVISIBLE);
        registerProgress.setVisibility(View.VISIBLE);
        NetworkService.getInstance().getRegister(this);
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, TimeUnit.MINUTES.toMillis(1L));
    }

    private void register() {
        String n = phoneNum.getText().toString().trim();
        // A blank entry only moves focus to the field; nothing is sent and no timeout is posted.
        if (n.isEmpty()) {
            phoneNum.requestFocus();
            return;
        }
        inProgress = true;
        registerForm.setVisibility(View.INVISIBLE);
        registerWait.setVisibility(View.INVISIBLE);
        registerProgress.setVisibility(View.VISIBLE);
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, TimeUnit.MINUTES.toMillis(1L));

        String num = phoneNum.getText().toString();
        // The contract number is always 0 here, and the number is sent untrimmed, while the
        // emptiness check above used the trimmed text.
        NetworkService.getInstance().register(this, 0, date.getTime(), num);
    }

    private void registerComplite() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Unregistered at once so a later AUTH no longer reaches it; the other two receivers stay
        // until onDestroy.
        lbm.unregisterReceiver(regReceiver);
        PreferencesTools.setRegistered(this, true);
        inProgress = false;
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    private void registerTimeout() {
        // Guards against the delayed timeout arriving after a reply has already settled the
        // screen, for example after registerWait cleared inProgress.
        if (!inProgress) {
            return;
        }
        inProgress = false;
        registerProgress.setVisibility(View.INVISIBLE);
        registerWait.setVisibility(View.INVISIBLE);
        registerForm.setVisibility(View.VISIBLE);
    }

    private void registerWait() {
        inProgress = false;
        registerProgress.setVisibility(View.INVISIBLE);
        registerWait.setVisibility(View.VISIBLE);
        registerForm.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back during a pending request only cancels the wait and shows the form; the request
        // already queued in NetworkService is not withdrawn.
        if (inProgress) {
            registerTimeout();
        } else {
            super.onBackPressed();
        }
    }
}
