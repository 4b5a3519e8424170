/*
 * Loads DefaultAppExtender subclasses by class name and keeps one instance per name in a static
 * map. getExtender is synchronized, so concurrent first calls for the same name create only one
 * instance.
 */
package com.velledex.extender;

import java.util.HashMap;
import java.util.Map;

public final class AppExtenderRegistry {
	private static Map<String, DefaultAppExtender> cache = new HashMap<String, DefaultAppExtender>();

	public static synchronized DefaultAppExtender getExtender(String key) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		
		DefaultAppExtender ext = cache.get(key);
		
		if (ext == null) {
			// Any failure, such as an unknown class, a class that is not a DefaultAppExtender, or
			// one without an accessible no-argument constructor, becomes IllegalArgumentException.
			// Nothing is cached then, so a later call tries again.
			try {
				// Load the extender class by name and cache the instance
				Class<? extends DefaultAppExtender> extender =  Class.forName(key).asSubclass(DefaultAppExtender.class);
				ext = extender.newInstance();
				cache.put(key, ext);
			} catch (Exception e) {
				throw new IllegalArgumentException("Unable to load app extender: "+key, e);
			}
		}

		return ext;
	}
}
