package com.torvivio.lib.metadata;

/**
 * A counter.
 */
public class Counter {
	/**
	 * Defaults to 0, and MetadataSource.snapshot never sets it.
	 */
	private int value;

	/**
	 * Get a counter value.
	 * 
	 * @return a value of counter
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Set a counter value.
	 * 
	 * @param value
	 *            a value of counter
	 */
	public void setValue(int value) {
		this.value = value;
	}
}
