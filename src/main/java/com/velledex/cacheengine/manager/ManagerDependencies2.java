/*
 * Holds a CacheFront, Preferences and AgentHost, all supplied through the @Inject constructor so a
 * dependency-injection container can build it, in package-private final fields.
 */
package com.velledex.cacheengine.manager;

import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ManagerDependencies2 implements ManagerInstance {
    final CacheFront storage;
     final  com.velledex.core.Preferences preferences;
	final AgentHost settings;
	static final Logger log = LoggerFactory2.INSTANCE.getLogger( ManagerDependencies2.class.getName() );
	
	
	
	@Inject
	public ManagerDependencies2(CacheFront storage2, Preferences prefs2, AgentHost settings2) {
		this.storage = storage2;
		this.preferences = prefs2;
		this.settings = settings2;
	}
	
	

}
