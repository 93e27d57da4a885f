/*
 * Callbacks MetadataWriterThread makes on its own thread around the writing loop.
 */
package com.torvivio.lib.bumblebee.metadata;

public interface MetadataWriterListener {
    void onStarted();

    void onStopped();
}
