/*
 * Supplies one row per ScanListItem to a ListView. It inflates a scan_item row only when no
 * recycled view is offered, then fills the row's name, date, location and picture from the item at
 * that position.
 */
package com.evribex.md;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ScanListAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private ArrayList<ScanListItem> mItems;

    ScanListAdapter(Context context, ArrayList<ScanListItem> items) {
        // Keeps the caller's list itself, so the count and items follow whatever that list holds.
        mItems = items;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return mItems.size();
    }
    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays tied to a scan only while the list is unchanged.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if( convertView==null ){
            convertView = mLayoutInflater.inflate(R.layout.scan_item, parent, false);
        }

        // A recycled row still shows its previous item, which is why all four views are set on
        // every call.
        ScanListItem item = (ScanListItem)getItem(position);
        ((TextView)convertView.findViewById(R.id.scan_name)).setText(item.mName);
        ((TextView)convertView.findViewById(R.id.scan_date)).setText(item.mDate);
        ((TextView)convertView.findViewById(R.id.scan_location)).setText(item.mLocation);
        ((ImageView)convertView.findViewById(R.id.scan_image)).setImageBitmap(item.mImage);

        return convertView;
    }
}
