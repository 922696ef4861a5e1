/*
 * Runs as a started service that finds a detector over Bluetooth LE and hands it to
 * RealDetectorlDevice, or uses FakeDetectorDevice when the phone has no Bluetooth adapter.
 * onStartCommand sets up once: it registers a receiver for BLE_START, scans if Bluetooth is on,
 * and subscribes to SettingsManager connection changes. Those changes stop scanning on a real
 * connection, restart it on loss and report each state back as a SettingsManager code. Scan
 * results are posted to mHandler, and the first device whose name matches ends the scan and is
 * connected. onDestroy undoes the setup and turns Bluetooth off again if it was off at creation.
 */
package com.evribex.md;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class BluetoothLeService extends Service
{
	private final String TAG = "BLEService";

	private BluetoothAdapter  mBluetoothAdapter;
	private Handler		      mHandler;
	
	/**
	 * Records whether Bluetooth was on at creation; onDestroy disables the adapter only when this
	 * is false.
	 */
	private boolean           mwasenabled;
	/**
	 * Makes repeated start requests reuse the first setup instead of registering the receiver and
	 * the subscription again.
	 */
	private boolean           mstarted = false;
	
	private boolean			  mscanning;
	private BluetoothDevice   mdevice;

	private RealDetectorlDevice realdevice;
	private FakeDetectorDevice fakedevice;

	@Override
	public IBinder onBind(Intent arg0)
	{
		// Binding is not supported; the service works only as a started service.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mHandler = new Handler();
		mscanning = false;
		mdevice = null;
		mwasenabled = true;

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

		mBluetoothAdapter = bluetoothManager.getAdapter();

		if (mBluetoothAdapter != null)
		{
			// Проверяем включен ли Bluetooth
			if (!mBluetoothAdapter.isEnabled())
			{
				mwasenabled = false;
				SettingsManager.instance().onConnectonChanged(SettingsManager.BLE_NOT_WORKING);
			}
			realdevice = new RealDetectorlDevice();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(mstarted == false)
		{
			registerReceiver(mBLEReceiver, makeGattUpdateIntentFilter());
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
				startScanning();
			
			SettingsManager.instance().subscribeConnectionChanges(this, new IBLEConnectionCallback() {
				@Override
				public void onRealDeviceConnected() {
					stopScanning();
					SettingsManager.instance().onConnectonChanged(SettingsManager.CONNECTED_REAL_DEVICE);
				}
				@Override
				public void onRealDeviceDisconnected() {
					startScanning();
					SettingsManager.instance().onConnectonChanged(SettingsManager.DISCONNECTED_REAL_DEVICE);
				}
				@Override
				public void onFakeDeviceConnected() {
					SettingsManager.instance().onConnectonChanged(SettingsManager.CONNECTED_FAKE_DEVICE);
				}
				@Override
				public void onFakeDeviceDisconnected() {
					SettingsManager.instance().onConnectonChanged(SettingsManager.DISCONNECTED_FAKE_DEVICE);
				}
			});
			// Without a Bluetooth adapter there is no real device: the simulated one stands in.
			if (mBluetoothAdapter == null)
				connectToFakeDevice();
			
			mstarted = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override 
	public void onDestroy()
	{
		// Вызывается когда сервис уничтожается
		super.onDestroy();
		// Drops queued scan-result runnables so none of them runs after teardown.
		mHandler.removeCallbacksAndMessages(null);		
		unregisterReceiver(mBLEReceiver);
		SettingsManager.instance().unsubscribeConnectionChanges(this);
		stopScanning();
		disconnect();

		if (!mwasenabled)
			mBluetoothAdapter.disable();
	}

	// Действие, которое выполняется после сканирования
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
	{
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			
			// В этом случае:
			// device - устройство;
			// rssi - сигнал соединения;
			// scanRecord - данные передающие устройством
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Once a device is chosen, mdevice is non-null and results still queued are
					// ignored until startScanning clears it. Only named devices whose name
					// contains the fixed marker substring are accepted.
					if (mdevice == null && device.getName() != null)
					{

						Log.d(TAG, "Find device - " + device.getName());

						// ищем наше устройство
						if(device.getName().contains("Bluegiga"))
						{
							stopScanning();
							mdevice = device;
							connectToRealDevice();
						}
						else
						{
							Log.i(TAG, "Wrong device. Search another.");
						}
					}
				}
			});
		}
	};

	public void connectToRealDevice()
	{
		realdevice.connect(mdevice);
	}

	public void connectToFakeDevice()
	{
		// Creates a new simulated device on each call; disconnect releases it and clears the
		// field.
		fakedevice = new FakeDetectorDevice();
		fakedevice.connect();
	}

	public void disconnect()
	{
		if (realdevice != null)
			realdevice.disconnect();
		if (fakedevice != null)
		{
			fakedevice.disconnect();
			fakedevice = null;
		}
	}

	private void startScanning()
	{
		// Clearing mdevice lets the next matching result be accepted. mscanning blocks a second
		// start, and the stopLeScan first removes any scan still registered with this callback.
		mdevice = null;
		if (mscanning == false)
		{
			// Убираем сканирование если в данный момент происходит другое.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);

			// запускаем сканирование
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			mscanning = true;

			SettingsManager.instance().onConnectonChanged(SettingsManager.SCANNING_DEVICES);
			Log.d(TAG, "Start scanning");
		}
	}

	private void stopScanning()
	{
		// Останавливаем сканирование
		if (mscanning == true)
		{
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mscanning = false;
			Log.d(TAG, "Stop scanning");
		}
	}

	// Приемник команды запуска сканирования
	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any BLE_START broadcast restarts scanning, using the same guard as the initial
			// start.
			if ("BLE_START".equals(intent.getAction()))
			{
				startScanning();
			}
		}
	};

	// Фильтр для приемника
	private static IntentFilter makeGattUpdateIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BLE_START");
		return intentFilter;
	}
}
