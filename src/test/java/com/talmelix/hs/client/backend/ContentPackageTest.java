package com.talmelix.hs.client.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Content packages: downloaded by BackgroundService, installed, served by the provider, deleted. */
@RunWith(AppRunner.class)
public class ContentPackageTest {
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
    }

    private static byte[] zip(String metadata, String page) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(".metadata"));
            zip.write(metadata.getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(page.getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    private static byte[] pack(byte[] data, OutputStream out, ByteArrayOutputStream bytes) throws Exception {
        out.write(data);
        out.close();
        return bytes.toByteArray();
    }

    private String served(String pkg) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(
                Uri.parse("content://com.avng.ecid.provider/p/" + pkg + "/index.html"))) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void packageFromParametersIsInstalledServedAndDeleted() throws Exception {
        server.put("ERAS/pkgs/web.zip", zip("version=3", "<p>web v3</p>"));
        server.put("ERAS/params/pkg", "package.web=vers=3;pkgs/web.zip\n");
        ScriptRunner.runScript(app, "ceq.schedulePropertyDownload('params/pkg', 0)", null, null);
        JobQueue.runJobs();
        assertEquals("<p>web v3</p>", served("web"));
        assertEquals("3", ContentPackager.getPackager(app).getPackageMetadata("web").get("version"));

        server.put("ERAS/params/pkg", "delete-package.web=true\n");
        ScriptRunner.runScript(app, "ceq.schedulePropertyDownload('params/pkg', 0)", null, null);
        JobQueue.runJobs();
        assertFalse(new File(app.getFilesDir(), "content/web").exists());
    }

    @Test
    public void gzippedAndBzip2PackagesAreUnpacked() throws Exception {
        // The HTTPS client itself inflates a gzip body; bzip2 is inflated as the package asks.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        server.put("ERAS/pkgs/gz.zip.gz", pack(zip("version=1", "gz"), new GZIPOutputStream(bytes), bytes));
        bytes = new ByteArrayOutputStream();
        server.put("ERAS/pkgs/bz.zip.bz2", pack(zip("version=1", "bz"), new BZip2CompressorOutputStream(bytes), bytes));
        ScriptRunner.runScript(app, "ceq.schedulePackageDownload('vers=1;pkgs/gz.zip.gz', 'gz');"
                + "ceq.schedulePackageDownload('vers=1,bzip2;pkgs/bz.zip.bz2', 'bz')", null, null);
        JobQueue.runJobs();
        assertEquals("gz", served("gz"));
        assertEquals("bz", served("bz"));
    }

    @Test
    public void gunzipPackagesInstallFromHttpsAndContentSources() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] gz = pack(zip("version=1", "gunzipped"), new GZIPOutputStream(bytes), bytes);
        server.put("ERAS/pkgs/web.zip.gz", gz);
        ModuleManager.serializeBlob(gz, "local.zip.gz", ".provided-content");
        ScriptRunner.runScript(app, "ceq.schedulePackageDownload('vers=1,gunzip;pkgs/web.zip.gz', 'web');"
                + "ceq.schedulePackageDownload('vers=1,gunzip;content://com.avng.ecid.provider/provided/local.zip.gz', 'local')", null, null);
        JobQueue.runJobs();
        assertEquals("gunzipped", served("web"));
        assertEquals("gunzipped", served("local"));
    }

    @Test
    public void packageNamingAModuleGoesToTheModuleLoader() throws Exception {
        server.put("ERAS/pkgs/mod.zip", zip("version=2\nload-module-file=module.dex\n"
                + "load-module-class=com.example.Module\n", "module"));
        ScriptRunner.runScript(app, "ceq.schedulePackageDownload('vers=2;pkgs/mod.zip', 'mod')", null, null);
        JobQueue.runJobs();
        assertEquals("module", served("mod"));
        // The loader prepared the package for dex loading, which this JVM can't do; no module came of it.
        assertTrue(new File(app.getFilesDir(), "content/mod/.optimized-dex").isDirectory());
        assertFalse(com.talmelix.hs.client.core.ModuleManager.getInstance().mModules.containsKey("mod"));
    }
}
