/*
 * Receives the name of each newly created event recording file.
 */
package com.torvivio.lib.ratchet.recorder;

public interface EventListener {
	public void onEvent(String uri);
}
