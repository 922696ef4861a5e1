/*
 * Robolectric tests that drive screens through their views. They check the results in
 * SettingsManager, in started intents and services, in shared preferences, in toasts and in the
 * scans folder. Helpers such as startApp, app, service and idle are inherited from TestSupport.
 * Values stored before a screen is built are what that screen shows. A test that needs a location
 * grants the permission before it builds the screen that reads it.
 */
package com.evribex.md;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main menu, the tutorial, the settings screen, the scans list and the location fix. */
@RunWith(RobolectricTestRunner.class)
public class AppTest extends TestSupport {

    /**
     * Casts the view to TextView, so an id of another view type throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void eachMainMenuEntryOpensItsScreenAndKeepsTheServiceRunning() {
        ActivityController<MainActivity> controller = startApp();
        MainActivity main = controller.get();
        assertNotNull(service);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_header).getVisibility());
        // Parallel arrays: clicking entries[i] must start screens[i].
        int[] entries = {R.id.scan_detector_button, R.id.scan_quick_button, R.id.scan_3d_button, R.id.settings_button, R.id.scans_button};
        Class<?>[] screens = {DetectorActivity.class, QuickScanActivity.class, GroundScanActivity.class, SettingsActivity.class, ScanListActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            // getNextStartedActivity consumes the recorded intent, so each click is checked
            // against its own start.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // This stop follows clicks that started other screens of the app, so no service stop is
        // expected yet.
        controller.pause().stop();
        assertNull(shadowOf(app()).getNextStoppedService());
        // Leaving the app without moving to another of its screens stops the service.
        controller.restart().resume().pause().stop();
        assertEquals(BluetoothLeService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void tutorialOpensOnFirstStartUntilStartIsTapped() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On a first start the tutorial is expected to open.
        assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.tutorial_next_button).performClick();
        assertEquals(View.GONE, tutorial.findViewById(R.id.tutorial_first_screen).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tutorial_second_screen).getVisibility());
        tutorial.findViewById(R.id.tutorial_start_button).performClick();
        assertTrue(tutorial.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next;
        while ((next = shadowOf(again).getNextStartedActivity()) != null) {
            assertNotEquals(TutorialActivity.class.getName(), String.valueOf(next.getComponent()));
        }
    }

    @Test
    public void backFromTheTutorialAlsoRecordsCompletion() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.onBackPressed();
        // Back must store true under TutorialCompleted in the "tutorial" preferences; the false
        // default makes a missing key fail.
        assertTrue(app().getSharedPreferences("tutorial", Context.MODE_PRIVATE).getBoolean("TutorialCompleted", false));
    }

    @Test
    public void settingsShowStoredValuesSaveVolumeAtOnceAndApplyTheRest() {
        // Values are stored before the screen is built, so its labels must show them.
        SettingsManager settings = SettingsManager.instance();
        settings.saveSensitivity(2);
        settings.saveVolume(95);
        settings.saveMode3D(1);
        settings.saveDirection3D(1);
        settings.saveGPS(1);
        settings.saveLength(7);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("High", text(screen, R.id.sensitivity_text));
        assertEquals("95%", text(screen, R.id.volume_text));
        assertEquals("Hand", text(screen, R.id.position_text));
        assertEquals("Manual", text(screen, R.id.mode_3d_text));
        assertEquals("Zigzag", text(screen, R.id.direction_3d_text));
        assertEquals("Off", text(screen, R.id.gps_text));
        assertEquals("7 m", text(screen, R.id.length_text));

        // Volume is saved on each tap without Apply: 95 plus goes to 100, then two minus taps give
        // 90 and 80, so the test expects steps of 10 with plus stopping at 100.
        screen.findViewById(R.id.plus_volume).performClick();
        assertEquals(100, settings.getVolume());
        screen.findViewById(R.id.minus_volume).performClick();
        screen.findViewById(R.id.minus_volume).performClick();
        assertEquals(80, settings.getVolume());
        assertEquals("80%", text(screen, R.id.volume_text));

        ((Spinner) screen.findViewById(R.id.sensitivity_spinner)).setSelection(0);
        ((Spinner) screen.findViewById(R.id.direction_3d_spinner)).setSelection(0);
        // Length changes only on Apply: it stays 7 after plus and becomes 8 once applied.
        screen.findViewById(R.id.plus_length).performClick();
        assertEquals(7, settings.getLength());
        screen.findViewById(R.id.apply_button).performClick();
        assertEquals(0, settings.getSensitivity());
        assertEquals(0, settings.getDirection3D());
        assertEquals(8, settings.getLength());
        // GPS was not touched on screen, so it keeps the stored 1.
        assertEquals(1, settings.getGPS());
        assertEquals(screen.getString(R.string.settings_toast_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cameraModeWithoutADetectorFallsBackToManualAndAsksForTheDetector() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Spinner mode = screen.findViewById(R.id.mode_3d_spinner);
        // Without a detector, choosing position 2 is expected to fall back to position 1, show a
        // dialog and leave the direction choice enabled.
        mode.setSelection(2);
        assertEquals(1, mode.getSelectedItemPosition());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(screen.findViewById(R.id.direction_3d_spinner).isEnabled());
    }

    /**
     * Writes the same fields, types and order as QuickScanActivity.saveScan: PNG bytes, date,
     * place, Double latitude 1.5, Double longitude 2.5, Integer width, Integer height, then the
     * float data.
     */
    static void writeScan(File file, String date, int width, int height, float[] data) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(png.toByteArray());
            out.writeObject(date);
            out.writeObject("Field");
            out.writeObject(1.5);
            out.writeObject(2.5);
            out.writeObject(width);
            out.writeObject(height);
            out.writeObject(data);
        }
    }

    @Test
    public void scansListShowsScanFilesNewestFirstAndSkipsOtherFiles() throws Exception {
        File dir = new File(app().getExternalFilesDir(null), "MDScans");
        // mkdirs returns false if the folder already exists, so this test expects a fresh files
        // directory.
        assertTrue(dir.mkdirs());
        writeScan(new File(dir, "older"), "31-12-2025 23:59", 1, 1, new float[]{50f});
        writeScan(new File(dir, "newer"), "01-01-2026 00:00", 2, 1, new float[]{10f, 90f});
        // A file that is not a scan must be left out of the list.
        try (FileOutputStream other = new FileOutputStream(new File(dir, "notes.txt"))) {
            other.write("not a scan".getBytes());
        }

        ScanListActivity list = Robolectric.buildActivity(ScanListActivity.class).setup().get();
        ListView view = list.findViewById(R.id.scan_list);
        // Only the two scan files are listed.
        assertEquals(2, view.getAdapter().getCount());
        assertEquals("newer", ((ScanListItem) view.getAdapter().getItem(0)).mName);
        assertEquals("older", ((ScanListItem) view.getAdapter().getItem(1)).mName);

        shadowOf(view).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("01-01-2026 00:00", open.getStringExtra("SCAN_DATE"));
        // The stored longitude 2.5 and the data array reach ScanActivity unchanged as extras.
        assertEquals(2.5, open.getDoubleExtra("SCAN_LONGITUDE", 0), 0);
        assertArrayEquals(new float[]{10f, 90f}, open.getFloatArrayExtra("SCAN_DATA"), 0f);
    }

    @Test
    public void screensTakeTheLocationFixOnlyWithLocationAccess() {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(48.1);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);

        Robolectric.buildActivity(ScanListActivity.class).setup();
        // Without the permission no fix is stored.
        assertNull(SettingsManager.instance().getGPSLocation());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(ScanListActivity.class).setup();
        // With the permission the last known fix, latitude 48.1, is stored at once.
        assertEquals(48.1, SettingsManager.instance().getGPSLocation().getLatitude(), 0);

        Location fresh = new Location(LocationManager.GPS_PROVIDER);
        fresh.setLatitude(48.2);
        shadowOf(manager).simulateLocation(fresh);
        // The fresh fix is delivered on the main looper, so it lands only after idle runs pending
        // work.
        idle();
        assertEquals(48.2, SettingsManager.instance().getGPSLocation().getLatitude(), 0);
    }
}
