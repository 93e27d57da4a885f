/*
 * Checked exception that ends a normal writer thread's loop, carrying that writer.
 */
package com.torvivio.optimus.blackbox;

import java.io.IOException;

class EndOfStreamException extends IOException{

	final NormalWriter writer;

	EndOfStreamException(NormalWriter writer) {
		super();
		this.writer = writer;
	}

}
