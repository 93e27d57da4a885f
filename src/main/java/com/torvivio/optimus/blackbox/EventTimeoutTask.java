/*
 * Clears the writer's timer reference when the timer fires, decrements fakeEventCount under the
 * writer's lock, and reports a fake extraction on the Timer thread.
 */
package com.torvivio.optimus.blackbox;

import java.util.TimerTask;

class EventTimeoutTask extends TimerTask {
    final EventWriter writer;

    EventTimeoutTask(EventWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        writer.fakeEventTimer = null;
        synchronized (writer) {
            writer.fakeEventCount--;
        }
        if (writer.listener != null) {
            writer.listener.onEventExtracted(true);
        }
    }

}
