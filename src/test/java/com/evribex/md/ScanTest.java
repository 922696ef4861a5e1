/*
 * Drives the quick and ground scan screens from the main menu and checks what each saves, reading
 * it back as the newest entry of the scans list. The checks cover point counts, width, picture,
 * location, date format, zigzag ordering, manual button-press sampling, and readings skipped while
 * the phone's tilt is out of range. The detector field stays null unless a test sets it; when it
 * is set, open connects it before the screen starts, and read then feeds it readings.
 */
package com.evribex.md;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The 2D and 3D scan screens record a scan and save it where the scans list finds it. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest extends TestSupport {

    private Detector detector;
    private Activity screen;

    /** Opens a scan screen from the main menu, with the real detector connected first if there is one. */
    private void open(int entry, Class<? extends Activity> type) {
        // Start is clicked at once, so every reading a test sends afterwards is part of the scan.
        screen = openFromMainMenu(detector, entry, type).get();
        screen.findViewById(R.id.scan_start_button).performClick();
    }

    private String progress() {
        return ((TextView) screen.findViewById(R.id.scan_progress_text)).getText().toString();
    }

    /** Sends a reading whose signal is |mag1 - mag2| = difference. */
    private void read(int flags, int difference) {
        // mag2 is fixed at 10000 and the offset at 0, so only the difference varies.
        detector.send(magnet(flags, 10000 + difference, 10000, 0));
    }

    private static ScanListItem newestScan() {
        // A new list screen is built on each call, so it reflects the files saved so far; item 0
        // is taken as the newest scan.
        ListView list = Robolectric.buildActivity(ScanListActivity.class).setup().get().findViewById(R.id.scan_list);
        return (ScanListItem) list.getAdapter().getItem(0);
    }

    @Test
    public void quickScanWithTheFakeDetectorTakesAHundredPointsAndSavesThem() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        open(R.id.scan_quick_button, QuickScanActivity.class);
        long end = System.currentTimeMillis() + 30000;
        // Idles the main looper on each pass so work posted by the fake detector reaches the
        // screen, and gives up after thirty seconds.
        while (!progress().equals("100 / 100") && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("100 / 100", progress());

        ScanListItem scan = newestScan();
        // 100 points with a width of 10 make a 10 by 10 grid.
        assertEquals(10, scan.mWidth);
        assertEquals(100, scan.mData.length);
        assertNotNull(scan.mImage);
        assertEquals(screen.getString(R.string.scan_no_location), scan.mLocation);
        assertTrue(scan.mDate.matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));
    }

    @Test
    public void groundScanAtLengthThreeZigzagStoresItsPointsInZigzagOrder() {
        SettingsManager.instance().saveLength(3);
        SettingsManager.instance().saveDirection3D(SettingsManager.DEVICE_DIRECTION_ZIGZAG);
        detector = new Detector("Bluegiga MD", "00:11:22:33:44:55");
        open(R.id.scan_3d_button, GroundScanActivity.class);
        assertArrayEquals(new byte[]{1, (byte) SettingsManager.DEVICE_CONTROL_START_DETECT}, detector.written());

        // Low sensitivity, range 3 to 60: a difference of 3 + 57 * k / 10 is a signal of 10 k %.
        float[] signals = new float[9];
        for (int k = 0; k < 9; k++) {
            // Uses integer division: k = 3 gives 3 + 171 / 10 = 20. The value recorded is whatever
            // SettingsManager computed, so the check does not depend on rounding.
            read(0, 3 + 57 * k / 10);
            signals[k] = SettingsManager.instance().getSignal();
        }
        // After the ninth point of the 3 by 3 grid, the screen has written the stop command on its
        // own.
        assertArrayEquals(new byte[]{1, (byte) SettingsManager.DEVICE_CONTROL_STOP_DETECT}, detector.written());
        // Zigzag reverses every second row: the middle row was walked right to left, so readings
        // 3, 4, 5 are stored as 5, 4, 3.
        float[] zigzag = {signals[0], signals[1], signals[2], signals[5], signals[4], signals[3], signals[6], signals[7], signals[8]};
        assertArrayEquals(zigzag, newestScan().mData, 0f);
    }

    @Test
    public void manualGroundScanTakesOnlyButtonPressReadings() {
        SettingsManager.instance().saveLength(2);
        SettingsManager.instance().saveMode3D(SettingsManager.DEVICE_SCAN_MODE_MANUAL);
        detector = new Detector("Bluegiga MD", "00:11:22:33:44:55");
        open(R.id.scan_3d_button, GroundScanActivity.class);

        // Length 2 gives 4 points; only the reading flagged as a button press counts, so the two
        // unflagged readings leave progress at 1.
        read(0, 30);
        read(SettingsManager.DEVICE_BUTTON_PRESSED, 30);
        read(0, 30);
        assertEquals("1 / 4", progress());
    }

    @Test
    public void groundScanSkipsReadingsWhileTheLevelIsOutOfRange() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(accelerometer);
        SettingsManager.instance().saveLength(2);
        detector = new Detector("Bluegiga MD", "00:11:22:33:44:55");
        open(R.id.scan_3d_button, GroundScanActivity.class);

        // The first reading after Start is the level's zero point.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{3f, 0f, 9.8f}).build());
        read(0, 30);
        // Tilting x from 3 to 8 puts the level out of range, so this reading is dropped; at 3.5
        // the level is back near the zero point and the next reading counts.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{8f, 0f, 9.8f}).build());
        read(0, 30);
        assertEquals("1 / 4", progress());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{3.5f, 0f, 9.8f}).build());
        read(0, 30);
        assertEquals("2 / 4", progress());
    }
}
