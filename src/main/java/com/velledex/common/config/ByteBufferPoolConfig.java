/*
 * Sizing and wait-timeout settings for a byte buffer pool. validate enforces the strict ordering
 * pooledMax < immediateMax < allocationMax; the defaults 100 < 1500 < 2000 pass.
 */
package com.velledex.common.config;

public class ByteBufferPoolConfig implements MoboConfigBase {
	private static final int BUFFER_SIZE_DEFAULT = 2048;
	
	private int bufferSize = BUFFER_SIZE_DEFAULT;
	private int allocationMax = 2000;	// Max bufs to allocate
	private int immediateMax = 1500;
	private int pooledMax = 100;	// Max bufs kept in the pool
	
	private long allocationMaxWaitTimeoutMS = 60000;	// (millis)
	private long immediateMaxWaitTimeoutMS = 2;	// (millis)
	
	public ByteBufferPoolConfig() {
		
	}
	
	public ByteBufferPoolConfig(int bufferSize, int allocationMax, int immediateMax, int pooledMax, 
			long allocationMaxWaitTimeoutMS, long immediateMaxWaitTimeoutMS) {
		this.bufferSize = bufferSize;
		this.allocationMax = allocationMax;
		this.immediateMax = immediateMax;
		this.pooledMax = pooledMax;
		this.allocationMaxWaitTimeoutMS = allocationMaxWaitTimeoutMS;
		this.immediateMaxWaitTimeoutMS = immediateMaxWaitTimeoutMS;
	}
	
	public int getBufferSize() {
		return bufferSize;
	}
	
	/**
	 * Never goes below the default. For example, 1024 gives 2048 and 4096 gives 4096; either way
	 * it replaces any earlier size.
	 */
	public void setMinBufferSize(int minSize) {
		this.bufferSize = Math.max(minSize, BUFFER_SIZE_DEFAULT);
	}
	
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	
	public int getAllocationMax() {
		return allocationMax;
	}
	
	public void setAllocationMax(int allocationMax) {
		this.allocationMax = allocationMax;
	}
	
	public int getPooledMax() {
		return pooledMax;
	}
	
	public void setPooledMax(int pooledMax) {
		this.pooledMax = pooledMax;
	}
	
	public int getImmediateMax() {
		return immediateMax;
	}
	
	public void setImmediateMax(int immediateMax) {
		this.immediateMax = immediateMax;
	}
	
	public long getAllocationMaxWaitTimeoutMS() {
		return allocationMaxWaitTimeoutMS;
	}
	
	public void setAllocationMaxWaitTimeoutMS(long allocationMaxWaitTimeoutMS) {
		this.allocationMaxWaitTimeoutMS = allocationMaxWaitTimeoutMS;
	}

	public long getImmediateMaxWaitTimeoutMS() {
		return immediateMaxWaitTimeoutMS;
	}
	
	public void setImmediateMaxWaitTimeoutMS(long immediateMaxWaitTimeoutMS) {
		this.immediateMaxWaitTimeoutMS = immediateMaxWaitTimeoutMS;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// The comparisons are strict, so equal limits such as pooledMax=1500 and immediateMax=1500
		// are rejected.
		if (pooledMax >= immediateMax) {
			throw new IllegalArgumentException("Pooled max must be < immediate max, pooledMax=" + pooledMax + 
				" immediateMax=" + immediateMax);
		}
		if (immediateMax >= allocationMax) {
			throw new IllegalArgumentException("Immediate max must be < allocation max, immediateMax=" + immediateMax + 
				" allocationMax=" + allocationMax);
		}
	}
}
