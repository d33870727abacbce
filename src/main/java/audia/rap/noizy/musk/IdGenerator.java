/*
 * One atomic counter shared by the whole process; next() increments it, so callers on different
 * threads still get distinct values.
 */
package audia.rap.noizy.musk;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call. The count starts from the
 * clock, so codes of an earlier run of the app are not handed out again soon.
 */
public class IdGenerator {

    /**
     * The cast keeps the clock's low 32 bits, so the start may be negative.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    public static int next() {
        return lastId.incrementAndGet();
    }
}
