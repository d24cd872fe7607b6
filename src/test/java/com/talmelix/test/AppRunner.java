package com.talmelix.test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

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
        newProcess(sandbox.getRobolectricClassLoader());
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * Each test is a new process, but Robolectric keeps the static fields of the app's classes: the
     * caller-ID library's process-wide state (once-per-process init, config, the flags ICS.start
     * checks), the shell's network router (and its listeners) and activity state start afresh before Application.onCreate, where the
     * carrier module starts the library.
     */
    private static void newProcess(ClassLoader app) throws Exception {
        final String ics = "com.talmelix.icslib.", shell = "com.talmelix.hs.client.frontend.ActivityOrganizer";
        final Object[][] statics = {{ics + "ICS", "initialized", false}, {ics + "ICS", "updateRequired", false},
                {ics + "ICS", "authorizationRequired", false}, {ics + "ICS", "googleSignInClient", null},
                {ics + "IcsConfig", "instance", null}, {ics + "RecentsManager", "recentsLoading", false},
                {"com.talmelix.hs.client.network.NetworkRouter", "instance", null}, {shell, "launchState", 0},
                {"com.talmelix.hs.client.frontend.BrowsingActivity", "pageLoadCounter", 0},
                {shell, "currentActivity", null}, {shell, "pendingFrontend", null}};
        for (Object[] s : statics) {
            final Field f = Class.forName((String) s[0], true, app).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, s[2]);
        }
        final Field queued = Class.forName(shell, true, app).getDeclaredField("pendingIntents");
        queued.setAccessible(true);
        ((List<?>) queued.get(null)).clear();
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
