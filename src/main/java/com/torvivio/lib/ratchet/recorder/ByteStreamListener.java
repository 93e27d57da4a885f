/*
 * Writes to and closes the DataOutputStream in out, which must be assigned first; an IOException
 * is printed and swallowed, so callers never learn a write failed.
 */
package com.torvivio.lib.ratchet.recorder;

import java.io.DataOutputStream;
import java.io.IOException;

public class ByteStreamListener {

    DataOutputStream out;

    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] bytes) {
        try {
            out.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] bytes, int offset, int length) {
        try {
            out.write(bytes, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
