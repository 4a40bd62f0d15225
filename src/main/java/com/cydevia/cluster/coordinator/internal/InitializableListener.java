/*
 * Buffers events that arrive before initialized() is called and delivers them then; after that,
 * events go straight to processEvent. Exceptions from processEvent are logged, not rethrown.
 */
package com.cydevia.cluster.coordinator.internal;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class InitializableListener<T> {

    @NotNull
    private static Logger log = Logger.getLogger(InitializableListener.class);

    private boolean initialized;

    @NotNull
    private final List<T> pendingEvents = new ArrayList<T>();

    /**
     * Drains the queue in batches outside the lock and loops until it finds the queue empty while
     * holding the lock, so events added during a batch are delivered before the flag is set.
     * Example: with A and B queued and C arriving during A, the second pass delivers C and the
     * third sets initialized.
     */
    public void initialized() {
        while (true) {
            List<T> events;
            synchronized (pendingEvents) {
                if (pendingEvents.isEmpty()) {
                    initialized = true;
                    return;
                }
                events = new ArrayList<T>(pendingEvents);
                pendingEvents.clear();
            }

            for (T pendingEvent : events) {
                try {
                    processEvent(pendingEvent);
                } catch (Exception e) {
                    log.error("Listener failed to process pending event: " + pendingEvent, e);
                }
            }
        }
    }

    /**
     * Once initialized, the event is processed on the caller's thread, outside the lock.
     */
    public void handleEvent(@NotNull T event) {
        synchronized (pendingEvents) {
            if (!initialized) {
                pendingEvents.add(event);
                return;
            }
        }

        try {
            processEvent(event);
        } catch (Exception e) {
            log.error("Listener failed to process event: " + event, e);
        }
    }

    protected abstract void processEvent(@NotNull T event);
}
