/*
 * Runs a grid scan. Start clears the grid and starts detection. Each accepted reading fills the
 * next cell until all width × height cells hold a value; detection then stops and the grid is
 * saved to a file. Subclasses change the scan through four hooks: setUpGrid sizes the grid before
 * the array is built, takesReading filters readings, pointIndex places the n-th accepted reading,
 * and onScanStarted runs on each Start. Readings arrive on the detector's thread and are handed to
 * the UI thread before they change the grid.
 */
package com.evribex.md;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 2D Grid Scan screen: Start fills a 10 x 10 grid of the detector signal from the readings, line by
 * line and every line the same way, then saves it into MDScans as ScanListActivity reads it.
 */
public class QuickScanActivity extends ITreasureHunterActivity {

    protected int mWidth;
    protected int mHeight;
    /**
     * One value per cell, row by row at y * width + x; NaN marks a cell not filled yet.
     */
    private float[] mPoints;
    /**
     * Number of readings accepted since Start; it is the n passed to pointIndex.
     */
    private int mCount;
    /**
     * True from Start until the grid is full or the screen pauses; readings outside that span are
     * dropped.
     */
    private boolean mScanning;

    private ImageView mGridImage;
    private TextView mProgressText;

    protected int getLayout() {
        return R.layout.activity_quick_scan;
    }

    /** Sets the grid's width and height. */
    protected void setUpGrid() {
        mWidth = 10;
        mHeight = 10;
    }

    /** Whether a reading with these flags becomes the next point. */
    protected boolean takesReading(short magFlags) {
        return true;
    }

    /** Where the n-th point taken goes in the row-by-row grid. */
    protected int pointIndex(int n) {
        return n;
    }

    protected void onScanStarted() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());

        mGridImage = findViewById(R.id.scan_grid_image);
        mProgressText = findViewById(R.id.scan_progress_text);
        setUpGrid();
        // setUpGrid must run first because the size comes from mWidth and mHeight, for example 10
        // × 10 gives 100 cells.
        mPoints = new float[mWidth * mHeight];
        Arrays.fill(mPoints, Float.NaN);
        showGrid();

        findViewById(R.id.scan_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScan();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        SettingsManager.instance().subscribeData(this, new IStickDataCallback() {
            @Override
            public void onMagnetDataArrived() {
                // Readings come on the detector's thread: the reading is taken here, the grid is
                // changed on the UI thread.
                final float signal = SettingsManager.instance().getSignal();
                final short magFlags = SettingsManager.instance().getMagFlags();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addReading(signal, magFlags);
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
    }

    @Override
    protected void onPause() {
        // A pause mid-scan stops detection and leaves the partial grid on screen; after resume,
        // readings are ignored until Start is tapped again.
        if (mScanning) {
            mScanning = false;
            SettingsManager.instance().onDeviceControlChanged(SettingsManager.DEVICE_CONTROL_STOP_DETECT);
        }
        SettingsManager.instance().unsubscribeData(this);

        super.onPause();
    }

    private void startScan() {
        Arrays.fill(mPoints, Float.NaN);
        mCount = 0;
        mScanning = true;
        // The subclass hook runs before detection starts, so its state is reset before the first
        // reading.
        onScanStarted();
        showGrid();
        SettingsManager.instance().onDeviceControlChanged(SettingsManager.DEVICE_CONTROL_START_DETECT);
    }

    private void addReading(float signal, short magFlags) {
        if (!mScanning || !takesReading(magFlags)) {
            return;
        }
        // pointIndex must map every n below mPoints.length to a cell inside the array; the base
        // identity puts n = 13 on a 10-wide grid at row 1, column 3.
        mPoints[pointIndex(mCount)] = signal;
        mCount++;
        showGrid();
        // On a 10 × 10 grid the 100th accepted reading ends the scan.
        if (mCount == mPoints.length) {
            mScanning = false;
            SettingsManager.instance().onDeviceControlChanged(SettingsManager.DEVICE_CONTROL_STOP_DETECT);
            saveScan();
        }
    }

    private void showGrid() {
        mGridImage.setImageBitmap(ScanActivity.drawScan(mPoints, mWidth, mHeight));
        mProgressText.setText(mCount + " / " + mPoints.length);
    }

    /**
     * Writes the scan in the order ScanListActivity reads it: image PNG bytes, date, location,
     * latitude, longitude, width, height, points.
     */
    private void saveScan() {
        Date now = new Date();
        // The name has one-second resolution; Locale.US keeps the digits ASCII.
        String name = "scan_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(now);
        Location location = SettingsManager.instance().getGPSLocation();
        // Without a fix, latitude and longitude are saved as 0 and the place text is the
        // no-location string.
        double latitude = (location == null) ? 0 : location.getLatitude();
        double longitude = (location == null) ? 0 : location.getLongitude();
        String place = (location == null) ? getString(R.string.scan_no_location)
                : String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
        try {
            File dir = new File(getExternalFilesDir(null), "MDScans");
            // The result is ignored; mkdirs returns false when the folder already exists.
            dir.mkdirs();
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            ScanActivity.drawScan(mPoints, mWidth, mHeight).compress(Bitmap.CompressFormat.PNG, 100, image);
            // The stream is closed by try-with-resources even if a write fails.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, name)))) {
                out.writeObject(image.toByteArray());
                out.writeObject(new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(now));
                out.writeObject(place);
                // writeObject boxes these as Double, Double, Integer and Integer, so a reader must
                // cast to those types in this order.
                out.writeObject(latitude);
                out.writeObject(longitude);
                out.writeObject(mWidth);
                out.writeObject(mHeight);
                out.writeObject(mPoints);
            }
            Toast.makeText(this, getString(R.string.scan_saved, name), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setHide(true);
    }
}
