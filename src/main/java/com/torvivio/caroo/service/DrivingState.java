/*
 * Lifecycle states of DrivingDetector, from idle through prepared to either detection mode.
 */
package com.torvivio.caroo.service;

enum DrivingState {
	IDLE, PREPARED, DETECT_ON_DRIVING, DETECT_OFF_DRIVING
}
