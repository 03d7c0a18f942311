/*
 * Owns the render thread pool. Each RenderRequest is wrapped in a RenderRequestThread and handed
 * to a RenderRequestThreadPoolExecutor whose work queue is a capacity-limited
 * RenderRequestLinkedBlockingQueue. When the pool rejects a task, the rejection handler blocks the
 * submitting thread in put until the queue has room, which throttles addRenderRequestToQueue. The
 * executor calls notifiyThreadFinished after every task. There the completed count drives the
 * RenderRequestThreadBalancer when auto-detection is on, and once the progress monitor reports all
 * done, the pool is shut down and the RenderManager callback receives the datasource, the resource
 * manager and the metrics.
 */
package de.zalbeza.maprender.request;

import de.zalbeza.maprender.config.xml.RenderConfiguration;
import de.zalbeza.maprender.datasource.IRenderDatasource;
import de.zalbeza.maprender.metrics.PerformanceMetrics;
import de.zalbeza.maprender.resources.ConnectableResourceManager;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderRequestThreadManager {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    private RenderRequestThreadPoolExecutor threadPoolExecutor = null;
    private RenderRequestLinkedBlockingQueue<Runnable> blockingQueue = null;
    private IRenderDatasource datasource;
    private ConnectableResourceManager connectableResourceManager;
    private RenderManager allThreadsFinishedCallback = null;
    private PerformanceMetrics performanceMetrics = null;
    private RenderRequestAllJobsProgress progressMonitor;
    private RenderRequestThreadBalancer renderRequestThreadBalancer;
    
    /**
     * Set only when the configured thread count is 0. It gates all rebalancing in
     * notifiyThreadFinished.
     */
    boolean isThreadCountAutoDetectionConfigured = false;

    /**
     * Count of finished tasks of any kind, updated under the lock on this manager. The balancer
     * compares it with the count at its own last reconfiguration.
     */
    private long threadCompletedCounter = 0;

    public RenderRequestThreadManager(RenderConfiguration configuration, IRenderDatasource datasource, ConnectableResourceManager connectableResourceManager, PerformanceMetrics performanceMetrics, RenderManager allThreadsFinishedCallback, RenderRequestAllJobsProgress progressMonitor) {

        this.datasource = datasource;
        this.connectableResourceManager = connectableResourceManager;
        this.allThreadsFinishedCallback = allThreadsFinishedCallback;        
        this.performanceMetrics = performanceMetrics;
        this.progressMonitor = progressMonitor;

        renderRequestThreadBalancer = new RenderRequestThreadBalancer();
        
        int threadCount = 1; //by default, use one thread

        // Without a processing section or a threads value, the default of one thread stays.
        if(configuration.getMaprenderConfiguration().getProcessing() != null && configuration.getMaprenderConfiguration().getProcessing().getThreads() != null) {

        	threadCount = configuration.getMaprenderConfiguration().getProcessing().getThreads();

        	if(threadCount == 0) {
        		isThreadCountAutoDetectionConfigured = true;
        		//if threadCount is "auto detection mode" - then start initially with a single thread and let the autodetection algorithm optimize!
        		threadCount = 1;
        	}
        }

        log.info("RenderRequestThreadManager: initialized with threadCount="+threadCount);

        // The queue capacity starts equal to the thread count. Rebalancing later changes only this
        // capacity; the pool's core and maximum size passed on the next line stay at the initial
        // count.
        blockingQueue = new RenderRequestLinkedBlockingQueue<Runnable>(threadCount);

    	// The 10000 ms keep-alive applies only to threads above the core size, and core and
    	// maximum are equal here.
    	threadPoolExecutor = new RenderRequestThreadPoolExecutor(threadCount, threadCount, 10000, TimeUnit.MILLISECONDS, blockingQueue);
        // Must happen before any task finishes, since afterExecute calls notifiyThreadFinished on
        // this manager.
        threadPoolExecutor.setThreadManager(this);
        threadPoolExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                try {
					// Instead of rejecting, the task is put into the queue, waiting for free
					// space. If the thread is interrupted while waiting, the error is logged and
					// the task is not queued.
					executor.getQueue().put(r);
				} catch (InterruptedException e) {
					RenderRequestThreadManager.this.log.error("RenderRequestThreadPool: interrupted", e);
				}
            }
        });

    }

    /**
     * May block the caller inside the rejection handler while the queue is full.
     */
    public void addRenderRequestToQueue(RenderRequest renderRequest) {
        RenderRequestThread renderRequestThread = new RenderRequestThread(renderRequest, performanceMetrics);
        threadPoolExecutor.execute(renderRequestThread);
    }

    /**
     * Runs on the worker thread that just finished a task. The counter update and rebalancing are
     * serialized on this manager's lock, while the all-done check below runs outside it.
     */
    public void notifiyThreadFinished(double zoom, int activeThreadCount, long duration) {
    	synchronized (this) {
    	this.threadCompletedCounter++;
    	
    	if(isThreadCountAutoDetectionConfigured) {

            // The queue capacity is the value the balancer treats as the current parallel thread
            // count.
            int currentMaxParallelThreadCount = blockingQueue.getCapacity();

            //every now and then recalculate the parallel thread count
            int newParallelThreadCount = renderRequestThreadBalancer.recalculateParallelThreadCount(currentMaxParallelThreadCount, this.threadCompletedCounter, zoom, duration);

            // The balancer returns the given count unchanged while the zoom rises, for tiles below
            // the highest zoom seen, and until more tasks than the current count have completed
            // since its last reconfiguration. Otherwise its result is at least 1.
            if(newParallelThreadCount == currentMaxParallelThreadCount) {
            	//do nothing, thread count unchanged
            }
            else {
			    //thread count changed, adjust the thread pool by calling "setCapacity" in blockingQueue
			    log.debug("notifiyThreadFinished: recalculated parallel thread count: "+currentMaxParallelThreadCount+" -> "+newParallelThreadCount);
			    
			    this.setMaxParallelThreadCount(newParallelThreadCount);
			    // Records the new count in the shared metrics, so reports show the dynamically
			    // chosen value.
			    this.performanceMetrics.setDynamicParallelThreadCount(newParallelThreadCount);
            }        		

    	}
    	}

    	// Checked after every finished task. The pool is shut down between two one-second sleeps,
    	// and an interrupt during either sleep is ignored.
    	if(progressMonitor.isAllDone()) {
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
	    	// shutdown stops accepting new tasks but lets queued and running ones finish. It does
	    	// not wait for them.
	    	threadPoolExecutor.shutdown();
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
    		allThreadsFinishedCallback.allThreadsFinishedCallback(this.datasource, this.connectableResourceManager, this.performanceMetrics);
    	}

    }
    
    /**
     * Changes only the work queue's capacity, which getCurrentMaxParallelThreadCount and
     * notifiyThreadFinished read back.
     */
    public void setMaxParallelThreadCount(int maxParallelThreadCount) {
        blockingQueue.setCapacity(maxParallelThreadCount);
    }
    
    public int getCurrentMaxParallelThreadCount() {
    	return blockingQueue.getCapacity();
    }
    
    /**
     * Accepts no new tasks, waits until the running and queued tasks have finished, then invokes
     * the callback.
     */
    public void forceShutdown() {
    	threadPoolExecutor.shutdown();
    	try {
			// A wait of Long.MAX_VALUE milliseconds is effectively unbounded. If interrupted, the
			// error is logged and the callback below still runs.
			threadPoolExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			log.error("forceShutdown: interrupted while waiting for the render threads", e);
		}
		allThreadsFinishedCallback.allThreadsFinishedCallback(this.datasource,this.connectableResourceManager, this.performanceMetrics);
    }
}
