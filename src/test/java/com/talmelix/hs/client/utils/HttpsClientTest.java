package com.talmelix.hs.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.Servers;

import java.util.List;

@RunWith(AppRunner.class)
public class HttpsClientTest {
    @Test
    public void fetchesOverPinnedHttpsWithCredentialsAndHandsetHeaders() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        final StandInServer server = Servers.pointAppAtServer(ctx);
        server.put("ERAS/hello.txt", "hello");
        final String url = FetchUtils.combineTrustedUrl(ctx, "hello.txt");
        final FetchUtils.Results r = FetchUtils.downloadToString(url, "5551234567", "token", false,
                FetchUtils.addHandsetHeaders(ctx, null), null);
        assertEquals("hello", r.mContent);
        final List<StandInServer.Request> seen = server.requests();
        final StandInServer.Request last = seen.get(seen.size() - 1);
        assertEquals("Basic " + Base64.encodeToString("5551234567:token".getBytes(), Base64.NO_WRAP),
                last.header("Authorization"));
        assertNotNull(last.header("X-Ceq-ItemId"));
    }

    @Test
    public void refusesPlainHttpAndUntrustedHostsAndReportsMissingContent() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        Servers.pointAppAtServer(ctx);
        assertNull(FetchUtils.combineExternalUrl(ctx, "http://localhost:18443/ERAS/x"));
        assertNull(FetchUtils.combineExternalUrl(ctx, "https://elsewhere.example/x"));
        assertNull(FetchUtils.downloadToString(FetchUtils.combineTrustedUrl(ctx, "missing"), "u", "p", false, null, null));
    }
}
