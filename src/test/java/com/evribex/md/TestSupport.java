/*
 * Gives every Robolectric test the same start and the same fake hardware. Before each test
 * SettingsManager is replaced by a new instance; after each test the service built by
 * runStartedService is destroyed and Bluetooth support is switched back on. Tests start the app
 * through startApp or openFromMainMenu, which grant location, mark the tutorial done, build
 * MainActivity and run the service it starts. A Detector stands at the far end of a GATT link:
 * advertise hands it to the app's LE scans, accept offers its service, send delivers packets built
 * by parameters or magnet, and written reads the app's last command.
 */
package com.evribex.md;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: starts the app as Android does, plays the detector through Robolectric's
 * Bluetooth shadows, and gives each test a fresh SettingsManager and no running service.
 */
abstract class TestSupport {

    @Before
    public void resetApp() throws Exception {
        resetSettings();
    }

    @After
    public void stopApp() {
        stopService();
        // Puts back Bluetooth support that some tests turn off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh SettingsManager for each test: it is a process-wide singleton, and a test is one process here. */
    static void resetSettings() throws Exception {
        // The constructor is private and the instance lives in the static ourInstance field, so
        // both are reached by reflection.
        Constructor<SettingsManager> constructor = SettingsManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = SettingsManager.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches MainActivity with Bluetooth on, location granted and the tutorial done, and runs the service it starts. */
    static ActivityController<MainActivity> startApp() {
        // The adapter is null when Bluetooth is unsupported, so in that case enabling it is
        // skipped.
        if (adapter() != null) {
            shadowOf(adapter()).setEnabled(true);
        }
        return startAppAsIs();
    }

    static ActivityController<MainActivity> startAppAsIs() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // commit writes synchronously, so the flag is stored before MainActivity is built.
        app().getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit().putBoolean("TutorialCompleted", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedService();
        return main;
    }

    /** Starts the app, connects the detector if there is one, and opens the screen a main menu entry starts. */
    static <T extends Activity> ActivityController<T> openFromMainMenu(Detector detector, int entry, Class<T> type) {
        Activity main = startApp().get();
        // The detector is connected before the menu click, so the new screen starts with the link
        // already up.
        if (detector != null) {
            detector.connect();
        }
        main.findViewById(entry).performClick();
        // The click only records the intent; the target screen is built from it and taken through
        // setup.
        return Robolectric.buildActivity(type, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * At most one service is kept, and it is static so stopService can reach it after each test.
     */
    static ServiceController<BluetoothLeService> service;

    static void runStartedService() {
        Intent started = shadowOf(app()).getNextStartedService();
        // Ignores any further start while a service exists, so a second startApp in one test does
        // not create a second instance.
        if (started != null && service == null) {
            service = Robolectric.buildService(BluetoothLeService.class, started).create().startCommand(0, 1);
        }
        idle();
    }

    static void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The texts of the snackbars shown under a view's root. */
    static List<String> snackbars(View view) {
        List<String> texts = new ArrayList<>();
        collect(view.getRootView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Walks the tree depth-first from the root; every view carrying the Material snackbar text
        // id adds its text, in tree order.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static byte[] parameters(int hwRev, int fwRev, int fwVer, int uniqID, int flags, int battery) {
        // Builds 13 little-endian bytes: type 1, three 16-bit revision and version fields, a
        // 32-bit id, then flags and battery as one byte each; each value is cut to its field
        // width.
        return ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putShort((short) hwRev)
                .putShort((short) fwRev).putShort((short) fwVer).putInt(uniqID).put((byte) flags).put((byte) battery).array();
    }

    static byte[] magnet(int magflags, int mag1, int mag2, int magOffset) {
        // Builds 15 little-endian bytes: type 2, 16-bit flags, then mag1, mag2 and the offset as
        // 32-bit ints.
        return ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN).put((byte) 2).putShort((short) magflags)
                .putInt(mag1).putInt(mag2).putInt(magOffset).array();
    }

    /** A detector as the phone sees it: a named BLE device with the detector's GATT service. */
    static final class Detector {
        final BluetoothDevice device;
        /**
         * data carries packets to the app by notification; control is writable and receives the
         * app's commands, which written reads.
         */
        final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(RealDetectorlDevice.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        final BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(RealDetectorlDevice.CONTROL_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGatt gatt;

        Detector(String name, String address) {
            device = ShadowBluetoothDevice.newInstance(address);
            shadowOf(device).setName(name);
            data.addDescriptor(new BluetoothGattDescriptor(RealDetectorlDevice.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        }

        /** Shows up in the running scans; returns whether the app opened a GATT link to it. */
        boolean advertise() {
            // Iterates over a copy, since a callback may stop the scan and remove itself from the
            // adapter's list.
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
                callback.onLeScan(device, -40, new byte[0]);
            }
            idle();
            List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
            if (gatts.isEmpty()) {
                return false;
            }
            // The newest GATT link is taken if the app opened more than one.
            gatt = gatts.get(gatts.size() - 1);
            return true;
        }

        /** Accepts the link the app opened and offers its service. */
        void accept() {
            BluetoothGattService service = new BluetoothGattService(RealDetectorlDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(data);
            service.addCharacteristic(control);
            shadowOf(gatt).addDiscoverableService(service);
            // The service is made discoverable before the connection is reported, so discovery
            // finds it.
            shadowOf(gatt).notifyConnection(device.getAddress());
            idle();
            idle();
        }

        void connect() {
            advertise();
            accept();
        }

        void send(byte[] packet) {
            data.setValue(packet);
            // Calls the app's GATT callback directly, as the stack would on a notification, then
            // idles so posted UI updates are applied before the test checks them.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
            idle();
        }

        byte[] written() {
            // Only the latest write is kept, so checks see the last command the app sent.
            return shadowOf(gatt).getLatestWrittenBytes();
        }

        void drop() {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
            idle();
        }
    }
}
