/*
 * Holds an event writer's settings and the counters behind hasFakeEvents and hasRealEvents; start
 * launches an EventWriterThread with this writer. Each extract raises both counters and arms a
 * 10-second Timer whose EventTimeoutTask later lowers the fake count and reports a fake
 * extraction. Counter changes are synchronized on the writer.
 */
package com.torvivio.optimus.blackbox;

import com.torvivio.caroo.util.CarooLog;

import java.util.Timer;

public class EventWriter {
    private static int instanceCount = 0;

    final int width, height;
    final byte[] mp4Config;
    final EventWriterCallback listener;
    final StorageManager storage;

    final FrameQueue queue;

    private final int writerId;

    /**
     * Takes instanceCount at construction; start uses the same value for the thread name and then
     * increments it.
     */
    final String tag = "EventWriter #" + instanceCount;

    boolean paused = false;

    /**
     * Example: two extracts 3 s apart take fakeEventCount to 1 and then 2. Cancelling the first
     * timer brings it back to 1 with an immediate fake report, and it reaches 0 when the second
     * timer fires.
     */
    int fakeEventCount = 0;
    int realEventCount = 0;
    Timer fakeEventTimer;

    public EventWriter(StorageManager storage, FrameQueue queue, int writerId,
            byte[] mp4Config, int width, int height,
            EventWriterCallback listener) {
        this.queue = queue;
        this.writerId = writerId;
        this.mp4Config = mp4Config;
        this.width = width;
        this.height = height;
        this.listener = listener;
        this.storage = storage;
    }

    public void start() {
    	String threadName = "event_writer_thread #" + instanceCount++;
    	new EventWriterThread(this, threadName).start();
    }
    
    /**
     * Cancels the pending timer without reporting, undoing the increment from its extract.
     */
    public void clearFakeEvent() {
        if (fakeEventTimer != null) {
            fakeEventTimer.cancel();
            fakeEventTimer = null;
            synchronized (this) {
                fakeEventCount--;
            }
        }
    }
    
	public void extract() {
		if (listener != null) {
			listener.onExtracting();
		}
		
		synchronized (this) {
			fakeEventCount++;
			CarooLog.debug(tag, "extract() : fakeEventCount=" + fakeEventCount);
			
			realEventCount++;
			CarooLog.debug(tag, "extract() : realEventCount=" + realEventCount);
		}

        // A pending timer is replaced. Its fake report is sent at once instead of at timeout.
        if (fakeEventTimer != null) {
            fakeEventTimer.cancel();
            synchronized (this) {
                fakeEventCount--;
            }
            if (listener != null) {
                listener.onEventExtracted(true);
            }
        }
        fakeEventTimer = new Timer();
        fakeEventTimer.schedule(new EventTimeoutTask(this), 10000);
	}
	
    public boolean hasFakeEvents() {
        synchronized (this) {
            return fakeEventCount > 0;
        }
    }

    public boolean hasRealEvents() {
        synchronized (this) {
            return realEventCount > 0;
        }
    }
}
