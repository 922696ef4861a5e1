/*
 * Receives integer device control codes, plus a notification for settings get/set.
 */
package com.evribex.md;

public interface IDeviceControlCallback
{
	public void onControlChanged(int control);
	public void onSettingsGetSet();
}
