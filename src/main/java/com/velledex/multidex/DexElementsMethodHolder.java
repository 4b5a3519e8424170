/*
 * At construction it looks up a reflective Method for the given pathList through a fresh
 * MultiDexConfig and keeps it in a package-visible final field. A failed lookup surfaces as
 * WrappedException.
 */
package com.velledex.multidex;

import com.velledex.common.config.MultiDexConfig;
import com.velledex.q.error.WrappedException;

import java.lang.reflect.Method;

public final class DexElementsMethodHolder {

    final Method dexElementsMethod;


    public DexElementsMethodHolder(Object pathList)
            throws WrappedException {
        MultiDexConfig config = new MultiDexConfig();
        dexElementsMethod = config.findMakeDexElementsMethod(pathList);
    }


}
