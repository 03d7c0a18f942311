package de.zalbeza.maprender.request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adjusts the parallel thread count from measured tile throughput, processor count and heap
 * headroom. Each call compares against the throughput stored by the previous measurement.
 */
public class RenderRequestThreadBalancer {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

	private static final int MORE = 1;
	private static final int SAME = 0;
	private static final int LESS = -1;
	private static final int SKIPPED = -2;

	private long threadCompletedCounter = 0;

	private long lastThreadCountReconfigurationCounter = 0; 

	private double currentZoom = 0; //highest zoom seen so far; only tiles of this zoom are used for rebalancing
	private long lastRecalculateTimestamp = System.currentTimeMillis(); 

	//throughput of the previous measurement, used to detect speed changes
	private double lastRecalculateThreadsPerSecond = 0;

	private int lastRecalculateChange = 0;

    /**
     * currentParallelThreadsCount must be at least 1, since memory per thread divides by it. A
     * measurement returns at least 1; every other path returns the count unchanged.
     */
    public int recalculateParallelThreadCount(int currentParallelThreadsCount, long threadCompletedCounter, double zoom, long currentThreadDuration) {

    	int newParallelThreadsCount = 1;
    	this.threadCompletedCounter = threadCompletedCounter;

    	if(zoom > this.currentZoom) {
    		this.currentZoom = zoom;
    		//zoom changed, no rebalancing yet
    		return currentParallelThreadsCount;
    	}
    	else {
    		if(zoom < this.currentZoom) {
        		//tile of a lower zoom level, not used for rebalancing
    			return currentParallelThreadsCount;    			
    		}    		
    	}

    	//only try rebalancing when all threads were done once since the last reconfiguration
    	if(this.lastThreadCountReconfigurationCounter + currentParallelThreadsCount < this.threadCompletedCounter) {

    		long now = System.currentTimeMillis();
	    	long timeSinceLastRecalculatedTimestamp = now - lastRecalculateTimestamp;
	    	newParallelThreadsCount = currentParallelThreadsCount;

	    	//calculate number of threads per second since last recalculation
	    	double threadsPerSecond = newParallelThreadsCount / ((double)timeSinceLastRecalculatedTimestamp / 1000);

	    	if(this.lastRecalculateChange == MORE || lastRecalculateChange == LESS) {
	    		//always skip the measurement right after a change

	    		this.lastRecalculateChange = SKIPPED;

	    	}
	    	else {

		    	//check if number of threads per second is still the same
	    		int renderingSpeedChange = 0;
	    		// Above 110% counts as faster and below 70% as slower, so with a previous 2.0 that
	    		// means above 2.2 or below 1.4. On the first measurement the previous value is 0,
	    		// so any positive throughput counts as faster.
	    		if(threadsPerSecond > (lastRecalculateThreadsPerSecond * 1.1)) {
	    			renderingSpeedChange = MORE;
	    		}
	    		else if(threadsPerSecond < (lastRecalculateThreadsPerSecond * 0.7)) {
	    			renderingSpeedChange = LESS;
	    		}
	    		else {
		    		//same value
	    			renderingSpeedChange = SAME;
	    		}

		    	long availableProcessors = Runtime.getRuntime().availableProcessors();
		    	long maxMemory = Runtime.getRuntime().maxMemory();
		    	long totalMemory = Runtime.getRuntime().totalMemory();
		    	// Example: a 2 GB heap over 4 threads needs more than 512 MB left below maxMemory.
		    	long memoryUsedByEachThread = (totalMemory / (long)currentParallelThreadsCount);  
		    	long remainingFreeSpace = maxMemory - totalMemory;

		    	boolean isStillSufficientMemoryFree = remainingFreeSpace > memoryUsedByEachThread;
		    	
		    	boolean isStillCpuFree = availableProcessors >= (currentParallelThreadsCount + 1);

		    	if(isStillSufficientMemoryFree && isStillCpuFree) {
				
		    		if(renderingSpeedChange == MORE) {
				    	// Example: with 8 processors, growth stops once 7 threads run.
				    	boolean wouldCpuStillBeFree = availableProcessors >= (newParallelThreadsCount + 2); //one more thread and still one free slot
				    	if (wouldCpuStillBeFree) {
							//still room for more
				    		newParallelThreadsCount++;
						    
				    		this.lastRecalculateChange = MORE;
						}
				    	else {
							//no room for more
				    		this.lastRecalculateChange = SAME;
				    	}
		    		}
		    		
		    		else if(renderingSpeedChange == LESS) {
						// A slowdown cuts 3 threads at once. The result is raised to at least 1
						// below.
						newParallelThreadsCount = newParallelThreadsCount - 3;	    		    
						this.lastRecalculateChange = LESS;
		    		}

		    		else if(renderingSpeedChange == SAME) {
				    	boolean wouldCpuStillBeFree = availableProcessors >= (newParallelThreadsCount + 2); //one more thread and still one free slot
				    	if (wouldCpuStillBeFree) {
							//still room for more
				    		newParallelThreadsCount++;

				    		this.lastRecalculateChange = MORE;
						}
				    	else {
							//no room for more, stay same
				    		this.lastRecalculateChange = SAME;
				    	}
					    
				    
		    		}

				}
		        else {
		        	// Only the processor limit shrinks the count. A memory shortage alone keeps
		        	// it.
		        	if(!isStillCpuFree) {
		        		newParallelThreadsCount--; 
		        		this.lastRecalculateChange = LESS;

					    log.info("RenderRequestThreadBalancer: newParallelThreadsCount-- (memOk cpuFAIL MORE)");		    		
		        	}
		        	else {
		        		//no memory free, keep current thread count
		        		this.lastRecalculateChange = SAME;
		        	}
		        }

		        
		    }
		    		        
	        newParallelThreadsCount = Math.max(1, newParallelThreadsCount);

	        // Also reset after a skipped or unchanged measurement, so the next window starts here.
	        this.lastThreadCountReconfigurationCounter = this.threadCompletedCounter; 

	        this.lastRecalculateTimestamp = System.currentTimeMillis();
	        this.lastRecalculateThreadsPerSecond = threadsPerSecond;

	        return newParallelThreadsCount;

    	}
    	else {
	        return currentParallelThreadsCount;
    	}
    	

    }


}
