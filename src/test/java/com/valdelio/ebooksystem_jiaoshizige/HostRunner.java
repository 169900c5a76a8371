/*
 * Runs tests under Robolectric, but tells its instrumenting class loader not to acquire
 * org.apache.http, so those classes load from the test class path and not from android-all.
 */
package com.valdelio.ebooksystem_jiaoshizige;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with Apache HttpClient taken whole from its own jar: android-all holds a few of the
 * platform's old org.apache.http classes (its SSLSocketFactory among them), which the bundled
 * client can't use for HTTPS.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Every test method keeps the base configuration; only this one package is exempted from
        // it.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }
}
