/*
 * Holds an integer range with an enabled flag, a label, a default active flag, and an optional
 * number parsed from text.
 */
package com.velledex.cache;

public final class Threshold{

   // ----------------------------------------------------------------------- Data -----------------------------------------------------------------------


   final int minimum;

   final int maximum;

   private final boolean enabled;

   private final boolean parsed;

   private final int numericValue;

   private final String label;

   private final boolean active;


   // ----------------------------------------------------------------------- Standard -------------------------------------------------------------------


   public Threshold(int min, int max, boolean enabled, String value, String metricLabel, boolean defaultValue){

      this.minimum = min;
      this.maximum = max;
      this.enabled = enabled;

      // When value is null or not an integer, numericValue stays 0 and parsed stays false. A
      // stored 0 alone therefore can't tell a parsed "0" from a failed parse; check parsed too.
      int numericValue = 0;
      boolean parsed = false;
      if(value != null){
         try{
            numericValue = Integer.parseInt(value);
            parsed = true;
         }catch(NumberFormatException ex){

         }
      }

      this.parsed = parsed;
      this.numericValue = numericValue;
      this.label = metricLabel;
      this.active = defaultValue;
   }
}
