package de.zalbeza.maprender.request;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A FIFO blocking queue whose capacity can be changed while it is in use. offer refuses an element
 * when the queue is full, so the executor's rejection handler runs; put waits for room. Raising the
 * capacity, or taking an element out, wakes waiting puts. Lowering it below the current size drops
 * nothing, new elements just wait until the size falls.
 */
public class RenderRequestLinkedBlockingQueue<E> extends LinkedBlockingQueue<E> {

    private static final long serialVersionUID = 1L;

    private int capacity;

    public RenderRequestLinkedBlockingQueue(int capacity) {
        this.capacity = capacity;
    }

    public synchronized int getCapacity() {
        return capacity;
    }

    public synchronized void setCapacity(int capacity) {
        this.capacity = capacity;
        notifyAll();
    }

    @Override
    public synchronized int remainingCapacity() {
        return Math.max(capacity - size(), 0);
    }

    @Override
    public synchronized boolean offer(E e) {
        return size() < capacity && super.offer(e);
    }

    @Override
    public synchronized boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (size() >= capacity) {
            long left = end - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return super.offer(e);
    }

    @Override
    public synchronized void put(E e) throws InterruptedException {
        while (size() >= capacity) {
            wait();
        }
        super.offer(e);
    }

    // Elements are only ever added under this object's lock, so taking one out needs no lock
    // but the wake-up of waiting puts.
    @Override
    public E take() throws InterruptedException {
        return roomMade(super.take());
    }

    @Override
    public E poll() {
        return roomMade(super.poll());
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        return roomMade(super.poll(timeout, unit));
    }

    @Override
    public boolean remove(Object o) {
        return roomMade(super.remove(o));
    }

    private synchronized <T> T roomMade(T result) {
        notifyAll();
        return result;
    }
}
