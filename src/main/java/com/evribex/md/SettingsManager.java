/*
 * Holds one shared hub for the app that keeps the detector's latest reported values in memory,
 * stores user settings in the default SharedPreferences, and passes events on to subscribers kept
 * in three maps keyed by observer. Incoming detector packets go through onParametersArrived or
 * onMagnetDataArrived, which first store each value through the matching save setter and then call
 * every data subscriber, so subscribers read the new values through the getters. getSignal
 * combines the magnet values with the bounds of the stored sensitivity level. Values received from
 * the device live only in fields, while preference-backed settings stay saved across restarts.
 */
package com.evribex.md;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class SettingsManager {
    /**
     * Created eagerly when the class initializes, so MDApplication.ApplicationContext must already
     * be set before any code first touches SettingsManager.
     */
    private static SettingsManager ourInstance = new SettingsManager();

    public static int DEVICE_BUTTON_PRESSED = 1;

    public static int DEVICE_CONTROL_START_CALIBRATION = 1;
    public static int DEVICE_CONTROL_START_DETECT = 2;
    public static int DEVICE_CONTROL_STOP_DETECT = 0;

    public final int SENSITIVITY_LOW = 0;
    public final int SENSITIVITY_MEDIUM = 1;
    public final int SENSITIVITY_HIGH = 2;

    public final int MODE_3D_AUTO = 0;
    public final int MODE_3D_MANUAL = 1;
    public final int MODE_3D_CAMERA = 2;

    public final  int DIRECTION_3D_PARALLEL = 0;
    public final int DIRECTION_3D_ZIGZAG = 1;

    public static int DEVICE_DIRECTION_PARALLEL = 0;
    public static int DEVICE_DIRECTION_ZIGZAG = 1;

    public static int DEVICE_SCAN_MODE_AUTO = 0;
    public static int DEVICE_SCAN_MODE_MANUAL = 1;
    public static int DEVICE_SCAN_MODE_CAMERA = 2;

    public static int DEVICE_GPS_ON = 0;
    public static int DEVICE_GPS_OFF = 1;

    public static boolean DEVICE_CONNECTED = true;
    public static boolean DEVICE_DISCONNECTED = false;

    public static int CONNECTED_REAL_DEVICE = 2;
    public static int CONNECTED_FAKE_DEVICE = 3;
    public static int DISCONNECTED_REAL_DEVICE = 0;
    public static int DISCONNECTED_FAKE_DEVICE = 1;

    public static int BLE_NOT_WORKING = 5;
    public static int SCANNING_DEVIDES_FOUND = 7;
    public static int SCANNING_DEVICES = 4;
    public static int SCANNING_DEVICES_FAILED = 6;


    public static int MIN_METERS = 1;
    public static int MIN_FEETS = 4;
    public static int MAX_METERS = 40;
    public static int MAX_FEETS = 130;

    public static int DEVICE_POSITION_HAND = 0;
    public static int DEVICE_POSITION_DETECTOR = 1;


    /**
     * One {min, max} signal pair per sensitivity level, indexed by getSensitivity(): level 0 gives
     * 3..60, level 1 gives 5..100, level 2 gives 10..255. Only indexes 0 to 2 exist.
     */
    private final int[][] SENS_LEVELS = new int[][]{
            {3, 60}, {5, 100}, {10, 255}};


    /**
     * Static, but assigned only by the constructor, so it is set once the single instance exists.
     */
    private static SharedPreferences preferences;

    /**
     * Each map is keyed by the observer object, so subscribing the same observer again replaces
     * its earlier callback. HashMap gives no fixed order in which subscribers are called.
     */
    private HashMap<Object, IStickDataCallback> nDataMap;
    private HashMap<Object, IBLEConnectionCallback> nDeviceChangesMap;
    private HashMap<Object, IDeviceControlCallback> nDeviceContolMap;

    private int param_battery;
    private int param_uniq_id;
    private short param_hwRev;
    private short param_fwRev;
    private short param_fwVer;

    private int param_mag1;
    private int param_mag2;
    private int param_magOffset;
    private short param_magflags;

    private Location gps_location;

    private boolean real_device_connected;
    private boolean device_calibrated;

    private SettingsManager(){

        preferences = PreferenceManager.getDefaultSharedPreferences(MDApplication.ApplicationContext);

        nDataMap = new HashMap<>();
        nDeviceChangesMap = new HashMap<>();
        nDeviceContolMap = new HashMap<>();

        param_battery = 0;
        param_uniq_id = 0;
        param_hwRev = 0;
        param_fwRev = 0;
        param_fwVer = 0;

        param_mag1 = 0;
        param_mag2 = 0;
        param_magOffset = 0;
        param_magflags = 0;

        real_device_connected = false;
        device_calibrated = false;

    }

    public static SettingsManager instance() {
        return ourInstance;
    }

    //Subscriptions and callbacks for data changes
    // For subsctiption for data changes that we use (e.g. - signal power from detector)
    public void subscribeData(Object observer, IStickDataCallback callback) {
        nDataMap.put(observer,callback);
    }

    public void unsubscribeData(Object observer) {
        nDataMap.remove(observer);
    }

    /**
     * The values are stored before any subscriber is notified, so callbacks that read getHwRev(),
     * getBattery() and so on already see this packet.
     */
    public void onParametersArrived(short hwRev, short fwRev, short fwVer, int uniqID, byte flags, byte battery){
        saveUniqID(uniqID);
        saveHwRev(hwRev);
        saveFwRev(fwRev);
        saveFwVer(fwVer);
        saveBattery(battery);
        // Iterates the live key set, so a callback that subscribes or unsubscribes while being
        // called would make HashMap throw ConcurrentModificationException. The same holds for
        // every dispatch loop below.
        for (Object key: nDataMap.keySet()) {
            nDataMap.get(key).onParametersArrived();
        }
    }

    public void onMagnetDataArrived(short magflags, int mag1, int mag2, int magOffset){
        saveMag1(mag1);
        saveMag2(mag2);
        saveMagOffset(magOffset);
        saveMagFlags(magflags);
        for (Object key: nDataMap.keySet()) {
            nDataMap.get(key).onMagnetDataArrived();
        }
    }

    /**
     * Sends the raw status code to data subscribers only. Subscribers to connection changes are
     * not called here.
     */
    public void onConnectonChanged(int status){
        for (Object key: nDataMap.keySet()) {
            nDataMap.get(key).onConnectionChanged(status);
        }
    }


    //subscription and callbacks for device connection changes
    // for screens, that display this data on screen
    public void subscribeConnectionChanges(Object observer, IBLEConnectionCallback callback) {
        nDeviceChangesMap.put(observer,callback);
    }

    public void unsubscribeConnectionChanges(Object observer) {
        nDeviceChangesMap.remove(observer);
    }

    /**
     * param is compared with DEVICE_CONNECTED (true), so true calls the connected callbacks and
     * false calls the disconnected ones.
     */
    public void onRealDeviceConnectionChange(boolean param) {
        for (Object key: nDeviceChangesMap.keySet()) {
            if (param == DEVICE_CONNECTED)
               nDeviceChangesMap.get(key).onRealDeviceConnected();
            else
                nDeviceChangesMap.get(key).onRealDeviceDisconnected();
        }

        // Updated only after every subscriber has run, so a callback that calls
        // isRealDeviceConnected() during dispatch still gets the previous state.
        real_device_connected = param == DEVICE_CONNECTED;
    }

    /**
     * Unlike the real-device path, this records no state and only notifies.
     */
    public void onFakeDeviceConnectionChange(boolean param) {
        for (Object key: nDeviceChangesMap.keySet()) {
            if (param == DEVICE_CONNECTED)
                nDeviceChangesMap.get(key).onFakeDeviceConnected();
            else
                nDeviceChangesMap.get(key).onFakeDeviceDisconnected();
        }
    }

    // You can subscribe this view to device control changes (when detector stops, starts, etc)
    // For switching between device control status changes

    public void subscribeDeviceControl(Object observer, IDeviceControlCallback callback) {
        nDeviceContolMap.put(observer,callback);
    }

    public void unsubscribeDeviceControl(Object observer) {
        nDeviceContolMap.remove(observer);
    }

    public void onSettingsGetSet(){
        for (Object key: nDeviceContolMap.keySet()) {
            nDeviceContolMap.get(key).onSettingsGetSet();
        }
    }

    public void onDeviceControlChanged(int status){
        for (Object key: nDeviceContolMap.keySet()) {
            nDeviceContolMap.get(key).onControlChanged(status);
        }
    }

    //Store methods for storage data
    private void save(String key, int value) {
        // apply() commits the change in memory at once and writes it to disk in the background, so
        // a getter called right after sees the new value.
        preferences.edit().putInt(key, value).apply();
    }

    private void save(String key, double value) {
        // Narrowed to float, because the value is stored with putFloat and read back by getFloat.
        preferences.edit().putFloat(key, (float)value).apply();
    }

    private void save(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    private void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    private int getInteger(String key) {
        // -1 means the key is missing. Each int getter below maps negative results to its own
        // default, so a negative value that was saved reads back the same as no value.
        return preferences.getInt(key, -1);
    }

    private float getFloat(String key) {
        return preferences.getFloat(key, -1.f);
    }

    private boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    private String getString(String key) {
        return preferences.getString(key, "None");
    }


    //Paramaters getters
    // This getters are given data arrived from detector

    public int getMag1(){
       return param_mag1;
    }
    public int getMag2(){
        return param_mag2;
    }

    public int getMagOffset(){
        return param_magOffset;
    }

    public short getMagFlags(){
        return param_magflags;
    }


    public int getUniqID(){
        return param_uniq_id;
    }

    public short getHwRev(){
        return param_hwRev;
    }

    public short getFwRev(){
        return param_fwRev;
    }

    public short getFwVer(){
        return param_fwVer;
    }

    public String getModel(){
        // Checked from the highest threshold down, so the first match wins: fwVer 250 fails >= 300
        // and passes >= 200. Below 100, including the initial 0 before any parameters arrive, the
        // localized unknown-model string is returned.
        if (param_fwVer >= 300) return "GoldenEye";
        if (param_fwVer >= 200) return "TreasureLight";
        if (param_fwVer >= 100) return "TreasureHunter";
        return MDApplication.ApplicationContext.getString(R.string.detector_model_unknown);
    }

    public int getBattery(){
        return param_battery;
    }

    public int getMaxSensitivity() {
        // Needs a stored sensitivity of 0 to 2. Any larger saved value is outside SENS_LEVELS and
        // makes this and getMinSensitivity throw ArrayIndexOutOfBoundsException.
        return SENS_LEVELS[getSensitivity()][1];
    }

    public int getMinSensitivity() {
        return SENS_LEVELS[getSensitivity()][0];
    }

    /**
     * The detector signal, |mag1 - mag2 - magOffset|, as a share of the sensitivity range in
     * percent: 0 at or below getMinSensitivity(), 100 at or above getMaxSensitivity(), linear
     * between. The detector and scan screens all show this value.
     */
    public float getSignal() {
        // The cast to long makes the subtraction run in 64 bits, so two large int readings cannot
        // overflow before Math.abs is applied.
        long signal = Math.abs((long) getMag1() - getMag2() - getMagOffset());
        int min = getMinSensitivity();
        int max = getMaxSensitivity();
        if (signal <= min) return 0.f;
        if (signal >= max) return 100.f;
        // Example: sensitivity 1 gives min 5 and max 100. With mag1 70, mag2 20 and offset 0 the
        // signal is 50, so the result is (50 - 5) * 100 / 95, about 47.4.
        return (signal - min) * 100.f / (max - min);
    }

    public Location getGPSLocation(){
        return gps_location;
    }

    public int getSensitivity() {
        int value = getInteger("sensitivity");
        // A missing key (-1) or a negative value falls back to level 0.
        return (value < 0) ? 0 : value;
    }

    public int getVolume() {
        int value = getInteger("volume");
        // The volume defaults to 50 when nothing has been saved.
        return (value < 0) ? 50 : value;
    }

    public int getPosition() {
        int value = getInteger("position");
        return (value < 0) ? 0 : value;
    }

    public int getMode3D() {
        int value = getInteger("mode3d");
        return (value < 0) ? 0 : value;
    }

    public int getDirection3D() {
        int value = getInteger("direction3d");
        return (value < 0) ? 0 : value;
    }

    public int getLength() {
        int value = getInteger("length");
        // Clamped to at least 1, so a missing key (-1) and a saved 0 both read as 1.
        return (value < 1) ? 1 : value;
    }

    public int getGPS() {
        int value = getInteger("gps");
        return (value < 0) ? 0 : value;
    }

    public boolean getDepthAllowed() {
        // getBoolean's default makes this false until a value is saved.
        return getBoolean("depth_allowed");
    }


    public int getMagnetType() {
        int value = getInteger("magnet_type");
        return (value < 0) ? 0 : value;
    }

    public int getMetricsType() {
        int value = getInteger("metrics_type");
        return (value < 0) ? 0 : value;
    }

    public boolean isRealDeviceConnected(){
        return real_device_connected;
    }

    public boolean getCalibration(){
        return device_calibrated;
    }

    //Paramaters setters
    //This setters are for setting data, arrived from other sources
    public void saveMag1(int mag1){
        param_mag1 = mag1;
    }
    public void saveMag2(int mag2){
        param_mag2 = mag2;
    }

    public void saveMagOffset(int magOffset){
        param_magOffset = magOffset;
    }

    public void saveMagFlags(short gagFlags){
        param_magflags = gagFlags;
    }

    public void saveUniqID(int uniqID){
         param_uniq_id = uniqID;
    }

    public void saveHwRev(short hwRev){
        param_hwRev = hwRev;
    }

    public void saveFwRev(short fwRev){
        param_fwRev = fwRev;
    }

    public void saveFwVer(short fwVer){
        param_fwVer = fwVer;
    }

    public void saveBattery(int battery){
        param_battery = battery;
    }

    public void saveGPSLocation(Location location){
        // A null fix is ignored, so the last known location is kept. getGPSLocation returns null
        // only until the first non-null fix arrives.
        if (location != null)
            gps_location = location;
    }

    // Stored values into settings file

    public void saveSensitivity(int sens) {
        // The value is not range-checked here. It should stay between 0 and 2, because
        // getMaxSensitivity and getMinSensitivity use it as an index into SENS_LEVELS.
        save("sensitivity", sens);
    }

    public void saveVolume(int volume) {
        save("volume", volume);
    }

    public void savePosition(int position) {
        save("position", position);
    }

    public void saveMode3D(int mode) {
        save("mode3d", mode);
    }

    public void saveDirection3D(int direction) {
        save("direction3d", direction);
    }

    public void saveLength(int length) {
        save("length", length);
    }

    public void saveGPS(int gps) {
        save("gps", gps);
    }

    public void saveDepthAllowed(boolean param) {
        save("depth_allowed", param);
    }

    public void saveMagnetType(int type) {save ("magnet_type", type);}

    public void saveMetricsType(int type) {save ("metrics_type", type);}

    public void setCalibration(boolean value){
        // Held only in memory, so the flag starts as false again whenever the process restarts.
        device_calibrated = value;
    }

}
