package com.talbero.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Creates daemon threads named "&lt;name&gt;-&lt;n&gt;", n counting from 1.
 */
public class NamedThreadFactory implements ThreadFactory {

    /**
     * @param inName the prefix of the thread names
     */
    public NamedThreadFactory(@NotNull String inName) {
        _name = inName;
    }

    /**
     * @param inRunnable the work of the thread
     * @return a new daemon thread, not started
     */
    @Override
    public Thread newThread(@NotNull Runnable inRunnable) {
        Thread thread = new Thread(inRunnable, _name + "-" + _count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }

    private final String _name;
    private final AtomicInteger _count = new AtomicInteger();
}
