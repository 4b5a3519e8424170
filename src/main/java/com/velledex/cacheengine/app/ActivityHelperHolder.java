/*
 * Gives each subclass instance its own ActivityHelper, created at construction.
 */
package com.velledex.cacheengine.app;

import support.helper.base.ActivityHelper;

public abstract class ActivityHelperHolder {

    private ActivityHelper helper = new ActivityHelper();

}
