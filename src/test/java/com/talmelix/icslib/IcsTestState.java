package com.talmelix.icslib;

import android.content.Context;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * The library keeps process-wide singletons, while each Robolectric test starts a new app: start
 * the library afresh. The tests run on a plain Application, as the library needs nothing of the shell.
 */
final class IcsTestState {
    static Context freshLibrary() throws Exception {
        Field config = IcsConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
        ICS.initialized = false;
        Context context = RuntimeEnvironment.getApplication();
        ICS.init(context);
        return context;
    }
}
