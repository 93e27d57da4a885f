/*
 * Swaps the operands of the name comparison so names sort from highest to lowest, putting newer
 * time-stamped names first.
 */
package com.torvivio.lib.storage;

import java.io.File;
import java.util.Comparator;

class NameDescComparator implements Comparator {
	final RecordingStorage storage;
	
	NameDescComparator(RecordingStorage storage) {
		this.storage = storage;
	}
	
	public int compare(Object lhs, Object rhs) {
		return compareNames((File) lhs, (File) rhs);
	}
	
	public int compareNames(File lhs, File rhs) {
		return rhs.getName().compareTo(lhs.getName());
	}	
}
