/*
 * Builds the single CameraProfiles when getInstance first loads this class.
 */
package com.torvivio.lib.recording;

class CameraProfilesHolder {
	final static CameraProfiles instance = new CameraProfiles();
}
