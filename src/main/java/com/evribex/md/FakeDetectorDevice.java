/*
 * Simulates a detector through SettingsManager. On connect it reports itself connected, starts two
 * timer tasks and listens for start and stop detection commands. While not detecting it reports a
 * fixed parameter set every 10 s; while detecting it reports random magnet readings every 100 ms.
 * disconnect cancels both tasks, drops the control subscription and reports the device
 * disconnected.
 */
package com.evribex.md;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class FakeDetectorDevice
{
	static final int UPDATE_SETTINGS_INTERVAL = 10000;
	static final int UPDATE_DATA_INTERVAL = 100;
	private final String TAG = "FakeDetectorDevice";
	private TimerTask timerTaskStatus;
	private TimerTask timerTaskData;
	private Timer mtimer;
	/**
	 * Volatile so the timer thread sees changes made by the control callback.
	 */
	private volatile boolean mdetecting;
	
	public FakeDetectorDevice()
	{
		mtimer = new Timer();
	}
	
	public void connect()
	{
		// Each connection starts idle, so only the status task reports until a start command
		// arrives.
		mdetecting = false; 
		startGenerateData();
		
		SettingsManager.instance().onFakeDeviceConnectionChange(SettingsManager.DEVICE_CONNECTED);
		
		SubscribeDeviceControlChanges();
	}
	
	public void disconnect()
	{
		UnsubscribeDeviceControlChanges();
		
		stopGenerateData();
		SettingsManager.instance().onFakeDeviceConnectionChange(SettingsManager.DEVICE_DISCONNECTED);		
	}
	
	private void startGenerateData()
	{
		timerTaskStatus = new TimerTask()
		{
			@Override
			public void run() {
				if(!mdetecting)
				{
					SettingsManager.instance().onParametersArrived((short)100, (short)100, (short)10, 11111111, (byte)0, (byte)50);
				}
			}		
		};
		
		timerTaskData = new TimerTask()
		{
			@Override
			public void run() {
				if(mdetecting)
				{					
					Random rand = new Random();
					// nextInt needs a positive maximum sensitivity and returns 0 to max-1, so with
					// max 5000 each value lies in 10000..14999.
					int x = rand.nextInt(SettingsManager.instance().getMaxSensitivity()) + 10000;
					int y = rand.nextInt(SettingsManager.instance().getMaxSensitivity()) + 10000;
					
					SettingsManager.instance().onMagnetDataArrived((short)0, x, y, 0);
				}
			}
		};
		
		// Both tasks run first immediately and then share the single timer thread.
		mtimer.scheduleAtFixedRate(timerTaskStatus, 0, UPDATE_SETTINGS_INTERVAL);				
		mtimer.scheduleAtFixedRate(timerTaskData, 0, UPDATE_DATA_INTERVAL);
	}
	
	private void stopGenerateData()
	{
		if(timerTaskStatus != null)
			timerTaskStatus.cancel();
		
		if(timerTaskData != null)
			timerTaskData.cancel();
	}
	
	private void startDetect()
	{
		mdetecting = true;
	}
	
	private void stopDetect()
	{
		mdetecting = false;
	}
	
	private void SubscribeDeviceControlChanges()
	{
		SettingsManager.instance().subscribeDeviceControl(this,  new IDeviceControlCallback(){

			@Override
			public void onSettingsGetSet()
			{
			}

			@Override
			public void onControlChanged(int control)
			{
				// Control values other than start and stop detection are ignored.
				if(control == SettingsManager.DEVICE_CONTROL_START_DETECT)
					startDetect();
				else if(control == SettingsManager.DEVICE_CONTROL_STOP_DETECT)
					stopDetect();
			}});
	}
	
	private void UnsubscribeDeviceControlChanges()
	{
		SettingsManager.instance().unsubscribeDeviceControl(this);
	}
}
