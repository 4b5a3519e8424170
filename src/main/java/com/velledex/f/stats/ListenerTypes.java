/*
 * Holds the parameter pair handed to listener factories and the base type for factories that turn
 * a ListenerParams into a StatisticsObserver; the base adds nothing beyond the Transformer
 * contract.
 */
package com.velledex.f.stats;

import com.velledex.cache2.ConnectionContext;
import com.velledex.common.cache2.BackedValue;
import com.velledex.core.Transformer;

public final class ListenerTypes {

	public static final class ListenerParams {
		public final ConnectionContext account;
		public final BackedValue preferences;
		public ListenerParams(ConnectionContext account,
				BackedValue preferences) {
			this.account = account;
			this.preferences = preferences;
		}
	}

	public static abstract class ListenerFactoryBase
		implements Transformer<ListenerParams,StatisticsObserver> {
		
	}
}
