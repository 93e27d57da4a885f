/*
 * Gets each encoded packet; AmrEncoder always passes 0 as timestamp.
 */
package com.torvivio.lib.ratchet.recorder;

public interface EncodedDataListener {

    void onEncodedData(byte[] bytes, long timestamp);
}
