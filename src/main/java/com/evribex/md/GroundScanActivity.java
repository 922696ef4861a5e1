package com.evribex.md;

/**
 * 3D Surface Scan screen: a length x length grid from the settings. In manual mode only readings
 * taken with the detector's button become points; zigzag runs every other line back; while the
 * level indicator reports the phone out of range, readings are skipped.
 */
public class GroundScanActivity extends QuickScanActivity {

    private AGCircleView mLevel;
    private boolean mOutOfLevel;

    @Override
    protected int getLayout() {
        return R.layout.activity_ground_scan;
    }

    @Override
    protected void setUpGrid() {
        mWidth = SettingsManager.instance().getLength();
        mHeight = SettingsManager.instance().getLength();

        mLevel = findViewById(R.id.scan_level_view);
        mLevel.setSensorsListener(new AGCircleView.SensorsListener() {
            @Override
            public void sensorsOutRange() {
                mOutOfLevel = true;
            }

            @Override
            public void sensorsInRange() {
                mOutOfLevel = false;
            }
        });
    }

    @Override
    protected boolean takesReading(short magFlags) {
        if (mOutOfLevel) {
            return false;
        }
        return SettingsManager.instance().getMode3D() != SettingsManager.DEVICE_SCAN_MODE_MANUAL
                || magFlags == SettingsManager.DEVICE_BUTTON_PRESSED;
    }

    @Override
    protected int pointIndex(int n) {
        int line = n / mWidth;
        int column = n % mWidth;
        if (SettingsManager.instance().getDirection3D() == SettingsManager.DEVICE_DIRECTION_ZIGZAG && line % 2 == 1) {
            column = mWidth - 1 - column;
        }
        return line * mWidth + column;
    }

    @Override
    protected void onScanStarted() {
        mOutOfLevel = false;
        mLevel.calibrateSensors();
    }
}
