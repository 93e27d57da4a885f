/*
 * Orders File objects by their bare names in reverse string order by swapping the operands; a
 * non-File argument throws ClassCastException.
 */
package com.torvivio.optimus.blackbox;

import java.io.File;
import java.util.Comparator;

public class FileNameDescComparator implements Comparator {
	
	public FileNameDescComparator() {
	}
	
	public int compareByNameDesc(File f1, File f2) {
		return f2.getName().compareTo(f1.getName());
	}

	@Override
	public int compare(Object o1, Object o2) {
		return compareByNameDesc((File)o1, (File)o2);
	}

}
