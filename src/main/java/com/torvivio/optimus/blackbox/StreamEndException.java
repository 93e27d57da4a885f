/*
 * Signals end of input, carrying the reader whose stream ended.
 */
package com.torvivio.optimus.blackbox;

import java.io.IOException;

class StreamEndException extends IOException {
	final VideoReader reader;
	
	StreamEndException(VideoReader reader) {
		this.reader = reader;
	}
}
