package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import com.talmelix.test.AppRunner;

@RunWith(AppRunner.class)
public class PinStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void pinsLoadedFromXmlDecideEachKey() throws Exception {
        final XmlPullParser x = Xml.newPullParser();
        x.setInput(new StringReader("<certificates created=\"2024-01-01T00:00:00.000Z\">"
                + "<ca source=\"server\"><name>api.example</name><hash>AAA=</hash><hash>BBB=</hash></ca>"
                + "<ca source=\"cp\"><name>cdn.example</name><hash>*</hash></ca>"
                + "<ca><name>nohash.example</name></ca></certificates>"));
        final PinStore store = new PinStore(ctx);
        store.load(x);

        assertEquals(2, store.size());
        assertEquals(PinStore.HASPINNED_VALID, store.checkPin("api.example", "BBB="));
        assertEquals(PinStore.HASPINNED_BADKEY, store.checkPin("api.example", "CCC="));
        assertEquals(PinStore.HASPINNED_VALID, store.checkPin("cdn.example", "CCC="));
        assertEquals(PinStore.HASPINNED_NOTRECOG, store.checkPin("other.example", "AAA="));
    }

    @Test
    public void addAndRemoveAreKeptInLocalStorage() {
        final PinStore store = new PinStore(ctx);
        assertTrue(store.addOrUpdate(new PinnedCa("api.example", "AAA=", PinStore.SOURCE_SERVER)) > 0);
        assertEquals(-3, store.addOrUpdate(new PinnedCa("api.example", "AAA=", PinStore.SOURCE_SERVER)));
        assertEquals(PinStore.HASPINNED_VALID, new PinStore(ctx).checkPin("api.example", "AAA="));

        assertEquals(1, store.remove("api.example"));
        assertEquals(PinStore.HASPINNED_NOTRECOG, new PinStore(ctx).checkPin("api.example", "AAA="));
    }

    @Test
    public void firstKeySeenIsTrustedAndPinned() {
        final PinStore store = new PinStore(ctx);
        assertEquals(PinStore.HASPINNED_VALID, store.trustOnFirstUse("api.example", "AAA="));
        assertEquals(PinStore.HASPINNED_BADKEY, store.trustOnFirstUse("api.example", "BBB="));
        assertEquals(PinStore.HASPINNED_VALID, new PinStore(ctx).checkPin("api.example", "AAA="));
    }
}
