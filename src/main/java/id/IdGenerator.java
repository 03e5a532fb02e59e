package id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives ids that do not repeat: each generator counts up from 1, safely across threads.
 */
public final class IdGenerator {

    private final AtomicLong lastId = new AtomicLong();

    private IdGenerator() {
    }

    public static IdGenerator create() {
        return new IdGenerator();
    }

    public long nextId() {
        return lastId.incrementAndGet();
    }
}
