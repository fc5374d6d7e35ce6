/*
 * Hands out consecutive int request codes from one process-wide atomic counter, so calls on any
 * thread get distinct values.
 */
package winston.churchill.quotes.dubapps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The PLAY intents use flags 0, so each needs its own code; the
 * seed from the clock keeps codes of an earlier process from repeating while their intents live.
 */
final class IdGenerator {

    /**
     * The masked seed is at most 0x3FFFFFFF, so at least that many further codes follow before the
     * counter passes Integer.MAX_VALUE.
     */
    private static final AtomicInteger NEXT
            = new AtomicInteger((int) (System.currentTimeMillis() / 1000) & 0x3FFFFFFF);

    static int nextId() {
        return NEXT.getAndIncrement();
    }
}
