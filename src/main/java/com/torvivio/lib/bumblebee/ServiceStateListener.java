/*
 * Callbacks the controller invokes when its service binding connects or disconnects.
 */
package com.torvivio.lib.bumblebee;

public interface ServiceStateListener {
	public void onConnected();
	public void onDisconnected();
}
