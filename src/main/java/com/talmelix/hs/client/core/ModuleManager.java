package com.talmelix.hs.client.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import com.talmelix.ecid.BuildConfig;
import com.talmelix.ecid.R;
import com.talmelix.hs.client.backend.ContentPackager;
import com.talmelix.hs.client.frontend.BrowsingActivity;
import com.talmelix.hs.client.wsp.Tuple;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.util.PinnedSocketFactory;
import app.util.TraceLog;

/**
 * Central registry for the shell's modules: it fans lifecycle and platform events out to every
 * module, owns the shared module database, queues blob writes for a background task and hands out
 * activity request codes.
 */
public final class ModuleManager {

	/**
	 * Intent extra holding the name of the module an Intent is meant for.
	 */
	public static final String BNDL_MODULE_NAME = "com.uscc.ecid.dm@";

	/**
	 * The system default SSLSocketFactory, captured before our own factory
	 * replaces it in {@link #onAppCreate()}.
	 */
	private static final SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

	/**
	 * The singleton instance of the {@link ModuleManager}, created on demand.
	 */
	private static ModuleManager instance;

	/** Blob writes waiting to be stored; null when no writer task is queued. */
	static PendingWriteTask pendingWrites;

	/**
	 * Returns the newest bytes for the key, or null if none are stored or a delete is still
	 * queued. A queued entry is returned as the same array, not a copy.
	 */
	public static byte[] fetchBlob(String blobName, String moduleName) {
		// Check for it in the pending queue first. If found there, claim it.
		// Otherwise, claim from DB.
		synchronized (ModuleManager.class) {
			// The same lock guards serializeBlob() and the writer's poll, so a write queued but
			// not yet stored is still seen here.
			PendingWriteTask pw = pendingWrites;
			if (pw != null) {
				for (PendingBlob pb : pw.pendingQueue) {
					if (!pb.blobName.equals(blobName)) {
						continue;
					}

					String pbModuleName = pb.moduleName;
					// Keys match when both module names are null or both are equal.
					if ((pbModuleName == null) == (moduleName == null)) {
						if (pbModuleName == null || pbModuleName.equals(moduleName)) {
							return pb.data;
						}
					}
				}
			}
		}

		// The database is read outside the lock, so a write finishing between the queue check and
		// this query is still found here.
		byte[] rslt = null;
		Cursor c;
		SQLiteDatabase database = getInstance().getDatabase();
		if (moduleName == null) {
			c = database.query("_SerializedObjects", new String[] { "data" },
					"(module_name is null) and (blob_name = ?)", new String[] { blobName }, null, null, null);
		} else {
			c = database.query("_SerializedObjects", new String[] { "data" },
					"(module_name = ?) and (blob_name = ?)", new String[] { moduleName, blobName }, null, null, null);
		}
		if (c.moveToFirst()) {
			rslt = c.getBlob(0);
		}
		c.close();
		return rslt;
	}

	/**
	 * Null means nothing is stored or the bytes could not be deserialized; callers can't tell
	 * these apart.
	 */
	public static Object fetchObject(String blobName, String moduleName) {
		byte[] raw = fetchBlob(blobName, moduleName);
		if (raw == null) {
			return null;
		}
		ByteArrayInputStream byteIn = new ByteArrayInputStream(raw);
		try {
			ObjectInputStream input = new ObjectInputStream(byteIn);
			return input.readObject();
		} catch (Throwable t) {
			// E.g. an instance of an old, changed class.
			TraceLog.recordException("hs/mm", "Exception in-streaming an object.", t);
			return null;
		}
	}

	public static SSLSocketFactory getDefaultSocketFactory() {
		return defaultSocketFactory;
	}

	public static synchronized ModuleManager getInstance() {
		// Lots of little places might need it. Create on demand all at one
		// place.
		if (instance == null) {
			instance = new ModuleManager();
		}
		return instance;
	}

	/**
	 * Writes are coalesced. A later write to a queued key replaces its data and keeps its place in
	 * the queue, so only the newest value reaches the database. Null data queues a delete.
	 */
	public static synchronized void serializeBlob(byte[] data, String blobName, String moduleName) {
		PendingWriteTask pw = pendingWrites;
		PendingWriteTask newTask = null;
		// No writer is pending; either none ever ran or the last one emptied the queue and cleared
		// this field under the same lock.
		if (pw == null) {
			newTask = pendingWrites = new PendingWriteTask();
		} else {
			for (PendingBlob pb : pw.pendingQueue) {
				if (!pb.blobName.equals(blobName)) {
					continue;
				}

				String pbModuleName = pb.moduleName;
				if ((pbModuleName == null) == (moduleName == null)) {
					if (pbModuleName == null || pbModuleName.equals(moduleName)) {
						pb.data = data;
						return;
					}
				}
			}
		}

		PendingBlob pb = new PendingBlob();
		pb.blobName = blobName;
		pb.moduleName = moduleName;
		pb.data = data;
		pendingWrites.pendingQueue.addLast(pb);
		// Only a newly created writer task needs to be started.
		if (newTask != null) {
			// Submitted once per task. Later writes join its queue until it clears pendingWrites.
			ShellApplication.submitThreadPool(newTask);
		}
	}

	/**
	 * When serialization fails nothing is queued, so any earlier stored value is left in place.
	 */
	public static void serializeObject(Object obj, String blobName, String moduleName) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		try {
			ObjectOutputStream output = new ObjectOutputStream(byteOut);
			output.writeObject(obj);
			output.close();
		} catch (IOException e) {
			TraceLog.recordException("hs/mm", "Exception serializing object.", e);
			return;
		}

		byte[] data = byteOut.toByteArray();
		serializeBlob(data, blobName, moduleName);
	}

	/**
	 * Posted to the UI handler so the start and any error dialog run on that handler's thread.
	 */
	public static void startActivity(ShellModule sMod, Intent intent, int errTitle, int errMsg) {
		BrowsingActivity s;
		s = sMod.getShell();
		ActivityStarter as = new ActivityStarter();
		as.intent = intent;
		as.titleResId = errTitle;
		as.messageResId = errMsg;
		as.activity = s;
		ShellApplication.mUiHandler.post(as);
	}

	/** The main database used by the {@link ShellModule} subclasses. */
	private SQLiteDatabase database;

	/**
	 * A counter used to make sure we send off Activity requests with a unique
	 * ID. We use this to track who should get the results when an Activity
	 * yields them.
	 */
	private int activityRequestCounter;

	/**
	 * A record of who created the results receiver and request ID for an
	 * Activity. This is used when {@link Activity#onActivityResult(int, int,
	 * Intent)} occurs.
	 */
	final Map activityResultReceivers = new HashMap();

	/** The current foreground activity, or null. */
	private BrowsingActivity foreground;

	/**
	 * Maps the package name of each extension loaded from a dex file to its
	 * class loader.
	 */
	private final Map moduleClassLoaders = new ConcurrentHashMap(4, 0.75f, 2);

	/**
	 * The set of installed {@link ShellModule} objects. These are keyed on
	 * their names.
	 */
	public final Map<String, ShellModule> mModules = new ConcurrentHashMap<String, ShellModule>(16, 1.0f, 2);

	/**
	 * A cached array copy of the values of {@link #mModules}; null when it
	 * must be rebuilt.
	 */
	private ShellModule[] moduleCache;

	/**
	 * Passes an incoming Intent to all modules.
	 *
	 * @param theIntent
	 *            The Intent, can be of any type.
	 * @return true if no module handled the Intent, else false.
	 */
	public boolean onNewIntent(Intent theIntent) {
		// Every module gets the Intent; handling does not stop the loop.
		boolean rslt = true;
		for (ShellModule sm : getModuleList()) {
			if (sm.onNewIntent(theIntent)) {
				rslt = false;
			}
		}
		return rslt;
	}

	/**
	 * Offers an Intent to the modules until one of them handles it.
	 *
	 * @return true if a module handled the Intent, else false.
	 */
	public boolean onNewIntent(Activity startedFor, Intent theIntent) {
		// Unlike the one-argument form, this stops at the first module that handles it.
		for (ShellModule sm : getModuleList()) {
			if (sm.onNewIntent(startedFor, theIntent) == true) {
				return true;
			}
		}
		return false;
	}
		
	/**
	 * Create a new {@link ModuleManager}, instantiating the stock modules.
	 */
	@SuppressWarnings("unchecked")
	protected ModuleManager() {
		// Register stock modules first.
		if (BuildConfig.moduleClassNames != null) {
			// A module that fails to load is logged and skipped; the others still load.
			for (String modClass : BuildConfig.moduleClassNames) {
				try {
					TraceLog.debug("hs/mm", "Loading module: " + modClass);
					Class newClass = Class.forName(modClass);
					Constructor newOne = newClass.getConstructor(new Class[] { ModuleManager.class });
					// The instance isn't stored here. moduleListChanged() afterwards makes the
					// next getModuleList() rebuild from whatever mModules then holds.
					newOne.newInstance(new Object[] { this });
				} catch (Exception e) {
					TraceLog.recordException("hs/mm", "Couldn't load module: " + modClass + " :: " + e, e);
				}
			}
		}
		moduleListChanged();
	}

	/** Tells all loaded modules to release their background resources. */
	public void destroyBackground() {
		for (ShellModule sm : getModuleList()) {
			sm.destroyBackground();
		}
	}

	/** Informs all loaded modules that a call just ended. */
	public void endOfCall(String callResultName) {
		for (ShellModule aMod : getModuleList()) {
			aMod.onEndOfCall(callResultName);
		}
	}

	/**
	 * This method is used to collect all the GCM message receivers from the
	 * modules.
	 *
	 * @return A non-null, but possibly empty ArrayList
	 */
	public ArrayList<Class<?>> getAllGcmMessageReceivers() {
		ArrayList<Class<?>> rslt = new ArrayList<Class<?>>();
		for (ShellModule aMod : getModuleList()) {
			Class<?> msgReceiver = aMod.getGcmMessageReceiver();
			if (msgReceiver != null) {
				rslt.add(msgReceiver);
			}
		}
		return rslt;
	}

	/**
	 * This method is used to collect the sender IDs for all the GCM clients.
	 *
	 * @return A comma-separated list, or null if no module has any sender
	 */
	public String getAllGcmSenders() {
		StringBuilder gcmSenders = new StringBuilder();
		for (ShellModule aMod : getModuleList()) {
			String[] modGcmSenderIDArray = aMod.getGcmSenders();
			if (modGcmSenderIDArray != null) {
				if (gcmSenders.length() > 0) {
					gcmSenders.append(',');
				}
				gcmSenders.append(TextUtils.join(",", modGcmSenderIDArray));
			}
		}
		return gcmSenders.length() > 0 ? gcmSenders.toString() : null;
	}

	/**
	 * Provides the common DB for any module that needs it.
	 *
	 * @return The DB to be used.
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Provides a cached array copy of the {@link #mModules} entries that can
	 * be traversed without further synchronization.
	 *
	 * @return The cached list.
	 */
	public synchronized ShellModule[] getModuleList() {
		// The snapshot is shared by all callers and read without a lock, so callers must not
		// modify it. Changes to mModules show up only after moduleListChanged().
		if (moduleCache == null) {
			moduleCache = mModules.values().toArray(
					new ShellModule[mModules.size()]);
		}
		return moduleCache;
	}

	/**
	 * <p>Load an extension (module) by reflection from the given DEX file.</p>
	 *
	 * @param packageName The name of the package that provides the extension.
	 * @param props The server-supplied properties, including the file and class of the extension.
	 */
	public void loadModule(String packageName, Map<String, String> props) {
		String loadBin = props.get("load-module-file");
		String loadClass = props.get("load-module-class");
		// Both keys missing means the package has no module, which is not logged; only one present
		// is logged as an error.
		if (loadBin == null || loadClass == null) {
			if (loadBin != null || loadClass != null) {
				TraceLog.recordError("hs/mm", "Package " + packageName + " has a bad module load");
			}
			return;
		}
		try {
			File packageDir = ContentPackager.getPackageDirectory(packageName);
			File moduleFile = ContentPackager.getPackageFile(packageName, loadBin);
			File optDir = new File(packageDir, ".optimized-dex");
			if (!optDir.exists()) {
				if (!optDir.mkdir()) {
					throw new IOException("Can't make " + optDir);
				}
			} else if (!optDir.isDirectory()) {
				throw new IOException(optDir + " isn't a directory");
			}
			ClassLoader loader = new DexClassLoader(moduleFile.toString(), optDir.toString(), null,
					ModuleManager.class.getClassLoader());

			// Drop the modules previously loaded for this package.
			purgeModule(packageName);

			Class<?> newClass = loader.loadClass(loadClass);
			Constructor<?> newConstructor = newClass.getConstructor(new Class[] { ModuleManager.class });
			// Holding this lock keeps foreground steady. A new module gets the current activity
			// here, or a later registerForeground() reaches it through the rebuilt list.
			synchronized (this) {
				Object created = newConstructor.newInstance(new Object[] { this });
				if (created instanceof ShellModule) {
					ShellModule newOne = (ShellModule) created;

					moduleListChanged();

					// The loader is recorded only when the class is a ShellModule, so
					// purgeModule() can later find it.
					moduleClassLoaders.put(packageName, loader);
					prepareModuleDatabase(database, newOne, false);
					if (foreground != null) {
						newOne.mForeground = foreground;
						newOne.registerForeground();
					}
				} else {
					TraceLog.warn("hs/mm", "Can't load standalone module (wrong type): " + loadClass);
				}
			}
		} catch (Throwable t) {
			// Any failure, including a bad class or constructor, is logged and not rethrown.
			TraceLog.recordException("hs/mm", "Failed to extension from " + packageName, t);
		}
	}

	/**
	 * Passes lookup results to all modules.
	 */
	public void lookup(int responseCode, String returnMessage, boolean flag, String inKey, String inValueString) {
		for (ShellModule aMod : getModuleList()) {
			aMod.onLookup(responseCode, returnMessage, flag, inKey, inValueString);
		}
	}

	public synchronized void moduleListChanged() {
		moduleCache = null;
	}

	/**
	 * This sends the network change to all modules.
	 *
	 * @param isNetworkAvailable
	 *            Passed along to the module unmodified.
	 */
	public void networkChange(boolean isNetworkAvailable) {
		for (ShellModule mod : getModuleList()) {
			mod.onNetworkChange(isNetworkAvailable);
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finds the receiver registered for this request code and removes it.
		ActivityResultReceiver arr;
		// Removing the entry means each request code is delivered at most once.
		synchronized (activityResultReceivers) {
			arr = (ActivityResultReceiver) activityResultReceivers
					.remove(requestCode);
		}
		if (arr == null) {
			return false;
		}
		return arr.receiveResults(resultCode, data);
	}

	/**
	 * Handles an onCreate() from {@link ShellApplication}: opens the module
	 * database, installs our SSL socket factory and notifies each module.
	 */
	public void onAppCreate() {
		// Opened before the modules are notified so their onAppCreate() can use getDatabase().
		// onCreate/onUpgrade run inside this call, before the field is set, which is why
		// prepareModuleDatabase() takes the database as a parameter.
		database = new DatabaseHelper().getWritableDatabase();

		try {
			// Replace the default SSL socket factory with our own.
			TraceLog.info("hs/mm", "Default SSL Socket Factory Class: " + defaultSocketFactory.getClass().getName());
			HttpsURLConnection.setDefaultSSLSocketFactory(new PinnedSocketFactory());
		} catch (Throwable e) {
			// On failure the system default factory stays in place.
			TraceLog.recordException("hs/mm", "Cannot set default SSL socket factory.", e);
		}

		for (ShellModule sm : getModuleList()) {
			sm.onAppCreate();
		}
	}

	/**
	 * <p>The system has booted.</p>
	 */
	public void onBootup() {
		for (ShellModule sm : getModuleList()) {
			sm.onBootup();
		}
	}

	public void onDestroy() {
		synchronized (this) {
			// Cleared under the same lock as loadModule() so a module loaded afterwards isn't
			// handed an activity that is gone.
			foreground = null;
			for (ShellModule aMod : getModuleList()) {
				aMod.onDestroy();
			}
		}
	}

	/**
	 * Requests that all modules clear their disposable caches and other
	 * storage if they are able to.
	 */
	public void onLowMemory() {
		for (ShellModule aMod : getModuleList()) {
			aMod.onLowMemory();
		}
		synchronized (this) {
			moduleCache = null;
		}
	}

	/**
	 * Passes a lytics map to all modules.
	 */
	public void onLytics(Map<String, String> newLytics) {
		for (ShellModule sm : getModuleList()) {
			sm.onLytics(newLytics);
		}
	}

	/**
	 * <p>The foreground page is changing.</p>
	 */
	public void onPageChange() {
		for (ShellModule sm : getModuleList()) {
			sm.onPageChange();
		}
	}

	/**
	 * Tells all loaded modules that we went to the background.
	 */
	public void onPause() {
		for (ShellModule aMod : getModuleList()) {
			aMod.onPause();
		}
	}

	/**
	 * Passes permission request results on to the modules.
	 * @param permissions
	 * @param grantResults
	 */
	public void onPermissionResult(String[] permissions, int[] grantResults) {
		for (ShellModule aMod : getModuleList()) {
			aMod.onPermissionResult(permissions, grantResults);
		}
	}
	
	/**
	 * Tells all loaded modules that we went to the foreground.
	 */
	public void onResume() {
		for (ShellModule aMod : getModuleList()) {
			aMod.onResume();
		}
	}

	/**
	 * <p>A running parameter has been changed.</p>
	 * 
	 * @param name
	 *            the name of the parameter
	 * @param parmNewValue
	 *            the value of the parameter
	 */
	public void parameterChange(String name, String parmNewValue) {
		for (ShellModule aMod : getModuleList()) {
			aMod.onParameterChange(name, parmNewValue);
		}
	}

	/**
	 * Tells all modules that a parameter was deleted.
	 * @param name the name of the parameter that has been deleted
	 */
	public void parameterDelete(String name) {
		for (ShellModule aMod : getModuleList()) {
			aMod.onParameterDelete(name);
		}
		
	}

	/**
	 * Passes a PIC notification to all modules.
	 */
	public void picNotify(String state, boolean sendToMessages, String incomingNumber, String originalNumber) {
		for (ShellModule aMod : getModuleList()) {
			aMod.onPicNotify(state, sendToMessages, incomingNumber, originalNumber);
		}
	}

	/**
	 * Obtains the next free request number and registers the receiver for it.
	 * This number is shared among all modules.
	 *
	 * @return The request number.
	 */
	public int prepareForActivity(ActivityResultReceiver who) {
		synchronized (activityResultReceivers) {
			int requestCode;
			do {
				// Skips codes still waiting for a result, so two pending requests never share one.
				requestCode = activityRequestCounter++;
			} while (activityResultReceivers.containsKey(requestCode));
			activityResultReceivers.put(requestCode, who);
			return requestCode;
		}
	}

	/**
	 * Passes the property strings to all modules.
	 *
	 * @param props
	 *            The set of properties.
	 */
	public void processPropertyStrings(Map<String, String> props) {
		for (ShellModule mod : getModuleList()) {
			mod.processPropertyStrings(props);
		}
	}

	/**
	 * Removes all modules that were loaded by the given package's class loader.
	 * 
	 * @param packName
	 *            The package name of the module.
	 */
	public void purgeModule(String packName) {
		ClassLoader ldr = (ClassLoader) moduleClassLoaders.remove(packName);
		if (ldr != null) {
			for (ShellModule aMod : getModuleList()) {
				// Matches by loader identity, so only classes from that package's dex are removed.
				// Removing while looping is allowed because the loop walks a snapshot.
				if (aMod.getClass().getClassLoader() == ldr) {
					mModules.remove(aMod.mName);
					moduleListChanged();
				}
			}
		}
	}

	/**
	 * Hands the running background Service to each module.
	 *
	 * @param who
	 *            The Service that is now available.
	 */
	public void registerBackground(Service who) {
		for (ShellModule mod : getModuleList()) {
			mod.mBackground = who;
			mod.registerBackground();
		}
	}

	/**
	 * Lets each module register its content grabbers.
	 * 
	 * @param gotContentGrabbers
	 *            An existing HashMap to use for the results.
	 */
	public void registerContent(HashMap<String, ContentGrabber> gotContentGrabbers) {
		for (ShellModule sm : getModuleList()) {
			sm.registerContent(gotContentGrabbers);
		}
	}

	/**
	 * Records the foreground activity and hands it to each module.
	 *
	 * @param who
	 *            The instance of {@link BrowsingActivity} that is now in the
	 *            foreground.
	 */
	public void registerForeground(BrowsingActivity who) {
		synchronized (this) {
			foreground = who;
			for (ShellModule mod : getModuleList()) {
				mod.mForeground = who;
				mod.registerForeground();
			}
		}
	}

	/**
	 * Asks the modules whether the app may be restarted.
	 *
	 * @return true unless any loaded module returns false.
	 */
	public boolean restartAllowed() {
		// Stops at the first module that refuses.
		for (ShellModule mod : getModuleList()) {
			if (mod.restartAllowed() == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Passes script results to all modules.
	 */
	public void scriptResults(String command, String data) {
		for (ShellModule aMod : getModuleList()) {
			aMod.onScriptResults(command, data);
		}
	}

	/**
	 * This passes along the GCM registration ID.
	 *
	 * @param gcmRegistrationID The registration ID to pass to modules.
	 */
	public void setGcmRegistrationId(String gcmRegistrationID) {
		for (ShellModule sm : getModuleList()) {
			sm.onGcmRegistrationId(gcmRegistrationID);
		}
	}

	/**
	 * Passes a SIM state change to all modules.
	 *
	 * @param intent
	 *            The extras to pass along.
	 */
	public void simStateChange(Bundle intent) {
		for (ShellModule sm : getModuleList()) {
			sm.onSimStateChange(intent);
		}
	}

	/**
	 * Processes an incoming SIP event. Always returns false.
	 */
	public boolean sipEvent(ContentValues msg, String[] emNotes) {
		return false;
	}

	/**
	 * A warm socket event. Nothing is done with it.
	 */
	public void warmSocketEvent(Tuple[] list, Tuple msg) {
	}

	/**
	 * Sends an SMS command to all loaded modules and logs it if none of them
	 * handled it.
	 */
	public void smsCommand(String from, String body) {
		boolean anyHandled = false;
		// All modules are offered the command even after one has handled it.
		for (ShellModule aMod : getModuleList()) {
			if (aMod.onSmsCommand(from, body)) {
				anyHandled = true;
			}
		}

		if (!anyHandled) {
			TraceLog.warn("hs/mm", "Unhandled SMS remote control: " + (body != null ? from + ':' + body : from));
		}
	}

	/**
	 * Passes an SMS notification to all modules.
	 * 
	 * @param sms
	 *            The notification text.
	 */
	public void smsNotify(String sms) {
		for (ShellModule aMod : getModuleList()) {
			aMod.onSmsNotify(sms);
		}
	}

	/**
	 * Passes an incoming SMS to all modules.
	 *
	 * @param sms
	 *            The raw SMS message, undecoded.
	 */
	public void smsReceived(Bundle sms) {
		for (ShellModule aMod : getModuleList()) {
			aMod.onSmsReceived(sms);
		}
	}

	public void startActivityForResult(ShellModule sm, Intent intent, ActivityResultReceiver who, int errTitle, int errMsg) {
		BrowsingActivity s;
		s = sm.getShell();
		int requestCode = getInstance().prepareForActivity(who);
		ActivityResultStarter as = new ActivityResultStarter();
		as.intent = intent;
		as.requestCode = requestCode;
		as.titleResId = errTitle;
		as.messageResId = errMsg;
		as.activity = s;
		ShellApplication.mUiHandler.post(as);
	}

	/**
	 * Lets a module prepare its part of the database and records the schema
	 * version it reports.
	 */
	void prepareModuleDatabase(SQLiteDatabase database, ShellModule module,
			boolean isCreate) {
		// Unless the DB was just created, look up the version stored for this
		// module. If there is none, prepareDatabase() gets -1.
		String theName;
		Cursor curs;
		int preVers = -1;

		theName = module.mName;
		if (isCreate == false) {
			curs = database.query("_ModuleDatabaseVersions",
					new String[] { "schema_version" }, "module_name = ?",
					new String[] { theName }, null, null, null);
			if (curs.moveToFirst()) {
				preVers = curs.getInt(0);
			}
			curs.close();
		}

		int newVers = module.prepareDatabase(database, preVers);

		// Store the new version only if it changed.
		if (newVers != preVers) {
			ContentValues cnVals = new ContentValues();
			cnVals.put("schema_version", newVers);
			cnVals.put("module_name", theName);

			// module_name is the primary key, so this replaces the module's existing row.
			database.insertWithOnConflict("_ModuleDatabaseVersions", null, cnVals,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
	
	/**
	 * <p>Delivers an Intent to the module named in its {@link #BNDL_MODULE_NAME} extra.</p>
	 * 
	 * @param theIntent
	 * @return the module's result, or false if there is no such module.
	 */
	public boolean deliverModuleIntent(Context context, Intent theIntent) {
		boolean rslt = false;
		String targetModuleName = theIntent.getStringExtra(BNDL_MODULE_NAME);
		if (targetModuleName != null) {
			// Looked up in the live map, not the cached snapshot.
			ShellModule sModule = mModules.get(targetModuleName);
			if (sModule != null) {
				rslt = sModule.handleIntent(context, theIntent);
			}
		}
		return rslt;
	}
	
	private final class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper() {
			super(ShellApplication.getGlobalAppContext(), "generic.db", null, Constants.DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE _ModuleDatabaseVersions(" + "  module_name    TEXT    NOT NULL," + "  schema_version INTEGER NOT NULL," + "  PRIMARY KEY (module_name)"
					+ ");");

			db.execSQL("CREATE TABLE _SerializedObjects(" + "  module_name   TEXT," + "  blob_name     TEXT    NOT NULL," + "  data          BLOB    NOT NULL,"
					+ "  PRIMARY KEY (module_name, blob_name)" + ");");

			// Only modules present at creation are prepared here; modules loaded later are
			// prepared in loadModule().
			for (ShellModule sm : getModuleList()) {
				prepareModuleDatabase(db, sm, true);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The two shared tables are left as they are; each module gets its stored version and
			// upgrades its own tables.
			for (ShellModule sm : getModuleList()) {
				prepareModuleDatabase(db, sm, false);
			}
		}

	}
    
	static final class PendingBlob {
		byte[] data;
		String blobName;
		String moduleName;
	}

	private final class ActivityResultStarter implements Runnable {
		
		Intent intent;
		int requestCode;
		int titleResId;
		int messageResId;
		BrowsingActivity activity;

		@Override
		public void run() {
			try {
				// A failed start removes the receiver and reports RESULT_CANCELED with null data,
				// so the requester isn't left waiting.
				ShellApplication.temporaryFocusLoss();
				activity.startActivityForResult(intent, requestCode);
			} catch (ActivityNotFoundException anfe) {
				TraceLog.recordException("hs/mm", "Couldn't start Activity for result. Activity not found.", anfe);
				
				AlertDialog.Builder bld = new AlertDialog.Builder(activity);
				bld.setTitle(activity.getResources().getString(titleResId));
				bld.setMessage(activity.getResources().getString(messageResId));
				bld.setPositiveButton(android.R.string.ok, null);
				bld.show();
				
				ActivityResultReceiver arr;
				synchronized (activityResultReceivers) {
					arr = (ActivityResultReceiver) activityResultReceivers.remove(requestCode);
				}
				if (arr != null) {
					arr.receiveResults(Activity.RESULT_CANCELED, null);
				}
			} catch (Throwable th) {
				TraceLog.recordException("hs/mm", "Couldn't start Activity for result.", th);
				
				AlertDialog.Builder bld = new AlertDialog.Builder(activity);
				bld.setTitle(activity.getResources().getString(R.string.bad_photo_picker_title));
				bld.setMessage(activity.getResources().getString(R.string.bad_photo_picker));
				bld.setPositiveButton(android.R.string.ok, null);
				bld.show();
				
				ActivityResultReceiver arr;
				synchronized (activityResultReceivers) {
					arr = (ActivityResultReceiver) activityResultReceivers.remove(requestCode);
				}
				if (arr != null) {
					arr.receiveResults(Activity.RESULT_CANCELED, null);
				}
			}
		}
	}

	private static final class ActivityStarter implements Runnable {

		Intent intent;
		int titleResId;
		int messageResId;
		BrowsingActivity activity;

		@Override
		public void run() {
			try {
				ShellApplication.temporaryFocusLoss();
				activity.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				AlertDialog.Builder bld = new AlertDialog.Builder(activity);
				bld.setTitle(activity.getResources().getString(titleResId));
				bld.setMessage(activity.getResources().getString(messageResId));
				bld.setPositiveButton(android.R.string.ok, null);
				bld.show();
			}
		}
	}

	/**
	 * Drains the queue one entry at a time. Database work happens outside the lock so callers of
	 * serializeBlob() are not blocked by disk I/O.
	 */
	private static final class PendingWriteTask implements Runnable {

		final LinkedList<PendingBlob> pendingQueue = new LinkedList<PendingBlob>();

		@Override
		public void run() {
			SQLiteDatabase db = getInstance().getDatabase();
			for (;;) {
				PendingBlob pb;
				byte[] data;
				synchronized (ModuleManager.class) {
					// The entry stays queued while it is written, so fetchBlob finds it until the
					// database has it.
					pb = (PendingBlob) pendingQueue.peek();
					if (pb == null) {
						// Clear self so that a later write starts a new task.
						ModuleManager.pendingWrites = null;
						break;
					}
					data = pb.data;
				}

				// Null data means the stored object is to be deleted.
				if (data == null) {
					String mn = pb.moduleName;
					if (mn != null) {
						db.delete("_SerializedObjects", "(module_name = ?) AND (blob_name = ?)", new String[] { mn, pb.blobName });
					} else {
						db.delete("_SerializedObjects", "(module_name IS NULL) AND (blob_name = ?)", new String[] { pb.blobName });
					}
					written(pb, data);
					continue;
				}

				ContentValues cv = new ContentValues();
				String moduleName_ = pb.moduleName;
				// Leaving the column out stores NULL, matching the "is null" queries used for
				// module-less blobs.
				if (moduleName_ != null) {
					cv.put("module_name", moduleName_);
				}
				cv.put("blob_name", pb.blobName);
				cv.put("data", data);

				// Replaces any existing row with the same key.
				if (db.insertWithOnConflict("_SerializedObjects", null, cv, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
					String modName = pb.moduleName == null ? "" : " (" + pb.moduleName + ") ";
					// A failed insert is logged and the entry dropped; it is not retried.
					TraceLog.warn("hs/mm", "Can't insert serialized object " + pb.blobName + modName);
				}
				written(pb, data);
			}
		}

		/** Dequeues the entry, unless a newer value replaced it meanwhile: that one is written next. */
		private void written(PendingBlob pb, byte[] data) {
			synchronized (ModuleManager.class) {
				if (pb.data == data) {
					pendingQueue.remove(pb);
				}
			}
		}
	}
}
