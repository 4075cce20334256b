package com.bralabex.SignalA.Transport.longpolling;

import com.bralabex.SignalA.ConnectionBase;

/**
 * Special implementation of "StopableState" with callback: only one callback can be performed at the same time.
 *
 */
public abstract class StopableStateWithCallback extends StopableState {
    protected Object mCallbackLock = new Object();

    public StopableStateWithCallback(ConnectionBase connection) {
        super(connection);
    }

    /**
     * Setting the flag first and then taking mCallbackLock makes Stop wait for any running
     * callback before Run.
     */
    public void Stop() {
        requestStop.set(true);
        // if currently running: wait to complete
        synchronized (mCallbackLock) {
        }
        Run();
    }

    public void Run() {
        // Only a caller that finds mIsRunning false reaches OnRun.
        if (mIsRunning.compareAndSet(false, true)) {
            OnRun();
        }
    }
}
