package com.velledex.network.bandwidth;

/**
 * A moving average that weights the data by number of samples while warming up.
 *
 * The MovingAverage changes to a plain exponential moving average once more than ceil(1/alpha) samples were taken.
 *
 */
public class MovingAverage{

   /**
    * the running average
    */
   protected double average = -1;

   /**
    * alpha
    */
   protected final double alpha;

   /**
    * number of samples taken
    */
   protected int sampleCount;

   /**
    * number of samples taken before switching over to a plain exponential moving average
    */
   protected final int warmupSamples;


   /**
    * Creates a moving average; while warming up the samples are weighted with a (1 - alpha) * sampleCount / (sampleCount + 1)
    * factor.
    */
   public MovingAverage(double alpha){

      this.alpha = alpha;

      // With alpha 0 the average never leaves warmup and stays a plain mean of all samples.
      if(alpha == 0){
         warmupSamples = Integer.MAX_VALUE;
      }else{
         // E.g. alpha 0.05 gives 20 warmup samples; sampleCount stops growing after 21, so it
         // can't overflow.
         warmupSamples = (int)Math.ceil(1.0 / alpha);
      }
   }


   /**
    * Adds a new single new sample.
    */
   public void addSample(double b){

      if(sampleCount > warmupSamples){
         average = (1.0 - alpha) * average + (alpha) * b;
      }else{
         // the first sample replaces the initial average
         if(sampleCount > 0){
            // During warmup the old average gets weight (1-alpha)*n/(n+1); with alpha 0.05 the
            // second sample gets weight 0.525 against 0.475 for the first.
            double weight = (1.0 - alpha) * sampleCount / (sampleCount + 1.0);
            average = average * weight + (1.0 - weight) * b;
         }else{
            average = b;
         }

         sampleCount++;
      }

   }


   /**
    * Returns the current average
    *
    * @return the current average
    */
   public final double getAverage(){

      return average;
   }


   public final void reset(){

      average = -1;
      sampleCount = 0;
   }
}
