/*
 * Contract for recording transfer speed samples tagged with a connection type and for reading back
 * per-type speed, an average and a SpeedTier.
 */
package com.velledex.cache4;

import com.velledex.agent.messaging.model.ConnectionType;

public interface ConnectionSpeedTracker {
	public double getSpeed(ConnectionType connectionType);
	public void reset();
	void recordSpeed(long endTime, long bytesRead, double size2Kbps, ConnectionType fromConnection);
	void recordSample(long now, long bytesRead, long sourceTime, double size2Kbps, ConnectionType fromConnection);
	public SpeedTier getTier();
	public double getAverage();
}
