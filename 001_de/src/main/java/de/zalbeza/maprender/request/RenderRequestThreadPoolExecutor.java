/*
 * Thread pool that counts the tasks currently running. After each task, it reports the finished
 * task's zoom, the remaining running count and the task's duration to the
 * RenderRequestThreadManager, which uses them to rebalance and to detect the end of all work.
 * setThreadManager must be called before the first task completes.
 */
package de.zalbeza.maprender.request;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderRequestThreadPoolExecutor extends ThreadPoolExecutor {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

	private RenderRequestThreadManager threadManager;
    /**
     * Changed only under the lock on this executor: raised in beforeExecute and lowered in
     * afterExecute.
     */
    private int activeThreadCount = 0;

    public RenderRequestThreadPoolExecutor(int corePoolSize,
            int maximumPoolSize,
            long keepAliveTime,
            TimeUnit unit,
            BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    public void setThreadManager(RenderRequestThreadManager threadManager) {
        this.threadManager = threadManager;
    }

    @Override 
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        synchronized (this) { this.activeThreadCount++; }
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);

        // Tasks that are not a RenderRequestThread report zoom 0 and duration -1.
        double zoom = 0;
        long duration = -1;
        if(r instanceof RenderRequestThread) {
            RenderRequestThread renderRequestThread = (RenderRequestThread) r;
            zoom = renderRequestThread.getRenderRequest().getZoomInfo().getZoom();
            duration = renderRequestThread.getDuration();
        }

        int activeCount;
        // Decrement and read happen under one lock, so each caller gets its own count. For
        // example, two tasks finishing while 2 are running report 1 and 0.
        synchronized (this) { activeCount = --this.activeThreadCount; }
        // Called outside the executor's lock, on the worker thread, so the manager's rebalancing
        // and shutdown run on a pool thread.
        this.threadManager.notifiyThreadFinished(zoom, activeCount, duration);

    }
}
