/*
 * Shows the battery percentage from SettingsManager as text and as a progress bar inflated into
 * this RelativeLayout. The value is read once at construction and then every five seconds while
 * the view is attached. Each attachment gets a fresh Timer, which is cancelled on detach.
 */
package com.evribex.md;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class BatteryView extends RelativeLayout {

    private Timer mTimer;

    private final String TAG = "BatteryView";

    private TextView mBatteryText;
    private ProgressBar mBatteryProgress;

    public BatteryView(Context context) {
        super(context);
        init();
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mTimer = new Timer();
        // The first refresh comes 5 s after attach and then every 5 s; the read made at
        // construction covers the initial gap.
        mTimer.scheduleAtFixedRate(new StatusUpdateTask(), 5*1000, 5*1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void init(){
        // ViewGroups skip their own drawing by default; this turns it on for the layout.
        setWillNotDraw(false);

        inflate(getContext(), R.layout.battery_view, this);

        mBatteryText = findViewById(R.id.batteryText);
        mBatteryProgress = findViewById(R.id.batteryProgress);

        updateBatteryStatus();
    }

    private class StatusUpdateTask extends TimerTask {
        @Override
        public void run() {
            // The timer thread must not touch views, so the refresh is posted to the UI thread.
            post(new Runnable() {
                @Override
                public void run() {
                    updateBatteryStatus();
                }
            });
        }
    }

    private void updateBatteryStatus() {
        mBatteryText.setText(SettingsManager.instance().getBattery() + "%");
        mBatteryProgress.setProgress(SettingsManager.instance().getBattery());
    }
}
