/*
 * Connection and disconnection events for the real detector and the simulated one.
 */
package com.evribex.md;

public interface IBLEConnectionCallback
{
	public void onRealDeviceConnected();
	public void onRealDeviceDisconnected();
	
	public void onFakeDeviceConnected();
	public void onFakeDeviceDisconnected();
}
