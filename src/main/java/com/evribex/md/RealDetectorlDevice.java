package com.evribex.md;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * The detector over Bluetooth LE; does for the real detector what FakeDetectorDevice does for the
 * simulated one. The protocol, little-endian:
 * <pre>
 * service  0000ffe0-0000-1000-8000-00805f9b34fb
 * data     0000ffe1-... notified: 1 = parameters: hwRev(2) fwRev(2) fwVer(2) uniqID(4) flags(1) battery(1)
 *                                 2 = magnet reading: magflags(2) mag1(4) mag2(4) magOffset(4)
 *                      any other or shorter packet is ignored
 * control  0000ffe2-... written: {1, control} on a control change, {2, sensitivity, volume} on settings
 * </pre>
 * GATT callbacks come on a binder thread: connection changes are handled on the main thread, as
 * the service and the screens expect; readings are passed on from whatever thread they come on.
 */
public class RealDetectorlDevice
{
	static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final UUID DATA_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	static final UUID CONTROL_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
	static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	static final byte PACKET_PARAMETERS = 1;
	static final byte PACKET_MAGNET = 2;
	static final byte COMMAND_CONTROL = 1;
	static final byte COMMAND_SETTINGS = 2;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothGatt mgatt;
	private BluetoothGattCharacteristic mcontrol;

	public void connect(BluetoothDevice device)
	{
		mgatt = device.connectGatt(MDApplication.ApplicationContext, false, mGattCallback);
	}

	public void disconnect()
	{
		if (mgatt != null)
			mgatt.disconnect();
		closeConnection();
	}

	/**
	 * Unsubscribes, closes the link and reports it lost; does nothing once the link is closed.
	 */
	private void closeConnection()
	{
		if (mgatt == null)
			return;
		UnsubscribeDeviceControlChanges();
		mgatt.close();
		mgatt = null;
		mcontrol = null;
		SettingsManager.instance().onRealDeviceConnectionChange(SettingsManager.DEVICE_DISCONNECTED);
	}

	private void onServicesDiscovered(BluetoothGatt gatt)
	{
		BluetoothGattService service = gatt.getService(SERVICE_UUID);
		BluetoothGattCharacteristic data = (service == null) ? null : service.getCharacteristic(DATA_UUID);
		if (data == null)
		{
			disconnect();
			return;
		}
		gatt.setCharacteristicNotification(data, true);
		BluetoothGattDescriptor config = data.getDescriptor(CLIENT_CONFIG_UUID);
		if (config != null)
		{
			config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(config);
		}
		mcontrol = service.getCharacteristic(CONTROL_UUID);

		SettingsManager.instance().onRealDeviceConnectionChange(SettingsManager.DEVICE_CONNECTED);
		SubscribeDeviceControlChanges();
	}

	private void onPacketArrived(byte[] packet)
	{
		if (packet == null || packet.length == 0)
			return;
		ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
		byte type = buffer.get();
		if (type == PACKET_PARAMETERS && packet.length >= 13)
		{
			SettingsManager.instance().onParametersArrived(buffer.getShort(), buffer.getShort(), buffer.getShort(),
					buffer.getInt(), buffer.get(), buffer.get());
		}
		else if (type == PACKET_MAGNET && packet.length >= 15)
		{
			SettingsManager.instance().onMagnetDataArrived(buffer.getShort(), buffer.getInt(), buffer.getInt(), buffer.getInt());
		}
	}

	private void write(byte[] command)
	{
		if (mgatt == null || mcontrol == null)
			return;
		mcontrol.setValue(command);
		mgatt.writeCharacteristic(mcontrol);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (gatt != mgatt)
						return;
					if (newState == BluetoothProfile.STATE_CONNECTED)
						gatt.discoverServices();
					else if (newState == BluetoothProfile.STATE_DISCONNECTED)
						closeConnection();
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (gatt == mgatt)
						RealDetectorlDevice.this.onServicesDiscovered(gatt);
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			if (DATA_UUID.equals(characteristic.getUuid()))
				onPacketArrived(characteristic.getValue());
		}
	};

	private void SubscribeDeviceControlChanges()
	{
		SettingsManager.instance().subscribeDeviceControl(this, new IDeviceControlCallback()
		{
			@Override
			public void onControlChanged(int control)
			{
				write(new byte[]{COMMAND_CONTROL, (byte) control});
			}

			@Override
			public void onSettingsGetSet()
			{
				write(new byte[]{COMMAND_SETTINGS, (byte) SettingsManager.instance().getSensitivity(),
						(byte) SettingsManager.instance().getVolume()});
			}
		});
	}

	private void UnsubscribeDeviceControlChanges()
	{
		SettingsManager.instance().unsubscribeDeviceControl(this);
	}
}
