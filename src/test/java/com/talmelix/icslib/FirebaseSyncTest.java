package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.firebase.auth.FirebaseAuth;
import com.talmelix.hs.client.modules.uscc.UsccModule;
import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** FirebaseService's sync from the app's start, against the token stand-in and the Firebase stand-ins. */
@RunWith(AppRunner.class)
public class FirebaseSyncTest {
    private static final String ITEM = UsccModule.getItemId();
    private static final long SPAM = 8192L, CITY = 1L, SPOOF = 1L << 22, BACKUP = 1L << 21;
    private Application app;
    private StandInServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        prefs = app.getSharedPreferences("ics_prefs", 0);
    }

    /** The handset's Google sign-in outlives the test's app: signed out for the next test. */
    @After
    public void tearDown() {
        zbn.zbc(app).zbd();
    }

    /** Where the database stand-in keeps the tree of the database at url (or of a project id). */
    private File treeFile(String url) {
        return new File(app.getFilesDir(), "firebase/database/" + url.replaceAll("[^A-Za-z0-9]+", "_") + ".json");
    }

    /** The tree of the database at url, as its operator left it. */
    private void putTree(String url, String json) throws Exception {
        treeFile(url).getParentFile().mkdirs();
        Files.write(treeFile(url).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject tree(String url) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(treeFile(url).toPath()), StandardCharsets.UTF_8));
    }

    private static void runSync() throws Exception {
        do {
            JobQueue.runJobs();
            ShadowLooper.idleMainLooper();
        } while (!JobQueue.pending(FirebaseService.class).isEmpty());
    }

    private void startLicensed(long features) throws Exception {
        IcsTestState.restartLibraryAtAppStart(app);
        ICS.setMode(app, ICS.OperatingMode.FULL_FEATURE, features, "5551234567");
        runSync();
    }

    @Test
    public void signsInWithTheTokenOfItsItemId() throws Exception {
        server.put("token/prod/" + ITEM, "account-7");
        startLicensed(0L);
        assertEquals("account-7", FirebaseAuth.getInstance(ICS.firebaseApp).getCurrentUser().getUid());
        assertEquals("account-7", prefs.getString("firebase_user_key", ""));
        assertTrue(prefs.contains("firebase_signed_in"));
        assertFalse(ICS.signInRequested);
    }

    @Test
    public void signOutDropsTheUserAndTheNextLicenceSignsInAgain() throws Exception {
        server.put("token/prod/" + ITEM, "account-7");
        startLicensed(0L);
        FirebaseAuth auth = FirebaseAuth.getInstance(ICS.firebaseApp);
        ICS.setMode(app, ICS.OperatingMode.DISABLED, 0L, "");
        runSync();
        assertNull(ICS.firebaseApp);
        assertNull(auth.getCurrentUser());

        ICS.setMode(app, ICS.OperatingMode.FULL_FEATURE, 0L, "");
        runSync();
        assertEquals("account-7", FirebaseAuth.getInstance(ICS.firebaseApp).getCurrentUser().getUid());
    }

    @Test
    public void settingsComeFromTheSettingsNodeUnlessSetByDebug() throws Exception {
        server.put("token/prod/" + ITEM, "account-7");
        putTree("https://localhost:18443/db/prod", "{\"settings\":{\"sync_interval\":\"120\",\"max_call_log_lookup\":20,"
                + "\"max_thread_wait\":\"7\",\"show_history_count\":30,\"show_recents_count\":31,"
                + "\"show_freemium_identified_count\":2,\"show_freemium_block_count\":3,\"show_freemium_spam_count\":4,"
                + "\"spam_list_sync_interval\":60,\"cityid_update_check_interval\":\"7d\",\"init_freemium_identified_count\":5,"
                + "\"init_freemium_spam_count\":6,\"init_premium_identified_count\":7,\"init_premium_spam_count\":8,"
                + "\"max_app_rating_prompt\":9,\"max_upgrade_notifications\":10,\"frequency_app_rating_prompt\":11,\"unknown\":1}}");
        prefs.edit().putBoolean("debug_show_history_count_set", true).commit();
        startLicensed(0L);

        IcsConfig config = IcsConfig.getInstance(app);
        String[] keys = {"ics_firebase_settings_sync_interval", "ics_max_call_log_lookup", "ics_max_thread_wait_seconds",
                "ics_show_history_count", "ics_show_recents_count", "ics_show_freemium_identified_count",
                "ics_show_freemium_block_count", "ics_show_freemium_spam_count", "ics_firebase_spam_list_sync_interval",
                "ics_init_freemium_identified_count", "ics_init_freemium_spam_count", "ics_init_premium_identified_count",
                "ics_init_premium_spam_count", "ics_max_app_rating_prompt", "ics_max_upgrade_notifications",
                "ics_frequency_app_rating_prompt"};
        StringBuilder values = new StringBuilder();
        for (String key : keys) values.append(config.getInt(key)).append(' ');
        assertEquals("120 20 7 50 31 2 3 4 60 5 6 7 8 9 10 11 ", values.toString());
        assertEquals(7L * 24 * 3600 * 1000, config.getLong("ics_city_id_update_check_interval"));
        assertTrue(prefs.getBoolean("firebase_settings_retrieved", false));
    }

    @Test
    public void spamListOfTheModeFillsTheCache() throws Exception {
        server.put("token/prod/" + ITEM, "account-7");
        putTree("https://localhost:18443/db/prod", "{"
                + "\"full_spam_list\":{\"12025550143\":{\"r\":\"-3\",\"c\":\"robocall\",\"l\":\"mobile\",\"cr\":\"Acme\"}},"
                + "\"spam_list\":{\"12025550199\":{\"r\":\"-1\",\"c\":\"spam\",\"l\":\"landline\",\"cr\":\"Bell\"}}}");
        startLicensed(SPAM);
        assertEquals("-3", new JSONObject(ICS.spamDatabase.cacheCheck2(app, "2025550143")).getString("r"));
        assertEquals("", ICS.spamDatabase.cacheCheck2(app, "2025550199"));

        ICS.setMode(app, ICS.OperatingMode.PARTIAL_FEATURE, SPAM, "");
        runSync();
        assertEquals("", ICS.spamDatabase.cacheCheck2(app, "2025550143"));
        assertEquals("Bell", new JSONObject(ICS.spamDatabase.cacheCheck2(app, "2025550199")).getString("cr"));
    }

    /** The node's value: 16 Base64 characters of three big-endian ints, then the Base64 bit set. */
    private static String spoofBitSet(int a, int b, int c, int... bits) {
        java.util.BitSet set = new java.util.BitSet();
        for (int bit : bits) set.set(bit);
        return java.util.Base64.getEncoder().encodeToString(java.nio.ByteBuffer.allocate(12).putInt(a).putInt(b).putInt(c).array())
                + java.util.Base64.getEncoder().encodeToString(set.toByteArray());
    }

    private String waitForSpoofEntry(String number) throws Exception {
        String found = "";
        for (int i = 0; i < 250 && found.isEmpty(); i++) {
            Thread.sleep(20);
            found = ICS.storedListCache.cacheCheckNs(app, number);
        }
        return found;
    }

    @Test
    public void neighbourSpoofBitSetFillsTheSpoofCache() throws Exception {
        server.put("token/prod/" + ITEM, "account-7");
        putTree("https://localhost:18443/db/prod", "{\"neighborhood\":{\"guid-5\":{\"bitSet\":\""
                + spoofBitSet(0x20, 0x25, 0x55, 143, 9999) + "\"}}}");
        app.getSharedPreferences("pp.prefs", 0).edit().putString("neighborhoodGuid", "guid-5").commit();
        IcsTestState.restartLibraryAtAppStart(app);
        ICS.setMode(app, ICS.OperatingMode.FULL_FEATURE, SPOOF, "5551234567");
        runSync();
        assertEquals("0143", waitForSpoofEntry("2025550143"));
        assertEquals("9999", ICS.storedListCache.cacheCheckNs(app, "2025559999"));
        assertEquals("", ICS.storedListCache.cacheCheckNs(app, "2025550144"));
    }

    @Test
    public void newerCityFileIsDownloadedAndLoaded() throws Exception {
        server.put("token/prod/" + ITEM, "account-7");
        File city = new File(app.getFilesDir(), "firebase/storage/https_localhost_18443_storage_prod/cityid.csv");
        city.getParentFile().mkdirs();
        Files.write(city.toPath(), "202555,Washington,DC\n212,New York,NY\n".getBytes(StandardCharsets.UTF_8));
        startLicensed(CITY);
        PhoneNumberKey location = CityIdCache.getInstance().getLocation("2025550143", -1);
        assertEquals("Washington DC", location.getNormalizedNumber() + " " + location.getCountryCode());
        assertEquals("NY", CityIdCache.getInstance().getLocation("12125550100", -1).getCountryCode());
        assertEquals(city.lastModified(), prefs.getLong("current_city_id_version", 0));
    }

    @Test
    public void ratingIsWrittenUnderTheUser() throws Exception {
        server.put("token/prod/" + ITEM, "account-7");
        startLicensed(0L);
        RatingsManager.recordRatingPrompt(app, "recents");
        runSync();
        JSONObject rating = tree("https://localhost:18443/db/prod").getJSONObject("users").getJSONObject("account-7")
                .getJSONObject("ratings").getJSONObject("rate_app_prompt_count_1");
        assertEquals("subscription", rating.getString("mode"));
        assertEquals("recents", rating.getString("reaction"));
        assertEquals(ITEM, rating.getString("item_id"));
        assertTrue(rating.getLong("date") > 0);
    }

    @Test
    public void resetSignsInAgainWithTheFirebaseSettingsGiven() throws Exception {
        server.put("token/prod/" + ITEM, "account-7");
        server.put("token/qa/" + ITEM, "account-9");
        startLicensed(0L);
        DebugService.enqueueDebugRequest(app, new android.content.Intent().putExtra("debugaction", "set")
                .putExtra("name", "firebaseinfo").putExtra("firebaseapikey", "qa-key")
                .putExtra("firebaseapplicationid", "1:0:android:qa").putExtra("firebasedatabaseurl", "https://localhost:18443/db/qa")
                .putExtra("firebasegcmsenderid", "0").putExtra("firebasetokenurl", "https://localhost:18443/token/qa/")
                .putExtra("firebasestorageurl", "https://localhost:18443/storage/qa"));
        runSync();
        assertEquals("https://localhost:18443/db/qa", ICS.firebaseApp.getOptions().getDatabaseUrl());
        assertEquals("account-9", FirebaseAuth.getInstance(ICS.firebaseApp).getCurrentUser().getUid());
    }

    private static final String CLOUD = "prod-storedlist";

    /** A handset with a Google account signed in, a call from number in recents, and the cloud-backup token. */
    private void startCloudBackup(String... recentNumbers) throws Exception {
        server.put("token/prod/" + ITEM, "account-7");
        server.put("token/prod-storedlist/5551234567", "user-42");
        // the Google sign-in of play-services-auth keeps its account in zbn (what GoogleSignIn.getLastSignedInAccount reads)
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.fromAccount(new Account("user@example.com", "com.google")));
        for (String number : recentNumbers) {
            app.getSharedPreferences("ics_recents_prefs", 0).edit().putString(number, new JSONObject()
                    .put("phone_number", number).put("formatted_phone_number", number).put("time_received", 1700000000000L).toString()).commit();
        }
        app.getSharedPreferences("pp.prefs", 0).edit().putString("accountId", "5551234567").commit();
        IcsTestState.restartLibraryAtAppStart(app);
    }

    private static String cloudEntry(String number, String flags, long updated) {
        return "\"" + number + "\":{\"number\":\"" + number + "\",\"callCategory\":2,\"reputation\":0,\"hasBeenReported\":false,"
                + "\"isFilterBlocked\":false,\"isUserMarkedAsNotSpam\":false," + flags + ",\"updated\":\"" + updated + "\"}";
    }

    private JSONObject cloudList() throws Exception {
        return tree(CLOUD).getJSONObject("private_lists").getJSONObject("user-42").getJSONObject("spam_list");
    }

    @Test
    public void cloudBackupSignInSyncsBothWays() throws Exception {
        putTree(CLOUD, "{\"private_lists\":{\"user-42\":{\"spam_list\":{" + cloudEntry("2025550143",
                "\"isUserBlocked\":true,\"isUserMarkedSpam\":false,\"dateBlocked\":\"1700000000000\"", 1700000000000L) + "}}}}");
        startCloudBackup("2025550199", "2025550188");
        BlockManager.addBlock2(app, "2025550199", "", "", "recents", "");
        BlockedNumberCache.markNotSpam(app, "2025550188", "recents");
        ICS.setMode(app, ICS.OperatingMode.FULL_FEATURE, BACKUP, "5551234567");
        runSync();

        assertTrue(prefs.contains("firebase_storedlist_signed_in"));
        assertTrue(BlockManager.hasBlock(app, "2025550143"));
        assertEquals("Spammer", new JSONObject(app.getSharedPreferences("ics_blocked_prefs", 0).getString("2025550143", "")).getString("label"));
        assertTrue(cloudList().getJSONObject("2025550199").getBoolean("isUserBlocked"));
        assertTrue(cloudList().getJSONObject("2025550188").getBoolean("isUserMarkedAsNotSpam"));
    }

    @Test
    public void newestSideWinsAndTiesStay() throws Exception {
        SharedPreferences recents = app.getSharedPreferences("ics_recents_prefs", 0);
        putTree(CLOUD, "{\"private_lists\":{\"user-42\":{\"spam_list\":{"
                + cloudEntry("2025550101", "\"isUserBlocked\":false,\"isUserMarkedSpam\":true,\"dateAddedToUserSpamList\":\"3000\"", 3000L) + ","
                + cloudEntry("2025550102", "\"isUserBlocked\":false,\"isUserMarkedSpam\":true,\"dateAddedToUserSpamList\":\"1000\"", 1000L) + ","
                + cloudEntry("2025550103", "\"isUserBlocked\":false,\"isUserMarkedSpam\":true,\"dateAddedToUserSpamList\":\"2000\"", 2000L) + "}}}}");
        startCloudBackup("2025550101", "2025550102", "2025550103");
        for (String number : new String[] {"2025550101", "2025550102", "2025550103"}) {
            BlockManager.addBlock2(app, number, "", "", "recents", "");
            recents.edit().putString(number, new JSONObject(recents.getString(number, "")).put("time_updated", 2000L).toString()).commit();
        }
        ICS.setMode(app, ICS.OperatingMode.FULL_FEATURE, BACKUP, "5551234567");
        runSync();

        // newer in the cloud: its spam mark replaces the local block
        assertTrue(BlockedNumberCache.contains(app, "2025550101"));
        assertFalse(BlockManager.hasBlock(app, "2025550101"));
        // newer here: the block goes up
        assertTrue(cloudList().getJSONObject("2025550102").getBoolean("isUserBlocked"));
        // the same time: each side keeps its own
        assertTrue(BlockManager.hasBlock(app, "2025550103"));
        assertFalse(cloudList().getJSONObject("2025550103").getBoolean("isUserBlocked"));
    }

    @Test
    public void blockFromThePageIsAddedToTheCloudList() throws Exception {
        startCloudBackup("2025550177");
        ICS.setMode(app, ICS.OperatingMode.FULL_FEATURE, BACKUP, "5551234567");
        runSync();
        // what the page's ics.addBlock does
        BlockManager.addBlock2(app, "2025550177", "", "", "recents", "");
        ICS.sendListItem(app, "2025550177");
        runSync();
        assertTrue(cloudList().getJSONObject("2025550177").getBoolean("isUserBlocked"));
    }

    @Test
    public void cloudBackupGoesOnAfterARestart() throws Exception {
        startCloudBackup("2025550166", "2025550177");
        ICS.setMode(app, ICS.OperatingMode.FULL_FEATURE, BACKUP, "5551234567");
        runSync();
        // blocked here, not sent; a day on, the app starts again on the same files
        BlockManager.addBlock2(app, "2025550166", "", "", "recents", "");
        prefs.edit().putLong("firebase_next_storedlist_sync", 1L).commit();
        IcsTestState.restartLibraryAtAppStart(app);
        runSync();
        assertTrue(cloudList().getJSONObject("2025550166").getBoolean("isUserBlocked"));
        assertTrue(prefs.getLong("firebase_next_storedlist_sync", 0) > System.currentTimeMillis());

        BlockManager.addBlock2(app, "2025550177", "", "", "recents", "");
        ICS.sendListItem(app, "2025550177");
        runSync();
        assertTrue(cloudList().getJSONObject("2025550177").getBoolean("isUserBlocked"));
    }

    @Test
    public void disablingSignsOutOfTheCloudAndErasesTheList() throws Exception {
        putTree(CLOUD, "{\"private_lists\":{\"user-42\":{\"spam_list\":{" + cloudEntry("2025550143",
                "\"isUserBlocked\":true,\"isUserMarkedSpam\":false,\"dateBlocked\":\"1700000000000\"", 1700000000000L) + "}}}}");
        startCloudBackup();
        ICS.setMode(app, ICS.OperatingMode.FULL_FEATURE, BACKUP, "5551234567");
        runSync();
        FirebaseAuth auth = FirebaseAuth.getInstance(ICS.storedListFirebaseApp);
        assertEquals("user-42", auth.getCurrentUser().getUid());

        ICS.setMode(app, ICS.OperatingMode.DISABLED, 0L, "");
        runSync();
        assertFalse(tree(CLOUD).getJSONObject("private_lists").has("user-42"));
        assertNull(auth.getCurrentUser());
        assertNull(ICS.storedListFirebaseApp);
        assertFalse(prefs.contains("firebase_storedlist_signed_in"));
        StandInServer.Request told = null;
        for (StandInServer.Request r : server.requests()) if (r.path.equals("/token/prod-storedlist/5551234567")) told = r;
        assertEquals("PUT", told.method);
        assertEquals("", new JSONObject(new String(told.body, StandardCharsets.UTF_8)).getJSONObject("signIn").getString("provider"));
    }

    private boolean queued(String action) {
        for (android.content.Intent intent : JobQueue.pending(FirebaseService.class)) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    @Test
    public void failedSignInIsRetriedAtTheNextStart() throws Exception {
        new File(server.dataDir(), "token/prod/" + ITEM).delete();
        startLicensed(0L);
        assertFalse(prefs.contains("firebase_signed_in"));
        assertFalse(ICS.signInRequested);
        ICS.onCreate(app);
        assertTrue(queued(ICS.signInAction));
        server.put("token/prod/" + ITEM, "account-7");
        runSync();
        assertEquals("account-7", FirebaseAuth.getInstance(ICS.firebaseApp).getCurrentUser().getUid());
    }

    @Test
    public void listsAndCityFileSyncOnlyWhenDueAndNewer() throws Exception {
        server.put("token/prod/" + ITEM, "account-7");
        File serverCity = new File(app.getFilesDir(), "firebase/storage/https_localhost_18443_storage_prod/cityid.csv");
        serverCity.getParentFile().mkdirs();
        Files.write(serverCity.toPath(), "202555,Washington,DC\n".getBytes(StandardCharsets.UTF_8));
        long before = System.currentTimeMillis();
        startLicensed(SPAM | CITY);
        long next = prefs.getLong("firebase_next_spam_list_sync", 0);
        assertTrue(next >= before + 1440 * 60000L && next <= System.currentTimeMillis() + 1440 * 60000L);
        ICS.onCreate(app);
        assertFalse(queued(ICS.firebaseCacheAction));
        runSync();

        File localCity = new File(app.getFilesDir(), "cityid.csv");
        Files.write(localCity.toPath(), "212,New York,NY\n".getBytes(StandardCharsets.UTF_8));
        prefs.edit().putLong("firebase_next_spam_list_sync", 1).putLong("city_id_update_check", 1).commit();
        ICS.onCreate(app);
        assertTrue(queued(ICS.firebaseCacheAction));
        runSync();
        assertEquals("212,New York,NY\n", new String(Files.readAllBytes(localCity.toPath()), StandardCharsets.UTF_8));
        assertTrue(prefs.getLong("city_id_update_check", 0) > System.currentTimeMillis());

        serverCity.setLastModified(serverCity.lastModified() + 60000);
        prefs.edit().putLong("firebase_next_spam_list_sync", 1).putLong("city_id_update_check", 1).commit();
        ICS.onCreate(app);
        runSync();
        assertEquals("202555,Washington,DC\n", new String(Files.readAllBytes(localCity.toPath()), StandardCharsets.UTF_8));
    }
}
