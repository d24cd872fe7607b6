package com.talmelix.hs.client.modules.uscc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.talmelix.ecid.R;
import com.talmelix.hs.client.core.PhoneApi;
import com.talmelix.hs.client.frontend.WebShell;
import com.talmelix.icslib.ICSActivity;
import com.talmelix.icslib.IcsScreens;
import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.Servers;

import java.io.File;

/** The carrier module's page API, m("uscc"), called by a page of the running shell. */
@RunWith(AppRunner.class)
public class UsccPageApiTest {
    private Application app;
    private StandInServer server;
    private SharedPreferences prefs;
    private ActivityController<WebShell> shell;
    private UsccModule.Api page;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        prefs = app.getSharedPreferences("pp.prefs", 0);
        prefs.edit().putString("accountId", "acct1")
                .putString("uscc-failure-script", "scripts/failure.js").commit();
        server.put("ERAS/scripts/failure.js",
                "ceq.setProperty('failed', ceq.getArg(0) + ' ' + ceq.getArg(1) + ' ' + ceq.getArg(2));");
        server.put("ERAS/accounts/acct1.json", "{\"name\":\"Ann\"}");
        server.put("ERAS/verification/5557654321", "4711");
        // A handset the server has confirmed no number of.
        new File(server.dataDir(), "ERAS/handsets/" + Servers.HANDSET).delete();
        shell = Robolectric.buildActivity(WebShell.class).setup();
        page = IcsScreens.module((PhoneApi) Shadows.shadowOf(browser()).getJavascriptInterface("ceq"));
    }

    @After
    public void close() {
        shell.pause().stop().destroy();
    }

    private WebView browser() {
        return (WebView) shell.get().findViewById(R.id.browser);
    }

    /** The account fetch of the module's start. */
    private void fetchAccount() throws Exception {
        ErasSyncIntentService.startActionSyncServerResource2(app, ErasSyncIntentService.ResourceType.ACCOUNT,
                "acct1", null, null);
        ErasJobsTest.runAll();
    }

    @Test
    public void numberVerifiedWithItsCodeBecomesTheSignedInUser() throws Exception {
        final String api = "api/" + UsccModule.getItemId();
        page.startActionAuthentication("5557654321", null);
        ErasJobsTest.runAll();
        page.startActionVerifyAuthentication("5557654321", "4711", null);
        ErasJobsTest.runAll();
        ShadowLooper.idleMainLooper();
        // The page hears of the confirmation.
        assertEquals("javascript:notifyUiOfResource(" + JSONObject.quote(api) + ")", Shadows.shadowOf(browser()).getLastLoadedUrl());
        assertNull(prefs.getString("failed", null));

        fetchAccount();
        assertEquals("5557654321", prefs.getString("verified-mdn", null));
        page.startCallerId("recents");
        final Intent screens = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(ICSActivity.class.getName(), screens.getComponent().getClassName());
    }

    @Test
    public void wrongCodeLeavesTheNumberUnverified() throws Exception {
        final String api = "api/" + UsccModule.getItemId();
        // A number the server sent no code to is refused at once.
        page.startActionAuthentication("5559990000", null);
        ErasJobsTest.runAll();
        assertEquals(api + " GET 403", prefs.getString("failed", null));

        prefs.edit().remove("failed").commit();
        page.startActionAuthentication("5557654321", null);
        ErasJobsTest.runAll();
        assertNull(prefs.getString("failed", null));
        page.startActionVerifyAuthentication("5557654321", "1234", null);
        ErasJobsTest.runAll();
        assertEquals(api + " GET 403", prefs.getString("failed", null));

        fetchAccount();
        assertEquals("accounts/acct1 GET 403", prefs.getString("failed", null));
        assertFalse(prefs.contains("verified-mdn"));
        page.startCallerId("recents");
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void licenceGrantIsRefusedAndTheModeStaysUnlicensed() throws Exception {
        page.startActionRequestGrantLicense("premium", "acct1", "upsell");
        ErasJobsTest.runAll();
        assertEquals("accounts/acct1/grantedlicenses/premium PUT 403", prefs.getString("failed", null));
        assertEquals("DISABLED", app.getSharedPreferences("ics_prefs", 0).getString("current_mode", "DISABLED"));
        assertTrue(ErasResourceManager.licensedFeatures.isEmpty());
    }

    @Test
    public void licenceRemovalWithFeedbackReachesTheServer() throws Exception {
        server.put("ERAS/accounts/acct1/grantedlicenses/freemium.json", "{\"id\":\"freemium\"}");
        page.startActionRequestRemoveLicenseWithFeedback("freemium", "acct1", "settings", "too dear");
        ErasJobsTest.runAll();
        assertFalse(new File(server.dataDir(), "ERAS/accounts/acct1/grantedlicenses/freemium.json").exists());
        StandInServer.Request removal = null;
        for (StandInServer.Request r : server.requests()) {
            if (r.method.equals("DELETE")) removal = r;
        }
        assertEquals("/ERAS/accounts/acct1/grantedlicenses/freemium", removal.path);
        assertTrue(removal.query, removal.query.contains("feedback=too+dear"));
        assertEquals("{\"href\":\"accounts/acct1/grantedlicenses\",\"grantedLicenses\":[]}",
                UsccCache.getCacheItem("accounts/acct1/grantedlicenses"));
    }
}
