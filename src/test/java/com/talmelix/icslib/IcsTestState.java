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

    /**
     * The library started as the app's start starts it: until the carrier module starts the
     * library at the app's start (issue 9), the tests start it here, with the app's own service
     * settings and channels. No host callback is set yet.
     */
    static Context startLibrary() throws Exception {
        Context c = freshLibrary();
        ICS.setNameServiceAccess(c, c.getString(R.string.ics_name_service_url), c.getString(R.string.ics_name_service_headers),
                c.getString(R.string.ics_name_service_combined_api), c.getString(R.string.ics_name_service_batch_api),
                c.getString(R.string.ics_name_service_combined_batch_api));
        ICS.setIdentifyServiceAccess(c, c.getString(R.string.ics_identify_service_url), c.getString(R.string.ics_identify_service_headers),
                c.getString(R.string.ics_identify_service_api), c.getString(R.string.ics_identify_service_batch_api),
                c.getString(R.string.ics_identify_service_rep_only_api));
        ICS.setNotificationChannels(c, c.getString(R.string.ics_system_channel_id), c.getString(R.string.ics_system_channel_name),
                c.getString(R.string.ics_system_channel_description), c.getString(R.string.ics_product_channel_id),
                c.getString(R.string.ics_product_channel_name), c.getString(R.string.ics_product_channel_description));
        return c;
    }
}
