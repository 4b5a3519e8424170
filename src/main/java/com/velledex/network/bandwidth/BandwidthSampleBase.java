/*
 * Base for ConnectionSpeedTracker implementations: recordSample turns a start and an end time into
 * a duration and passes it to recordSpeed, which subclasses supply.
 */
package com.velledex.network.bandwidth;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache4.ConnectionSpeedTracker;

import java.util.ArrayList;

public abstract class BandwidthSampleBase implements ConnectionSpeedTracker{

   private ArrayList<Object> samples = new ArrayList<Object>();


   @Override
   public void recordSample(long bytes, long timeStart, long timeEnd, double bandwidthLowerBound, ConnectionType connectionType){

      // For example, start 1000 and end 1400 give 400 ms; a reversed pair gives a negative
      // duration.
      long timeInMS = timeEnd - timeStart;
      recordSpeed(bytes, timeInMS, bandwidthLowerBound, connectionType);
   }
}
