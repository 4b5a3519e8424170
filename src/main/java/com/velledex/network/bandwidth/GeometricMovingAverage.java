package com.velledex.network.bandwidth;

/**
 * A geometric moving average: the samples are averaged on a logarithmic scale.
 */
public final class GeometricMovingAverage extends MovingAverage{

   public GeometricMovingAverage(double weight){

      super(weight);
   }


   @Override
   public final void addSample(double b){

      // a zero sample can't be logged, so it is dropped
      if(b == 0)
         return;

      if(sampleCount > warmupSamples){
         // The same update as the base class, done on logarithms, so the result is a weighted
         // geometric mean.
         average = Math.exp((1.0 - alpha) * Math.log(average) + (alpha) * Math.log(b));
      }else{
         // the first sample replaces the initial average
         if(sampleCount > 0){
            double weight = (1.0 - alpha) * sampleCount / (sampleCount + 1.0);
            average = Math.exp(weight * Math.log(average) + (1.0 - weight) * Math.log(b));
         }else{
            average = b;
         }

         sampleCount++;
      }

   }
}
