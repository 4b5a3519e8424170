/*
 * Receives callbacks when agent settings change and when a connection comes up.
 */
package com.velledex.listener;

import com.velledex.cache4.AgentSettings;

public interface PacketListener { 
    void onSettingsChanged(boolean enabled, AgentSettings agentSettings);

    void onConnected();
}
