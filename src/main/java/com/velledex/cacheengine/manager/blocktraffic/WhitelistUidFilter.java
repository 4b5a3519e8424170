/*
 * Decides per uid whether an app qualifies for detection. The own uid never does. In whitelist
 * mode only listed uids qualify; otherwise every uid except the listed ones does. update swaps
 * mode, list and own uid under the same lock, so isCandidate never sees a half-applied update.
 */
package com.velledex.cacheengine.manager.blocktraffic;

import com.velledex.core.logging.LoggerFactory2;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class WhitelistUidFilter implements CacheStore {

    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(WhitelistUidFilter.class.getSimpleName());

    private final Object lock = new Object();
    private boolean whitelistMode;
    private final Set<Integer> uids = new HashSet<Integer>();
    /**
     * Before the first update, the mode is off and the set is empty, so every uid other than -1 is
     * a candidate.
     */
    private int selfUid = -1;

    @Override
    public final boolean isCandidate(int uid) {
        boolean isCandidate;
        synchronized (lock) {
            if (uid == selfUid) {
                isCandidate = false;
            } else if (whitelistMode) {
                isCandidate = uids.contains(uid);
            } else {
                isCandidate = !uids.contains(uid);
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("isCandidate=" + isCandidate + " uid=" + uid);
        }
        return isCandidate;
    }

    @Override
    public final void update(Set<Integer> uids, int selfUid, boolean whitelist) {
        synchronized (lock) {
            whitelistMode = whitelist;
            this.uids.clear();
            // Contents are copied, so later changes to the caller's set do not affect the filter.
            this.uids.addAll(uids);
            this.selfUid = selfUid;
        }
        LOGGER.warn("Notification filter: whitelist=" + whitelist + " selfUid=" + selfUid + " uids=" + Arrays.toString(uids.toArray(new Integer[]{})));
    }
}
