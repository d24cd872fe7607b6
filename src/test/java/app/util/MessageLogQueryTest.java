package app.util;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import com.talmelix.test.AppRunner;

@RunWith(AppRunner.class)
public class MessageLogQueryTest {
    /**
     * Robolectric has no telephony provider: this one keeps table sms and answers the
     * conversation list (mms-sms) from it, one thread a row, type 0 (SMS).
     */
    public static class SmsProvider extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if ("mms-sms".equals(uri.getAuthority())) {
                return db.rawQuery("SELECT max(date) AS date, thread_id AS _id, 0 AS type FROM sms"
                        + " GROUP BY thread_id ORDER BY date DESC", null);
            }
            return db.query("sms", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("sms", null, values));
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private void sms(int thread, String address, String body, long date) {
        final ContentValues v = new ContentValues();
        v.put(Telephony.Sms.THREAD_ID, thread);
        v.put(Telephony.Sms.ADDRESS, address);
        v.put(Telephony.Sms.BODY, body);
        v.put(Telephony.Sms.DATE, date);
        app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, v);
    }

    @Before
    public void putSms() {
        final SmsProvider provider = new SmsProvider();
        provider.onCreate();
        ShadowContentResolver.registerProviderInternal("sms", provider);
        ShadowContentResolver.registerProviderInternal("mms-sms", provider);
        sms(1, "+12125550123", "Hello", 1000L);
        sms(1, "2125550123", "Again", 2000L);
        sms(2, "3125550199", "Other", 3000L);
    }

    @Test
    public void newestConversationsComeFirstWithTheirNumbersAndText() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        final JSONObject log = new JSONObject(new MessageLogQuery().buildMessageLog("{\"max\":5}"));
        assertEquals(2, log.getInt("total"));
        assertEquals(2, log.getInt("actual"));
        final JSONArray messages = log.getJSONArray("messages");
        assertEquals("13125550199", messages.getJSONObject(0).getJSONArray("telnos").getString(0));
        final JSONObject first = messages.getJSONObject(1);
        assertEquals("sms", first.getString("type"));
        assertEquals(2000L, first.getLong("ms"));
        assertEquals("Hello", first.getString("text"));
        assertEquals("[\"12125550123\"]", first.getJSONArray("telnos").toString());
    }

    @Test
    public void filterMatchesANumberInAnySpelling() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        final JSONObject log = new JSONObject(new MessageLogQuery().buildMessageLog("{\"filter\":\"(212) 555-0123\"}"));
        assertEquals(1, log.getInt("actual"));
        assertEquals("Hello", log.getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    @Test
    public void nothingIsReadWithoutSmsPermission() throws Exception {
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        final JSONObject log = new JSONObject(new MessageLogQuery().buildMessageLog("{\"max\":5}"));
        assertEquals(0, log.getInt("total"));
        assertEquals(0, log.getInt("actual"));
    }
}
