package com.dranonix.ilit.network;

import com.dranonix.ilit.utility.QueueDS;

import java.util.HashSet;
import java.util.Set;

/**
 * Queue of the app's web requests: each pushed connection runs on a worker thread of its own,
 * at most MAX_CONNECTIONS at a time, in the order they were pushed.
 */
public class ILITConnectionManager {

    private static final int MAX_CONNECTIONS = 5;
    private static ILITConnectionManager instance;

    private final QueueDS<ILITHttpConnection> queue = new QueueDS<ILITHttpConnection>();
    private final Set<ILITHttpConnection> active = new HashSet<ILITHttpConnection>();

    /**
     * Synchronized, so two threads can't each create a manager.
     */
    public static synchronized ILITConnectionManager getInstance() {
        if (instance == null) {
            instance = new ILITConnectionManager();
        }
        return instance;
    }

    public synchronized void push(ILITHttpConnection conn) {
        queue.push(conn);
        startNext();
    }

    /**
     * Frees the connection's slot and starts the next queued one; a second call for the same
     * connection does nothing.
     */
    public synchronized void didComplete(ILITHttpConnection conn, Thread thread) {
        // Both run() and the worker's finally may report the same connection. Only the first
        // report frees a slot.
        if (active.remove(conn)) {
            startNext();
        }
    }

    private void startNext() {
        // Fills every free slot, so five run at once and a sixth waits for a didComplete.
        while (active.size() < MAX_CONNECTIONS && !queue.isEmpty()) {
            final ILITHttpConnection conn = queue.pop();
            // Marked active before its thread starts. didComplete waits on this lock, so the count
            // can't drop below the running threads.
            active.add(conn);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The finally frees the slot even when run throws, so one failed request
                        // can't stall the queue.
                        conn.run();
                    } finally {
                        // run() skips didComplete when the connection has no handler.
                        didComplete(conn, Thread.currentThread());
                    }
                }
            }).start();
        }
    }
}
