/*
 * Quality tiers that VideoProfile assigns from the video width.
 */
package com.torvivio.lib.recording;

public enum VideoQuality {SD, HD, FULL_HD}
