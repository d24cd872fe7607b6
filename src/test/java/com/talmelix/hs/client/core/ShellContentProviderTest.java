package com.talmelix.hs.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.test.AppRunner;

/** The provider the WebView loads the shell's pages from, reached through the app's ContentResolver. */
@RunWith(AppRunner.class)
public class ShellContentProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private static Uri uri(String path) {
        return Uri.parse(Constants.CONTENT_PROVIDER_URI + path);
    }

    private String read(String path) throws Exception {
        try (InputStream in = resolver.openInputStream(uri(path))) {
            return new String(new BufferedInputStream(in).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesAssetsEmptyFileAndInstalledPackages() throws Exception {
        assertTrue(read("a/src/elements/pages/loading.html").contains("<h1>Caller ID</h1>"));
        assertEquals("", read("null"));

        // An installed content package (as a download leaves it): $L picks the package's locale folder.
        final File pkg = new File(app.getFilesDir(), "content/demo");
        new File(pkg, "fr").mkdirs();
        Files.writeString(new File(pkg, ".metadata").toPath(), "version=3\ndefault-locale=fr\n");
        Files.writeString(new File(pkg, "fr/hello.html").toPath(), "<p>bonjour</p>");
        assertEquals("<p>bonjour</p>", read("p/demo/$L/hello.html"));
        assertEquals("<p>bonjour</p>", read("p/demo/fr/../fr/hello.html"));
    }

    @Test
    public void pathChecks() throws Exception {
        Files.writeString(new File(app.getFilesDir(), "secret.txt").toPath(), "secret");
        for (String escape : new String[] {"a/../../secret.txt", "p/../../../shared_prefs/pp.prefs.xml"}) {
            try {
                read(escape);
                fail("served " + escape);
            } catch (SecurityException expected) {
            }
        }
        try {
            resolver.openFileDescriptor(uri("null"), "w");
            fail("opened for writing");
        } catch (SecurityException expected) {
        }
        for (String missing : new String[] {"unknown/x.html", "a/src/elements/pages/missing.html"}) {
            try {
                read(missing);
                fail("served " + missing);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void mimeTypesByExtension() {
        assertEquals("text/html", resolver.getType(uri("a/src/elements/pages/loading.HTML#top")));
        assertEquals("text/css", resolver.getType(uri("p/demo/style.css")));
        assertEquals("application/javascript", resolver.getType(uri("scrapbook/app.js")));
        assertEquals("image/svg+xml", resolver.getType(uri("p/demo/logo.svg")));
        assertNull(resolver.getType(uri("p/demo/app.js?v=2")));
    }
}
