package com.torvivio.lib.ratchet.recorder;

import com.torvivio.lib.logging.Logger;

/**
 * Loops on drainOutput until close clears the running flag that open set. Each pass blocks at
 * most 10 ms, which bounds how long close's join waits.
 */
class AmrDequeueThread extends Thread {

    final AmrEncoder owner;
    
    public AmrDequeueThread(AmrEncoder owner, String threadName) {
        super(threadName);
        this.owner = owner;
    }
    
    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        Logger.debug(owner.tag, "Starting dequeuThread thread");

        while (owner.running) {
            owner.drainOutput();
        }

        Logger.debug(owner.tag, "Finishing dequeuThread thread");
    }
}
