/*
 * Downloads branded-caller logo images and keeps a map in "ics_branded_images_prefs" from an image
 * id to the local file path. The constructor queues at most one FetchEntry built from a source URL
 * and a logo type; processImages2 asks each entry for its id, records it as currentImageId, and
 * when the id is not yet in the map starts that entry as a thread, then sleeps two seconds. The id
 * is the first 15 characters of an MD5 hex digest of host, path and a size suffix, so different
 * query strings on the same image share one file. deleteOrphanedImages drops files and map entries
 * that no recents record references, and getDefaultLogoPath2 copies a bundled asset into app
 * storage once and remembers its path.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class BrandedCallerManager
{
  /**
   * Used by FetchEntry, an inner class, for preferences and the files directory.
   */
  protected Context context;
  private final ArrayList<FetchEntry> fetchEntries;
  /**
   * Null until processImages2 sees an entry with a non-null id; afterwards it holds the id of the
   * last such entry.
   */
  protected String currentImageId;
  
  /**
   * paramString1 is the source URL and paramString2 the logo type; an empty URL leaves the entry
   * list empty, so processImages2 then does nothing.
   */
  public BrandedCallerManager(Context paramContext, String paramString1, String paramString2, String paramString3)
  {
    this.fetchEntries = new ArrayList();
    this.context = paramContext;
    if (TextUtils.isEmpty(paramString1)) {
      return;
    }
    this.fetchEntries.add(new FetchEntry(paramString2, paramString1));
  }
  
  public String getCurrentImageId()
  {
    return this.currentImageId;
  }
  
  /**
   * Entries whose URL cannot be resolved or hashed give a null id and are skipped. isCached also
   * loads the stored path into the entry as a side effect.
   */
  public void processImages2()
  {
    Iterator localIterator = this.fetchEntries.iterator();
    while (localIterator.hasNext())
    {
    	FetchEntry localFetchEntry = (FetchEntry)localIterator.next();
      
    	if (localFetchEntry.getImageId() != null)
      {
        this.currentImageId = localFetchEntry.getImageId();
        if (localFetchEntry.isCached())
        {
          if (ICS.debugLogging) {
            Log.d("com.talmelix.icslib.BrandedCallerManager", "processImages()::: image for " + FetchEntry.getSourceUrl(localFetchEntry) + " is cached");
          }
        }
        else
        {
          if (ICS.debugLogging) {
            Log.d("com.talmelix.icslib.BrandedCallerManager", "processImages()::: image for " + FetchEntry.getSourceUrl(localFetchEntry) + " is not cached");
          }
          localFetchEntry.start();
          try
          {
            // The download runs on the entry's own thread; this pause waits up to two seconds
            // without joining it, so a slow download can still be running when the method returns.
            // An interrupt just ends the pause early.
            Thread.sleep(2000L);
          }
          catch (InterruptedException localInterruptedException) {}
        }
      }
    }
  }
  
  /**
   * Every stored value becomes a candidate for deletion, including the "default_logo_file" path.
   * Candidates referenced by any recent's "branded_caller_logo_path" are dropped from the list,
   * and each one left over has its file deleted and its map keys removed.
   */
  public static void deleteOrphanedImages(Context paramContext)
  {
    SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("ics_branded_images_prefs", Context.MODE_PRIVATE);
    ArrayList localArrayList1 = new ArrayList();
    Map<String, ?> allPref = localSharedPreferences.getAll();
    
    if (allPref.isEmpty())
    {
      // do nothing
    }
    else
    {
      Iterator localIterator = allPref.entrySet().iterator();
      while (localIterator.hasNext())
      {
        Map.Entry localEntry = (Map.Entry)localIterator.next();
        
        localArrayList1.add((String)((Map.Entry) localEntry).getValue());
      }
      try
      {
        ArrayList localArrayList2 = RecentsManager.getAllBrandedCallerRecents2(paramContext);
        Iterator localIterator1 = localArrayList2.iterator();
        while (localIterator1.hasNext())
        {
        	JSONObject localJSONObject = (JSONObject)localIterator1.next();
          if (!localJSONObject.isNull("branded_caller_logo_path")) {
            localArrayList1.remove(localJSONObject.getString("branded_caller_logo_path"));
          }
        }
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        Iterator localIterator2 = localArrayList1.iterator();
        while (localIterator2.hasNext())
        {
          String str = (String)localIterator2.next();
          // Values equal, ignoring case, to the default logo file name resource are neither
          // deleted nor unmapped.
          if (!str.equalsIgnoreCase(paramContext.getResources().getString(R.string.ics_default_logo_file_name)))
          {
            boolean bool = new File(str).delete();
            if (ICS.debugLogging) {
              Log.d("com.talmelix.icslib.BrandedCallerManager", "deleteOrphanedBrandedCallerImages()::: deleted image file = " + str + " result = " + bool);
            }
            // Scanning every key, rather than stopping at the first match, removes all ids that
            // point at the same deleted path.
            Iterator localIterator3 = allPref.entrySet().iterator();
            while (localIterator3.hasNext()) {
           
              Map.Entry localEntry1 = (Map.Entry)localIterator3.next();
              if (((String)((Map.Entry) localEntry1).getValue()).equalsIgnoreCase(str))
              {
                if (ICS.debugLogging) {
                  Log.d("com.talmelix.icslib.BrandedCallerManager", "deleteOrphanedBrandedCallerImages()::: removing image file shared pref = " + (String)((Map.Entry) localEntry1).getKey());
                }
                localEditor.remove((String)((Map.Entry) localEntry1).getKey());
              }
            }
          }
        }
        localEditor.commit();
      }
      catch (Exception localException)
      {
        if (ICS.debugLogging) {
          Log.e("com.talmelix.icslib.BrandedCallerManager", "exception in deleteOrphanedBrandedCallerImages()::: " + localException.toString());
        }
      }
    }
  }
  
  /**
   * The first call copies the asset into the files directory and stores its absolute path; later
   * calls return the stored path. On any failure "" is returned and nothing is stored, so the next
   * call tries the copy again.
   */
  public static String getDefaultLogoPath2(Context paramContext)
  {
    String defaultLogo = "";
    try
    {
      SharedPreferences sharedPreferences = paramContext.getSharedPreferences("ics_branded_images_prefs", Context.MODE_PRIVATE);
      if (sharedPreferences.contains("default_logo_file"))
        defaultLogo = sharedPreferences.getString("default_logo_file", "");
      else
      {
    	  // save a copy of the default logo in private storage
	      File localFile = new File(paramContext.getFilesDir(), paramContext.getResources().getString(R.string.ics_default_logo_file_name));
	      InputStream localInputStream = paramContext.getAssets().open(paramContext.getResources().getString(R.string.ics_default_asset_logo_file), AssetManager.ACCESS_STREAMING);
	      ICSUtils.copyStreamToFile(localInputStream, localFile);
	      defaultLogo = localFile.getAbsolutePath();
	      sharedPreferences.edit().putString("default_logo_file", defaultLogo).commit();
      }
    }
    catch (Exception e)
    {
      if (ICS.debugLogging) {
        Log.e("com.talmelix.icslib.BrandedCallerManager", "exception in getDefaultLogoPath()::: " + e.toString());
      }
    }
    return defaultLogo;
  }
  
  /**
   * Each instance works out an id lazily, checks the map, and downloads on its own thread when
   * run. Being an inner class, it reaches the outer context directly.
   */
  class FetchEntry
    extends Thread
  {
    private final String logoType;
    /**
     * The source URL with a size query appended; null until resolveImageUrl succeeds.
     */
    private URL imageUrl;
    private String imageId;
    private String sourceUrl;
    /**
     * Set by isCached from the map, by fetchImage while saving, or by fetchImage's fallback to the
     * default logo path.
     */
    private String imagePath;
    
    FetchEntry(String logoType, String sourceUrl)
    {
      this.logoType = logoType;
      this.sourceUrl = sourceUrl;
    }
    
    static String getSourceUrl(FetchEntry paramFetchEntry)
    {
      return paramFetchEntry.sourceUrl;
    }
    
    public String getImageId()
    {
      if (this.imageId == null)
      {
        if (this.imageUrl == null) {
          if (!resolveImageUrl()) {
            return null;
          }
        }
        String str1 = "small-logo".equals(this.logoType) ? "?s=small" : "medium-logo".equals(this.logoType) ? "?s=medium" : "large-logo".equals(this.logoType) ? "?s=large" : "";
        
        String str2 = this.imageUrl.getHost() + this.imageUrl.getPath() + str1;
        if (ICS.debugLogging) {
          Log.d("com.talmelix.icslib.BrandedCallerManager", "FetchEntry.getImageId()::: hashing image source = " + str2);
        }
        String md5Hex = ICSUtils.md5Hex(str2);
        if (md5Hex == null) {
          return null;
        }
        this.imageId = md5Hex.substring(0, 15);
      }
      return this.imageId;
    }
    
    /**
     * The && lets the id be computed only when it is not set yet. A hit also copies the stored
     * path into imagePath.
     */
    public boolean isCached()
    {
      if ((this.imageId == null) && 
        (getImageId() == null)) {
        return false;
      }
      SharedPreferences localSharedPreferences = BrandedCallerManager.this.context.getSharedPreferences("ics_branded_images_prefs", Context.MODE_PRIVATE);
      boolean bool = false;
      if (localSharedPreferences.contains(this.imageId))
      {
        bool = true;
        this.imagePath = localSharedPreferences.getString(this.imageId, "");
      }
      return bool;
    }
    
    @Override
    public void run()
    {
      fetchImage();
    }
    
    /**
     * Needs a prior successful getImageId, since it uses both imageUrl and imageId. The request
     * goes to imageUrl, query included, while the file extension comes from sourceUrl. Only a 200
     * response writes a file, named by the id plus that extension under the files directory.
     */
    private void fetchImage()
    {
      InputStream localInputStream = null;
      HttpURLConnection localHttpURLConnection = null;
      try
      {
        if (ICS.debugLogging) {
          Log.d("com.talmelix.icslib.BrandedCallerManager", "FetchEntry.fetchImage()::: image url=" + this.sourceUrl);
        }
        localHttpURLConnection = (HttpURLConnection)this.imageUrl.openConnection();
        localHttpURLConnection.setRequestMethod("GET");
        int i = localHttpURLConnection.getResponseCode();
        if (ICS.debugLogging) {
          Log.d("com.talmelix.icslib.BrandedCallerManager", "FetchEntry.fetchImage()::: returned responseCode=" + i);
        }
        if (i == 200)
        {
          localInputStream = new BufferedInputStream(localHttpURLConnection.getInputStream());
          
          String str = getUrlFileExtension(this.sourceUrl);
          this.imagePath = (BrandedCallerManager.this.context.getFilesDir() + "/" + this.imageId + (TextUtils.isEmpty(str) ? "" : str));
          if (ICS.debugLogging) {
            Log.d("com.talmelix.icslib.BrandedCallerManager", "FetchEntry.fetchImage()::: image path=" + this.imagePath);
          }
          FileOutputStream localFileOutputStream = new FileOutputStream(new File(this.imagePath));
          
          long l = 0L;
          int j;
          // Copies byte by byte and counts them, so a zero-length body leaves a file on disk but
          // no map entry.
          while ((j = localInputStream.read()) != -1)
          {
            l += 1L;
            localFileOutputStream.write(j);
          }
          localFileOutputStream.close();
          if (l > 0L)
          {
            SharedPreferences localSharedPreferences = BrandedCallerManager.this.context.getSharedPreferences("ics_branded_images_prefs", Context.MODE_PRIVATE);
            
            localSharedPreferences.edit().putString(this.imageId, this.imagePath).commit();
          }
        }
        else if (i == 403)
        {
          if (ICS.debugLogging) {
            Log.d("com.talmelix.icslib.BrandedCallerManager", "FetchEntry.fetchImage()::: access to image forbidden by Neustar");
          }
        }
      }
      catch (Exception localException)
      {
        if (ICS.debugLogging) {
          Log.e("com.talmelix.icslib.BrandedCallerManager", "exception in FetchEntry.fetchImage()::: " + localException.toString());
        }
      }
      finally
      {
        try
        {
          if (localInputStream != null) {
            localInputStream.close();
          }
        }
        catch (Exception localException2) {}
        try
        {
          if (localHttpURLConnection != null) {
            localHttpURLConnection.disconnect();
          }
        }
        catch (Exception localException3) {}
      }
      // Still empty when no 200 arrived or the request failed before the path was built. The
      // fallback default path is kept on the entry only and is not written to the map.
      if (TextUtils.isEmpty(this.imagePath)) {
        this.imagePath = BrandedCallerManager.getDefaultLogoPath2(BrandedCallerManager.this.context);
      }
    }
    
    /**
     * "small-logo" and "medium-logo" ask for small or medium; every other type falls through to
     * large. "bad-logo" replaces the whole query with "bad".
     */
    private boolean resolveImageUrl()
    {
      String str1 = buildQueryString("small-logo".equals(this.logoType) ? "small" : "medium-logo".equals(this.logoType) ? "medium" : "large");
      if ("bad-logo".equals(this.logoType)) {
    	  	 str1 = "bad";
      }

      this.imageUrl = adaptExternalUrl(this.sourceUrl, str1);
      return this.imageUrl != null;
    }
    
    /**
     * Rebuilding through the five-argument URI constructor quotes characters that are illegal in
     * each component. Returns null on a URI syntax error or a malformed URL.
     */
    private URL adaptExternalUrl(String url_str, String query_str)
    {
      try
      {
        
    	  URL url = new URL(url_str);
        URI uri = new URI(url_str);
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        String path = uri.getPath();
        String query = uri.getQuery();
        String fragment = uri.getFragment();

        if (query != null) query += "&" + query_str;
        else query = query_str;

        if (ICS.debugLogging) Log.d("com.talmelix.icslib.BrandedCallerManager", scheme + " -- " + authority + " -- " + path + " -- " + query + " -- " + fragment);

        uri = new URI(scheme, authority, path, query, fragment);
        url = uri.toURL();

        return url;
      }
      catch (URISyntaxException e)
      {
        if (ICS.debugLogging) Log.e("com.talmelix.icslib.BrandedCallerManager", "exception in FetchEntry.adaptExternalUrl()::: " + e.toString());
        return null;
      }
      catch (MalformedURLException e)
      {
        if (ICS.debugLogging) Log.e("com.talmelix.icslib.BrandedCallerManager", "exception in FetchEntry.adaptExternalUrl()::: " + e.toString());
        return null;
      }
    }
    
    private String buildQueryString(String imageSize)
    {
      return "a=YOUR_APP_ID&d=android&s=" + imageSize;
    }
    
    /**
     * The extension includes the dot. It is "" when the file name has no dot or the URL cannot be
     * parsed.
     */
    private String getUrlFileExtension(String imageUrl)
    {
      String extension = "";
      try
      {
        URL url = new URL(imageUrl);
        String filename = url.getPath();
        int i = filename.lastIndexOf(".");
        // The dot must come after the last slash, so "/img/logo.png" gives ".png", while
        // "/v1.2/logo" gives "" because that dot belongs to a directory name. getPath already
        // excludes the query.
        if (i > filename.lastIndexOf("/")) {
          extension = filename.substring(i);
        }
        return extension;
      }
      catch (MalformedURLException e)
      {
        if (ICS.debugLogging) {
          Log.e("com.talmelix.icslib.BrandedCallerManager", "exception in FetchEntry.getUrlFileExtension()::: " + e.toString());
        }
      }
      return "";
    }
  }
}
