/*
 * Names a locally run object service and gives it start and stop calls.
 */
package com.velledex.common.objectstore;

interface LocalObjectServer {
	String getMyName();
	
	void start();
	void stop();
}
