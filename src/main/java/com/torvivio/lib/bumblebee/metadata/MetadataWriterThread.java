/*
 * Worker that opens a TrackWriter on the given file and writes one metadataSource snapshot per
 * pass, sleeping a second between writes, until the owner's running flag is false. The listener
 * hears onStarted after the file opens and onStopped after it closes, both on this thread rather
 * than the caller's.
 */
package com.torvivio.lib.bumblebee.metadata;

import android.os.SystemClock;

import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.metadata.MediaSample;
import com.torvivio.lib.metadata.TrackWriter;

class MetadataWriterThread extends Thread {
    final String fileName;
    final MetadataWriter owner;
    TrackWriter metadataFile;

    MetadataWriterThread(MetadataWriter owner, String fileName) {
        this.owner = owner;
        this.fileName = fileName;
        Logger.debug(owner.logTag, fileName);
    }

    @Override
    public void run() {
        // An IllegalStateException ends the thread with no log line, while any other exception is
        // logged; in both cases close and onStopped are skipped.
        try {
            try {
                metadataFile = new TrackWriter(fileName);
                Logger.debug(owner.logTag, "started");
                if (owner.listener != null) {
                    owner.listener.onStarted();
                }

                int elapsedSeconds = 0;
                // one sample per second until stopped
                while (owner.running) {
                    MediaSample sample = owner.metadataSource.snapshot();
                    // Counters count whole seconds in milliseconds: the third sample gets 2000,
                    // while its timestamp stays the wall-clock time.
                    sample.getCounter().setValue((elapsedSeconds++) * 1000);
                    metadataFile.writeEntry(sample);
                    // The flag is read only between sleeps, so stop takes effect up to about a
                    // second later.
                    SystemClock.sleep(1000);
                }
                metadataFile.close();
                if (owner.listener != null) {
                    owner.listener.onStopped();
                }
                Logger.warn(owner.logTag, "metadata writer thread exit!");
            } catch (IllegalStateException e) {
            }
        } catch (Exception e) {
            Logger.error(owner.logTag, "MetadataFileWriter() ", e);
        }
    }
}
