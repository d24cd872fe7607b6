package com.talmelix.test;

import android.content.Context;

import com.talmelix.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;

/**
 * The stand-in server of stubs/ for the tests of this JVM, and the settings that point the app at
 * it.
 */
public final class Servers {
    private static StandInServer server;

    public static synchronized StandInServer start() throws Exception {
        if (server == null) {
            final File data = Files.createTempDirectory("stand-in-data").toFile();
            server = new StandInServer(data, StandInServer.PORT).start();
        }
        return server;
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
