/*
 * Installs, updates and reads content packs kept under the app's files directory, each stored
 * either as a directory or as a same-named zip file, with the zip taking precedence when both
 * exist. Updates go through PackageUpdater: its constructor parses the source descriptor and reads
 * the installed metadata, needsUpdate compares versions and tracks, download methods write the
 * body to a single shared download file, and finishInstall or updateFromSource moves it into
 * place, clears the caches and asks the shell service to run any post-update script. Package
 * metadata, a default metadata map and the installed package list are cached behind soft
 * references and guarded by the class lock. PackageContentGrabber serves "p" content requests by
 * expanding $-substitutions, including a locale chain, into a path inside a package.
 */
package com.talmelix.hs.client.backend;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import app.util.TraceLog;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ContentGrabber;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.core.ShellContentProvider;
import com.talmelix.hs.client.network.NetworkRouter;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.HttpUrlClient;
import com.talmelix.hs.client.utils.PhoneUtils;
import com.talmelix.hs.client.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Supports downloading and updating content packs. Package consists of source URL and a
 * set of metadata. A package is stored under the content area either as a directory or
 * as a zip file; its metadata is read from the ".metadata" entry of the package.
 */
final public class ContentPackager {
	
	final private static boolean tracingEnabled = Constants.CONTENT_PACKAGE_TRACING;
	
	/**
	 * Holds a HashMap from package name to its metadata Map; the garbage collector may clear it at
	 * any time, so every reader checks for a null referent.
	 */
	private	static SoftReference packageMetadataCache;
	/**
	 * Holds the shared fallback map of version "-1" and track "N/A"; the same instance is returned
	 * for every package that has no readable metadata.
	 */
	private	static SoftReference defaultMetadataCache;
	/**
	 * Holds the String[] built by installedPackageList; set to null whenever a package changes so
	 * that the next call rescans the content area.
	 */
	private static SoftReference installedPackagesCache;
	
	/**
	 * Wraps a zip entry stream so that closing it also closes the owning ZipFile; a caller of
	 * openPackageEntry gets only this stream, so this is the only thing that releases the zip.
	 */
	private final static class ZipEntryStream extends InputStream {
		private final ZipFile zipFile;
		private final InputStream entryStream;
		
		@Override
		public int read() throws IOException {
			return entryStream.read();
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return entryStream.read(buffer);
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			return entryStream.read(buffer, offset, length);
		}

		ZipEntryStream(ZipFile file, InputStream entryStream) {
			this.zipFile = file;
			this.entryStream = entryStream;
		}
		
		@Override
		public int available() throws IOException {
			return entryStream.available();
		}
		
		/**
		 * Closes the entry stream before the ZipFile that backs it.
		 */
		@Override
		public void close() throws IOException {
			PhoneUtils.closeStream(entryStream);
			zipFile.close();
		}
		
		@Override
		public void mark(int readLimit) {
			entryStream.mark(readLimit);
		}
		
		@Override
		public boolean markSupported() {
			return entryStream.markSupported();
		}
		
		@Override
		public void reset() throws IOException {
			entryStream.reset();
		}
		
		@Override
		public long skip(long byteCount) throws IOException {
			return entryStream.skip(byteCount);
		}
	}
	
	/**
	 * Result codes returned by downloadPackage, installPackage, updatePackage and
	 * updatePackageDeprecated.
	 */
	public final static int UPDATE_NOT_NEEDED = 0;
	public final static int UPDATE_PERFORMED = 1;
	public final static int UPDATE_FAILED = 2;
	public final static int UPDATE_DOWNLOADED = 3;
	
	/**
	 * Version and track values put into metadata when a package is missing or its metadata lacks
	 * those keys; needsUpdate parses "-1" as version -1, so any source version other than -1
	 * forces an update.
	 */
	public final static String NOT_INSTALLED_VERSION = "-1";
	public final static String NOT_INSTALLED_TRACK = "N/A";

	// directory under the files directory that holds installed packages
	public final static String CONTENT_AREA = "content";
	public final static String INTERNAL_CONTENT_PACK = ""; //$NON-NLS-1$
	
	/**
	 * All four paths sit directly under the files directory and are shared by every packager and
	 * updater built for it, so downloads and installs run one at a time on this layout.
	 */
	final File tempDir;
	final File junkDir;
	final File contentDir;
	final File downloadFile;
	final Context context;
	
	/**
	 * Only getPackager builds instances; it passes the context's files directory.
	 */
	private ContentPackager(Context context, File filesDir) {
		this.context = context;
		this.contentDir = new File(filesDir, CONTENT_AREA);
		this.downloadFile = new File(filesDir, "cp-download.tmp");
		this.tempDir = new File(filesDir, "cp-temp");
		this.junkDir = new File(filesDir, "cp-junk");
	}
	
	/**
	 * Keeps going after a failed child so that as much as possible is removed; returns false if
	 * any child or the path itself was left behind.
	 */
	private static boolean deleteRecursively(File path) {
		boolean children = true;
		if (path.isDirectory()) {
			for (String child : path.list()) {
				if (!deleteRecursively(new File(path, child))) {
					children = false;
				}
			}
		}
		return path.delete() && children;
	}

	/**
	 * Rebuilds the default map only when the soft reference was never set or has been cleared,
	 * then caches it again.
	 */
	private synchronized static Map defaultMetadata() {
		final SoftReference metadataCache = defaultMetadataCache;
		if (metadataCache != null) {
			final Map metadata = (Map)metadataCache.get();
			if (metadata != null) {
				return metadata;
			}
		}
		HashMap metadata = new HashMap();
		metadata.put("version", NOT_INSTALLED_VERSION);
		metadata.put("track", NOT_INSTALLED_TRACK);
		defaultMetadataCache = new SoftReference(metadata);
		return metadata;
	}
	
	/**
	 * Returns the String object of the cached installed package list that equals
	 * <em>name</em>, so that repeated lookups use the same String objects as
	 * installedPackageList().
	 * 
	 * @param name  candidate package name
	 * 
	 * @return  the input <em>name</em> if no matching package name found, or the
	 *   equal name from the cached package list
	 */
	private synchronized static String internPackageName(String name) {
		// A linear scan of the cached list; when that list has been cleared or was never built,
		// the given name is returned unchanged.
		final SoftReference cacheRef = installedPackagesCache;
		if (cacheRef != null) {
			final String[] names = (String[])cacheRef.get();
			if (names != null) {
				for (String installedName : names) {
					if (installedName.equals(name)) return installedName;
				}
			}
		}
		return name;
	}
	
    /**
     * A null or nonexistent directory counts as deleted and yields true; false comes only from a
     * failed recursive delete.
     */
    public static boolean deleteDir(File  dir) {
		final boolean traceDeleteDir = tracingEnabled;
    	TraceLog.logInfoIf(traceDeleteDir, "hs/ContentPackager", "Deleting (recursive) " + dir);
        if (dir != null) {
            if (dir.exists()) {
            	if (!deleteRecursively(dir)) {
            		TraceLog.warnIf(traceDeleteDir, "hs/ContentPackager", "Can't delete " + dir);
            		return false;
            	}
            }
        }
        return true;
    }
    
	/**
	 * Opens named file under package location, which may be a compressed package
	 * file or a directory. Returns File if the package is a directory and
	 * InputStream if it is a zip file.
	 * 
	 * @param packagesDir
	 *            package storage directory
	 * @param packageName
	 *            name of package to locate
	 * @param fileName
	 *            name of enclosed file to locate
	 * 
	 * @throws IOException
	 * 
	 * @return InputStream or File of opened resource
	 */
    static Object openPackageEntry(File packagesDir, String packageName, String fileName)
    		throws IOException {
		// The zip form is checked first, so a package present both as "name.zip" and as a
		// directory is always read from the zip.
		File packageFile = new File(packagesDir, packageName + ".zip");

		if (packageFile.exists()) {
			ZipFile packageZip = new ZipFile(packageFile);
			ZipEntry entry = packageZip.getEntry(fileName);
			// The zip is closed here because no stream will be handed out to close it later.
			if (entry == null) {
				packageZip.close();
				if (tracingEnabled) throw new FileNotFoundException("pkg://" + packageName + "/" + fileName);
				else throw new FileNotFoundException(fileName);
			}
			// On success the ZipFile is owned by the returned ZipEntryStream; on failure it is
			// closed before the exception is rethrown.
			try {
				InputStream stream = packageZip.getInputStream(entry);
				return new ZipEntryStream(packageZip, stream);
			}
			catch (IOException exc) {
				packageZip.close();
				throw exc;
			}
		} else {
			// For a directory package the File is returned without checking that it exists; a
			// missing entry only shows up when the caller opens it.
			File packageDir = new File(packagesDir, packageName);
			return new File(packageDir, fileName);
		}
	}
    
	/**
	 * Opens named file in package location and returns as InputStream. If the
	 * file is in a compressed zip file, will return a stream that will in
	 * addition to the contained input stream close the package file.
	 * 
	 * @param packagesDir
	 *            package storage directory
	 * @param packageName
	 *            name of package to open
	 * @param fileName
	 *            name of enclosed file to open
	 * 
	 * @throws IOException
	 * 
	 * @return InputStream of opened resource; closing this stream will close
	 *         the package if package uses a zip file
	 */
	private static InputStream openPackageStream(File packagesDir,
			String packageName, String fileName) throws IOException {
		// Turns both results of openPackageEntry into a stream; for a directory package a missing
		// file surfaces here as FileNotFoundException from FileInputStream.
		Object fileOrStream = openPackageEntry(packagesDir, packageName,
				fileName);

		if (fileOrStream instanceof InputStream) {
			return (InputStream) fileOrStream;
		} else {
			return new FileInputStream((File) fileOrStream);
		}
	}
    
	
	/**
	 * Drops one package's metadata and the whole installed list, because either may be stale after
	 * an install or delete.
	 */
	static synchronized void clearPackageCache(String packageName) {
		{
			final SoftReference cacheRef = packageMetadataCache;
			if (cacheRef != null) {
				final HashMap packageMetadata = (HashMap)cacheRef.get();
				if (packageMetadata != null) {
					packageMetadata.remove(packageName);
				}
				else {
					// The referent has already been collected, so the reference itself is dropped
					// and getPackageMetadata builds a new map.
					packageMetadataCache = null;
				}
			}
		}
		{
			installedPackagesCache = null;
		}
	}
    
    /**
     * Returns File pointing to package directory given by packageName.
     *
     * @param packageName  name of package to access
     * 
     * @throws FileNotFoundException  if directory entry not found for package
	 * @return not null
     */
    public static File getPackageDirectory(String packageName) throws FileNotFoundException {
    	// just like code in getPackageFile(), this method uses ShellApplication.getGlobalAppContext()
    	Context context = ShellApplication.getGlobalAppContext();
		// Resolves against the application-wide context's files directory, not against a packager
		// instance.
		File packageDirectory =
			new File(
				new File(
					context.getFilesDir(),
					CONTENT_AREA),
				packageName);
    	if (packageDirectory.exists() && packageDirectory.isDirectory()) {
    		return packageDirectory;
    	}
		throw new FileNotFoundException(packageDirectory.toString());
    }

    /**
     * Returns File pointing to package resource given by packageName and fileName.
     * Only packages stored as directories can be accessed this way.
     * 
     * @param packageName  name of package to access
     * @param fileName  name of resource 
     * 
     * @return File pointing to requested resource, not null
     * 
     * @throws IOException 
     *
     * @throws FileNotFoundException  if the package is a zip file or the entry is missing
     */
    public static File getPackageFile(String packageName, String fileName) throws IOException {
		// Uses the same content area as getPackageDirectory.
		Context context = ShellApplication.getGlobalAppContext();
    	
    	Object fileOrStream = openPackageEntry(
    			new File(context.getFilesDir(), CONTENT_AREA),
				packageName,
				fileName);
    	
    	if (fileOrStream instanceof File) {
    		return (File)fileOrStream;
    	}
    	// A zip-packed package has no File for its entries, so the opened entry stream is closed
    	// and the call fails as if the file were missing.
    	PhoneUtils.closeStream((InputStream)fileOrStream);
		if (tracingEnabled) throw new FileNotFoundException("pkg://" + packageName + "/" + fileName);
		else throw new FileNotFoundException(fileName);
    }
    
	/**
	 * Return a packager for the files directory of the given context
	 * 
	 * @return not null
	 */
    public static ContentPackager getPackager(Context context) {
    	// A new, lightweight packager is built on every call; shared state lives only in the
    	// static caches.
    	return new ContentPackager(context, context.getFilesDir());
    }
    
	/**
	 * Reads the ".metadata" entry as UTF-8 name/value pairs, fills in version "-1" and track "N/A"
	 * when those keys are absent, and falls back to the shared default map when the entry is
	 * missing or yields null.
	 */
	static Map readPackageMetadata(File packagesDir, String packageName) {
		// An empty name would resolve to the content area itself or to ".zip", so it is rejected
		// outright.
		if (packageName.length() == 0) {
			throw new RuntimeException("Empty package name when getting metadata!");
		}
		Map metadata = null;
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(openPackageStream(packagesDir, packageName,
					".metadata"), ShellApplication.UTF8_CHARSET);
			metadata = StringUtils.readNameValuePairs(reader, packageName + " (metadata)");
			TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager",
					"Read metadata for package " + packageName);

			if (metadata != null) {
				if (metadata.get("version") == null) {
					metadata.put("version", NOT_INSTALLED_VERSION);
				}
				if (metadata.get("track") == null) {
					metadata.put("track", NOT_INSTALLED_TRACK);
				}
			}

		} catch (FileNotFoundException ignore) {
		} catch (IOException exc) {
			// Every I/O error other than a missing file becomes unchecked; getPackageMetadata
			// catches it and uses the default map.
			throw new RuntimeException("Package " + packageName + " exception "
					+ exc);
		} finally {
			PhoneUtils.closeReader(reader);
		}

		// Example: a package with no ".metadata" entry gets the shared map with version "-1", so
		// needsUpdate treats it as not installed.
		if (metadata == null) {
			// no metadata found, use the default set
			metadata = defaultMetadata();
			TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager",
					"Creating empty metadata for package " + packageName);
		}
		return metadata;
	}
	
	/**
	 * Returns names of installed packages, both directories and zip files
	 * in the content area. The result is cached. Return array may have 0 length.
	 * 
	 * @param   context   application context
	 * @return  list of installed packages supported by this packager 
	 */
	public synchronized static String[] installedPackageList(Context context) {
		// A cached list is returned as-is, so callers share the array and must not change it.
		final SoftReference cacheRef = installedPackagesCache;
		if (cacheRef != null) {
			final String[] names = (String[])cacheRef.get();
			if (names != null) return names;
		}
		File restrict = context.getFilesDir();
		File packages = new File(restrict, CONTENT_AREA);
		ArrayList results = new ArrayList();
		try {
			// A missing content directory gives an empty array, which is still cached.
			if (packages.isDirectory()) {
				for (File file : packages.listFiles()) {
					String name = file.getName();
					// Guards against "." and ".." entries from the directory listing.
					if (".".equals(name) || "..".equals(name)) {
						continue;
					}
					// Any subdirectory counts as a package, whatever it contains.
					if (file.isDirectory()) {
						results.add(name);
					}
					// packed package
					else if (name.endsWith(".zip")) {
						// Strips the 4-character ".zip" suffix, so "maps.zip" is listed as "maps".
						results.add(name.substring(0, name.length() - 4));
					}
				}
			}
		}
		catch (Throwable exc) {
			// Any failure while scanning is logged and whatever was collected so far is cached and
			// returned.
			TraceLog.recordException("hs/ContentPackager",
					"installedPackageList error: " + exc,
					exc);
		}
	    String[] packageList = (String[])results.toArray(new String[results.size()]);
	    installedPackagesCache = new SoftReference(packageList);
		return packageList;
	}
	
	/**
	 * Return true if url matches the internal content pack
	 * 
	 * @param   url Url to check
	 * 
	 * @return  true if url is for internal content pack
	 */
	public static boolean isInternalPackage(Context context, String url) {
		String pkgUrl;
		// The descriptor has the form "attributes;url"; only the text after the first ';' is
		// checked, and a descriptor without ';' is never internal.
		int scIndex = url.indexOf(';');
		if (scIndex < 0) return false;
		pkgUrl = url.substring(scIndex + 1);
		return FetchUtils.isInternalOrRelativeToInternalUrl(context, pkgUrl);
	}

	/**
	 * Drops the cached package metadata and package list to save memory.
	 */
	public synchronized static void onLowMemory() {
		// All three caches are rebuilt on demand, so dropping them costs only re-reading files
		// later.
		packageMetadataCache = null;
		defaultMetadataCache = null;
		installedPackagesCache = null;
	}
    
    /**
     * Registers the grabber under the key "p", so requests with that key are served by
     * PackageContentGrabber.openContent.
     */
    public static void registerContentGrabber(HashMap<String, ContentGrabber> map) {
    	map.put("p", new PackageContentGrabber());
    }
	
    /**
	 * Unpacks a zip archive file into a directory. Does nothing if the path of
	 * <em>file</em> contains "..".
	 *
	 * @param   file        file to unpack
	 * @param   directory   destination directory for unpacked files
	 * 
	 * @throws NullPointerException    if either argument is null
     * @throws IOException 
	 */
	public static void unpackZip(File file, File directory) throws IOException {
		// The 3 KB buffer is reused for every entry in the archive.
		InputStream stream = null;
		byte[] buffer = new byte[3 * 1024];
		String filename;
		// An archive path containing ".." is silently ignored rather than rejected, so the caller
		// sees no error.
		if (file.getPath().contains(".."))
			return;
		try {
			stream = new ZipInputStream(new BufferedInputStream(
			        new FileInputStream(file)));
			
			TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager",
			        "Unpacking " + file + " to " + directory);
			
			// The canonical form resolves "..", symlinks and redundant separators, so entry paths
			// can be compared by string prefix.
			String basePath = directory.getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/cp-temp2" from matching the
			// prefix "/data/cp-temp".
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	
			ZipEntry entry;
		    while ((entry = ((ZipInputStream) stream).getNextEntry ()) != null) {
		       filename = entry.getName();
		       File path = new File(directory, filename);
		       String entryPath = path.getCanonicalPath();
		       // Example: with directory "/data/cp-temp", an entry named "../x" resolves to
		       // "/data/x" and fails the prefix test, so the whole unpack stops with an
		       // IOException.
		       if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
		           throw new IOException("Zip entry outside of " + directory + ": " + filename);
		       }
		       
		        // directory entries are only created
		        if (entry.isDirectory()) {
		            TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager",
		                    "Making directory " + path);
	                // Parent directories of file entries are not created here, so an archive must
	                // list a directory entry before the files inside it.
	                path.mkdirs();
		        }
		        else {
		            TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager",
		                    "Unpacking " + path);
		            // An existing file at the same path is overwritten.
		            FileOutputStream fos = new FileOutputStream(path);
		            try {
		                FileDescriptor fd = fos.getFD();
		                int count;
		                while ((count = ((ZipInputStream) stream).read(buffer)) != -1) {
	                        fos.write(buffer, 0, count);
		                }
		                fos.flush();
		                fd.sync();      // make sure the data reaches the file system
		            }
		            finally {
		                PhoneUtils.closeStream(fos);
		            }
		        }
		    }
		}
		finally {
		    PhoneUtils.closeStream(stream);
		}
	}
    
    /**
     * Performs any work pending to free temporary files. Does nothing if it can't
     * delete the files
     */
    public void cleanUp() {
    	// Deletion failures are ignored here; the next downloadContent or updateFromSource calls
    	// cleanUp again before it recreates tempDir.
    	downloadFile.delete();
    	deleteDir(tempDir);
    	deleteDir(junkDir);
    }
    
    /**
     * Delete a package
     * 
     * @param packageName  name of package to delete
     */
    public void deletePackage(String packageName) {
    	// The cache is cleared before the files are removed, so a concurrent reader rereads from
    	// disk rather than keeping stale metadata.
    	clearPackageCache(packageName);
    	File packagePath = new File(contentDir, packageName);
    	if (packagePath.exists() && packagePath.isDirectory()) {
    		deleteDir(packagePath);
    	}
    	// Both forms are removed because installedPackageList and packageFile accept either one.
    	packagePath = new File(contentDir, packageName + ".zip");
    	if (packagePath.exists()) {
    		packagePath.delete();
    	}
    }
    
    /**
     * Download a content pack from the source URL but leave it in the download file
     * which can be cleaned by calling cleanUp() or be finalized by calling installPackage().
     * 
     * @param  name Name of content pack
     * @param  sourceUrl URL of source of content pack including vers
     * 
     * @return  UPDATE_DOWNLOADED if pack downloaded, UPDATE_NOT_NEEDED if not necessary,
     *   UPDATE_FAILED on error
     */
    public int downloadPackage(String name, String sourceUrl) {
    	// Any failure, from a malformed descriptor to a network error, is logged and reported as
    	// UPDATE_FAILED rather than thrown.
    	try {
			// The updater reads the installed metadata at construction, so the update decision
			// reflects the package as it is now.
			PackageUpdater updater = new PackageUpdater(name, sourceUrl);
			if (updater.needsUpdate()) {
				updater.downloadContent();
				return UPDATE_DOWNLOADED;
			}
    	}
    	catch (Throwable exc) {
    		TraceLog.recordException("hs/ContentPackager",
    				"Exception during download " + exc.toString(), exc);
    		return UPDATE_FAILED;
    	}
    	// Reached only when needsUpdate returned false; the download file is not touched in that
    	// case.
    	return UPDATE_NOT_NEEDED;
    }
    
	/**
	 * Return path to file downloaded in case of any error
	 * 
	 * @return  path to file downloaded
	 */
	public String downloadedFile() {
		return downloadFile.toString();
	}    
    
    /**
     * Return metadata for named package, reading from package file
     * if necessary. Never returns null.
     * 
     * @param  packageName  name of package
     * 
     * @return package metadata
     */
	public Map<String, String> getPackageMetadata(String packageName) {
		// All cache access below holds the class lock, the same lock the static synchronized
		// methods use.
		HashMap packageMetadata;
		synchronized (ContentPackager.class) {
			Map metadata;
			// A hit returns the cached map directly, so callers share it with later readers.
			final SoftReference cacheRef = packageMetadataCache;
			if (cacheRef != null) {
				packageMetadata = (HashMap)cacheRef.get();
				if (null != packageMetadata) {
					metadata = (Map)packageMetadata.get(packageName);
					if (null != metadata) {
						return metadata;
					}
				}
			}
			else {
				packageMetadata = null;
			}
			// Creates a fresh cache when none existed or its referent was collected.
			if (null == packageMetadata) {
				packageMetadata = new HashMap();
				packageMetadataCache = new SoftReference(packageMetadata);
			}
			// A failed read is cached as the default map too, so the package is not reread until
			// clearPackageCache or onLowMemory runs.
			try {
				metadata = readPackageMetadata(contentDir, packageName);
			}
			catch (Throwable exc) {
				metadata = defaultMetadata();
			}
			// The key is swapped for the matching String from the installed list when one is
			// cached, so both caches share String objects.
			packageMetadata.put(internPackageName(packageName), metadata);
			return metadata;
		}
	}
    
    /**
     * Finish an installation of a download
     * 
     * @param  packageName  name of package just installed
     * @param  sourceUrl URL of source of content pack including vers
     * 
     * @return  UPDATE_PERFORMED if new content installed, UPDATE_NOT_NEEDED if up to date,
     *   UPDATE_FAILED on error
     */
    public int installPackage(String packageName, String sourceUrl) {
    	// Pairs with downloadPackage: installing assumes the download file from an earlier
    	// downloadPackage call is still in place.
    	try {
			PackageUpdater updater = new PackageUpdater(packageName, sourceUrl);
			// The decision is made again from the current metadata; if another install already
			// brought the package up to date, nothing is moved and UPDATE_NOT_NEEDED is returned.
			if (updater.needsUpdate()) {
				TraceLog.info("hs/ContentPackager", "Install " + downloadFile);
				updater.finishInstall();
				return UPDATE_PERFORMED;
			}
    	}
    	catch (Throwable exc) {
    		TraceLog.recordException("hs/ContentPackager",
    				"Exception during install " + exc.toString(), exc);
    		return UPDATE_FAILED;
    	}
    	return UPDATE_NOT_NEEDED;
    }
    
	/**
	 * Returns File pointing to named package in content storage area. If
	 * package itself is a zip file then returns File pointing to zip file. If
	 * package is a subdirectory then returns File pointing to subdirectory.
	 * Package is assumed to be named {@literal <packageName>.zip} or
	 * {@literal <packageName>}.
	 * 
	 * @param packageName
	 *            name of package to access
	 * 
	 * @return File of existing package or null if package doesn't exist
	 */
    public File packageFile(String packageName) {
    	// The zip form wins when both forms exist, matching openPackageEntry.
    	File packagePath = new File(contentDir, packageName + ".zip");
    	if (packagePath.exists()) {
    		return packagePath;
    	}
    	packagePath = new File(contentDir, packageName);
    	if (packagePath.exists() && packagePath.isDirectory()) {
    		return packagePath;
    	}
    	return null;
    }
    
    /**
     * Update a content pack either from a local template, or by downloading.
     * 
     * @param  packageName Name of content pack
     * @param  sourceUrl URL of source of content pack including vers
     * 
     * @return  UPDATE_PERFORMED if pack updated, UPDATE_NOT_NEEDED if not necessary,
     *   UPDATE_FAILED on error
     */
    public int updatePackage(String packageName, String sourceUrl) {
    	// Performs the download and the install in one call, with the same error mapping as the
    	// two-step methods.
    	try {
			PackageUpdater updater = new PackageUpdater(packageName, sourceUrl);
    		if (updater.needsUpdate()) {
    			final String localTemplate = "";
    			if (TextUtils.isEmpty(localTemplate)) {
    				updater.downloadContent();
    			}
    			else {
    				updater.copyLocalTemplate();
    			}
    			updater.finishInstall();
    			return UPDATE_PERFORMED;
    		}
    	}
    	catch (Throwable exc) {
    		TraceLog.recordException("hs/ContentPackager",
    				"Exception during update " + exc.toString(), exc);
    		return UPDATE_FAILED;
    	}
    	return UPDATE_NOT_NEEDED;
    }
    
    /**
     * Update a content pack from its source and install it in one step.
     * 
     * @param  packageName Name of content pack
     * @param  sourceUrl URL of source of content pack including vers
     * @return  UPDATE_PERFORMED if pack updated, UPDATE_NOT_NEEDED if not necessary,
     *   UPDATE_FAILED on error
     */
    public int updatePackageDeprecated(String packageName, String sourceUrl) {
    	// Uses updateFromSource, which downloads and installs in one call.
    	try {
			PackageUpdater updater = new PackageUpdater(packageName, sourceUrl);
    		if (updater.needsUpdate()) {
    			updater.updateFromSource();
    			return UPDATE_PERFORMED;
    		}
    	}
    	catch (Throwable exc) {
    		TraceLog.recordException("hs/ContentPackager",
    				"Exception during update " + exc.toString(), exc);
    		return UPDATE_FAILED;
    	}
    	return UPDATE_NOT_NEEDED;
    }
	
    /**
     * Updates a package given a source URL. Just create this and check its status. 
     */
    final class PackageUpdater {
    	/**
    	 * Used in every error message via toString, so it is assigned first in the constructor.
    	 */
    	private final String packageName;
    	private final String sourceUrl;
    	/**
    	 * Parsed from the "vers" attribute; compared as an integer with the installed version.
    	 */
    	private final int sourceVersion;
    	/**
    	 * True when the descriptor has no "keep-packed" attribute; in that case the download is
    	 * unpacked into a directory, otherwise it is stored as "name.zip".
    	 */
    	private final boolean keepPacked;
    	/**
    	 * Set when "gunzip" is present; the downloaded stream is then gzip-decoded before it is
    	 * saved.
    	 */
    	private final boolean gunzip;
    	/**
    	 * Set when "bzip2" is present; bzip2 decoding is applied before gunzip, so with both set
    	 * the bzip2 output is gzip-decoded.
    	 */
    	private final boolean bzip2;
    	/**
    	 * Captured before any install, so runPostUpdate passes the version being replaced even
    	 * after the cache is cleared.
    	 */
    	private final String installedVersion;
    	private final String installedTrack;
    	private final boolean force;
    	private final Map metadata;
    	private final File packageDir;
    	private final File packageZip;
		/**
		 * Stays "N/A" unless the descriptor names a track, which matches the default installed
		 * track of a package without one.
		 */
		private String requestedTrack = NOT_INSTALLED_TRACK;
    	
    	/**
    	 * Example descriptor: attributes before the first ';' and the URL after it; an attribute
    	 * string giving vers 7 leads needsUpdate to compare 7 with the installed version.
    	 */
    	public PackageUpdater(String packageName, String urlAndVersion) {
    		this.packageName = packageName;
    		this.packageDir = new File(contentDir, packageName);
    		this.packageZip = new File(contentDir, packageName + ".zip");
    		this.metadata = getPackageMetadata(packageName);
    		// Everything before the first ';' is attributes, everything after it is the URL, so
    		// the URL itself may contain ';'.
    		int colon = urlAndVersion.indexOf(';');
    		if (colon < 0) {
    			throw new RuntimeException(this + ": Invalid source URL: " + urlAndVersion);
    		}
    		String attrs = urlAndVersion.substring(0, colon);
    		String tempSourceUrl = urlAndVersion.substring(colon + 1);
			if (tempSourceUrl.length() == 0) throw new RuntimeException(this + ": Empty URL portion: " + urlAndVersion);
			// The raw URL is resolved by FetchUtils.combineTrustedUrl; a null result is rejected
			// here instead of failing later during the download.
			this.sourceUrl = FetchUtils.combineTrustedUrl(context, tempSourceUrl);
			if (this.sourceUrl == null) {
				throw new RuntimeException(this + ": Invalid URL: " + tempSourceUrl);
			}
    		// The attribute syntax is defined by StringUtils.readAttributes; only vers, track,
    		// keep-packed, gunzip, bzip2 and force are read.
    		Map attributes = StringUtils.readAttributes(attrs);
    		String verString = (String)attributes.get("vers");
    		if (verString == null) {
    			throw new RuntimeException(this + ": Missing source version attribute");
    		}
    		try {
    			this.sourceVersion = Integer.parseInt(verString);
    		}
    		catch (NumberFormatException exc) {
    			throw new RuntimeException(this + ": Invalid source version: " + verString);
    		}
			String track = (String)attributes.get("track");
			if (track != null) requestedTrack = track;
    		// Only presence is tested for these flags, so any value, including an empty one, turns
    		// them on.
    		this.keepPacked = attributes.get("keep-packed") == null;
    		this.gunzip = attributes.get("gunzip") != null;
    		this.bzip2 = attributes.get("bzip2") != null;
			// The metadata always holds version and track, either read from the package or taken
			// from the default map.
			this.installedVersion = (String)metadata.get("version");
			this.installedTrack = (String)metadata.get("track");
    		// A forced update skips the version and track comparison entirely.
    		this.force = (attributes.get("force") != null);
    	}
    	
    	/**
    	 * Moves the finished download into place and then refreshes the caches; the download file
    	 * must already hold a complete body from downloadContent.
    	 */
    	private void finishInstall() throws IOException {
			// Unpacked form: the zip is unpacked into tempDir, the old directory is renamed to
			// junkDir, tempDir takes its name, and then junk, download and any old zip are
			// removed.
			if (keepPacked) {
				unpackZip(downloadFile, tempDir);
				// move any existing package aside, then put the unpacked one in place
				boolean movedAside = packageDir.exists();
				// Renaming first keeps the old tree out of the way while the new one takes its
				// name, so packageDir is never a merge of old and new files.
				if (movedAside) {
					packageDir.renameTo(junkDir);
				}
				
				// Renaming does not copy data, so the unpacked tree becomes the package in one
				// step.
				tempDir.renameTo(packageDir);
				
				if (movedAside) {
					deleteDir(junkDir);
				}
				
				downloadFile.delete();
				if (packageZip.exists()) {
					packageZip.delete();
				}

			}
			else {
				// Zip form: any old zip is replaced by the download file and any directory form is
				// deleted, so only the zip remains.
				if (packageZip.exists()) {
					packageZip.delete();
				}
				downloadFile.renameTo(packageZip);
				if (packageDir.exists()) {
					deleteDir(packageDir);
				}
			}
			// Clearing the caches here makes runPostUpdate read the newly installed metadata.
			clearPackageCache(packageName);
			// Runs last, after the new files are in place and the caches are clear.
			runPostUpdate();
    	}
    	
	/**
    	 * Copies the local test content pack template into the download file
    	 * instead of downloading the package.
    	 *
    	 * @throws IOException 
    	 */
		private void copyLocalTemplate() throws IOException {
			// Prepares the same layout as downloadContent: content area present, old temporaries
			// removed, a new tempDir made.
			if (!contentDir.exists()) {
				if (!contentDir.mkdir()) {
					throw new IOException("Can't create " + contentDir);
				}
			}
			
			// cleanUp deletes tempDir, so it must run before mkdir or the mkdir would fail on an
			// existing directory.
			cleanUp();
			if (!tempDir.mkdir()) {
				throw new RuntimeException(this + ": Can't make " + tempDir);
			}
			TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager", "Using test content pack template ");
			
			String localDefinitionString = "";
			String localSource = null;
			String compression = null;
			{
				// The definition has the form "source;compression"; a '%' in the source part
				// appends the last path segment of sourceUrl to it.
				String localDefinition[] = localDefinitionString.split(";",2);
				if (localDefinition.length >= 2) {
					compression = localDefinition[1];
				}
				else compression = "";
				if (localDefinition.length >= 1) {
					String localSourceAttrComponents[] = localDefinition[0].split("%",2);
					if (localSourceAttrComponents.length > 0) {
						localSource = localSourceAttrComponents[0];
					}
					else localSource = "";
					if (localSourceAttrComponents.length == 2) {
						String fn = "";
						Uri uri = Uri.parse(sourceUrl);
						List<String> parts = uri.getPathSegments();
						fn = parts.get( parts.size() - 1 );
						TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager",
								"file is " + fn);
						localSource += fn; 
					}
				}
				else localSource = "";
			}
			TraceLog.info("hs/ContentPackager", "Local file: " + localSource
					+ ". bzip default is " + bzip2 + ". Override is " + compression);
			File localFile = new File(localSource);
			TraceLog.info("hs/ContentPackager", "SD Card file: ");
			// The one-element array lets the stream be rewrapped in place by the decoders below.
			InputStream inputStreams[] = new InputStream[] { new FileInputStream(localFile) };
			// A compression part of "zip" skips all decoding, "bzip2" forces bzip2, and anything
			// else uses the descriptor's bzip2 and gunzip flags.
			if (!compression.equals("zip")) {
				if (compression.equals("bzip2")) {
					inputStreams[0] = new BZip2CompressorInputStream(inputStreams[0], false);
				}
				else {
					if (bzip2) {
						final boolean autoProcessConcatenated = false;
						try {
							inputStreams[0] = new BZip2CompressorInputStream(inputStreams[0],
									autoProcessConcatenated);
						}
						catch (Exception exc) {
							TraceLog.debugThrowable("hs/ContentPackager", "Exception" + exc, exc);
							throw exc;
						}
					}
					if (gunzip) {
						inputStreams[0] = new GZIPInputStream(inputStreams[0]);
					}
				}
			}
			// Writes into the shared download file, where finishInstall picks it up.
			FileOutputStream fos = new FileOutputStream(downloadFile);
			FetchUtils.copyEntityStream(inputStreams[0], fos);
		}

    	/**
    	 * Runs any post-update script named in the package metadata, passing
    	 * the previously installed version, the new version and the package name.
    	 */
		private void runPostUpdate() {
			// Reads the metadata after clearPackageCache, so the script named is the one from the
			// new package.
			Map<String, String> availableMetadata = getPackageMetadata(packageName);
			final String script = (String)availableMetadata.get("post-update");
			final String cmdline = (String)availableMetadata.get("post-update-path");
			// Without a "post-update" entry nothing is started; "post-update-path" matters only
			// when a script is named.
			if (script != null) {
				TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager",
						"Running " + script + " due to update of package " + packageName);
				// Arguments are the replaced version string, the new version number and the
				// package name; for a first install the first one is "-1".
				String argv[] = {
						installedVersion,
						Integer.toString(sourceVersion),
						packageName
					};
				// The script is run by ShellService as a queued job, so this method returns before
				// the script finishes.
				final Intent shellServiceRequest = new Intent(context, ShellService.class);
				shellServiceRequest.putExtra(
						"com.uscc.ecid.service",
						4);
				shellServiceRequest.putExtra(
						"com.uscc.ecid.URL",
						script);
				shellServiceRequest.putExtra("com.uscc.ecid.taint?", false);
				shellServiceRequest.putExtra(
						"com.uscc.ecid.argv[]",
						argv);
				shellServiceRequest.putExtra(
						"com.uscc.ecid.netpath",
						NetworkRouter.networkPathFromString(cmdline));
				// JobIntentDispatcher hands the intent to the shell service.
				JobIntentDispatcher.startJobIntentService(context, shellServiceRequest);
			}
		}

		/**
		 * Returns true when forced or when the installed version or track differs from the
		 * requested one.
		 */
		public boolean needsUpdate() {
    		if (force) {
				TraceLog.warnIf(tracingEnabled, "hs/ContentPackager", this + ": Forcing update");
    			return true;
    		}
    		try {
    			// Example: installed "4" on track "N/A" with vers 4 and no track attribute returns
    			// false; vers 5, or a track attribute "beta", returns true.
    			int packageVersion = Integer.parseInt(installedVersion);
				// A version match alone is not enough; a changed track also triggers an update,
				// even to the same version number.
				if (packageVersion == sourceVersion && installedTrack.equals(requestedTrack)) {
					TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager", this +
							" is current at version " + packageVersion +
							" of track '" + requestedTrack + "'");
					return false;
				}
				TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager", this + " is at version "
						+ packageVersion + " of track '" + installedTrack + "'"
						+ ", updating to version " + sourceVersion
						+ " of track '" + requestedTrack + "'");
				return true;
    		}
    		catch (NumberFormatException exc) {
				// An installed version that is not an integer never triggers an update unless
				// force is set.
				TraceLog.warnIf(tracingEnabled, "hs/ContentPackager",
						this + ": Invalid version attribute " + installedVersion);
    		}
    		return false;
    	}

		/**
		 * Download a content pack from the remote source but leave it in the download
		 * file which can be cleaned by calling cleanUp() or be finalized by calling
		 * finishInstall().
		 * 
		 * @return UPDATE_DOWNLOADED flag if successful or throws exception
		 * @throws IOException
		 */
    	public int downloadContent() throws IOException {
			// Only the content area itself is created; mkdir does not create missing parents.
			if (!contentDir.exists()) {
				if (!contentDir.mkdir()) {
					throw new IOException("Can't create " + contentDir);
				}
			}
			
			// Clears leftovers of an earlier attempt, including any old download file, before
			// tempDir is created again.
			cleanUp();
			if (!tempDir.mkdir()) {
				throw new RuntimeException(this + ": Can't make " + tempDir);
			}
			FetchUtils.ExtendedHeader extraHeaders = null;
			// Handset headers with request type "cpkg" are added only for http URLs; other schemes
			// are fetched without them.
			if (FetchUtils.isHttpUrl(sourceUrl)) {
				extraHeaders = ShellService.addHandsetHeaders(context,
						FetchUtils.addRequestType("cpkg", null));
			}
			FetchUtils.FetchResponse fetchResponse = null;
			InputStream inputStreams[] = new InputStream[] { null };
			TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager", "Content pack download from: "
					+ sourceUrl);
			// The body stream is returned through inputStreams[0], and the response object is kept
			// so it can be closed after copying.
			fetchResponse = FetchUtils.downloadToInputStream(
					sourceUrl,
					PhoneUtils.getUsername(context),
					PhoneUtils.getPassword(context),
					inputStreams,
					extraHeaders,
					null);
			// Exactly one redirect is followed; a second redirect response is not success and
			// fails at the results check.
			if (fetchResponse.isRedirect()) {
				String redirect = fetchResponse.getRedirectUrl();
				TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager",
						"Content pack download redirected to: " + redirect);
				fetchResponse = FetchUtils.downloadToInputStream(
						redirect,
						PhoneUtils.getUsername(context),
						PhoneUtils.getPassword(context),
						inputStreams,
						extraHeaders,
						null);
			}
			// A response that is not a success, or has no results, aborts the download before
			// anything is written.
			FetchUtils.Results results = fetchResponse.isSuccess() ? fetchResponse.getResults() : null;
			if (results == null) {
				throw new RuntimeException(this + ":Can't download " + sourceUrl);
			}
			// Decoders are stacked on the raw body: bzip2 first, then gunzip on top of that.
			if (bzip2) {
				final boolean autoProcessConcatenated = false;
				inputStreams[0] = new BZip2CompressorInputStream(inputStreams[0], autoProcessConcatenated);
			}
			if (gunzip) {
				// The HTTPS client has already inflated a gzip body; a content:// stream is still raw.
				inputStreams[0] = HttpUrlClient.getDecompressedStream(inputStreams[0]);
			}
			// The whole decoded body is copied into the download file before the response is
			// closed.
			FileOutputStream fos = new FileOutputStream(downloadFile);
			FetchUtils.copyEntityStream(inputStreams[0], fos);
			// Closed only after copying, because the body stream belongs to the response.
			fetchResponse.close();
			TraceLog.info("hs/ContentPackager",
					downloadFile +
					(downloadFile.exists() ?
							(" length: " + downloadFile.length()) :
							" does not exist"));
			return UPDATE_DOWNLOADED;
    	}

		/**
		 * Combines downloadContent and finishInstall in one call, with the same directory
		 * preparation, download, decoding and install steps.
		 */
		public void updateFromSource() throws IOException {
			if (!contentDir.exists()) {
				if (!contentDir.mkdir()) {
					throw new IOException("Can't create " + contentDir);
				}
			}
			
			// Must precede the tempDir mkdir for the same reason as in downloadContent.
			cleanUp();
			if (!tempDir.mkdir()) {
				throw new RuntimeException(this + ": Can't make " + tempDir);
			}
			
			FetchUtils.ExtendedHeader extraHeaders = null;
			if (FetchUtils.isHttpUrl(sourceUrl)) {
				extraHeaders = ShellService.addHandsetHeaders(context,
						FetchUtils.addRequestType("cpkg", null));
			}
			FetchUtils.FetchResponse fetchResponse = null;
			InputStream inputStreams[] = new InputStream[] { null };
			final String localTemplate = "";
			
			// The download branch runs when localTemplate is empty.
			if (TextUtils.isEmpty(localTemplate)) {
				TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager",
						"Content pack download from: " + sourceUrl);
				fetchResponse = FetchUtils.downloadToInputStream(
						sourceUrl,
						PhoneUtils.getUsername(context),
						PhoneUtils.getPassword(context),
						inputStreams,
						extraHeaders,
						null);
				if (fetchResponse.isRedirect()) {
					String redirect = fetchResponse.getRedirectUrl();
					TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager",
							"Content pack download redirected to: " + redirect);
					fetchResponse = FetchUtils.downloadToInputStream(
							redirect,
							PhoneUtils.getUsername(context),
							PhoneUtils.getPassword(context),
							inputStreams,
							extraHeaders,
							null);
				}
				FetchUtils.Results results = fetchResponse.isSuccess() ? fetchResponse.getResults() : null;
				if (results == null) {
					throw new RuntimeException(this + ": Can't download " + sourceUrl);
				}
				if (bzip2) {
					final boolean autoProcessConcatenated = false;
					inputStreams[0] = new BZip2CompressorInputStream(inputStreams[0], autoProcessConcatenated);
				}
				if (gunzip) {
					inputStreams[0] = HttpUrlClient.getDecompressedStream(inputStreams[0]);
				}
			}
			else {
				TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager", "Using test content pack template "
						+ localTemplate);
				String localDefinitionString = localTemplate;
				String localSource = null;
				String compression = null;
				{
					String localDefinition[] = localDefinitionString.split(";",2);
					if (localDefinition.length >= 2) {
						compression = localDefinition[1];
					}
					else compression = "";
					if (localDefinition.length >= 1) {
						String localSourceAttrComponents[] = localDefinition[0].split("%",2);
						if (localSourceAttrComponents.length > 0) {
							localSource = localSourceAttrComponents[0];
						}
						else localSource = "";
						if (localSourceAttrComponents.length == 2) {
							String fn = "";
							Uri uri = Uri.parse(sourceUrl);
							List<String> parts = uri.getPathSegments();
							fn = parts.get( parts.size() - 1 );
							TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager",
									"file is " + fn);
							localSource += fn; 
						}
					}
					else localSource = "";
				}
				TraceLog.info("hs/ContentPackager", "Local file: " + localSource
						+ ". bzip default is " + bzip2 + ". Override is " + compression);
				fetchResponse = new FetchUtils.FetchResponse();
				inputStreams[0] = new FileInputStream( new File(localSource) );
				if (!compression.equals("zip")) {
					if (compression.equals("bzip2")) {
						inputStreams[0] = new BZip2CompressorInputStream(inputStreams[0], false);
					}
					else {
						if (bzip2) {
							final boolean autoProcessConcatenated = false;
							try {
								inputStreams[0] = new BZip2CompressorInputStream(inputStreams[0],
										autoProcessConcatenated);
							}
							catch (Exception exc) {
								TraceLog.debugThrowable("hs/ContentPackager", "Exception" + exc, exc);
								throw exc;
							}
						}
						if (gunzip) {
							inputStreams[0] = new GZIPInputStream(inputStreams[0]);
						}
					}
				}
			}
			FileOutputStream fos = new FileOutputStream(downloadFile);
			FetchUtils.copyEntityStream(inputStreams[0], fos);
			fetchResponse.close();
			
			// Same move-into-place steps as finishInstall: unpack and rename into a directory when
			// keepPacked is true, otherwise replace the zip.
			if (keepPacked) {
				unpackZip(downloadFile, tempDir);
				// move any existing package aside, then put the unpacked one in place
				boolean movedAside = packageDir.exists();
				if (movedAside) {
					packageDir.renameTo(junkDir);
				}
				
				tempDir.renameTo(packageDir);
				
				if (movedAside) {
					deleteDir(junkDir);
				}
				
				downloadFile.delete();
				if (packageZip.exists()) {
					packageZip.delete();
				}

			}
			else {
				if (packageZip.exists()) {
					packageZip.delete();
				}
				downloadFile.renameTo(packageZip);
				if (packageDir.exists()) {
					deleteDir(packageDir);
				}
			}
			// Cache clearing and the post-update script follow the install, as in finishInstall.
			clearPackageCache(packageName);
			runPostUpdate();
		}

		/**
		 * Used as the prefix of every error and trace message of the updater.
		 */
		@Override
		public String toString() {
    		return "package " + packageName;
    	}

    }
    
    /**
     * Serves content requests of the form "package/path", where path may hold "$$", "$L" and
     * "${key}" substitutions, reading the entry from a directory or zip package.
     */
    private final static class PackageContentGrabber implements ContentGrabber {
        /**
         * Resolve a locale to a specific locale tag with a fallback to the default.
         * Intended to be called only by PackageContentGrabber.openContent().
         * 
         * @param packager packager to read metadata with
         * @param packageName package to resolve against
         * @param localeArg[] array of one element specifying in/out locale to be matched, will
         *        be rewritten to null if none matched 
         * @return matched locale path, the package's default locale or "default"
         */
        private static String resolveLocale(ContentPackager packager, String packageName, String localeArg[]) {
            // The "supported-locales" entry is a comma-separated list of items "locale=path&next",
            // where "=path" and "&next" are optional; a match returns the path, and localeArg[0]
            // becomes the next locale to try.
            String packageLocales = null;
            String match = null;
        	Map<String, String> packageMetadata = packager.getPackageMetadata(packageName);
            packageLocales = (String)packageMetadata.get("supported-locales");
            if (packageLocales != null) {
                String localeArgValue = localeArg[0];
                String wantFull = null;
                String wantLanguage = null;
                {
                    // An explicit locale is compared whole; no language fallback is derived from
                    // it.
                    if (null != localeArgValue) {
                        wantFull = localeArgValue.trim();
                        wantLanguage = wantFull;
                    }
                }
                // With no locale passed in, the default Locale gives both the full tag, such as
                // "en_GB", and its language, "en", for the fallback.
                if (wantFull == null) {
                    Locale defaultLocale = Locale.getDefault();
                    wantFull = defaultLocale.toString();
                    wantLanguage = defaultLocale.getLanguage();
                }
                // An empty wanted locale skips matching, so the default-locale path is used and
                // localeArg[0] becomes null, which ends the retry chain in openContent.
                if (wantFull.length() > 0) {
                    StringTokenizer composite = new StringTokenizer(packageLocales, ",");
                    String fallback = null;
                    String fallbackPath = null;
                    while (composite.hasMoreTokens()) {
                        String component = composite.nextToken().trim();
                        // localeArg[0] is overwritten for every item, so after an exact match it
                        // holds that item's "next" part, or "" when there is none.
                        int ampIndex = component.indexOf('&');
                        if (ampIndex < 0) {
                        	localeArg[0] = "";
                        }
                        else {
                            localeArg[0] = component.substring(ampIndex + 1).trim();
                            component = component.substring(0, ampIndex).trim();
                        }
                        // An item without '=' uses the locale name itself as the path.
                        int eqIndex = component.indexOf('=');
                        String tempMatch;
                        if (eqIndex < 0) {
                            tempMatch = component;
                        }
                        else {
                            tempMatch = component.substring(eqIndex + 1).trim();
                            component = component.substring(0, eqIndex).trim();
                        }
                        // Example: with items "en_US=us&en, en=en" and wantFull "en_US", the first
                        // item returns "us" and leaves localeArg[0] as "en" for a retry.
                        if (component.equals(wantFull)) {
                            return tempMatch;
                        }
                        else {
                            // Only the first language-level match is kept, together with its own
                            // "next" value.
                            if (fallback == null) {
                                if (component.equals(wantLanguage)) {
                                    fallback = tempMatch;
                                    fallbackPath = localeArg[0]; 
                                }
                            }
                        }
                    }
                    // Example: default locale en_GB with items "en_US=us, en=en" matches nothing
                    // exactly; "en" is the fallback, so "en" is returned and localeArg[0] is "".
                    if (fallback != null) {
                    	localeArg[0] = fallbackPath;
                        match = fallback;
                    }
                }
            }
            // No match: localeArg[0] is set to null so openContent stops retrying, and
            // "default-locale" is used, or "default" when that key is missing.
            if (null == match) {
            	localeArg[0] = null;
                TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager", "Using default locale");
                String match1 = (String)packageMetadata.get("default-locale");
                if (match1 != null) {
                    match = match1;
                }
                else match = "default";
            }
            return match;
        }

		private static void onMissingPackage(Context context, String packageName, String path) {
		}
		
		/**
		 * Replaces "$$" with "$", "$L" with the resolved locale and "${key}" with
		 * the package metadata value of key.
		 */
		private final static String substitutePath(Context context, String path,
				String packageName, String segmentPath, String localeArg[])
				throws FileNotFoundException {
			// A path without '$' is returned unchanged and never reads metadata, so localeArg
			// stays as it was.
			if (segmentPath.indexOf('$') < 0) {
				return segmentPath;
			}


			else {
				// A fresh packager per call is enough because metadata comes from the static
				// cache.
				ContentPackager packager = ContentPackager.getPackager(context);
                int length = segmentPath.length();
				StringBuilder result = new StringBuilder(length + 32);
                String localeName = null;
                int index = 0;
				// Example: "$L/${title}.html" with locale path "en" and metadata title "home"
				// becomes "en/home.html".
				while (index < length) {
                    try {
                        int next = index + 1;
                        char current = segmentPath.charAt(index);
                        // A '$' consumes itself and the next character; when the '$' is last,
                        // charAt throws and the catch below turns it into FileNotFoundException.
                        if (current == '$') {
                            // The cursor moves past the two characters first, so "$$" and "$L" can
                            // continue straight to the next one.
                            index += 2;
                            current = segmentPath.charAt(next);
                            if (current == '$') {
                                result.append('$');
                                continue;
                            }
                            if (current == 'L') {
                                if (localeName == null) {
                                    localeName = resolveLocale(packager, packageName, localeArg);
                                }
                                result.append(localeName);
                                continue;
                            }
                            int close;
                            // Any other character after '$', or a '{' with no later '}', fails the
                            // whole path.
                            if (current != '{' || (close = segmentPath.indexOf('}', index)) == -1) {
                            	TraceLog.recordError("hs/ContentPackager", 
                						"Invalid substitution '" + current + "' in: " + path);
                                throw new FileNotFoundException(path);
                            }
                            // The key between the braces is trimmed, so "${ title }" looks up
                            // "title".
                            String expression = segmentPath.substring(index, close).trim();
                            // Resumes after the closing brace once the value has been appended.
                            next = close + 1;
            				String value = (String)packager.getPackageMetadata(packageName).get(expression);
                            if (value == null) {
                            	TraceLog.recordError("hs/ContentPackager", 
                						"Unknown key '" + expression + "' in: " + path);
                                throw new FileNotFoundException(path);
                            }
                            result.append(value);
                        }
                        else {
                            result.append(current);
                        }
                        // For plain characters next is index + 1; after a ${key} it points past
                        // the '}'.
                        index = next;
                    }
                    catch (IndexOutOfBoundsException exc) {
                    	// Any out-of-range read during substitution is reported as a missing file,
                    	// which fits the retry handling in openContent.
                    	TraceLog.recordError("hs/ContentPackager", 
        						"Invalid substitution in: " + path);
                        throw new FileNotFoundException(path);
                    }
				}
				return result.toString();
			}
		}
    	
		/**
		 * Resolves the request to a package entry and returns it as a file descriptor, walking the
		 * locale chain until an entry is found or none remains.
		 */
		@Override
		public ParcelFileDescriptor openContent(List segments, ShellContentProvider fetcher)
				throws IOException {
			Context context = fetcher.getContext();
			// The first path segment is the package name and the remainder is the entry path
			// inside it.
			String path = ShellContentProvider.pathName(segments);
			int slash = path.indexOf('/');
			String[] locale = { null };
			// A path with no '/' or a leading '/' has no package name and is rejected.
			if (slash < 1) throw new FileNotFoundException(path);
			File packages = new File(fetcher.getContext().getFilesDir(), CONTENT_AREA);
			String packageName = path.substring(0, slash);
			
			// Each pass passes the locale left by the previous pass into resolveLocale, so an
			// item's "&next" value is tried next and "" ends at the default-locale path.
			do {
				try {
					// The locale array is read and rewritten by resolveLocale on each pass.
					String resolvedLocal = substitutePath(context, path, packageName, path.substring(slash + 1), locale);
					TraceLog.logInfoIf(tracingEnabled, "hs/ContentPackager", "Translated path: " + resolvedLocal);
					// Zip-packed entries come back as streams and directory entries as Files, so
					// both forms are served.
					Object fileOrStream = openPackageEntry(packages, packageName, resolvedLocal);
					
					// The file is not opened until this call, so a missing file inside a directory
					// package is also caught below and retried.
					if (fileOrStream instanceof File) {
						return ShellContentProvider.fromFile((File)fileOrStream);
					}
					else {
						return ShellContentProvider.fromInputStream((InputStream)fileOrStream);
					}
				}
				catch (FileNotFoundException fileNotFound) {
					// retry with the next locale choice until none is left
					if (locale[0] != null) continue;
					// Reached only when no locale is left to try, so the last
					// FileNotFoundException is what the caller sees.
					onMissingPackage(context, packageName, path);
					throw fileNotFound;
				}
			} while (true);
		}
    }
}
