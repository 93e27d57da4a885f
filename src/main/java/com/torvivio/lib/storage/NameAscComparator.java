/*
 * Orders files by name text in ascending order, so names built from the storage time format sort
 * oldest first. Arguments that are not File objects throw ClassCastException.
 */
package com.torvivio.lib.storage;

import java.io.File;
import java.util.Comparator;

class NameAscComparator implements Comparator {
	final RecordingStorage storage;
	
	NameAscComparator(RecordingStorage storage) {
		this.storage = storage;
	}
	
	public int compare(Object lhs, Object rhs) {
		return compareNames((File) lhs, (File) rhs);
	}
	
	public int compareNames(File lhs, File rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}
}
