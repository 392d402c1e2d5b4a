/*
 * Starts one BackendServer in a static initializer and publishes its URL in the amen.server and
 * amen.gps system properties before any test runs. Port 0 lets the system choose a free port. The
 * stub.backend package and this runner stay outside Robolectric's instrumented class loader, so
 * every test shares this one SERVER.
 */
package com.torronex.amenapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stub.backend.BackendServer;

/** Starts the backend stand-in once per JVM and points the app at it before any app class loads. */
public class AmenTestRunner extends RobolectricTestRunner {
    public static final BackendServer SERVER;

    static {
        try {
            SERVER = BackendServer.start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("amen.server", SERVER.baseUrl());
        System.setProperty("amen.gps", SERVER.baseUrl() + "json/");
    }

    public AmenTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stub.backend").doNotAcquireClass(AmenTestRunner.class.getName()).build();
    }
}
