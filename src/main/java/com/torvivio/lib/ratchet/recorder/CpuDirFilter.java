package com.torvivio.lib.ratchet.recorder;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the per-core directories cpu0, cpu1, ... of /sys/devices/system/cpu.
 */
class CpuDirFilter implements FileFilter {

	final Encoder encoder;

	CpuDirFilter(Encoder encoder) {
		this.encoder = encoder;
	}

	@Override
	public boolean accept(File file) {
		// matches needs the whole name to fit, so cpufreq and cpuidle are rejected.
		return file.getName().matches("cpu[0-9]+");
	}
}
