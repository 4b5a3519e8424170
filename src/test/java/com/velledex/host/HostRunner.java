package com.velledex.host;

import com.velledex.cacheengine.vpn.VPNHelper;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with the tunnel's JNI class (VPNHelper) loaded outside the sandbox: a JVM
 * binds a native library to one class loader only, and the plain tests load it in the JVM's own.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Without this, each sandbox class loader would load VPNHelper again, and its native library,
     * already bound to the JVM's own loader, would fail with UnsatisfiedLinkError.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass(VPNHelper.class)
                .build();
    }
}
