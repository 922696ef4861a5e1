/*
 * Base screen that keeps the Bluetooth LE service tied to the app's own screens and lets
 * subclasses share a bitmap or CSV text with other apps. On creation it refreshes the device
 * location when the GPS setting is on. On every stop it clears the saved GPS location and stops
 * BluetoothLeService unless the hide flag was raised first. Subclasses and both share methods
 * raise that flag just before handing over to another activity, so the service survives the
 * switch; onStop then resets it, so each raise covers one stop.
 */
package com.evribex.md;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ITreasureHunterActivity extends Activity {

    protected final boolean mSpecialEdition = false;

    /**
     * When true, the next onStop leaves BluetoothLeService running; set through setHide and
     * cleared after every stop.
     */
    private boolean mHide;

    public ITreasureHunterActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHide = false;
        if ( SettingsManager.instance().getGPS() == SettingsManager.DEVICE_GPS_ON ) {
            GPSManager.updateLocation(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

        mHide = false;
        if ( SettingsManager.instance().getGPS() == SettingsManager.DEVICE_GPS_ON ) {
            GPSManager.updateLocation(this);
        }
    }

    @Override
    protected void onStop() {
        // A stop with no prior setHide(true) is taken as leaving the app, so the service is
        // stopped.
        if ( ! mHide ) {
            Intent mMagIntent = new Intent(this, BluetoothLeService.class);
            this.stopService(mMagIntent);
        }

        mHide = false;
        // Cleared on every stop, planned or not.
        SettingsManager.instance().saveGPSLocation(null);

        super.onStop();
    }

    public void setHide(boolean hide) {
        mHide = hide;
    }

    public void shareImage(Bitmap image)
    {
        // Raised before the share target starts so that leaving for the receiving app does not
        // stop the service.
        setHide(true);
        try {
            File cachePath;
            // Second-resolution timestamp in yyyyMMdd_HHmmss form; two shares in the same second
            // get the same name, and the later write replaces the earlier file.
            String fileNameAppend = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            cachePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "md_image_" + fileNameAppend + ".png");
            try (FileOutputStream stream = new FileOutputStream(cachePath)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
            }


            Intent share = new Intent(Intent.ACTION_SEND);
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The URI comes from the FileProvider whose authority is the file_provider_authority
            // string, so the file's directory must be one that provider exposes; the read grant
            // lets the receiving app open it.
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getString(R.string.file_provider_authority), cachePath);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("image/png");

            startActivity(share);

        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was shared, so the next stop is not an expected one.
            setHide(false);
        }
    }

    public void shareCSV(String save)
    {
        setHide(true);
        try {
            File cachePath;
            String fileNameAppend = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // Same naming as images, but in the app's documents directory; the writer uses the
            // platform default charset.
            cachePath = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "md_data_" + fileNameAppend + ".csv");
            try (FileOutputStream stream = new FileOutputStream(cachePath);
                 OutputStreamWriter osw = new OutputStreamWriter(stream)) {
                osw.write(save);
                osw.flush();
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getString(R.string.file_provider_authority), cachePath);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("text/csv");

            startActivity(share);

        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was shared, so the next stop is not an expected one.
            setHide(false);
        }
    }
}
