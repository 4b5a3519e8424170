/*
 * Holds a host, whether it is allowed, and a list of pattern strings for it.
 */
package com.velledex.network.rules;

import java.util.ArrayList;
import java.util.List;

public final class HostRule{

   public final List<String> patterns;

   // ----------------------------------------------------------------------- Data -----------------------------------------------------------------------


   public final String host;

   public final boolean allowed;


   // ----------------------------------------------------------------------- Standard -------------------------------------------------------------------


   public HostRule(String host, boolean allowed, List<String> patterns){

      this.patterns = new ArrayList<String>();
      this.host = host;
      this.allowed = allowed;
      // Copies the caller's list into the rule's own ArrayList, so later changes to the caller's
      // list don't reach the rule. A null list makes addAll throw NullPointerException.
      this.patterns.addAll(patterns);
   }
}
