/*
 * Tests the link to the detector using Robolectric's Bluetooth shadows. It covers connecting by
 * advertised name, asking to enable Bluetooth, parameter and magnet packets reaching
 * SettingsManager and the settings screen, and commands written to the control characteristic. It
 * also covers a dropped link and the fallback to the simulated detector when Bluetooth is
 * unsupported.
 */
package com.evribex.md;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetectorConnectionTest extends TestSupport {

    /**
     * Each connection state passed to the data callback, in arrival order.
     */
    private final List<Integer> states = new ArrayList<>();

    /**
     * Subscribes with the test itself as key; it is called after connecting, so only later changes
     * are recorded.
     */
    private void recordStates() {
        SettingsManager.instance().subscribeData(this, new IStickDataCallback() {
            public void onMagnetDataArrived() {}
            public void onParametersArrived() {}
            public void onConnectionChanged(int state) { states.add(state); }
        });
    }

    @Test
    public void bluegigaDeviceIsConnectedAndTheMainScreenSaysSo() {
        Activity main = startApp().get();
        Detector detector = new Detector("Bluegiga MD", "00:11:22:33:44:55");
        assertTrue(detector.advertise());
        detector.accept();

        assertTrue(SettingsManager.instance().isRealDeviceConnected());
        assertTrue(snackbars(main.findViewById(R.id.main_layout)).contains(main.getString(R.string.snack_connected)));
        // Once connected, the app is expected to have stopped its LE scan, so no scan callback
        // stays registered.
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void withBluetoothOffTheAppAsksToTurnItOnAndThenScans() {
        MainActivity main = startAppAsIs().get();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // With Bluetooth off, the app asks to enable it and does not scan yet.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());

        shadowOf(adapter()).setEnabled(true);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        // idle lets the main-thread work queued by the result run before the scan is checked.
        idle();
        assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void deviceOfAnotherNameIsNotConnected() {
        startApp();
        assertFalse(new Detector("Headphones", "00:11:22:33:44:66").advertise());
        // A device of another name is refused and scanning goes on.
        assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void parametersShowInSettingsAndReadingsReachTheGetters() {
        startApp();
        Detector detector = new Detector("Bluegiga MD", "00:11:22:33:44:55");
        detector.connect();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The screen is built before the packet arrives, so its texts must update on their own;
        // battery 80 shows as 80%.
        detector.send(parameters(2, 5, 250, 123456, 0, 80));
        assertEquals("TreasureLight", ((TextView) settings.findViewById(R.id.model_text)).getText().toString());
        assertEquals("123456-2-250-5", ((TextView) settings.findViewById(R.id.serial_text)).getText().toString());
        assertEquals("80%", ((TextView) settings.findViewById(R.id.battery_text)).getText().toString());

        // Each magnet field comes back through its getter, and mag2 stays signed at -5.
        detector.send(magnet(1, 70000, -5, 300));
        assertEquals(1, SettingsManager.instance().getMagFlags());
        assertEquals(70000, SettingsManager.instance().getMag1());
        assertEquals(-5, SettingsManager.instance().getMag2());
        assertEquals(300, SettingsManager.instance().getMagOffset());

        // A short packet and one of an unknown type are ignored.
        detector.send(new byte[]{2, 1, 0, 5});
        // The first packet is type 2 but only 4 bytes, below the 15 a reading needs; the second
        // has unknown type 9, so mag1 keeps 70000.
        detector.send(new byte[]{9, 1, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(70000, SettingsManager.instance().getMag1());
    }

    @Test
    public void volumeAndDetectionAreWrittenToTheControlCharacteristic() {
        startApp();
        Detector detector = new Detector("Bluegiga MD", "00:11:22:33:44:55");
        detector.connect();
        SettingsManager.instance().saveSensitivity(2);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.plus_volume).performClick();
        // Command 2 carries the stored sensitivity 2 and the new volume, which the test expects to
        // be 60.
        assertArrayEquals(new byte[]{2, 2, 60}, detector.written());

        SettingsManager.instance().onDeviceControlChanged(SettingsManager.DEVICE_CONTROL_START_DETECT);
        // The control value is cast to one byte: start is expected as 2 and stop as 0.
        assertArrayEquals(new byte[]{1, 2}, detector.written());
        SettingsManager.instance().onDeviceControlChanged(SettingsManager.DEVICE_CONTROL_STOP_DETECT);
        assertArrayEquals(new byte[]{1, 0}, detector.written());
    }

    @Test
    public void droppedLinkIsReportedAndScanningStartsAgain() {
        startApp();
        Detector detector = new Detector("Bluegiga MD", "00:11:22:33:44:55");
        detector.connect();
        recordStates();

        detector.drop();

        // After a drop, the disconnected state must be reported, scanning must restart and the
        // detector must be able to connect again.
        assertTrue(states.contains(SettingsManager.DISCONNECTED_REAL_DEVICE));
        assertFalse(SettingsManager.instance().isRealDeviceConnected());
        assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertTrue(detector.advertise());
    }

    @Test
    public void withoutBluetoothTheFakeDetectorConnectsAndSendsReadingsWhileDetecting() throws Exception {
        // Set before startApp, so the app chooses the simulated detector from the start.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity main = startApp().get();
        assertTrue(snackbars(main.findViewById(R.id.main_layout)).contains(main.getString(R.string.snack_connected_fake)));

        SettingsManager.instance().onDeviceControlChanged(SettingsManager.DEVICE_CONTROL_START_DETECT);
        // The simulated readings come from another thread, so the test polls every 20 ms for up to
        // 5 seconds before checking mag1.
        long end = System.currentTimeMillis() + 5000;
        while (SettingsManager.instance().getMag1() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(SettingsManager.instance().getMag1() >= 10000);
    }
}
