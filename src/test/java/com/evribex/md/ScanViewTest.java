/*
 * Sets up one saved 2 by 2 scan named field, opens it from the scans list as a user would, and
 * checks the details screen and its two share buttons. Each share must launch an ACTION_SEND
 * intent with the right MIME type and a content URI under the app's file provider; the bytes
 * behind that URI are then read back through the content resolver.
 */
package com.evribex.md;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A saved scan opened from the scans list, and its picture and data shared. */
@RunWith(RobolectricTestRunner.class)
public class ScanViewTest extends TestSupport {

    private ScanActivity scan;

    @Before
    public void setUp() throws Exception {
        // The scan file goes in the MDScans folder of the app's external files dir, where the
        // scans list finds it.
        File dir = new File(app().getExternalFilesDir(null), "MDScans");
        dir.mkdirs();
        AppTest.writeScan(new File(dir, "field"), "01-01-2026 10:00", 2, 2, new float[]{0f, 25f, 50f, 100f});
        ScanListActivity list = Robolectric.buildActivity(ScanListActivity.class).setup().get();
        shadowOf((ListView) list.findViewById(R.id.scan_list)).performItemClick(0);
        // The list's click only records the intent, so ScanActivity is built from it by hand.
        scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private byte[] shared(int button, String type) throws Exception {
        scan.findViewById(button).performClick();
        Intent share = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(type, share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(scan.getString(R.string.file_provider_authority), uri.getAuthority());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            in.transferTo(bytes);
        }
        return bytes.toByteArray();
    }

    @Test
    public void showsTheScanWithItsPicture() {
        assertEquals("field", ((TextView) scan.findViewById(R.id.scan_name)).getText().toString());
        assertEquals("01-01-2026 10:00", ((TextView) scan.findViewById(R.id.scan_date)).getText().toString());
        assertEquals("Field", ((TextView) scan.findViewById(R.id.scan_location)).getText().toString());
        assertNotNull(((ImageView) scan.findViewById(R.id.scan_image)).getDrawable());
    }

    /** One test: FileProvider keeps its roots for the process, and each test has its own folders. */
    @Test
    public void sharesThePictureAsAPngAndTheDataAsCsvLines() throws Exception {
        byte[] png = shared(R.id.scan_share_picture, "image/png");
        // Bytes 1 to 3 of any PNG file spell PNG, which is enough to confirm the picture format.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        // The four values 0, 25, 50 and 100 at width 2 come back as two lines of two
        // comma-separated floats.
        assertEquals("0.0,25.0\n50.0,100.0\n", new String(shared(R.id.scan_share_data, "text/csv"), "UTF-8"));
    }
}
