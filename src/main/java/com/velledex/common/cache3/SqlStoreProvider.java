/*
 * Supplies a SqlStore; LazyStoreProvider builds one on first request.
 */
package com.velledex.common.cache3;

public interface SqlStoreProvider {
	SqlStore getStore();
}
