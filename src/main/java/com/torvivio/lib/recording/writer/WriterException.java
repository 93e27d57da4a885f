/*
 * IOException that carries the NormalWriter it concerns and has no message or cause.
 */
package com.torvivio.lib.recording.writer;

import java.io.IOException;

class WriterException extends IOException {
	final NormalWriter writer;
	
	WriterException(NormalWriter writer) {
		this.writer = writer;
	}
}
