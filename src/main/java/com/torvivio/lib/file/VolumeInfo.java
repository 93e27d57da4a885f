/*
 * A storage volume's label and mount path, both null until assigned.
 */
package com.torvivio.lib.file;

class VolumeInfo {
	String label = null;
	String path = null;
}
