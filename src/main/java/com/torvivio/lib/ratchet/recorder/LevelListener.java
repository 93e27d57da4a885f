package com.torvivio.lib.ratchet.recorder;

/**
 * Level notifications raised from the normal writer's callbacks.
 */
public interface LevelListener {
	public void onWarningLevel(long availableMb);
	public void onStallCleared();
	public void onCriticalLevel(long availableMb);
	public void onStall(long availableMb);
	
}
