/*
 * Vetoes OPTIMIZATION_LEVEL writes after setOptimizationCapable(false); only the level's own
 * default string then passes. Other keys are always accepted, and any value passes while
 * capability stays on, which is the starting state.
 */
package com.velledex.core;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class OptimizationGuard implements OptimizationPolicy {
  private static final Logger logger = LoggerFactory2.INSTANCE
      .getLogger(OptimizationGuard.class.getSimpleName());
  private final SettingDefaults defaults;
  private boolean optimizationCapable = true;
  
  public OptimizationGuard(SettingDefaults defaults) {
    this.defaults = defaults;
  }
  
  @Override
  public final void setOptimizationCapable(final boolean capable) {
    logger.warn("isOptimizationCapable: {}", capable);
    optimizationCapable = capable;
  }
  
  @Override
  public final boolean isValueAllowed(PreferenceKey key, String value) {
    boolean ret = true;
    // Example: with capability off and a default of "1", setting "4" returns false and "1" returns
    // true. The default is read anew on every check.
    if (key == PreferenceKey.OPTIMIZATION_LEVEL && !optimizationCapable) {
      String unoptimalValue = defaults.getValue(PreferenceKey.OPTIMIZATION_LEVEL).getStringValue();
      if (!unoptimalValue.equals(value)) {
        ret = false;
        logger.warn("OPTIMIZATION_LEVEL not allowed, attempted to set {}", value);
      }
    }
    return ret;    
  }
  
}
