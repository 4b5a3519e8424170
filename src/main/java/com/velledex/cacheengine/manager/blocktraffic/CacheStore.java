/*
 * Says whether a uid qualifies and replaces the uid list, own uid and mode together.
 */
package com.velledex.cacheengine.manager.blocktraffic;

import java.util.Set;

public interface CacheStore {
    public boolean isCandidate(int uid);
    public void update(Set<Integer> uids, int selfUid, boolean whitelist);
}
