/*
 * Main menu that routes to the detector, 2D scan, 3D scan, settings and saved-scans screens, and
 * on each resume prepares the Bluetooth LE link. Every menu button calls setHide(true) before
 * starting its screen, so the inherited onStop keeps the BLE service alive. onResume subscribes to
 * SettingsManager connection events, which onPause unsubscribes. It then checks location
 * permission and settings before starting BluetoothLeService, asks for storage permission and
 * opens the tutorial until that is marked complete. A request to enable Bluetooth uses request
 * code 1, and a successful result becomes a BLE_START broadcast in onActivityResult.
 */
package com.evribex.md;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

public class MainActivity extends ITreasureHunterActivity {

    /**
     * Request code for the location permission; onRequestPermissionsResult matches it and only
     * logs the outcome.
     */
    private static final int MY_PERMISSION_RESPONSE = 42;
    /**
     * Request code for the storage permissions; the result switch has no case for it, so its
     * result takes no action here.
     */
    private static final int MY_PERMISSION_RESPONSE_ES = 44;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_main);

        ConstraintLayout detectorButton = findViewById(R.id.scan_detector_button);
        detectorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Marks the coming stop as a move within the app, so the BLE service keeps running
                // while the detector screen covers this one.
                setHide(true);
                openDetector();
            }
        });

        ConstraintLayout quickScanButton = findViewById(R.id.scan_quick_button);
        quickScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                setHide(true);
                open2dScan();
            }
        });

        ConstraintLayout groundScanButton = findViewById(R.id.scan_3d_button);
        groundScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                setHide(true);
                open3dScan();
            }
        });

        ConstraintLayout buttonSettings = findViewById(R.id.settings_button);
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                setHide(true);
                openSettings();
            }
        });

        ConstraintLayout scans = findViewById(R.id.scans_button);
        scans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHide(true);
                openScans();
            }
        });

        ConstraintLayout header = findViewById(R.id.main_menu_header);
        // Language code of the current locale; only when it is not zh does the header act as a
        // link to the web page.
        String lan = this.getResources().getConfiguration().locale.getLanguage();
        if ( ! lan.equals("zh") ) {
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browse = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://www.scanner-maker.example/" ) );
                    startActivity( browse );
                }
            });
        } else {
            // INVISIBLE keeps the header's space in the layout, so the menu does not shift;
            // disabling it also blocks clicks.
            header.setEnabled(false);
            header.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with unsubscribeData in onPause, so the subscription exists only between resume
        // and pause.
        SettingsManager.instance().subscribeData(this, new IStickDataCallback() {
            @Override
            public void onParametersArrived() {

            }

            @Override
            public void onMagnetDataArrived() {

            }

            @Override
            public void onConnectionChanged(int status) {
                // When Bluetooth is not usable, the user is asked to turn it on; request code 1 is
                // matched in onActivityResult.
                if (status == SettingsManager.BLE_NOT_WORKING) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1 );
                }

                // Each of the three known statuses shows a long snackbar with white text; any
                // other status shows nothing.
                if ( status ==  SettingsManager.SCANNING_DEVICES ) {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.main_layout), getString(R.string.snack_scanning), Snackbar.LENGTH_LONG);
                    View snackbarView = snackbar.getView();
                    // snackbar_text is the Material snackbar's own message view, recoloured here.
                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                } else if ( status ==  SettingsManager.CONNECTED_REAL_DEVICE ) {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.main_layout), getString(R.string.snack_connected), Snackbar.LENGTH_LONG);
                    View snackbarView = snackbar.getView();
                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                } else if ( status ==  SettingsManager.CONNECTED_FAKE_DEVICE ) {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.main_layout), getString(R.string.snack_connected_fake), Snackbar.LENGTH_LONG);
                    View snackbarView = snackbar.getView();
                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    snackbar.show();
                }
            }
        });

        // Below Android M, permissions are granted at install, so that case goes straight to
        // checkLocation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Log.d("MainActivity", "Location access not granted!");

            // The explanation dialog cannot be dismissed by back or outside taps; its single
            // button closes it and then shows the system permission request.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.main_ble_permission_title))
                    .setMessage(getString(R.string.main_ble_permission_message))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.main_ble_permission_neg),
                            new DialogInterface.OnClickListener() {
                                @TargetApi(Build.VERSION_CODES.M)
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_RESPONSE);
                                }
                            });
            builder.create().show();
        } else {
            // Runs only when the permission is already held; after a grant from the dialog, it
            // runs on the next onResume.
            checkLocation();
        }

        // The request is made only when neither storage permission is held; for example, with read
        // granted and write denied, nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSION_RESPONSE_ES);
        }

        // The flag defaults to false, so the tutorial opens on every resume until the preference
        // is stored as true.
        SharedPreferences prefs = getSharedPreferences("tutorial", android.content.Context.MODE_PRIVATE);
        boolean tutorialCompleted = prefs.getBoolean("TutorialCompleted", false);
        if ( ! tutorialCompleted ) {
            Intent myIntent = new Intent(this, TutorialActivity.class);
            this.startActivity(myIntent);
        }
    }

    @Override
    protected void onPause() {
        SettingsManager.instance().unsubscribeData(this);

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful Bluetooth-enable result with code 1 sends BLE_START; a cancellation or
        // any other request code goes to the default handling.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            this.sendBroadcast(new Intent("BLE_START"));
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_RESPONSE:
                // Checks the first result, which is the single location permission asked for with
                // this code; an empty array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("MainActivity", "Location access granted!");
                } else {
                    Log.d("MainActivity", "Location access denied!");
                }
                break;
        }
    }

    /**
     * Starts the BLE service if location providers are enabled, otherwise opens the location settings
     */
    private void checkLocation() {
        // The secure setting holds a comma-separated list of enabled location providers, so null
        // or empty means location is off.
        final String LOCATION_PROVIDERS_ALLOWED = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (LOCATION_PROVIDERS_ALLOWED == null || LOCATION_PROVIDERS_ALLOWED.equals("")) {
            //start an intent for accessing location settings
            Log.d("MainActivity", "Start location intent");
            Intent fixLocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Opens the system location settings and explains why in a toast; the service is not
            // started on this pass, only on a later resume once a provider is on.
            startActivity(fixLocation);
            Toast.makeText(this, getString(R.string.main_location_request),
                    Toast.LENGTH_LONG).show();
        } else {
            Intent mMagIntent = new Intent(this, BluetoothLeService.class);
            // Called on each resume; a running service is not created again and just receives
            // another start request.
            this.startService(mMagIntent);
        }
    }

    /**
     * Opens Detector Measurement screen
     */
    private void openDetector() {
        Intent myIntent = new Intent(this, DetectorActivity.class);
        this.startActivity(myIntent);
    }

    /**
     * Opens 2D Grid Scan screen
     */
    private void open2dScan() {
        Intent myIntent = new Intent(this, QuickScanActivity.class);
        this.startActivity(myIntent);
    }

    /**
     * Opens 3D Surface Scan screen
     */
    private void open3dScan() {
        Intent myIntent = new Intent(this, GroundScanActivity.class);
        this.startActivity(myIntent);
    }


    /**
     * Opens Settings screen
     */
    private void openSettings() {
        Intent myIntent = new Intent(this, SettingsActivity.class);
        this.startActivity(myIntent);
    }

    /**
     * Opens Scans screen
     */
    private void openScans() {
        Intent myIntent = new Intent(this, ScanListActivity.class);
        this.startActivity(myIntent);
    }
}
