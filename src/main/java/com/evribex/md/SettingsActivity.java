/*
 * Shows the detector's settings, read from the shared SettingsManager singleton, and writes edited
 * values back to it. onCreate binds the views, builds one reusable connect-device dialog, fills
 * five spinners from string arrays, wires the volume and length steppers, and then loads every
 * control from SettingsManager. The position and scan-mode listeners adjust each other: camera
 * mode needs a connected device of one model and pins position to detector, while any other mode
 * returns position to hand. onResume subscribes to device callbacks and schedules the dialog when
 * no device is present, and onPause undoes both through the shared Handler. Volume is stored on
 * each click; the other controls are stored only when apply calls save.
 */
package com.evribex.md;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/**
 * Both ways out of the screen, apply and back, call the inherited setHide(true).
 */
public class SettingsActivity extends ITreasureHunterActivity {

    TextView model_text;
    TextView serial_text;
    TextView battery_text;
    TextView sensitivity_text;
    TextView volume_text;
    TextView position_text;
    TextView length_text;
    TextView mode_3d_text;
    TextView direction_3d_text;
    TextView gps_text;

    Spinner sensitivity_spinner;
    Spinner position_spinner;
    Spinner mode_3d_spinner;
    Spinner direction_3d_spinner;
    Spinner gps_spinner;

    ImageView apply_button;
    Button plus_volume;
    Button minus_volume;
    Button plus_length;
    Button minus_length;


    /**
     * Length in whole steps, shown with the meters string appended. The buttons keep it between 1
     * and 20, but only save() stores it.
     */
    int length;
    /**
     * Volume in percent, moved in steps of 10 and clamped to 0..100. Unlike the other settings it
     * is stored on every click.
     */
    int volume;
    /**
     * Holds every delayed show of device_dialog. Each removeCallbacksAndMessages(null) call drops
     * all of them at once.
     */
    private Handler mHandler;
    /**
     * Built once in onCreate and reused by the buttons, the listeners, the connection callback and
     * the Handler runnables, so they all show the same dialog.
     */
    private AlertDialog device_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        model_text = findViewById(R.id.model_text);
        serial_text = findViewById(R.id.serial_text);
        battery_text = findViewById(R.id.battery_text);

        sensitivity_text = findViewById(R.id.sensitivity_text);
        volume_text = findViewById(R.id.volume_text);
        position_text = findViewById(R.id.position_text);
        mode_3d_text = findViewById(R.id.mode_3d_text);
        direction_3d_text = findViewById(R.id.direction_3d_text);
        length_text = findViewById(R.id.length_text);
        gps_text = findViewById(R.id.gps_text);

        sensitivity_spinner = findViewById(R.id.sensitivity_spinner);
        position_spinner = findViewById(R.id.position_spinner);
        mode_3d_spinner = findViewById(R.id.mode_3d_spinner);
        direction_3d_spinner = findViewById(R.id.direction_3d_spinner);
        gps_spinner = findViewById(R.id.gps_spinner);

        apply_button = findViewById(R.id.apply_button);

        plus_volume = findViewById(R.id.plus_volume);
        minus_volume = findViewById(R.id.minus_volume);
        plus_length = findViewById(R.id.plus_length);
        minus_length = findViewById(R.id.minus_length);

        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so its runnables may show the dialog directly.
        mHandler = new Handler();
        AlertDialog.Builder builder_device = new AlertDialog.Builder(this);

        // Not cancelable, so the dialog can only be closed through one of its buttons.
        builder_device.setTitle(getString(R.string.dialog_device_title))
                .setMessage(getString(R.string.dialog_device_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_device_pos),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // If there is still no device after the user confirms, the dialog
                                // returns after 3 s. Clearing first leaves a single pending show,
                                // so a queued 5 s show from onResume is replaced rather than
                                // doubled.
                                if (!SettingsManager.instance().isRealDeviceConnected()) {
                                    mHandler.removeCallbacksAndMessages(null);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            device_dialog.show();
                                        }
                                    }, 3000L);
                                }
                                // Runs on both paths: the dialog closes now, and the delayed
                                // runnable may bring it back.
                                device_dialog.cancel();
                            }
                        })
                .setNeutralButton(getString(R.string.dialog_device_neu), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Leaving the screen here skips setHide, unlike save and back.
                        finish();
                    }
                });

        // The extra button is added only when the configured locale's language is not "zh". In
        // that case the dialog has two buttons.
        if (!getResources().getConfiguration().locale.getLanguage().equals("zh")) {
            builder_device.setNegativeButton(getString(R.string.dialog_device_neg), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Hands a fixed web address to whatever activity handles ACTION_VIEW.
                    Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
                    openURL.setData(Uri.parse("http://www.vendor.example/"));
                    startActivity(openURL);

                }
            });
        }

        // create() is called once, after every optional button is set, so the negative button is
        // included when the locale allows it.
        device_dialog = builder_device.create();

        // The listener below reads the same array resource to turn the index into a label. Adapter
        // and listener must name the same array, or the shown text and the selection drift apart.
        ArrayAdapter<CharSequence> sensitivity_adapter = ArrayAdapter.createFromResource(this, R.array.settings_sensitivity_list,
                android.R.layout.simple_spinner_item);
        sensitivity_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        sensitivity_spinner.getBackground().setColorFilter(getResources().getColor(R.color.settings_main_header), PorterDuff.Mode.SRC_ATOP);
        sensitivity_spinner.setAdapter(sensitivity_adapter);
        // Only mirrors the chosen label into sensitivity_text. The index itself is read from the
        // spinner in save().
        sensitivity_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // i is a position in an adapter built from this array, so values[i] stays in
                // range.
                String[] values = getResources().getStringArray(R.array.settings_sensitivity_list);
                sensitivity_text.setText(values[i]);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        ArrayAdapter<CharSequence> position_adapter = ArrayAdapter.createFromResource(this, R.array.settings_position_list,
                android.R.layout.simple_spinner_item);
        position_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        position_spinner.setAdapter(position_adapter);
        position_spinner.getBackground().setColorFilter(getResources().getColor(R.color.settings_main_header), PorterDuff.Mode.SRC_ATOP);
        position_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Position indexes are compared with SettingsManager constants, so the array order
                // must match DEVICE_POSITION_HAND and DEVICE_POSITION_DETECTOR.
                String[] values = getResources().getStringArray(R.array.settings_position_list);
                position_text.setText(values[i]);

                // The hand position cannot be combined with camera mode, so mode falls back to
                // manual.
                if(i == SettingsManager.DEVICE_POSITION_HAND){

                    // Only camera mode is changed here; any other mode stays as it is when hand is
                    // chosen.
                    if(mode_3d_spinner.getSelectedItemPosition() == SettingsManager.DEVICE_SCAN_MODE_CAMERA){

                        mode_3d_spinner.setSelection(SettingsManager.DEVICE_SCAN_MODE_MANUAL);
                    }

                }else{

                    // Any other position needs a connected device of model "GoldenEye". It then
                    // forces camera mode, which keeps the two spinners in step. Otherwise the
                    // position is reset to hand.
                    if (SettingsManager.instance().isRealDeviceConnected()) {

                        // Only this exact model string, compared case-sensitively, may leave hand.
                        // Any other connected model gets the warning below.
                        if(SettingsManager.instance().getModel().equals("GoldenEye")) {

                            mode_3d_spinner.setSelection(SettingsManager.DEVICE_SCAN_MODE_CAMERA);

                        }else {
                            AlertDialog.Builder warning = new AlertDialog.Builder(SettingsActivity.this);
                            warning.setTitle(R.string.dialog_position_title);
                            warning.setMessage(getString(R.string.dialog_position_message));
                            warning.setPositiveButton(R.string.dialog_position_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            warning.show();

                            // Reset after showing the warning, so the stored position never leaves
                            // hand for other models.
                            position_spinner.setSelection(SettingsManager.DEVICE_POSITION_HAND);
                        }

                    }else{

                        // Without a device the choice cannot be checked, so the connect dialog is
                        // shown and position reset to hand.
                        device_dialog.show();

                        // Trace: the user picks detector while disconnected. The dialog shows, and
                        // this reset selects hand, which runs this listener again with the hand
                        // index. That run only touches mode if mode is camera.
                        position_spinner.setSelection(SettingsManager.DEVICE_POSITION_HAND);
                    }
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Mode indexes are compared with DEVICE_SCAN_MODE_CAMERA and DEVICE_SCAN_MODE_MANUAL, so
        // this array's order must match those constants.
        ArrayAdapter<CharSequence> mode_3d_adapter = ArrayAdapter.createFromResource(this, R.array.settings_mode3d_list,
                android.R.layout.simple_spinner_item);
        mode_3d_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        mode_3d_spinner.setAdapter(mode_3d_adapter);
        mode_3d_spinner.getBackground().setColorFilter(getResources().getColor(R.color.settings_main_header), PorterDuff.Mode.SRC_ATOP);
        mode_3d_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                String[] values = getResources().getStringArray(R.array.settings_mode3d_list);
                mode_3d_text.setText(values[i]);

                // Camera mode is allowed only with a connected "GoldenEye". It fixes direction and
                // length, so those controls are disabled and position is moved to detector.
                // Setting a spinner to its current item fires no new selection, so the two
                // listeners do not loop.
                if(i == SettingsManager.DEVICE_SCAN_MODE_CAMERA){

                    // Camera mode is checked against the live connection state each time, not
                    // against the stored model shown on screen.
                    if(SettingsManager.instance().isRealDeviceConnected()){

                        if(SettingsManager.instance().getModel().equals("GoldenEye")) {
                            direction_3d_spinner.setEnabled(false);
                            plus_length.setEnabled(false);
                            minus_length.setEnabled(false);
                            // Selecting detector runs the position listener, which, with the same
                            // device, selects camera again. Mode is already camera at that point,
                            // so the chain stops.
                            position_spinner.setSelection(SettingsManager.DEVICE_POSITION_DETECTOR);
                        }else{

                            AlertDialog.Builder warning = new AlertDialog.Builder(SettingsActivity.this);
                            warning.setTitle(R.string.dialog_camera_title);
                            warning.setMessage(getString(R.string.dialog_camera_message));
                            warning.setPositiveButton(R.string.dialog_camera_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            warning.show();

                            // Other models are refused: warn and fall back to manual mode.
                            mode_3d_spinner.setSelection(SettingsManager.DEVICE_SCAN_MODE_MANUAL);
                        }

                    }else{

                        // Without a device, camera is refused the same way as for another model,
                        // but the connect dialog is shown instead of the camera warning.
                        device_dialog.show();
                        // This falls back to manual, and the new selection then takes the else
                        // branch below, which also sets position to hand.
                        mode_3d_spinner.setSelection(SettingsManager.DEVICE_SCAN_MODE_MANUAL);
                    }

                }else{

                    // Any mode other than camera gives back the controls that camera mode
                    // disabled, and returns position to hand.
                    direction_3d_spinner.setEnabled(true);
                    // The length buttons and the direction spinner are re-enabled on every
                    // non-camera selection, even if they were never disabled.
                    plus_length.setEnabled(true);
                    minus_length.setEnabled(true);

                    // Trace: camera to manual. The controls come back, and position is set to
                    // hand, which leaves mode alone because mode is no longer camera.
                    position_spinner.setSelection(SettingsManager.DEVICE_POSITION_HAND);
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Direction has no cross-checks. Camera mode only disables its spinner and keeps the index
        // for save().
        ArrayAdapter<CharSequence> direction_3d_adapter = ArrayAdapter.createFromResource(this, R.array.settings_direction3d_list,
                android.R.layout.simple_spinner_item);
        direction_3d_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        direction_3d_spinner.setAdapter(direction_3d_adapter);
        direction_3d_spinner.getBackground().setColorFilter(getResources().getColor(R.color.settings_main_header), PorterDuff.Mode.SRC_ATOP);
        direction_3d_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                String[] values = getResources().getStringArray(R.array.settings_direction3d_list);
                direction_3d_text.setText(values[i]);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // GPS is a plain choice, stored by index in save() like sensitivity.
        ArrayAdapter<CharSequence> gps_adapter = ArrayAdapter.createFromResource(this, R.array.settings_gps_list,
                android.R.layout.simple_spinner_item);
        gps_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        gps_spinner.setAdapter(gps_adapter);
        gps_spinner.getBackground().setColorFilter(getResources().getColor(R.color.settings_main_header), PorterDuff.Mode.SRC_ATOP);
        gps_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                String[] values = getResources().getStringArray(R.array.settings_gps_list);
                gps_text.setText(values[i]);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        plus_volume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Trace: 85 becomes 95, and a second press turns 95 into 100, since 95 > 90. Any
                // stored value above 100 is also clamped to 100 on the next press.
                if (volume <= 90) {
                    volume += 10;
                }else{
                    volume = 100;
                }

                volume_text.setText(volume + "%");
                // Volume reaches SettingsManager right away and onSettingsGetSet is called, so
                // this change does not wait for apply.
                SettingsManager.instance().saveVolume(volume);
                SettingsManager.instance().onSettingsGetSet();
            }
        });

        minus_volume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Trace: 15 becomes 5, then the next press sets 0 because 5 < 10. A negative
                // stored value also becomes 0.
                if (volume >= 10) {
                    volume -= 10;
                }else{
                    volume = 0;
                }

                volume_text.setText(volume + "%");
                SettingsManager.instance().saveVolume(volume);
                SettingsManager.instance().onSettingsGetSet();
            }
        });

        plus_length.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // At 20 or more the press sets exactly 20, so an out-of-range stored value snaps
                // back to the limit.
                if (length < 20) {
                    length++;
                }else{
                    length = 20;
                }

                // The unit string is appended with no separator. Any spacing must come from the
                // string resource.
                length_text.setText(length + getString(R.string.settings_meters));
            }
        });

        minus_length.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The floor is 1, so length never drops to 0 through these buttons. A loaded 0
                // becomes 1 on the first press.
                if (length > 1) {
                    length--;
                }else{
                    length = 1;
                }

                length_text.setText(length + getString(R.string.settings_meters));
            }
        });

        // Apply is the only path that stores spinner indexes and length.
        apply_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { save(); }
        });

        // These values come from SettingsManager as they are at creation time. onParametersArrived
        // refreshes the same three fields later.
        model_text.setText(SettingsManager.instance().getModel());
        // Shows as id-hwRev-fwVer-fwRev, for example "…-2-1-5".
        serial_text.setText(SettingsManager.instance().getUniqID() + "-" +
                SettingsManager.instance().getHwRev() + "-" +
                SettingsManager.instance().getFwVer() + "-" +
                SettingsManager.instance().getFwRev());
        // Battery is shown as a bare number followed by "%".
        battery_text.setText(SettingsManager.instance().getBattery() + "%");

        // The stored indexes go straight into setSelection, so they must fit the array sizes. The
        // labels are set directly, without waiting for the listeners.
        sensitivity_spinner.setSelection(SettingsManager.instance().getSensitivity());
        sensitivity_text.setText(sensitivity_spinner.getSelectedItem().toString());

        // The field is seeded here so the first stepper press starts from the stored volume and
        // not from 0.
        volume = SettingsManager.instance().getVolume();
        volume_text.setText(volume + "%");

        // Position is restored before mode. When their listeners later run, mode's listener has
        // the final say over position.
        position_spinner.setSelection(SettingsManager.instance().getPosition());
        position_text.setText(position_spinner.getSelectedItem().toString());

        mode_3d_spinner.setSelection(SettingsManager.instance().getMode3D());
        mode_3d_text.setText(mode_3d_spinner.getSelectedItem().toString());

        direction_3d_spinner.setSelection(SettingsManager.instance().getDirection3D());
        direction_3d_text.setText(direction_3d_spinner.getSelectedItem().toString());

        gps_spinner.setSelection(SettingsManager.instance().getGPS());
        gps_text.setText(gps_spinner.getSelectedItem().toString());

        // Length is seeded like volume; a stored value outside 1..20 is shown as-is until a button
        // is pressed.
        length = SettingsManager.instance().getLength();
        length_text.setText(length + getString(R.string.settings_meters));
    }

    @Override
    protected void onStart() {

        super.onStart();

        // startService is called on every onStart, so the service is requested each time the
        // screen becomes visible.
        startService(new Intent(this, BluetoothLeService.class));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called on each resume, just as save() and the volume buttons call it after writing.
        SettingsManager.instance().onSettingsGetSet();

        // Registers this activity for device callbacks until onPause unsubscribes it. The UI
        // updates are wrapped in runOnUiThread, so the callback thread is not assumed to be the
        // main one.
        SettingsManager.instance().subscribeData(this, new IStickDataCallback() {
            @Override
            public void onParametersArrived() {

                SettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        model_text.setText(SettingsManager.instance().getModel());
                        // Same id-hwRev-fwVer-fwRev format as in onCreate, so both places must
                        // change together.
                        serial_text.setText(SettingsManager.instance().getUniqID() + "-" +
                                SettingsManager.instance().getHwRev() + "-" +
                                SettingsManager.instance().getFwVer() + "-" +
                                SettingsManager.instance().getFwRev());
                        battery_text.setText(SettingsManager.instance().getBattery() + "%");

                    }
                });
            }

            @Override
            public void onMagnetDataArrived() {

            }

            @Override
            public void onConnectionChanged(int state) {

                // Each known state shows a long snackbar with white text in the settings body
                // layout. Any other state is ignored.
                if(state == SettingsManager.SCANNING_DEVICES){

                    Snackbar snackbar = Snackbar.make(findViewById(R.id.Settings_body_layout), getString(R.string.snack_scanning), Snackbar.LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.WHITE);
                    snackbar.show();

                }else if(state == SettingsManager.CONNECTED_REAL_DEVICE){

                    Snackbar snackbar = Snackbar.make(findViewById(R.id.Settings_body_layout), getString(R.string.snack_connected), Snackbar.LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.WHITE);
                    snackbar.show();

                    SettingsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Connecting drops any pending dialog show, from either the 3 s retry
                            // or the 5 s onResume delay, so the dialog does not pop up over a
                            // connected device.
                            mHandler.removeCallbacksAndMessages(null);


                        }
                    });


                }else if(state == SettingsManager.DISCONNECTED_REAL_DEVICE){

                    Snackbar snackbar = Snackbar.make(findViewById(R.id.Settings_body_layout), getString(R.string.snack_disconnected), Snackbar.LENGTH_LONG);
                    TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.WHITE);
                    snackbar.show();

                    SettingsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Each disconnect shows the dialog at once, with no delay.
                            device_dialog.show();

                        }
                    });

                }
            }

        });

        // The 5 s delay gives the connection a chance to come up. If CONNECTED_REAL_DEVICE arrives
        // first, the pending show is cleared.
        if (!SettingsManager.instance().isRealDeviceConnected()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    device_dialog.show();
                }
            }, 5000L);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unsubscribing and clearing the Handler here mirrors onResume, so no callback or delayed
        // dialog reaches the screen while it is paused.
        SettingsManager.instance().unsubscribeData(this);
        mHandler.removeCallbacksAndMessages(null);
    }

    private void save(){

        // Spinner choices are stored as positions, not labels, so changing an array's order
        // changes the meaning of stored values.
        SettingsManager.instance().saveSensitivity(sensitivity_spinner.getSelectedItemPosition());
        // Volume is written again here even though each stepper press already stored it.
        SettingsManager.instance().saveVolume(volume);
        SettingsManager.instance().savePosition(position_spinner.getSelectedItemPosition());
        SettingsManager.instance().saveMode3D(mode_3d_spinner.getSelectedItemPosition());
        SettingsManager.instance().saveDirection3D(direction_3d_spinner.getSelectedItemPosition());
        SettingsManager.instance().saveLength(length);
        SettingsManager.instance().saveGPS(gps_spinner.getSelectedItemPosition());

        // Called once after all seven values are written.
        SettingsManager.instance().onSettingsGetSet();

        Toast.makeText(getApplicationContext(), getString(R.string.settings_toast_saved), Toast.LENGTH_SHORT).show();

        // setHide(true) runs before finish(), in the same order as in onBackPressed.
        setHide(true);
        finish();
    }


    @Override
    public void onBackPressed() {
        // The superclass call handles leaving the screen; setHide(true) then follows, as it does
        // after save.
        super.onBackPressed();

        setHide(true);
    }

}
