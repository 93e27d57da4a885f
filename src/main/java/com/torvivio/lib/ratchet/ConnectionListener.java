/*
 * Callbacks the client fires when its service connection is made (onStart) and lost (onStop).
 */
package com.torvivio.lib.ratchet;

public interface ConnectionListener {
	public void onStart();
	public void onStop();
}
