package com.evribex.md;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a saved scan with the extras that ScanListActivity passes, and shares its picture or its
 * data as CSV.
 */
public class ScanActivity extends ITreasureHunterActivity {

    /** Pixels a grid point takes in a scan picture. */
    static final int CELL_SIZE = 8;

    private Bitmap mImage;

    /**
     * The picture of a scan grid, row by row: blue for the lowest signal through to red for the
     * highest, light gray for a point not taken yet (NaN). The scan screens and this screen show
     * the same drawing, and the scan files keep it.
     */
    static Bitmap drawScan(float[] data, int width, int height) {
        int[] pixels = new int[width * CELL_SIZE * height * CELL_SIZE];
        for (int i = 0; i < pixels.length; i++) {
            int x = (i % (width * CELL_SIZE)) / CELL_SIZE;
            int y = i / (width * CELL_SIZE * CELL_SIZE);
            float value = data[y * width + x];
            pixels[i] = Float.isNaN(value) ? Color.LTGRAY
                    : Color.HSVToColor(new float[]{240.f * (1.f - Math.max(0.f, Math.min(100.f, value)) / 100.f), 1.f, 1.f});
        }
        return Bitmap.createBitmap(pixels, width * CELL_SIZE, height * CELL_SIZE, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        final int width = getIntent().getIntExtra("SCAN_WIDTH", 0);
        final int height = getIntent().getIntExtra("SCAN_HEIGHT", 0);
        final float[] data = getIntent().getFloatArrayExtra("SCAN_DATA");
        mImage = drawScan(data, width, height);

        ((TextView) findViewById(R.id.scan_name)).setText(getIntent().getStringExtra("SCAN_NAME"));
        ((TextView) findViewById(R.id.scan_date)).setText(getIntent().getStringExtra("SCAN_DATE"));
        ((TextView) findViewById(R.id.scan_location)).setText(getIntent().getStringExtra("SCAN_LOCATION"));
        ((ImageView) findViewById(R.id.scan_image)).setImageBitmap(mImage);

        findViewById(R.id.scan_share_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareImage(mImage);
            }
        });

        findViewById(R.id.scan_share_data).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One line per grid line, its values separated by commas.
                StringBuilder csv = new StringBuilder();
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        csv.append(x == 0 ? "" : ",").append(data[y * width + x]);
                    }
                    csv.append("\n");
                }
                shareCSV(csv.toString());
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setHide(true);
    }
}
