/*
 * Keeps one shared pair of lookup tables from string resource IDs to numeric factors: one for
 * ground types and one for length units, where feet uses 3.28084 per meter and meters uses 1.
 * LinkedHashMap keeps the order in which entries are put, so anything that iterates a table sees
 * rows in the order written below. Both getters return the live maps, so a change made by any
 * caller is seen by every user.
 */
package com.evribex.md;

import java.util.LinkedHashMap;

public class TablesManager {
    private static TablesManager mInstance = new TablesManager();
    private LinkedHashMap<Integer, Float> mMagnetTable;
    private LinkedHashMap<Integer, Float> mMetricsTable;

    private TablesManager(){
        mMagnetTable = new LinkedHashMap<>();
        mMetricsTable = new LinkedHashMap<>();

        mMagnetTable.put(R.string.gm_mag_old_soil, 4.f);
        mMagnetTable.put(R.string.gm_mag_new_soil, 1.f);
        mMagnetTable.put(R.string.gm_mag_yellow_or_red_soil, 6.f);
        mMagnetTable.put(R.string.gm_mag_black_sands, 8.f);
        mMagnetTable.put(R.string.gm_mag_hot_rocks, 9.f);
        mMagnetTable.put(R.string.gm_mag_sand, 1.f);
        mMagnetTable.put(R.string.gm_mag_concrete, 0.f);
        mMagnetTable.put(R.string.gm_mag_clay, 1.f);
        mMagnetTable.put(R.string.gm_mag_stone, 1.f);

        mMetricsTable.put(R.string.gm_metrics_feet, 3.28084f);
        mMetricsTable.put(R.string.gm_metrics_meters, 1.f);
    }

    public static TablesManager instance() {
        return mInstance;
    }

    public LinkedHashMap<Integer, Float> getMagnetTable(){
        return mMagnetTable;
    }

    public LinkedHashMap<Integer, Float> getMetricsTable(){
        return mMetricsTable;
    }
}
