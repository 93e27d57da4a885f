/*
 * Samples metadataSource once a second on a background thread and writes each sample to a track
 * file; start sets running before launching the thread, and stop clears the flag the thread polls.
 */
package com.torvivio.lib.bumblebee.metadata;

import com.torvivio.lib.metadata.MetadataSource;

public class MetadataWriter {
    final String logTag = "metadataWriter";
    final MetadataSource metadataSource;
    boolean running;
    MetadataWriterListener listener;

    public MetadataWriter(MetadataSource metadataSource) {
        this.metadataSource = metadataSource;
    }

    public void start(String outputFilePath) {
        MetadataWriterThread thread = new MetadataWriterThread(this, outputFilePath);
        running = true;
        thread.start();
    }

    public void stop() {
        running = false;
    }

}
