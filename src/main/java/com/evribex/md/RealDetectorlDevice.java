package com.evribex.md;

import android.bluetooth.BluetoothDevice;

public class RealDetectorlDevice {
    public void connect(BluetoothDevice device) {
    }

    public void disconnect() {
    }
}
