/*
 * Names the recorder variants that ProfileSelector filters profiles for.
 */
package com.torvivio.lib.recording;

public enum RecorderType {MEDIA_RECORDER, MEDIA_RECORDER_SOCKET, MEDIA_CODEC}
