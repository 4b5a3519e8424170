/*
 * Keeps an ordered list of method specs and uses reflection to find the first spec that exists on
 * a class loader's class or one of its superclasses. The three defaults cover makeDexElements and
 * makePathElements with ArrayList or List arguments, and the setter can replace them.
 */
package com.velledex.common.config;

import com.velledex.q.error.WrappedException;

import java.lang.reflect.Method;

public class MultiDexConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1777535645035980705L;

    private MethodReflectionConfig[] makeDexElementsMethodSpecs = new MethodReflectionConfig[] {
        new MethodReflectionConfig("makeDexElements", new String[] { "java.util.ArrayList", "java.io.File", "java.util.ArrayList" }),
        new MethodReflectionConfig("makePathElements", new String[] { "java.util.List", "java.io.File", "java.util.List" }),
        new MethodReflectionConfig("makeDexElements", new String[] { "java.util.List", "java.io.File", "java.util.List" }) };

    @Override
    public void validate() throws IllegalArgumentException {
        // A null or empty list is rejected. Each spec must also have a name and argument types
        // that can be loaded.
        if(makeDexElementsMethodSpecs==null || makeDexElementsMethodSpecs.length==0)
            throw new IllegalArgumentException("Missing makeDexElements method spec");

        for(MethodReflectionConfig methodSpec : makeDexElementsMethodSpecs)
            methodSpec.validate();
    }

    public MethodReflectionConfig[] getMakeDexElementsMethodSpecs() {
        return makeDexElementsMethodSpecs;
    }

    public void setMakeDexElementsMethodSpecs(MethodReflectionConfig[] makeDexElementsMethodSpecs) {
        this.makeDexElementsMethodSpecs = makeDexElementsMethodSpecs;
    }

    public Method findMakeDexElementsMethod(Object classLoader) throws WrappedException {

        // for each spec defined in yaml
        if (this.makeDexElementsMethodSpecs != null && classLoader != null) {
            for (MethodReflectionConfig methodSpec : this.makeDexElementsMethodSpecs) {
                Class<?> klass = classLoader.getClass();
                // getDeclaredMethod sees only methods declared on that exact class, so the loop
                // climbs superclasses until it reaches null. For example, if the loader's class C
                // extends B, spec one is tried on C, then B and B's parents, before spec two is
                // tried.
                while (klass != null) {
                    try {
                        Method method = klass.getDeclaredMethod(methodSpec.getMethodName(), methodSpec.getMethodArgumentClasses());

                        if (!method.isAccessible())
                            method.setAccessible(true);

                        return method;
                    } catch (NoSuchMethodException e) {
                        klass = klass.getSuperclass();
                    }
                }
            }
        }
        // Reached when the specs or the loader are null, or when no spec matched on any class.
        throw new WrappedException("makeDexElements method not found");
    }
}
