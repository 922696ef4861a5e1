/*
 * Holds one loaded scan: file name, date text, place, coordinates, preview image, and depth values
 * with their width and height.
 */
package com.evribex.md;

import android.graphics.Bitmap;

public class ScanListItem {
    String mName;
    String mDate;
    String mLocation;
    Bitmap mImage;
    int mWidth;
    int mHeight;
    float[] mData;
    double mLatitude;
    double mLongitude;

    /**
     * Argument order differs from field order: latitude and longitude come before the image.
     */
    ScanListItem( String name, String date, String location, double latitude, double longitude, Bitmap image, int width, int height, float[] data ){
        this.mName = name;
        this.mDate = date;
        this.mLocation = location;
        this.mImage = image;
        this.mWidth = width;
        this.mHeight = height;
        this.mData = data;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }
}
