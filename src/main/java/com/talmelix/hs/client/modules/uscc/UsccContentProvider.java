/*
 * Content provider whose insert, update, delete, getType and file-open calls all do nothing and
 * return 0 or null. query first waits for ShellApplication to finish creating the app, then always
 * throws IllegalArgumentException. The exception message names the URI only when tracing is on.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;

public final class UsccContentProvider extends ContentProvider
{
  private static final boolean tracing    = Constants.TRACING;

  @Override
  public boolean onCreate()
  {
    // Creation does no setup, so the provider reports ready at once.
    return true; // the provider is ready to be used.
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  { return(0); }

  @Override
  public String getType(Uri uri)
  { return(null); }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  { return(null); }

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode)
  { return(null); }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
  { return(null); }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
                      String[] selectionArgs, String sortOrder)
  {
    // Blocks until app creation is reported done, so even a query that arrives early waits before
    // it is rejected.
    ShellApplication.waitForAppCreated();

    if(tracing)
    {
      // Only tracing builds include the URI in the exception text; other builds throw with no
      // message.
      throw new IllegalArgumentException("Unsupported URI: " + uri );
    }
    else
      throw new IllegalArgumentException();

  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  { return(0); }
}
