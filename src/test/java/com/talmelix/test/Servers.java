package com.talmelix.test;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.SubscriptionManager;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager;

import com.talmelix.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;

/**
 * The stand-in server of stubs/ for the tests of this JVM, and the settings that point the app at
 * it.
 */
public final class Servers {
    /** The handset's Android id, which its requests carry (x-ceq-uhid). */
    public static final String HANDSET = "5a1e0c0ffee0d00d";

    private static StandInServer server;

    public static synchronized StandInServer start() throws Exception {
        if (server == null) {
            final File data = Files.createTempDirectory("stand-in-data").toFile();
            server = new StandInServer(data, StandInServer.PORT).start();
        }
        return server;
    }

    /** A handset with a phone number the app may read, as the user account of the server. */
    public static void phone(Application app, String number) {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS);
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(1);
        Shadows.shadowOf(app.getSystemService(SubscriptionManager.class)).setPhoneNumber(1, number);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, HANDSET);
    }

    /** The host's networks reach the internet, and the app hears of it as Android tells it. */
    public static void online(Application app) {
        final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (Network network : cm.getAllNetworks()) {
            final NetworkInfo info = cm.getNetworkInfo(network);
            final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            Shadows.shadowOf(caps).addTransportType(info.getType() == ConnectivityManager.TYPE_WIFI
                    ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
            Shadows.shadowOf(cm).setNetworkCapabilities(network, caps);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    /** The server started, the app pointed at it, on a handset with a number that is online. */
    public static StandInServer connectedPhone(Application app) throws Exception {
        final StandInServer s = pointAppAtServer(app);
        phone(app, "5551234567");
        online(app);
        return s;
    }

    /** Starts the server and points the shell's settings at it. */
    public static StandInServer pointAppAtServer(Context context) throws Exception {
        final StandInServer s = start();
        context.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE).edit()
                .putString("base-url", StandInServer.baseUrl() + "ERAS/")
                .putString("boot-contact-url", StandInServer.baseUrl() + "ERAS/bootup")
                .putString("host-pattern", "localhost")
                .commit();
        return s;
    }
}
