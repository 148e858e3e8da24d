/*
 * Turns every insertion into a head insertion, while take and poll still read from the head, so
 * the deque behaves as a stack.
 */
package com.ebay.app.util.cache;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Work queue for a ThreadPoolExecutor that hands out the most recently queued task first, so the
 * images asked for last (those on screen now) are fetched before older ones.
 */
public class ExecutorLIFOQueue extends LinkedBlockingDeque<Runnable> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean offer(Runnable r) {
        // ThreadPoolExecutor queues its work through offer, so this override is what reorders the
        // tasks.
        return offerFirst(r);
    }

    @Override
    public boolean offer(Runnable r, long timeout, TimeUnit unit) throws InterruptedException {
        return offerFirst(r, timeout, unit);
    }

    @Override
    public void put(Runnable r) throws InterruptedException {
        putFirst(r);
    }

    @Override
    public boolean add(Runnable r) {
        addFirst(r);
        return true;
    }
}
