/*
 * Filters directory listings by the ending of file names, accepting or rejecting directories as a
 * group.
 */
package com.torvivio.lib.file;

import java.io.File;
import java.io.FileFilter;

class SuffixFileFilter implements FileFilter {

    private final String suffix;
    private final boolean includeDirectories;
    
    public SuffixFileFilter(boolean includeDirectories, String suffix) {
    	this.includeDirectories = includeDirectories;
        this.suffix = suffix;
    }

    /**
     * Directories skip the suffix test. Matching is case-sensitive, and a null suffix accepts
     * every file.
     */
    public boolean accept(File file) {
    	if (file.isDirectory()) {
    		return includeDirectories;
    	}

    	return suffix == null ? true : file.getName().endsWith(suffix);
    }
}
