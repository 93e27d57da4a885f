/*
 * Orders File objects by case-sensitive string comparison of their bare names, so files in
 * different folders compare by name alone.
 */
package com.torvivio.optimus.blackbox;

import java.io.File;
import java.util.Comparator;

class FileNameAscComparator implements Comparator {
	
	FileNameAscComparator() {
	}
	
	public int compareByName(File f1, File f2) {
		return f1.getName().compareTo(f2.getName());
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareByName((File)o1, (File)o2);
	}

}
