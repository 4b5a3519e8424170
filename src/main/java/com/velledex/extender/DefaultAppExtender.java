package com.velledex.extender;

import com.velledex.q.error.StoreException;
import com.velledex.http.HttpResponse;

public class DefaultAppExtender {
	
	/**
	 * Looks up the extender with the given name. None are available, so this always throws.
	 */
	public static HttpResponse findExtender(String name) throws StoreException {
		// Every call fails with a StoreException carrying the requested name, so callers never
		// receive an HttpResponse from here.
		throw new StoreException("No extender available for name="+name);
	}
}
