/*
 * Shows the detector's current signal, rounded to a whole percent, as text and as a bar while the
 * screen is in the foreground. On resume it subscribes to readings and then asks SettingsManager
 * to start detecting; on pause it stops detecting and then unsubscribes. Each reading redraws from
 * SettingsManager's current signal, not from callback arguments, on the UI thread.
 */
package com.evribex.md;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Detector Measurement screen: detects while it is in the foreground and shows each reading's
 * signal as a percentage and a bar.
 */
public class DetectorActivity extends ITreasureHunterActivity {

    private TextView mSignalText;
    private ProgressBar mSignalProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detector);

        mSignalText = findViewById(R.id.detector_signal_text);
        mSignalProgress = findViewById(R.id.detector_signal_progress);
        // Shows the value SettingsManager already holds, so the screen has a number before the
        // first reading arrives.
        showSignal();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SettingsManager.instance().subscribeData(this, new IStickDataCallback() {
            @Override
            public void onMagnetDataArrived() {
                // Readings come on the detector's thread; views change on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSignal();
                    }
                });
            }

            @Override
            public void onParametersArrived() {
            }

            @Override
            public void onConnectionChanged(int state) {
            }
        });
        // Detection starts only after the subscription exists, so the first reading already has a
        // listener.
        SettingsManager.instance().onDeviceControlChanged(SettingsManager.DEVICE_CONTROL_START_DETECT);
    }

    @Override
    protected void onPause() {
        SettingsManager.instance().onDeviceControlChanged(SettingsManager.DEVICE_CONTROL_STOP_DETECT);
        SettingsManager.instance().unsubscribeData(this);

        super.onPause();
    }

    private void showSignal() {
        // Text and bar get the same rounded int, for example 42.5 becomes 43 and shows as 43%.
        int signal = Math.round(SettingsManager.instance().getSignal());
        mSignalText.setText(signal + "%");
        mSignalProgress.setProgress(signal);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setHide(true);
    }
}
