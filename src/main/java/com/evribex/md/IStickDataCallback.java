/*
 * Listener for magnet data, parameter arrival and integer connection states.
 */
package com.evribex.md;

public interface IStickDataCallback
{
	public void onMagnetDataArrived();
	public void onParametersArrived();
	public void onConnectionChanged(int state);
}
