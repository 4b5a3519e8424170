/*
 * Holds one Android Context, set at construction in a public final field, plus a shared logger
 * named after the class.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class ContextHolder {
    public static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(ContextHolder.class.getSimpleName());
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
