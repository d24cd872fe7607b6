package com.talmelix.hs.client.core;

import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebView;

import com.talmelix.hs.client.frontend.BrowsingActivity;
import com.talmelix.hs.client.wsp.Tuple;

import java.util.HashMap;
import java.util.Map;

/**
 * Defines the basic interface for all shell modules.
 *
 * Modules provide methods that are called during each portion of the shell's
 * life cycle.
 *
 * Each module is identified by a unique module name and registers itself with
 * the module manager on construction.  Module names must be unique.
 */
public abstract class ShellModule {

  /** Reference to the returned background API object. */
  public Object mBackgroundAPI;

  /** Reference to the returned foreground API object. */
  public volatile Object mForegroundAPI;

  /** Reference to the current foreground shell. */
  public BrowsingActivity mForeground;

  /** Reference to the current background service. */
  public Service mBackground;

  /*
   * The mName field contains the unique name of a module.
   */
  public final String mName;

  /*
   * The mVersion field contains the local version identifier for use in safely
   * upgrading data and functionality.  This value is used only by the module
   * implementation and defaults to {@code 1}.
   */
  public int mVersion = 1;

  //***************************************************************************
  //*****************************  Constructor  *******************************
  //***************************************************************************

  /**
   * Create and register a named shell module.
   *
   * @param name Name of the module to create.
   * @param mm Module manager reference.
   */
  public ShellModule(String name, ModuleManager mm) {
    // Registration happens here, so the module is already visible in mm.mModules before the
    // subclass constructor body runs and sets its own fields.
    mName = name;

    // A duplicate name throws before the put, so the module registered first under that name stays
    // in the map.
    if (mm.mModules.containsKey(name)) {
      if (Constants.TRACING) {
        // The name appears in the message only in tracing builds; other builds throw without
        // detail.
        throw new RuntimeException("Duplicate module named " + name);
      } else {
        throw new RuntimeException();
      }
    }

    // Memorize the module.
    mm.mModules.put(name, this);
  }

  /**
   * Called when the service goes away to remove module references.
   */
  public void destroyBackground() {
    // Called when the service goes away. Subclasses that override this keep these references
    // unless they call super.
    mBackground = null;
    mBackgroundAPI = null;
  }

  //***************************************************************************
  //********************************  PUBLIC  *********************************
  //***************************************************************************

  /**
   * Called when the application is created.
   */
  public void onAppCreate() {
  }

  /**
   * Retrieves the reference to the contained API object.
   *
   * @return the background API object.
   */
  public final Object getBackgroundAPI() {
    return mBackgroundAPI;
  }

  /**
   * Retrieves the reference to the browser from the shell.
   *
   * @return the browser or null.
   */
  public final WebView getBrowser() {
    // Null whenever no foreground shell is attached, and also when the attached shell has no
    // browser yet.
    return (null != mForeground) ? mForeground.webView : null;
  }

  /**
   * Retrieves the reference to the contained API object.
   *
   * @return the foreground API object.
   */
  public final Object getForegroundAPI() {
    // mForegroundAPI is volatile, so this read sees the latest value set or cleared on any thread.
    return mForegroundAPI;
  }

  /**
   * Retrieves the class used to receive GCM messages.
   *
   * @return the class used to receive GCM messages or {@code null} if the
   * module has none.
   */
  public Class<?> getGcmMessageReceiver() {
    // The default is no receiver; callers must handle null.
    return null;
  }

  /**
   * Retrieves the list of GCM senders used to register this shell module.
   *
   * @return an array of all allocated GCM sender ids.
   */
  public String[] getGcmSenders() {
    // The default is null, not an empty array, so callers must check for null before iterating.
    return null;
  }

  /**
   * Constructs an intent instance for component in a module.
   *
   * @param c Context for the intent.
   * @param component Component class targeted by the intent.
   * @return a configured intent instance.
   */
  public final Intent getModuleIntent(Context c, Class<?> component) {
    final Intent i = new Intent(c, component);

    // Every intent built here carries this module's name under this extra key.
    i.putExtra("com.uscc.ecid.dm@", mName);

    return i;
  }

  /**
   * Retrieves the name of the module.
   *
   * @return the unique name of the module.
   */
  public final String getName() {
    return mName;
  }

  /**
   * Retrieves the background service from the module.
   *
   * @return the service or null.
   */
  public final Service getService() {
    return mBackground;
  }

  /**
   * Retrieves the foreground shell from the module.
   *
   * @return the shell or null.
   */
  public final BrowsingActivity getShell() {
    return mForeground;
  }

  /**
   * Handle an intent.
   *
   * @param c Context for the intent processing.
   * @param i Intent to handle.
   * @return true if the intent was handled, false if it needs to be passed on.
   */
  public boolean handleIntent(Context c, Intent i) {
    // Returning false by default leaves the intent to be passed on.
    return false;
  }

  /**
   * Offers a new intent received by an activity to the module.
   *
   * @param a Activity where the intent was received.
   * @param i Intent to handle.
   * @return true if the intent was handled, false otherwise.
   */
  public boolean onNewIntent(Activity a, Intent i) {
    // The default does not handle the intent.
    return false;
  }

  /**
   * Offers a new intent to the module.
   *
   * @param i Intent to handle.
   * @return true if the intent was handled, false otherwise.
   */
  public boolean onNewIntent(Intent i) {
    return false;
  }

  /**
   * Called at the backend to handle the boot message.
   */
  public void onBootup() {
  }

  /**
   * Destroys the foreground shell.
   */
  public void onDestroy() {
    // Dropping both references stops the module from holding a destroyed activity. Overrides keep
    // them unless they call super.
    mForeground = null;
    mForegroundAPI = null;
  }

  /**
   * Called each time a call ends.
   *
   * @param number Raw call number associated with the completed call.
   * @return true to consume or false to let the event propagate.
   */
  public boolean onEndOfCall(String number) {
    // Returning false lets the end-of-call event propagate.
    return false;
  }

  /**
   * Receives a registration ID once available.
   *
   * @param id Registration ID.
   */
  public void onGcmRegistrationId(String id) {
  }

  /**
   * Delivers the results of a contact lookup.
   *
   * @param code Lookup request ID.
   * @param callParty Party of the call that was looked up.
   * @param found Whether the lookup found a result.
   * @param name Name of the resolved contact.
   * @param message Additional message for the lookup.
   */
  public void onLookup(int code, String callParty, boolean found,
      String name, String message) {
  }

  /**
   * Called at the backend to notify a background service of new user
   * interaction metrics.
   *
   * @param metrics the latest captured interaction metrics.
   */
  public void onLytics(Map<String,String> metrics) {
  }

  /**
   * Called when the foreground is paused.
   */
  public void onPause() {
  }

  /**
   * Called when the foreground is resumed.
   */
  public void onResume() {
  }

  /**
   * Handles a SIP event.
   *
   * @param raw Raw values of the event.
   * @param report Report content passed along by the backend.
   * @return True if the message was handled.
   */
  public boolean onSipEvent(ContentValues raw, String[] report) {
    // The default does not handle the SIP event.
    return false;
  }

  /**
   * Called at the backend to handle an incoming SMS command.
   *
   * @param record Record holding the SMS command to process.
   * @param command Command to be processed.
   * @return True if the message was handled.
   */
  public boolean onSmsCommand(String record, String command) {
    // The default does not handle the SMS command.
    return false;
  }

  /**
   * Called at the backend to handle an incoming SMS message.
   *
   * @param bundle Bundle holding the received message.
   */
  public void onSmsReceived(Bundle bundle) {
  }

  /**
   * Called at the backend to handle script results.
   *
   * @param script Script that produced the results.
   * @param results Results of the script.
   * @return True if the results were handled.
   */
  public boolean onScriptResults(String script, String results) {
    // The default does not handle the script results.
    return false;
  }

  /**
   * Handles a warm socket event.
   *
   * @param raw Raw tuples of the event.
   * @param decoded Decoded tuple of the event.
   * @return True if the message was handled.
   */
  public boolean onWarmSocketEvent(Tuple[] raw, Tuple decoded) {
    // The default does not handle the warm socket event.
    return false;
  }

  /**
   * Called at the backend when the network connection changes.
   *
   * @param connected Indication of whether we have network connectivity.
   */
  public void onNetworkChange(boolean connected) {
  }

  /**
   * Called when a parameter value changes.
   *
   * @param key Parameter name.
   * @param value New parameter value.
   */
  public void onParameterChange(String key, String value) {
  }

  /**
   * Called when a parameter is deleted.
   *
   * @param key Parameter name.
   */
  public void onParameterDelete(String key) {
  }


  /**
   * Called when the page in the browser changes.
   */
  public void onPageChange() {
  }

  /**
   * Delivers a picture notification to the module.
   *
   * @param code Notification code.
   * @param can Notification flag.
   * @param url Associated URL.
   * @param made Additional notification detail.
   */
  public void onPicNotify(String code, boolean can, String url, String made) {
  }

  /**
   * Called at the backend when a permission request resolves.
   *
   * @param permissions Requested permissions.
   * @param results Results for each requested permission.
   */
  public void onPermissionResult(String[] permissions, int[] results) {
  }

  /**
   * Processes the current property data to produce the necessary internal
   * state for the module.
   *
   * @param properties Property map from the caller.
   */
  public void processPropertyStrings(Map<String, String> properties) {
  }

  /**
   * Called when the system is low on memory.
   */
  public void onLowMemory() {
  }

  /**
   * Determines whether the module permits a restart.
   *
   * @return {@code true} if permitted or {@code false} otherwise.
   */
  public boolean restartAllowed() {
    // Modules permit a restart unless they override this.
    return true;
  }

  /**
   * Registers any background receivers, messengers or Cron requests.
   */
  public void registerBackground() {
  }

  /**
   * Registers any foreground functionality.
   */
  public void registerForeground() {
  }

  /**
   * Called on first creation to allow the module to register any content
   * access functionality.
   *
   * @param map The global prefix map, available for record.
   */
  public void registerContent(HashMap<String, ContentGrabber> map) {
  }

  /**
   * Reacts to a change of the SIM state.
   *
   * @param b Bundle describing the SIM state.
   */
  public void onSimStateChange(Bundle b) {
  }

  /**
   * Callback passing the current database version to the module, returning the
   * updated version.
   *
   * @param db Database to modify for the module's requirements.
   * @param v Current database version.
   * @return the database version after any changes.
   */
  public int prepareDatabase(SQLiteDatabase db, int v) {
    // Returning v unchanged means the module made no schema change. A module that upgrades returns
    // the higher version, for example 3 in and 4 out after adding a table.
    return v;
  }

  /**
   * Called when the device receives an SMS notification.
   *
   * @param score Notification content.
   */
  public void onSmsNotify(String score) {
  }

  /**
   * Sets the background API object.
   *
   * @param api Background API object.
   */
  protected final void setBackgroundAPI(Object api) {
    // Unlike the foreground API, mBackgroundAPI is not volatile, so this write gives no visibility
    // guarantee to other threads.
    mBackgroundAPI = api;
  }

  /**
   * Sets the foreground API object.
   *
   * @param api Foreground API object.
   */
  protected final void setForegroundAPI(Object api) {
    // The volatile write makes the new API object visible to getForegroundAPI on any thread.
    mForegroundAPI = api;
  }

}
