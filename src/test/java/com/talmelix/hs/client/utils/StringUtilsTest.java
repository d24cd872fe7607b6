package com.talmelix.hs.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.talmelix.test.AppRunner;

@RunWith(AppRunner.class)
public class StringUtilsTest {
    @Test
    public void serverParametersAreReadAsNameValueLines() {
        final Map params = StringUtils.readNameValuePairs("# parameters\n"
                + "set.base-url=https://localhost:18443/ERAS/?a=b\n"
                + "\n"
                + "package.ui=vers=3,track=beta;pkg/ui.zip\r\n"
                + "not a pair\n", "test");
        assertEquals(2, params.size());
        assertEquals("https://localhost:18443/ERAS/?a=b", params.get("set.base-url"));
        assertEquals("vers=3,track=beta;pkg/ui.zip", params.get("package.ui"));
        assertNull(StringUtils.readNameValuePairs("# nothing\n", "test"));
    }

    @Test
    public void packageAttributesGiveValuesAndFlags() {
        final Map attrs = StringUtils.readAttributes("vers=3,track=beta,gunzip");
        assertEquals("3", attrs.get("vers"));
        assertEquals("beta", attrs.get("track"));
        assertEquals("true", attrs.get("gunzip"));
        assertNull(attrs.get("keep-packed"));
    }
}
