package com.talmelix.hs.client.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;

import app.util.TraceLog;

/**
 * Common URL and fetch helper functions.
 *
 */
public abstract class FetchUrlUtils {

	private static final Context appContext;
	private static final SharedPreferences prefs;
	private static final Pattern whitespacePattern;
	
	
	static {
	    // Order matters: prefs and loadTimeouts both need appContext. Any exception here fails
	    // class initialisation, and every later use of this class then fails.
	    appContext = ShellApplication.getGlobalAppContext();
		whitespacePattern = Pattern.compile("\\s+");
	    prefs = appContext.getSharedPreferences("pp.prefs", 0);
		
		HttpTimeoutConfig.loadTimeouts(appContext);
	}

	/**
	 * Each new ExtendedHeader wraps the chain built so far, so the header added last
	 * (X-Ceq-CP-Version) ends up at the head of the list.
	 */
	public static FetchUtils.ExtendedHeader buildHeaders(
        FetchUtils.ExtendedHeader extraHeaders) {
	    String clientId = prefs.getString("http-cfg-client-id", null);
	    if (clientId != null) clientId = clientId.trim();
	    if (Constants.ENABLE_EXTENDED_HEADERS) {
	        // Get sim serial number. If present, write the header
	        String val = PhoneUtils.getSIMSerial(appContext);
	        // The assignment inside the test trims before the length check. A whitespace-only
	        // value is skipped, and the header gets the trimmed value.
	        if ((val != null) && ((val = val.trim()).length() > 0))
	        {
	            extraHeaders = new FetchUtils.ExtendedHeader("X-Ceq-SIM-Serial", val, extraHeaders);
	        }
	        // Get IMSI. If present, write the header
            val = PhoneUtils.getIMSI(appContext);
            if ((val != null) && ((val = val.trim()).length() > 0))
            {
                extraHeaders = new FetchUtils.ExtendedHeader("X-Ceq-IMSI", val, extraHeaders);
            }
            // Get MEID. If present, write the header
            val = PhoneUtils.getMEID(appContext);
            if ((val != null) && ((val = val.trim()).length() > 0))
            {
                extraHeaders = new FetchUtils.ExtendedHeader("X-Ceq-MEID", val, extraHeaders);
            }
        }
        if (isDebugHeadersEnabled()) {
            String val = UUID.randomUUID().toString();
            extraHeaders = new FetchUtils.ExtendedHeader("X-Ceq-RequestId", val, extraHeaders);
            val = Long.toString(System.currentTimeMillis());
            extraHeaders = new FetchUtils.ExtendedHeader("X-Ceq-HandsetTime", val, extraHeaders);
            val = Long.toString(SystemClock.uptimeMillis());
            extraHeaders = new FetchUtils.ExtendedHeader("X-Ceq-HandsetUptime", val, extraHeaders);
            val = PhoneUtils.getBuildFingerprint();
            extraHeaders = new FetchUtils.ExtendedHeader("X-Ceq-Firmware", val, extraHeaders);
        }
        if (Constants.ENABLE_REDIRECT_HSA_HEADERS) {
            String val =  PhoneUtils.getRealMdn(appContext);
            // getRealMdn and getSubno must not return null here; isEmpty would throw and nothing
            // in this method catches it.
            if (!val.isEmpty())  {
                extraHeaders = new FetchUtils.ExtendedHeader("X-Ceq-MDN", val,
                    extraHeaders);
            }
            String subno =  PhoneUtils.getSubno(appContext);
            if (!subno.isEmpty()) {
                extraHeaders = new FetchUtils.ExtendedHeader("X-Ceq-Subno", subno,
                    extraHeaders);
            }
        }
        // clientId was trimmed above, so a blank preference adds no header.
        if (clientId != null && clientId.length() > 0) {
            extraHeaders = new FetchUtils.ExtendedHeader("X-Ceq-ClientId", clientId, extraHeaders);
        }
        // X-Ceq-ItemId and X-Ceq-CP-Version are always added. CP-Version falls back to "UNKNOWN"
        // when the preference is absent.
        extraHeaders = new FetchUtils.ExtendedHeader("X-Ceq-ItemId", PhoneUtils.getDynamicItemId(), extraHeaders);
        {
            String val = prefs.getString("cp-version", "UNKNOWN");
            extraHeaders = new FetchUtils.ExtendedHeader("X-Ceq-CP-Version", val, extraHeaders);
        }
        return extraHeaders;
	}

    
    /**
     * Check if the URL looks like any URL we handle.
     * @param appContext - The Application's context
     * @param tainted - returned from the server backend, or really from any source
     * @return the resolved URL if it is relative, an absolute HTTPS URL on a trusted host, or a content: URL;
     * null if the URL has another scheme, an untrusted host, or looks bogus.
     */
    public static final String validateUrl(Context appContext, String tainted) {
        if (tainted == null) return /* surrender */ null;
        // URLs for this provider are returned unchanged, before the scheme and host checks below.
        if (tainted.startsWith("content://com.avng.ecid.provider/")) return tainted;
        if (tainted.indexOf("://") < 0) {
            /* It's "relative" */
        } else if (tainted.startsWith("https://")) {
            /* It's an absolute HTTPS URL. Fall down below */
        } else {
            /* Otherwise *WE DON'T HANDLE THAT*. */
            TraceLog.recordError("hs/FetchUtils", "External URL has invalid scheme: " + tainted);
            return /* surrender */ null;
        }
        try {
            String base = PhoneUtils.getBaseUrl(appContext);
            String resolved = resolveAgainstBase(base, tainted);
            URL real;
            if (resolved != null) {
                // resolveAgainstBase hands back the very same String object when the spec is
                // absolute, so this identity test tells "absolute https" from "joined onto a
                // content: base". A joined result is always longer than tainted, so it can never
                // be that same object.
                if (resolved != tainted) {
                    /* It was resolved against a content: base URL */
                    return resolved;
                }
                /* It was absolute https */
                real = new URL(tainted);
            } else {
                // The base is not a content: URL, so java.net.URL does the resolution. An absolute
                // https tainted value replaces the base, and its host still goes through the check
                // below.
                URL _base = new URL(base);
                real = new URL(_base, tainted);
            }
            String host = real.getHost();
            if (!PhoneUtils.getHostPattern(appContext).matcher(host).matches()) {
                // The primary host pattern rejected the host. A second pattern may still accept
                // it, and a null entry means only the primary pattern applies.
                Pattern dev = Constants.patterns()[2];
                if (dev != null && dev.matcher(host).matches()) {
                    /* It looks like a dev host; accept it */
                } else {
                    TraceLog.recordError("hs/FetchUtils", "Host " + host + " is not trusted");
                    return /* surrender */ null;
                }
            }
            return real.toString();
        } catch (MalformedURLException x) {
            TraceLog.recordExceptionDetail("hs/FetchUtils",
                "Malformed URL exception on (tainted) " + tainted + ": " + x, x, true);
            return /* surrender */ null;
        } catch (Throwable x) {
            TraceLog.recordExceptionDetail("hs/FetchUtils",
                "URL exception on (tainted) " + tainted + ": " + x, x, true);
            return /* surrender */ null;
        }
    }
    
    /**
     * Resolve spec against a content: base URL.
     * @return spec itself if it is absolute, the joined URL if it is relative, or null if base is not a content: URL
     */
    protected static final String resolveAgainstBase(String base, String spec) {
        if (base.startsWith("content://")) {
            if (isAbsoluteUrl(spec)) return spec;
            int lastPathSep = base.lastIndexOf('/');
            base = base.substring(0, lastPathSep);
            StringBuilder c = new StringBuilder(base.length() + spec.length() + 4);
            c.append(base);
            if (base.endsWith("/") || spec.startsWith("/")) {
                /* count it as maybe one or two slashes */
            } else {
                c.append('/');
            }
            c.append(spec);
            return c.toString();
        } else {
            return null;
        }
    }
    
    /**
     * Convert possibly relative URL to absolute based on the trusted base URL.
     * @param tainted - returned from the server backend, or really from any source
     * @return the resolved URL, or null if it can't be resolved.
     * @see #resolveTrustedUrl
     */
    public static String resolveUrl(Context appContext, String tainted) {
        return resolveTrustedUrl(appContext, tainted, null);
    }

    
    public static final String resolveRelativeUrl(Context appContext, String taintedUrl, String taintedBaseUrl) {
        // taintedUrl must be non-null; this line runs outside the try. No host check is made on
        // the result.
        if (taintedUrl.startsWith("content://")) return taintedUrl;
        try {
            String trustedUrl = resolveAgainstBase(taintedBaseUrl, taintedUrl);
            if (trustedUrl != null) return trustedUrl;

            URL _base = new URL(taintedBaseUrl);
            URL url = new URL(_base, taintedUrl);
            return url.toString();
        } catch (MalformedURLException x) {
            TraceLog.recordExceptionDetail("hs/FetchUtils",
                "Malformed URL exception on (" + taintedBaseUrl + ") " + taintedUrl + ": " + x, x, true);
            return /* surrender */ null;
        } catch (Throwable x) {
            TraceLog.recordExceptionDetail("hs/FetchUtils",
                "URL exception on (" + taintedBaseUrl + ") " + taintedUrl + ": " + x, x, true);
            return /* surrender */ null;
        }
    }
    
    /** Convert possibly relative URL to absolute based on the trusted, system-provided base URL. Add the query param
     * if specified.
     * @param query a non-tainted, non-whitespace query string (e.g., "abc=def&q=two+words") or null
     * @return the resolved URL
     */
    public static String resolveTrustedUrl(Context appContext, String taintedUrl, String query) {
        if (taintedUrl == null) return /* surrender */ null;
        // content: URLs come back as given, without the query appended.
        if (taintedUrl.startsWith("content://")) return taintedUrl;
        try {
            String base = PhoneUtils.getBaseUrl(appContext);
            String trustedUrl = resolveAgainstBase(base, taintedUrl);
            if (trustedUrl != null) return appendQuery(trustedUrl, query);

            URL _base = new URL(base);
            URL fullUrl = new URL(_base, taintedUrl);
            trustedUrl = fullUrl.toString();
            trustedUrl = appendQuery(trustedUrl, query);
            return trustedUrl;
        } catch (MalformedURLException x) {
            TraceLog.recordExceptionDetail("hs/FetchUtils",
                "Malformed URL exception on (trusted) " + taintedUrl + ": " + x, x, true);
            return /* surrender */ null;
        } catch (Throwable x) {
            TraceLog.recordExceptionDetail("hs/FetchUtils",
                "URL exception on (trusted) " + taintedUrl + ": " + x, x, true);
            return /* surrender */ null;
        }
    }

    private static String appendQuery(String trustedUrl, String query) throws MalformedURLException {
          if (query == null || query.length() == 0) return trustedUrl;
          URL fullUrl = new URL(trustedUrl);
          String protocol = fullUrl.getProtocol();
          String authority = fullUrl.getAuthority();
          String path = fullUrl.getPath();
          String queryStr = fullUrl.getQuery();
          if (queryStr == null) queryStr = "";
          StringBuilder qs = new StringBuilder();
          qs.append(queryStr).append(queryStr.length() == 0 ? "" : "&").append(query);
          final String ref = fullUrl.getRef();
          StringBuilder newUrl = new StringBuilder();
          trustedUrl = newUrl.append(protocol).append("://").append(authority).append(path).append("?").append(qs).
                  append((ref != null) ? ("#" + ref) : "").toString();
        return trustedUrl;
    }

  /**
   * Copies data from an input stream to an output stream and closes the streams.
   * @param in the input stream to read
   * @param out the output stream to write
   */
  public static final void copyStream(InputStream in, OutputStream out) throws java.io.IOException
  {
    // Read and write errors are logged and then thrown, so a caller can tell a partial copy from a full one.
    // Both streams are closed on every path, including the caller's out.
    byte[] buffer = new byte[4096];
    try {
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    } catch (Throwable t) {
    TraceLog.recordException("hs/FetchUtils", "Failure: " + t, t);
    if (t instanceof java.io.IOException) throw (java.io.IOException) t;
    throw new java.io.IOException(t);
    } finally {
        PhoneUtils.closeStream(in);
        PhoneUtils.closeStream(out);
    }
  }
  
  public static final boolean isDebugHeadersEnabled() {
      // An absent preference counts as enabled. Any value other than the exact, case-sensitive
      // "true" disables the debug headers.
      String val = prefs.getString("http-cfg-enable-debug-headers", "true");
      return val.equals("true");
  }

  public static final FetchUtils.Results openInternalContent(String url) {
    try {
      final Context app = ShellApplication.getGlobalAppContext();
      ContentResolver cr = app.getContentResolver();
      ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
      // If the resolver returns a null stream, copyStream logs and throws the failure and the
      // result is null.
      FetchUrlUtils.copyStream(cr.openInputStream(Uri.parse(url)), baos);
      byte[] buf = baos.toByteArray();
      String cs = new String(buf, ShellApplication.UTF8_CHARSET);
      return new FetchUtils.Results(getMimeTypeOrDefault(url, "text/plain"), url, cs);
    } catch (Throwable t) {
        TraceLog.recordExceptionDetail("hs/FetchUtils", "Exception fetching internal content " + url + ": " + t, t, true);
      return null;
    }
  }

  /** Just like openInternalContent, but copy the content into the out param
   */
  public static final FetchUtils.Results streamInternalContent(String url, OutputStream out) {
      try {
          final Context app = ShellApplication.getGlobalAppContext();
          ContentResolver cr = app.getContentResolver();
          FetchUrlUtils.copyStream(cr.openInputStream(Uri.parse(url)), out);
          return new FetchUtils.Results(getMimeTypeOrDefault(url, "text/plain"), url, null);
      } catch (Throwable t) {
          TraceLog.recordExceptionDetail("hs/FetchUtils", "Exception stream fetching internal content " + url + ": " + t, t, true);
          // copyStream already closes out once it is reached. This close covers failures before
          // that, such as openInputStream throwing, so out is closed on every return.
          PhoneUtils.closeStream(out);
          return null;
      }
  }

  /** Just like openInternalContent, but return the opened stream in the first element of the array
   */
  public static final FetchUtils.Results openInternalStream(String url, InputStream[] iArray) {
      try {
          final Context app = ShellApplication.getGlobalAppContext();
          ContentResolver cr = app.getContentResolver();
          // iArray needs length of at least 1. The caller owns the stream put here and must close
          // it; on failure iArray[0] is left unchanged.
          iArray[0] = cr.openInputStream(Uri.parse(url));
          return new FetchUtils.Results(getMimeTypeOrDefault(url, "text/plain"), url, null);
      } catch (Throwable t) {
          TraceLog.recordExceptionDetail("hs/FetchUtils", "Exception stream fetching internal content " + url + ": " + t, t, true);
          return null;
      }
  }

  public static String[] identityArray(String[] val){
      return val;
  }
  /**
   * Return the list of ciphersuites enabled by default, as a JSON array string.
   */
  public static String getDefaultCipherSuites2()
  {
      // Return a JSON array of names
      JSONArray arr = new JSONArray();
      try
      {
          // On any failure the result is the empty JSON array "[]".
          final SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
          for (String str : factory.getDefaultCipherSuites())
          {
              arr.put(str);
          }
      }
      catch (Throwable e)
      {
          TraceLog.warnDetail("hs/FetchUtils", "Error getting default cipher suites: " + e, e, true);
      }
      return arr.toString();
  }

  /**
   * Return the list of ciphersuites that are supported (may not be enabled by default), as a JSON array string.
   */
  public static String getSupportedCipherSuites2()
  {
      // Return a JSON array of names
      JSONArray arr = new JSONArray();
      try
      {
          final SSLSocketFactory factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
          for (String str : factory.getSupportedCipherSuites())
          {
              arr.put(str);
          }
      }
      catch (Throwable e)
      {
          TraceLog.warnDetail("hs/FetchUtils", "Error getting supported cipher suites: " + e, e, true);
      }
      return arr.toString();
  }

  public static final String getMimeType(String urlStr) {
	return getMimeTypeOrDefault(urlStr, null);
  }

  public static final String getMimeTypeOrDefault(String urlStr, String defaultType) {
    try {
      // URI.create throws on characters that are illegal in a URI. Opaque URIs such as "mailto:x"
      // have a null path, so toLowerCase throws. Both cases fall through to defaultType.
      final URI url = URI.create(urlStr);
      String path = url.getPath();
      path = path.toLowerCase();

      if ( path.endsWith(".js") )
        return "application/javascript";
      else if ( path.endsWith(".gz") )
        return "application/x-gzip";
      else if ( path.endsWith(".zip") )
        return "application/zip";
      else if ( path.endsWith(".xml") )
        return "application/xml";
      else if ( path.endsWith(".json") )
        return "application/json";
      else if ( path.endsWith(".jpg") )
        return "image/jpeg";
      else if ( path.endsWith(".png") )
        return "image/png";
      else if ( path.endsWith(".gif") )
        return "image/gif";
      else if ( path.endsWith(".html") )
        return "text/html";
      else if ( path.endsWith(".htm") )
        return "text/html";
      else if ( path.endsWith(".css") )
        return "text/css";
      else if ( path.endsWith(".mpg") )
        return "video/mpeg";
      else if ( path.endsWith(".avi") )
        return "video/x-msvideo";
      else if ( path.endsWith(".mpo") ) {
        return "image/mpo";
      }
    } catch (Throwable t) {
        TraceLog.warnDetail("hs/FetchUtils", "Can't determine MIME type for bad URL: " + urlStr + " :: " + t, t, true);
    }

    return defaultType;
  }
  
  /**
   * @param requestUrl the URL to check
   * @return true if the URL has a content: scheme
   */
  public final static boolean isContentUrl(final String requestUrl) {
      if (requestUrl == null) return false;
      
      return requestUrl.toLowerCase().startsWith("content://");
  }

  /** Return whether the header indicates a foreground context. This is indicated by an X-Ceq-Context header
   * with value "fg".
   */
  public static final boolean hasForegroundContext(FetchUtils.ExtendedHeader additionalHeaders) {
      // Linked list traversal
      for (FetchUtils.ExtendedHeader current = additionalHeaders; current != null; current = current.mNext) {
          // Both name and value match case-insensitively, and the first match ends the walk.
          if (current.mName.equalsIgnoreCase("X-Ceq-Context") && current.mValue.equalsIgnoreCase("fg"))
              return true;
      }
      return false;
  }

	/**
	 * @param taintedUrl - a URL which may or may not be trusted
	 * @return true iff this URL has an http, https, file or content scheme
	 */
	public static final boolean isAbsoluteUrl(String taintedUrl) {
		if (taintedUrl == null) {
			return false;
		}
		String lowerTainted = taintedUrl.toLowerCase();
		return lowerTainted.startsWith("http://")
			|| lowerTainted.startsWith("https://")
			|| lowerTainted.startsWith("file://")
			|| lowerTainted.startsWith("content://");
	}

	public static final boolean isHttpUrl(String taintedUrl) {
		if (taintedUrl == null) {
			return false;
		}
		String lowerTainted = taintedUrl.toLowerCase();
		return lowerTainted.startsWith("http://")
			|| lowerTainted.startsWith("https://");
	}

	public static final boolean isLocalFileUrl(String taintedUrl) {
		if (taintedUrl == null) {
			return false;
		}
		String lowerTainted = taintedUrl.toLowerCase();
		return lowerTainted.startsWith("content://")
		    || lowerTainted.startsWith("file:///");
	}

	public static final boolean isLocalUrl(Context appcontext, String taintedUrl) {
		if (isLocalFileUrl(taintedUrl)) {
			return true;
		} else if (isAbsoluteUrl(taintedUrl)) {
			return false;
		}

		String baseUrl = PhoneUtils.getBaseUrl(appcontext);
		return isLocalFileUrl(baseUrl);
	}

	public static boolean isRedirectStatus(int status) {
		// Only 301 and 302 count; other 3xx codes, including 303, 307 and 308, return false.
		return status == 301 || status == 302;
	}

	/** 408 Request Timeout or any 5xx server error. */
	public static boolean isTimeoutOrServerError(int status) {
		if (status == 408) {
			return true;
		}
		return status >= 500 && status <= 599;
	}

	/** Any 2xx status, or 304 Not Modified. */
	public static boolean isSuccessStatus(int status) {
		if (status >= 200 && status <= 299) {
			return true;
		}
		// 304 Not Modified counts as success, so a conditional request that hits the cache is not
		// treated as an error.
		return status == 304;
	}
}
