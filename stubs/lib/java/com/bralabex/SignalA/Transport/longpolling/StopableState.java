/*
 * Stand-in for the SignalA client library (package com.bralabex.SignalA), which no package registry
 * serves: a small working replacement written from its callers. A state whose work can be asked to
 * stop; the work checks requestStop when it runs.
 */
package com.bralabex.SignalA.Transport.longpolling;

import com.bralabex.SignalA.ConnectionBase;
import com.bralabex.SignalA.Transport.StateBase;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class StopableState extends StateBase {
    protected AtomicBoolean requestStop = new AtomicBoolean(false);

    public StopableState(ConnectionBase connection) {
        super(connection);
    }
}
