/*
 * No-argument start, stop and destroy hooks for a lifecycle owner.
 */
package com.velledex.cacheengine.manager;

public interface LifecycleCallbacks {
    void onStart();

    void onStop();

    void onDestroy();
}
