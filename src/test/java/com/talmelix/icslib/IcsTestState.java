package com.talmelix.icslib;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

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

    /**
     * Until the carrier module starts the library at the app's start (issue 9), the started app's
     * library is started here, as the module will: init, its callback (here one that answers the
     * account id and JSON and the neighbour-spoof GUID, and false/empty to all else) and the
     * name-service access whose headers carry the item id. The Firebase apps of an earlier test go.
     */
    static Context startLibraryAtAppStart(Application app, String itemId, final String accountId,
            final String accountJson, final String neighborSpoofGuid) throws Exception {
        for (FirebaseApp firebaseApp : FirebaseApp.getApps(app)) {
            if (!firebaseApp.getName().equals("[DEFAULT]")) firebaseApp.delete();
        }
        ICS.firebaseApp = null;
        ICS.storedListFirebaseApp = null;
        ICS.signInRequested = false;
        ICS.storedListSignInRequested = false;
        Field config = IcsConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
        ICS.initialized = false;
        ICS.init(app);
        ICS.setICSCallback((ICSCallback) Proxy.newProxyInstance(ICSCallback.class.getClassLoader(),
                new Class<?>[] {ICSCallback.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAccountId": return accountId;
                        case "getAccountJson": return accountJson;
                        case "getNeighborSpoofGuid": return neighborSpoofGuid;
                        default: return method.getReturnType() == boolean.class ? Boolean.FALSE
                                : method.getReturnType() == String.class ? "" : null;
                    }
                }));
        ICS.setNameServiceAccess(app, "https://localhost:18443/name", "{\"x-ceq-itemid\":\"" + itemId + "\"}", "", "", "");
        return app;
    }
}
