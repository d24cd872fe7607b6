package com.talmelix.icslib;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.talmelix.hs.client.modules.uscc.UsccModule;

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
        PhoneEventService.setMdn("");
        Context context = RuntimeEnvironment.getApplication();
        ICS.init(context);
        return context;
    }

    /**
     * The library keeps its state in static fields, which outlive each test's app: on fresh ones
     * (no Firebase apps of an earlier test), the carrier module's start of the library
     * (UsccModule.onAppCreate, run at the app's start) runs again.
     */
    static void restartLibraryAtAppStart(Application app) throws Exception {
        for (FirebaseApp firebaseApp : FirebaseApp.getApps(app)) {
            if (!firebaseApp.getName().equals("[DEFAULT]")) firebaseApp.delete();
        }
        ICS.firebaseApp = null;
        ICS.storedListFirebaseApp = null;
        ICS.signInRequested = false;
        ICS.storedListSignInRequested = false;
        ICS.updateRequired = false;
        ICS.authorizationRequired = false;
        Field config = IcsConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
        ICS.initialized = false;
        UsccModule.instance.onAppCreate();
    }
}
