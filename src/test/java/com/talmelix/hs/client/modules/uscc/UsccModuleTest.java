package com.talmelix.hs.client.modules.uscc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.Servers;

/** The carrier module against the account and licence server's stand-in. */
@RunWith(AppRunner.class)
public class UsccModuleTest {
    private Application app;
    private StandInServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        prefs = app.getSharedPreferences("pp.prefs", 0);
        prefs.edit().putString("accountId", "acct1").commit();
    }

    @Test
    public void accountSyncLandsInTheCache() throws Exception {
        server.put("ERAS/handsets/" + Servers.HANDSET, "5551234567"); // the number the server confirmed
        server.put("ERAS/accounts/acct1.json", "{\"name\":\"Ann\"}");
        ErasSyncIntentService.startActionSyncServerResource2(app, ErasSyncIntentService.ResourceType.ACCOUNT,
                "acct1", null, null);
        ErasJobsTest.runAll();
        assertEquals("{\"href\":\"accounts/acct1\",\"name\":\"Ann\"}", UsccCache.getCacheItem("accounts/acct1"));
    }

    @Test
    public void ingestScriptSetsTheModeOfTheGrantedFreeLicence() throws Exception {
        server.put("ERAS/accounts/acct1/grantedlicenses/freemium.json", "{\"id\":\"freemium\"}");
        // The server's ingest script decides the mode from the licences it is handed.
        server.put("ERAS/scripts/ingest.js", "if (ceq.getArg(0) == 'accounts/acct1/grantedlicenses'"
                + " && String(ceq.getArg(1)).indexOf('freemium') >= 0)"
                + " ceq.getBackgroundModule('uscc').setLicense('PARTIAL_FEATURE', '286720');");
        prefs.edit().putString("uscc-ingest-script", "scripts/ingest.js").commit();
        ErasSyncIntentService.startActionSyncServerAccountResource2(app,
                ErasSyncIntentService.ResourceType.GRANTED_LICENSES, "all", "acct1", null, null);
        ErasJobsTest.runAll();
        assertEquals("PARTIAL_FEATURE", app.getSharedPreferences("ics_prefs", 0).getString("current_mode", null));
        assertEquals(UsccConstants.LicenseFeature.enumSetFromValue(286720L), ErasResourceManager.licensedFeatures);
    }

    @Test
    public void onlyTheAccountServerIsGivenTheHandsetsCredentials() throws Exception {
        // What the module's start installs once the build carries its token key.
        ErasResourceManager.installAuthenticator("00112233445566778899aabbccddeeff", "salt");
        try {
            final URL other = new URL("https://other.example/");
            assertNull(Authenticator.requestPasswordAuthentication("other.example", null, 443, "https", "realm",
                    "basic", other, Authenticator.RequestorType.SERVER));
            assertNull(Authenticator.requestPasswordAuthentication("localhost", null, 8080, "http", "realm",
                    "basic", other, Authenticator.RequestorType.PROXY));
            final PasswordAuthentication own = Authenticator.requestPasswordAuthentication("localhost", null,
                    18443, "https", "realm", "basic", new URL(UsccModule.getErasUrl()), Authenticator.RequestorType.SERVER);
            assertEquals(AuthUtils.getVerifiedMdn(app), own.getUserName());
        } finally {
            Authenticator.setDefault(null);
        }
    }
}
