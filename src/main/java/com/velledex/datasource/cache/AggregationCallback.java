/*
 * Hook that AggregationManager calls once per run, just before records are grouped.
 */
package com.velledex.datasource.cache;

public interface AggregationCallback 
{
	public void beforeAggregation();
}
