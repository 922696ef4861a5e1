/*
 * Lists saved scans from the app's external files folder and opens one in ScanActivity when it is
 * tapped. Each resume rebuilds the list. loadScanList deserializes every file in MDScans into a
 * ScanListItem, skips any file it cannot read, and sorts the rest newest first. A new
 * ScanListAdapter then displays them, and a click copies the chosen item's fields into Intent
 * extras under SCAN_* keys.
 */
package com.evribex.md;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ScanListActivity extends ITreasureHunterActivity {
    ListView scan_list;
    /**
     * Rebuilt from disk on every resume; the adapter holds this same list object rather than its
     * own.
     */
    ArrayList<ScanListItem> mScans;
    ScanListAdapter mScanListAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_list);
        scan_list = findViewById(R.id.scan_list);
    }

    @Override
    protected void onResume(){
        super.onResume();

        setHide(true);

        // Loading must come before the adapter is built, because loadScanList assigns a fresh list
        // to mScans and the adapter keeps whichever list it is given.
        loadScanList();

        mScanListAdapter = new ScanListAdapter( this, mScans );
        scan_list.setAdapter( mScanListAdapter );
        scan_list.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // start Scan Activity
                    Intent callScanActivity = new Intent(ScanListActivity.this, ScanActivity.class);
                    // The name sent is the scan's file name; the decoded Bitmap is not sent, but
                    // the raw depth floats and their width and height are.
                    callScanActivity.putExtra( "SCAN_NAME", ((ScanListItem)mScanListAdapter.getItem(position)).mName);
                    callScanActivity.putExtra( "SCAN_DATE", ((ScanListItem)mScanListAdapter.getItem(position)).mDate);
                    callScanActivity.putExtra( "SCAN_LOCATION", ((ScanListItem)mScanListAdapter.getItem(position)).mLocation);
                    callScanActivity.putExtra( "SCAN_LATITUDE", ((ScanListItem)mScanListAdapter.getItem(position)).mLatitude);
                    callScanActivity.putExtra( "SCAN_LONGITUDE", ((ScanListItem)mScanListAdapter.getItem(position)).mLongitude);
                    callScanActivity.putExtra( "SCAN_WIDTH", ((ScanListItem)mScanListAdapter.getItem(position)).mWidth);
                    callScanActivity.putExtra( "SCAN_HEIGHT", ((ScanListItem)mScanListAdapter.getItem(position)).mHeight);
                    callScanActivity.putExtra( "SCAN_DATA", ((ScanListItem)mScanListAdapter.getItem(position)).mData);
                    startActivity(callScanActivity);
                }
            }
        );
    }

    /**
     * Wraps the stream so resolveClass refuses any class outside a fixed set: byte and float
     * arrays, String, and boxed Double and Integer. Number is listed because reading a serialized
     * Double or Integer also resolves its superclass descriptor. A refused class throws
     * InvalidClassException, which loadScanList catches, dropping that file.
     */
    private static ObjectInputStream openScanStream(InputStream is) throws IOException {
        return new ObjectInputStream(is) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!Arrays.asList("[B", "[F", "java.lang.String", "java.lang.Double",
                        "java.lang.Integer", "java.lang.Number").contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in scan file");
                }
                return super.resolveClass(desc);
            }
        };
    }

    void loadScanList(){
        mScans = new ArrayList<>();
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        String path = cw.getExternalFilesDir(null).getAbsolutePath() + "/MDScans";
        File dir = new File(path);

        // listFiles returns null when the folder does not exist or cannot be read; mScans then
        // stays empty and no sort runs.
        File[] files = dir.listFiles();
        if(files != null) {
            for (File file : files) {
                try (FileInputStream is = new FileInputStream(file);
                     ObjectInputStream ois = openScanStream(is)) {

                    // Reads must follow the order the file was written in: image bytes, date,
                    // location, latitude, longitude, width, height, depth data. A type mismatch at
                    // any step throws ClassCastException and the whole file is skipped.
                    byte[] imgByte = (byte[]) ois.readObject();
                    // decodeByteArray returns null for bytes it cannot decode, so such a scan is
                    // still listed, just without a picture.
                    Bitmap image = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                    String date = (String) ois.readObject();
                    String location = (String) ois.readObject();
                    double latitude = (double) ois.readObject();
                    double longitude = (double) ois.readObject();
                    int width = (int) ois.readObject();
                    int height = (int) ois.readObject();
                    float[] depthData = (float[]) ois.readObject();

                    // Only a file whose eight reads all succeed reaches this add.
                    mScans.add(new ScanListItem(file.getName(), date, location, latitude, longitude, image, width, height, depthData));
                } catch (Exception e) {
                    // file not scan
                }
            }

            // newest scans first
            Comparator<ScanListItem> comparator = new Comparator<ScanListItem>(){
                @Override
                public int compare(ScanListItem f1, ScanListItem f2) {

                    Date d1;
                    Date d2;
                    try {
                        // Dates are parsed as day-month-year hour:minute. Comparing d2 to d1
                        // reverses the natural order, so a scan from a later day sorts ahead of
                        // one from an earlier day.
                        d1 = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(f1.mDate);
                        d2 = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(f2.mDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        // If either date fails to parse, the two raw strings are compared in
                        // ascending text order instead.
                        return f1.mDate.compareTo(f2.mDate);
                    }
                    return d2.compareTo(d1);
                }
            };
            Collections.sort(mScans, comparator);
        }
    }
}
