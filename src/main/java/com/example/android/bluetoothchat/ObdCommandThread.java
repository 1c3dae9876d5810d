/*
 * Daemon loop that, until stopRunning or an interrupt, sleeps 200 ms and then posts to the handler
 * a checkTimeout call on whichever state machine the activity holds when the post runs.
 */
package com.example.android.bluetoothchat;

import android.os.Handler;

// this thread ticks the activity's current state machine every 200 ms,
// so that 30 silent ticks (about 6 s) are a timeout
final class ObdCommandThread extends Thread {

    private final ObdChatActivity activity;
    private final Handler handler;
    /**
     * volatile so a stopRunning call from another thread is seen; one more tick may still be
     * posted after it.
     */
    private volatile boolean running;

    ObdCommandThread(ObdChatActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        setDaemon(true);
    }

    public void startRunning() {
        running = true;
        start();
    }

    public void stopRunning() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            handler.post(() -> {
                if (null != activity.stateMachine) {
                    activity.stateMachine.checkTimeout();
                }
            });
        }
    }
}
