package com.talmelix.hs.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import com.talmelix.ecid.R;
import com.talmelix.hs.client.frontend.WebShell;
import com.talmelix.test.AppRunner;

/** The page's key pin calls on the shell's JS bridge "ceq". */
@RunWith(AppRunner.class)
public class PhoneApiKeyPinTest {
    @Test
    public void pageAddsListsAndRemovesServerPins() {
        final WebShell shell = Robolectric.buildActivity(WebShell.class).setup().get();
        final PhoneApi ceq = (PhoneApi) Shadows.shadowOf((WebView) shell.findViewById(R.id.browser))
                .getJavascriptInterface("ceq");

        assertTrue(ceq.addKeyPin("{\"name\":\"api.example\",\"source\":\"server\",\"hash\":[\"AAA=\"]}") > 0);
        assertEquals(-2, ceq.addKeyPin("{\"name\":\"tofu.example\",\"source\":\"tofu\",\"hash\":[\"AAA=\"]}"));
        assertEquals(-4, ceq.addKeyPin("{\"name\":\"any.example\",\"source\":\"cp\",\"hash\":[\"*\"]}"));
        assertTrue(ceq.getKeyPins().contains("\"api.example\""));

        assertEquals(1, ceq.removeKeyPin("api.example"));
        assertFalse(ceq.getKeyPins().contains("\"api.example\""));
    }
}
