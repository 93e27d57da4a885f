/*
 * Takes a copy of the camera's profile list, filters it for one recorder type, then answers
 * quality lookups with the first remaining match.
 */
package com.torvivio.lib.recording;

import com.torvivio.lib.ratchet.recorder.Encoder;

import java.util.List;

public class ProfileSelector {
	
	private List profiles = CameraProfiles.getInstance().getEntries();

	public ProfileSelector(RecorderType recorderType) {
		applyMode(recorderType);
	}
	
	private void applyMode(RecorderType recorderType) {
		switch (recorderType) {
		case MEDIA_CODEC:
			filterByChipset();		
			break;
		case MEDIA_RECORDER:	
		case MEDIA_RECORDER_SOCKET:	
			trimSmallProfiles();
			break;
		}
	}	
	
	private void trimSmallProfiles() {
		boolean has640 = false;
		boolean has720 = false;
		for (Object object : profiles) {
			VideoProfile profile = (VideoProfile) object;
			if (profile.width==640) {
				has640 = true;
			} else if (profile.width==720) {
				has720 = true;
			}
		}
		// buildEntries adds 640x480 before 720x480, so index 0 is the 640 entry, and only the
		// 720x480 SD profile remains when both exist.
		if (has640 && has720) {
			profiles.remove(0);
		}
	}
	
	private void filterByChipset() {
		// isQualcomm is true when "qcom" appears in the lowercased default codec name after its
		// first character.
		final boolean isQualcomm = Encoder.getDefaultCodecName().toLowerCase().indexOf("qcom")>0;
		
		// Walks backwards so that removing index i does not shift entries still to be visited.
		// Profiles whose video and preview sizes differ are dropped, except an HD one whose
		// preview is at least as large in both dimensions, such as 1280x720 over a 1920x1080
		// preview.
		for (int i=profiles.size()-1;i >= 0; i--) {
			VideoProfile profile = (VideoProfile) profiles.get(i);
			if (isQualcomm && profile.width==720 && profile.height==480) {
				profiles.remove(i);
			} else if (profile.width !=profile.previewWidth || profile.height!=profile.previewHeight) {
				if (profile.quality == VideoQuality.HD &&
						(profile.height <= profile.previewHeight && profile.width <= profile.previewWidth)) {
					continue;
				}
				profiles.remove(i);
			}			
		}
	}	

	public VideoProfile findByQuality(VideoQuality quality) {
		for (Object object : profiles) {
			VideoProfile profile = (VideoProfile) object;
			if (profile.quality==quality) {
				return profile;
			}
		}
		return null;
	}
		
}
