/*
 * Checks the detector screen against two sources of readings. With Bluetooth unsupported, readings
 * keep arriving until the screen is paused. With a connected BLE detector, the screen writes a
 * start command on opening and a stop command on pause, and shows each magnet packet as a
 * percentage in both a text and a progress bar.
 */
package com.evribex.md;

import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DetectorScreenTest extends TestSupport {

    /**
     * Counts magnet readings delivered to the subscriber; it is atomic so the polling loop sees
     * increments whatever thread delivers them.
     */
    private final AtomicInteger readings = new AtomicInteger();

    private void countReadings() {
        SettingsManager.instance().subscribeData(this, new IStickDataCallback() {
            public void onMagnetDataArrived() { readings.incrementAndGet(); }
            public void onParametersArrived() {}
            public void onConnectionChanged(int state) {}
        });
    }

    @Test
    public void withTheFakeDetectorTheScreenDetectsUntilItIsLeft() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<DetectorActivity> screen = openFromMainMenu(null, R.id.scan_detector_button, DetectorActivity.class);
        countReadings();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds for three readings rather than waiting a fixed time.
        while (readings.get() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(readings.get() >= 3);

        screen.pause();
        // The first wait lets readings already under way land; two samples taken 300 ms apart must
        // then match, which shows the stream stopped with the pause.
        Thread.sleep(300);
        int after = readings.get();
        Thread.sleep(300);
        assertEquals(after, readings.get());
    }

    @Test
    public void realReadingsShowAsAShareOfTheSensitivityRange() {
        Detector detector = new Detector("Bluegiga MD", "00:11:22:33:44:55");
        ActivityController<DetectorActivity> controller = openFromMainMenu(detector, R.id.scan_detector_button, DetectorActivity.class);
        assertArrayEquals(new byte[]{1, (byte) SettingsManager.DEVICE_CONTROL_START_DETECT}, detector.written());
        DetectorActivity screen = controller.get();
        TextView text = screen.findViewById(R.id.detector_signal_text);
        ProgressBar bar = screen.findViewById(R.id.detector_signal_progress);

        // Low sensitivity: the range is 3 to 60.
        detector.send(magnet(0, 10002, 10000, 0));
        assertEquals("0%", text.getText().toString());
        detector.send(magnet(0, 10000, 10100, 0));
        assertEquals("100%", text.getText().toString());
        assertEquals(100, bar.getProgress());
        detector.send(magnet(0, 10000, 10050, -20));
        assertEquals("47%", text.getText().toString());
        assertEquals(47, bar.getProgress());

        controller.pause();
        assertArrayEquals(new byte[]{1, (byte) SettingsManager.DEVICE_CONTROL_STOP_DETECT}, detector.written());
    }
}
