/*
 * Declares a startable synchronizer that takes a list of string entries.
 */
package com.velledex.device;

import java.util.List;

public interface Synchronizer
{
    public boolean isRunning();
    
    public void applyEntries(List<String> entries);
    
    public void start();
}
