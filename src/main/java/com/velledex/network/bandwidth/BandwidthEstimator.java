/*
 * Keeps running bandwidth estimates, one each for wifi and cellular and one overall, plus a
 * quality tier that only moves after a stabilization check. recordSample and recordSpeed turn
 * bytes and milliseconds into a rate and feed the matching averages under the object's monitor.
 * getTier and getAverage read the overall average, and getSpeed reads a per-type one. The overall
 * average ignores samples with zero time or a zero lower bound, and any below that bound. reset
 * returns the averages and the quality to their initial state.
 */
package com.velledex.network.bandwidth;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cache4.SpeedTier;
import com.velledex.core.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * A bandwidth estimator that segments bandwidth measurements by connection type(wifi or cellular). <br>
 * Additionally a sampling heuristic is applied when the bandwidth is being sampled: a sample whose bandwidth falls below
 * the given lower bound is disregarded for the overall estimate.<br>
 *
 */
public class BandwidthEstimator extends BandwidthSampleBase{

   static final Logger log = LoggerFactory2.INSTANCE.getLogger(BandwidthEstimator.class.getSimpleName());

   /**
    * Alpha 0.05: once warmed up, each sample moves the overall average 5% of the way toward
    * itself.
    */
   private MovingAverage overallBandwidth = new MovingAverage(0.05);

   /**
    * Wifi rates are averaged on a log scale with alpha 0.03, so a single spike pulls the estimate
    * less than an arithmetic average would.
    */
   private MovingAverage wifiBandwidth = new GeometricMovingAverage(0.03);

   private MovingAverage cellularBandwidth = new MovingAverage(0.05);

   private volatile boolean stabilizing = false;

   /**
    * Starts as UNKNOWN, takes pendingQuality's value only when a stabilization check passes, and
    * is set back to UNKNOWN by reset. getTier does not read it.
    */
   private AtomicReference<SpeedTier> quality = new AtomicReference<SpeedTier>(SpeedTier.UNKNOWN);

   /**
    * The tier a stabilization run is waiting to confirm; each counted sample compares it with
    * getTier.
    */
   private AtomicReference<SpeedTier> pendingQuality;

   /**
    * Counts overall samples while stabilizing; it restarts at 1 when the pending tier changes or
    * is applied.
    */
   private int pendingCount;

   private long lastWifiTime;

   private long lastCellularTime;

   private ArrayList<Object> observers = new ArrayList<Object>();

   private final CacheUsageStore source;


   public BandwidthEstimator(CacheUsageStore source){

      this.source = source;
   }


   @Override
   public final synchronized void recordSample(long bytes, long timeStart, long timeEnd, double lowerBound, ConnectionType connectionType){

      // Forwards the elapsed time timeEnd - timeStart. This method already holds the monitor, and
      // the synchronized block in recordSpeed re-enters the same one.
      recordSpeed(bytes, timeEnd - timeStart, lowerBound, connectionType);
   }


   @Override
   public final void recordSpeed(long bytes, long timeInMS, double lowerBound, ConnectionType connectionType){

      // The whole update runs under this object's monitor, as do the synchronized getters, so
      // readers never see an average half-updated.
      synchronized(this){
         long currentSampleTime = System.currentTimeMillis();
         MovingAverage bandwidthEstimate = null;
         // Stays 0 for types other than WIFI and CELLULAR; their estimate stays null too, so they
         // skip the per-type averages.
         long connectionTime = 0;

         // Depending on the connection type, add the sample to the correct MovingAverage.
         if(connectionType == ConnectionType.WIFI){
            // The per-type rate uses the transfer time of this sample.
            connectionTime = timeInMS;
            lastWifiTime = currentSampleTime;
            bandwidthEstimate = wifiBandwidth;
         }else if(connectionType == ConnectionType.CELLULAR){
            connectionTime = timeInMS;
            lastCellularTime = currentSampleTime;
            bandwidthEstimate = cellularBandwidth;
         }

         // For example, 50,000 bytes over 400 ms gives 125 bytes per ms times 8, which is 1,000
         // bits per ms.
         double bandwidth = 0;

         // calculate bandwidth in kbps
         bandwidth = ((bytes * 1.0) / connectionTime) * 8.0;

         // Add the wifi or cellular sample when it is usable.
         if(bandwidthEstimate != null && bandwidth != 0 && connectionTime != 0){
            double oldAvg = bandwidthEstimate.getAverage();
            bandwidthEstimate.addSample(bandwidth);
            double newAvg = bandwidthEstimate.getAverage();

            if(log.isDebugEnabled()){
               log.debug("addBandwidth: aggregate: b {} ms {} bw {} oldAvg {} newAvg {}", bytes, connectionTime, bandwidth, oldAvg, newAvg);
            }
         }else{
            if(log.isDebugEnabled()){
               log.debug("Disregarding sample, timeInMS={}, bandwidthLowerBound={}, bandwidth={}, connectionType={}", connectionTime, lowerBound, bandwidth,
                  connectionType);
            }

         }

         // A zero duration or a zero lowerBound keeps the sample out of the overall average,
         // although it may already have fed a per-type one.
         if(timeInMS == 0 || lowerBound == 0){
            return;
         }

         // The same rate recomputed from timeInMS; for wifi and cellular it equals the per-type
         // value above.
         bandwidth = ((bytes * 1.0) / timeInMS) * 8.0;

         // With lowerBound 200, a 150 sample is dropped here, even though it was already added to
         // the wifi or cellular average.
         if(bandwidth < lowerBound){
            return;
         }

         double oldAvg = overallBandwidth.getAverage();
         overallBandwidth.addSample(bandwidth);
         double newAvg = overallBandwidth.getAverage();

         if(log.isDebugEnabled())
            log.debug("addBandwidth: b {} ms {} bw {} oldAvg {} newAvg {} connectionType={}", bytes, timeInMS, bandwidth, oldAvg, newAvg, connectionType);

         if(stabilizing){
            pendingCount++;

            // if the pending quality changed this will restart the measurement process
            if(getTier() != pendingQuality.get()){
               stabilizing = false;
               pendingCount = 1;
            }

            // After five counted samples a hysteresis check runs: the average must exceed the
            // tier's upper limit by 25% or fall below 80% of its lower limit. For GOOD, that means
            // above 1.25 × GOOD.threshold or below 0.8 × MODERATE.threshold.
            if(pendingCount >= 5.0){
               SpeedTier tier = getTier();

               boolean changeQuality = false;
               double lowerLimit = 0;
               double upperLimit = 0;

               double average = getAverage();

               // check whether the average has moved far enough outside the current tier's bounds; if so the
               // pending quality is applied and the stabilization ends.
               switch(tier){
               case POOR:
                  // With a lower limit of 0 only the upward check can trigger for POOR, since the
                  // average is never below 0 here.
                  lowerLimit = 0;
                  upperLimit = SpeedTier.POOR.threshold;
                  if(average > upperLimit){
                     changeQuality = average > upperLimit * 1.25;
                     break;
                  }
                  changeQuality = average < lowerLimit * 0.8;
                  break;

               case MODERATE:
                  lowerLimit = SpeedTier.POOR.threshold;
                  upperLimit = SpeedTier.MODERATE.threshold;
                  if(average > upperLimit){
                     changeQuality = average > upperLimit * 1.25;
                     break;
                  }
                  changeQuality = average < lowerLimit * 0.8;
                  break;

               case GOOD:
                  lowerLimit = SpeedTier.MODERATE.threshold;
                  upperLimit = SpeedTier.GOOD.threshold;
                  if(average > upperLimit){
                     changeQuality = average > upperLimit * 1.25;
                     break;
                  }
                  changeQuality = average < lowerLimit * 0.8;
                  break;

               case EXCELLENT:
                  lowerLimit = SpeedTier.GOOD.threshold;
                  upperLimit = SpeedTier.EXCELLENT.threshold;
                  if(average > upperLimit){
                     changeQuality = average > upperLimit * 1.25;
                     break;
                  }
                  changeQuality = average < lowerLimit * 0.8;
                  break;

               case BLAZING:
                  lowerLimit = SpeedTier.EXCELLENT.threshold;
                  upperLimit = SpeedTier.BLAZING.threshold;
                  if(average > upperLimit){
                     changeQuality = average > upperLimit * 1.25;
                     break;
                  }
                  changeQuality = average < lowerLimit * 0.8;
                  break;

               case FASTEST:
                  lowerLimit = SpeedTier.BLAZING.threshold;
                  // With the upper limit at Float.MAX_VALUE, in practice only a drop below 0.8 ×
                  // BLAZING.threshold triggers.
                  upperLimit = Float.MAX_VALUE;
                  if(average > upperLimit){
                     changeQuality = average > upperLimit * 1.25;
                     break;
                  }
                  changeQuality = average < lowerLimit * 0.8;
                  break;

               default:
                  // UNKNOWN, or any other tier, applies the pending quality without a range check.
                  changeQuality = true;
                  break;
               }

               // Applying the pending tier ends the run and resets the counter to 1.
               if(changeQuality){
                  stabilizing = false;
                  pendingCount = 1;
                  quality.set(pendingQuality.get());
               }
            }
         }
      }
   }


   @Override
   public final void reset(){

      if(overallBandwidth != null)
         overallBandwidth.reset();
      if(wifiBandwidth != null)
         wifiBandwidth.reset();
      if(cellularBandwidth != null)
         cellularBandwidth.reset();
      quality.set(SpeedTier.UNKNOWN);
   }


   @Override
   public final synchronized SpeedTier getTier(){

      if(overallBandwidth == null)
         return SpeedTier.UNKNOWN;

      return SpeedTier.fromSpeed(overallBandwidth.getAverage());
   }


   @Override
   public final synchronized double getAverage(){

      if(overallBandwidth == null)
         return -1.0d;
      return overallBandwidth.getAverage();
   }


   @Override
   public final double getSpeed(ConnectionType type){

      switch(type){
      case WIFI:
         if(wifiBandwidth == null)
            return -1.0d;
         return wifiBandwidth.getAverage();
      case CELLULAR:
         if(cellularBandwidth == null)
            return -1.0d;
         return cellularBandwidth.getAverage();
      default:
         return -1.0d;
      }
   }
}
