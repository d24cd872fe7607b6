package com.talmelix.test;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Starts the app as Android does: the manifest's content providers are created before
 * Application.onCreate (Robolectric leaves them out unless asked), and the network router starts anew.
 */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        final Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        // Each test is a new process to the app: the network router (and its listeners) of an
        // earlier test's process goes.
        final java.lang.reflect.Field router = sandbox.getRobolectricClassLoader()
                .loadClass("com.talmelix.hs.client.network.NetworkRouter").getDeclaredField("instance");
        router.setAccessible(true);
        router.set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * Robolectric leaves javax.* to the JVM's class loader, and javax.sip.SipFactory loads its
     * implementation (gov.nist) by name from there: the app's code must see those same classes.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("gov.nist.").build();
    }
}
