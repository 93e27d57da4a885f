/*
 * Holds one OBD reading. MetadataSource sets only its speed, MetadataReader fills every field from
 * a track file, and TrackWriter writes the fields in the order type, field names, flags, speed,
 * status.
 */
package com.torvivio.lib.metadata;

import java.util.List;

/**
 * An OBD sample.
 */
public class ObdData {
	private int type;
	/**
	 * TrackWriter writes each element as a String and writes a null list as zero keys.
	 */
	private List fieldNames;
	private int flags;
	private int speed;
	private int status;

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setFieldNames(List fieldNames) {
		this.fieldNames = fieldNames;
	}

	public List getFieldNames() {
		return fieldNames;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public int getSpeed() {
		return speed;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
