package com.dorsara.streamer.preference;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class ConnectionWizardTabletHolder extends AppCompatActivity {
    protected ActivityResultLauncher<Intent> mConnectionWizardActivityResultLauncher;
    /**
     * The wizard is opened once: a start on the way back from it, or a new holder after a
     * rotation (with saved state), opens no second one.
     */
    private boolean mWizardLaunched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration has to happen here, because AndroidX forbids registering a result launcher
        // once the activity has reached STARTED.
        mConnectionWizardActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // This holder has no screen of its own, so it closes whatever result the
                    // wizard returns.
                    finish();
                });
        mWizardLaunched = savedInstanceState != null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mConnectionWizardActivityResultLauncher != null && !mWizardLaunched) {
            final Intent intent = new Intent(this, ConnectionWizardTablet.class);
            // Passes the caller's flags through unchanged; each is false when the caller did not
            // set it.
            intent.putExtra("incoming_connection", getIntent()
                    .getBooleanExtra("incoming_connection", false));
            intent.putExtra("ndi_source", getIntent()
                    .getBooleanExtra("ndi_source", false));
            mConnectionWizardActivityResultLauncher.launch(intent);
            mWizardLaunched = true;
        }
    }
}
