/*
 * Shows the licence screen and, once the accept button is pressed, opens RegisterActivity and
 * finishes itself.
 */
package spass.android.alarmbutton.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import spass.android.alarmbutton.R;

public class LicenseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LicenseActivity.this, RegisterActivity.class));
                // Finishing after the start takes the licence screen off the back stack, so going
                // back from registration does not return to it.
                finish();
            }
        });
    }
}
