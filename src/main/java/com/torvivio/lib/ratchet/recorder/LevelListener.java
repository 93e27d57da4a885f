package com.torvivio.lib.ratchet.recorder;

/**
 * Level notifications raised from the normal writer's callbacks.
 */
public interface LevelListener {
	public void onWarningLevel(long duration);
	public void onStallCleared();
	public void onCriticalLevel(long duration);
	public void onStall(long duration);
	
}
