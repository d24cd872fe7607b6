package com.talmelix.hs.client.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.TextUtils;

import com.talmelix.hs.client.backend.ContentPackager;
import com.talmelix.hs.client.utils.PhoneUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import app.util.CrashlyticsUtils;
import app.util.TraceLog;

/**
 * Provides a wrapper for content requests.  Performs access security checking
 * and delegates requests based on the URL prefix.
 */
public final class ShellContentProvider extends ContentProvider {

  /** Log tag. */
  private static final String MOD_TAG = "hs/scp";

  /**
   * Maps a first path segment to its ContentGrabber. It is a plain HashMap filled in onCreate, and
   * the same instance is passed to ContentPackager and to the modules.
   */
  private final HashMap mGrabbers = new HashMap();
  private static final boolean tracing =
      Constants.CONTENT_PROVIDER_TRACING;

  /**
   * Wraps a raw array inside a new pipe.
   *
   * @param array Byte array to wrap.
   * @return ParcelFileDescriptor representing a pipe version of the input byte
      array.
   * @throws IOException If pipe creation goes wrong.
   */
  public static ParcelFileDescriptor fromByteArray(final byte[] array)
      throws IOException {
    // createPipe returns {read end, write end}. The writer task owns the write end, and closing it
    // through AutoCloseOutputStream gives the reader end-of-file.
    final ParcelFileDescriptor[] pfds = ParcelFileDescriptor.createPipe();

    // Write the byte array into the pipe.
    final FileOutputStream fos =
        new ParcelFileDescriptor.AutoCloseOutputStream(pfds[1]);
    final ByteWriterTask bwt = new ByteWriterTask(fos, array);

    // The limit is (4 * 15) * 1000 = 60,000 bytes, which stays under the usual 64 KiB pipe buffer.
    // That lets an inline write finish before anyone reads.
    if (array.length < (4 * 15) * 1000) {
      bwt.run();
    } else {
      // Offload to a separate thread for larger buffers.
      final ExecutorService threadPool = ShellApplication.getThreadPool();
      // Larger arrays are written on a pool thread, because the write can block until the reader
      // drains the pipe.
      threadPool.submit(bwt);
    }

    // The caller owns the read end.
    return pfds[0];
  }

  /**
   * Opens a raw file read-only.
   *
   * @param file File reference to open.
   * @return ParcelFileDescriptor for the input file.
   * @throws FileNotFoundException
   */
  public static ParcelFileDescriptor fromFile(File file)
      throws FileNotFoundException {
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /**
   * Wraps an InputStream inside a new pipe.
   *
   * @param inputStream InputStream to wrap inside a pipe.
   * @return ParcelFileDescriptor representing a pipe version of the input
      InputStream.
   * @throws IOException If pipe creation goes wrong.
   */
  public static ParcelFileDescriptor fromInputStream(
      final InputStream inputStream) throws IOException {
    final ParcelFileDescriptor[] pfds = ParcelFileDescriptor.createPipe();

    // Write the stream into the pipe.
    final FileOutputStream fos =
        new ParcelFileDescriptor.AutoCloseOutputStream(pfds[1]);

    // Copy the stream on a separate thread.
    final StreamCopyTask sct = new StreamCopyTask(fos, inputStream);
    final ExecutorService threadPool = ShellApplication.getThreadPool();
    // The stream length is unknown, so the copy always runs on a pool thread.
    threadPool.submit(sct);

    return pfds[0];
  }

  /**
   * Computes the object name from the path segments.
   *
   * @param pathSegments List of path segments from the URI.
   * @return String containing the listed path segments joined into a path
      rooted in the package hierarchy.
   */
  public static String pathName(List<String> pathSegments) {
    // Segment 0 is the grabber prefix and is skipped. For example, [a, img, logo.png] gives
    // "img/logo.png", and [a] gives "".
    final int count = pathSegments.size();
    int bufLen = 4;

    // Buffer length computation.
    for (int i = 1; i < count; i++) {
      // Add the length of the segment and one for the slash.
      bufLen += pathSegments.get(i).length() + 1;
    }

    // Build the actual string.
    final StringBuilder builder = new StringBuilder(bufLen);
    for (int i = 1; i < count; i++) {
      builder.append(pathSegments.get(i));
      builder.append('/');
    }

    String name = builder.toString();

    // With one or no segments nothing was appended, so there is no trailing slash to remove.
    if (name.length() > 0) {
      // Remove the trailing slash from the name.
      name = name.substring(0, name.length() - 1);
    }

    return name;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Content is served only through openFile. delete, insert, query and update do nothing and
    // report no rows or null.
    return 0;
  }

  @Override
  public String getType(Uri uri) {
    if (null == uri) {
      TraceLog.recordError(MOD_TAG, "null uri argument.");
      return null;
    }

    // Lower-casing lets ".PNG" match ".png". Stripping the fragment makes "page.html#top" map to
    // text/html, but a query such as "x.js?v=2" matches no suffix.
    String uriString = uri.toString().toLowerCase();

    if (!TextUtils.isEmpty(uriString)) {
      // Remove any fragment.
      int ind = uriString.lastIndexOf("#");
      if (ind != -1) {
        uriString = uriString.substring(0, ind);
      }
    }

    if (!TextUtils.isEmpty(uriString)) {
      if (uriString.endsWith(".html")) {
        return "text/html";
      } else if (uriString.endsWith(".css")) {
        return "text/css";
      } else if (uriString.endsWith(".js")) {
        return "application/javascript";
      } else if (uriString.endsWith(".jpg")) {
        return "image/jpeg";
      } else if (uriString.endsWith(".png")) {
        return "image/png";
      } else if (uriString.endsWith(".svg")) {
        return "image/svg+xml";
      } else if (uriString.endsWith(".gif")) {
        return "image/gif";
      } else if (uriString.endsWith(".webp")) {
        return "image/webp";
      } else if (uriString.endsWith(".otf")) {
        return "font/opentype";
      }
    }

    // Unknown MIME type.
    TraceLog.logDebugIf(tracing, MOD_TAG, "Unknown MIME type for uri: " +
        uriString);
    // Null reports an unknown type to the caller.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public boolean onCreate() {

    // If this returns false, mGrabbers stays empty, so every openFile fails with
    // FileNotFoundException.
    CrashlyticsUtils.installCrashHandler(getContext());
    TraceLog.info(MOD_TAG, "Setting up Crashlytics on ShellContentProvider");

    // Verify that the user is the primary user.  Otherwise running as a guest
    // or secondary user can cause permission exceptions and crashes.
    if (!PhoneUtils.isPrimaryUser(getContext())) {
      TraceLog.recordError(MOD_TAG, "App started by user other than the " +
          "Primary user.");
      TraceLog.recordError(MOD_TAG, "Aborting ShellContentProvider startup.");
      return false;
    }

    // The built-in prefixes are registered before the same map is handed to ContentPackager and to
    // the modules.
    mGrabbers.put("a", new AssetGrabber());
    mGrabbers.put("null", new EmptyGrabber());
    mGrabbers.put("scrapbook", new ScrapbookGrabber());
    mGrabbers.put("provided", new ProvidedGrabber());

    ContentPackager.registerContentGrabber(mGrabbers);
    ModuleManager.getInstance().registerContent(mGrabbers);

    return true;
  }

  @Override
  public AssetFileDescriptor openAssetFile(Uri uri, String mode)
      throws FileNotFoundException {
    final ParcelFileDescriptor pfd = openFile(uri, mode);
    // The pipe's size is unknown, so the descriptor starts at offset 0 with UNKNOWN_LENGTH.
    return new AssetFileDescriptor(pfd, 0L, AssetFileDescriptor.UNKNOWN_LENGTH);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri originalUri, String mode)
      throws FileNotFoundException {
    final Uri uri;

    TraceLog.logInfoIf(tracing, MOD_TAG, "Got request for " + originalUri);

    try {
      final Context appContext;

      // Forge an accessible path relative to the content directory.
      appContext = ShellApplication.getGlobalAppContext();
      // The content directory only anchors normalisation; nothing is read from it. For example,
      // "/a/x/../y.png" becomes "/a/y.png", while "/../z" normalises to a path outside it and is
      // refused.
      final File contentDir = new File(appContext.getFilesDir(), "content");
      final String contentAccessPath = contentDir.getPath();

      // Should return a URI representing a canonical path to the required
      // asset.
      final Uri acpUri = Uri.parse(
          new URI(contentAccessPath + originalUri.getPath()).normalize()
              .getPath());

      // Make sure that the path starts with the content directory path.
      if (!acpUri.getPath().startsWith(contentAccessPath)) {
        if (tracing) {
          throw new SecurityException("Invalid Uri: " +
              originalUri.toString());
        }

        // The URI appears in exception messages only in tracing builds.
        throw new SecurityException();
      }

      // Remove the content directory path to leave only the relative path
      // inside the package.
      uri = Uri.parse(acpUri.getPath().replace(contentAccessPath, ""));
    } catch (URISyntaxException e) {
      if (tracing) {
        throw new IllegalArgumentException("Illegal Uri:" +
            originalUri.toString());
      }

      throw new IllegalArgumentException();
    }

    // Only "read" mode access allowed to assets.
    if (!TextUtils.equals(mode, "r")) {
      // Any mode other than exactly "r", such as "w" or "rw", is refused.
      throw new SecurityException(uri + " is read-only");
    }

    final List<String> paths = uri.getPathSegments();

    // A path of "/" has no segments and is rejected here.
    if (paths.size() < 1) {
      TraceLog.recordError(MOD_TAG, "Missing path segment on URI: " + uri);
      throw new FileNotFoundException(uri.toString());
    }

    // The first path segment is the prefix.
    final String prefix = paths.get(0);

    // Retrieve the associated content grabber.
    final ContentGrabber grabber = (ContentGrabber) mGrabbers.get(prefix);

    // An unregistered prefix is reported as a missing file.
    if (null == grabber) {
      TraceLog.recordError(MOD_TAG, "Prefix " + prefix + " not registered for " +
          uri);

      throw new FileNotFoundException(uri.toString());
    }

    // Use the grabber to satisfy the request.
    try {
      // The grabber receives the full segment list, including the prefix, and pathName drops it.
      return grabber.openContent(paths, this);
    } catch (FileNotFoundException e) {
      TraceLog.recordError(MOD_TAG, "Missing content for " + uri + ": " + e);
      throw e;
    } catch (IOException e) {
      TraceLog.recordError(MOD_TAG, "Exception accessing " + uri + ": " + e);
      // A missing asset, scrapbook entry or blob is reported as FileNotFoundException above; other
      // IOExceptions reach the caller wrapped in a RuntimeException.
      throw new RuntimeException(e);
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    return 0;
  }

  private static final class AssetGrabber implements ContentGrabber {

    @Override
    public ParcelFileDescriptor openContent(List paths,
        ShellContentProvider provider) throws IOException {
      final String objectName;

      // Compute the object name by joining together all remaining segments.
      objectName = pathName(paths);

      // Retrieve a stream from the raw resources asset.
      final Context context = provider.getContext();
      // AssetManager.open throws FileNotFoundException for a missing asset. The returned stream is
      // closed by the copy task.
      final AssetManager mgr = context.getAssets();

      // Extract the stream for the object name.
      final InputStream is = mgr.open(objectName);

      // Return a file descriptor wrapping the asset stream.
      return fromInputStream(is);
    }
  }

  private static final class EmptyGrabber implements ContentGrabber {

    /**
     * Writing zero bytes inline and closing gives the reader end-of-file at once.
     */
    @Override
    public ParcelFileDescriptor openContent(List paths,
        ShellContentProvider provider) throws IOException {
      // Return a file descriptor to an empty file.
      return fromByteArray(new byte[0]);
    }

  }

  /**
   * Scrapbook strings are served as UTF-8 bytes.
   */
  private static final class ScrapbookGrabber implements ContentGrabber {

    @Override
    public ParcelFileDescriptor openContent(List paths,
        ShellContentProvider provider) throws IOException {
      final String objectName;

      // Compute the object name by joining together all remaining segments.
      objectName = pathName(paths);

      // Retrieve the requested content from the parameter scrapbook.
      String content = (String) PhoneApi.scrapbook.get(objectName);

      // Check that the content was found.  Otherwise throw the FileNotFound
      // exception.
      if (null == content) {
        throw new FileNotFoundException(objectName);
      }

      // Grab the UTF-8 byte array.
      byte[] bytes = content.getBytes(ShellApplication.UTF8_CHARSET);

      // Return a file descriptor wrapping the content bytes.
      return fromByteArray(bytes);
    }

  }

  private static final class ProvidedGrabber implements ContentGrabber {

    @Override
    public ParcelFileDescriptor openContent(List paths,
        ShellContentProvider provider)
        throws IOException {
      final String objectName;

      // Compute the object name by joining together all remaining segments.
      objectName = pathName(paths);

      // Extract the requested content from the BLOB storage.
      byte[] blob = ModuleManager.fetchBlob(objectName, ".provided-content");

      // Check that the content was found.  Otherwise throw the FileNotFound
      // exception.
      if (null == blob) {
        throw new FileNotFoundException(objectName);
      }

      // Return a file descriptor wrapping the blob.
      return fromByteArray(blob);
    }

  }

  private static final class ByteWriterTask implements Runnable {
    private final FileOutputStream mOutput;
    private final byte[] mData;
    private final PowerManager.WakeLock mWakeLock;

    /**
     * The lock is taken at construction, so it is held while the task waits for a pool thread. The
     * 55000 ms timeout lets it lapse if the write stalls.
     */
    ByteWriterTask(final FileOutputStream output, final byte[] data) {
      mOutput = output;
      mData = data;

      mWakeLock = PhoneUtils.getBackgroundWakeLock();
      if (null != mWakeLock) {
        mWakeLock.acquire(55000L); // Unwind in 55 seconds to avoid losing the
                                   // wake lock.
      }
    }

    @Override
    public void run() {
      try {
        // The finally block releases the lock and closes the write end even if the write fails.
        // Closing it is what gives the reader end-of-file.
        try {
          // Write the entire byte array synchronously to the output file.
          mOutput.write(mData, 0, mData.length);
        } finally {
          if (null != mWakeLock) {
            mWakeLock.release();
          }

          // Close the output stream to flush the buffered output.
          PhoneUtils.closeStream(mOutput);
        }
      } catch (IOException e) {
        // Write errors, such as the reader closing early, are only logged.
        TraceLog.warnIfThrowable(tracing, MOD_TAG,
            "Got exception writing buffer to pipe.", e);
      }
    }
  }

  private static final class StreamCopyTask implements Runnable {
    private final FileOutputStream mOutput;
    private final InputStream mInput;
    private final PowerManager.WakeLock mWakeLock;

    StreamCopyTask(final FileOutputStream output, final InputStream input) {
      mOutput = output;
      mInput = input;

      mWakeLock = PhoneUtils.getBackgroundWakeLock();
      if (null != mWakeLock) {
        mWakeLock.acquire(55000L); // Unwind in 55 seconds to avoid losing the
                                   // wake lock.
      }
    }

    @Override
    public void run() {
      int bytesRead;
      // A 0x4000-byte (16,384-byte) copy buffer is used.
      final int bufLen = 0x4000;
      byte[] buffer = new byte[bufLen];

      try {
        try {
          while (true) {
            bytesRead = mInput.read(buffer);

            // If no data could be read, break out.
            if (bytesRead <= 0) {
              break;
            }

            mOutput.write(buffer, 0, bytesRead);
          }
        } finally {
          if (null != mWakeLock) {
            mWakeLock.release();
          }

          // Close the output and input streams.
          PhoneUtils.closeStream(mOutput);
          // The task owns the input stream as well, so it closes both ends.
          PhoneUtils.closeStream(mInput);
        }
      } catch (IOException e) {
        TraceLog.warnIfThrowable(tracing, MOD_TAG,
            "Got exception writing buffer to pipe.", e);
      }
    }
  }

}
