package com.talmelix.hs.client.utils;

import android.os.Build;
import android.util.Base64;

import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.network.HipriManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import app.util.PinnedSocketFactory;
import app.util.TraceLog;

/*
 * HttpURLClient sends HTTP and HTTPS requests through Android's version of
 * Java's HttpURLConnection and collects the results.
 */
public final class HttpUrlClient {

    /** Default constructor: HTTPS only, error content is not saved */
    public HttpUrlClient() {
        // Same as HttpUrlClient(false): HTTPS only and no error content.
        this(false);
    }

    /** This constructor controls whether plain HTTP URLs are allowed */
    public HttpUrlClient(boolean allowHTTP) {
        this.allowHttp = allowHTTP;
        this.saveErrorContent = false;
        // clientId is assigned by its field initializer before this body runs, so the log line
        // carries the right id.
        logConfiguration();
    }

    /** This constructor also supports saving of error content */
    public HttpUrlClient(int saveErrorContent) {
        this.allowHttp = false;
        // Only the value 1 enables saving; any other number disables it. This constructor always
        // refuses plain HTTP.
        this.saveErrorContent = (saveErrorContent == 1);
        logConfiguration();
    }

    /** Control debug and trace output */
    private static boolean verboseRequestLogging = true;

    /** Control debug and trace output */
    private static boolean verboseResponseLogging = true;

    /** Whether plain HTTP URLs are allowed in addition to HTTPS */
    private final boolean allowHttp;

    /** Whether the content of error responses is returned to the caller */
    private final boolean saveErrorContent;

    /** This pattern splits the cipher suite keys on whitespace */
    private static final Pattern whitespacePattern = Pattern.compile("\\s+");

    /** This is the set of cipher suites that we are allowed to use */
    private static final String[] cipherSuites = loadCipherSuites();

    /** Allow unique identification of this instance */
    private static AtomicLong nextClientId = new AtomicLong(1);

    /** Allow unique identification of this instance */    
    private final long clientId = nextClientId.getAndIncrement();
    
    /**
     * This is the work-horse that opens a connection to the server and
     * logs the cipher suite negotiated for HTTPS.
     */
    private static void connect( final HttpURLConnection connection )
    throws IOException {
        if ( connection == null ) {
            throw new IOException( "Cannot connect: Null URL connection" );
        }

        // Start the connection
        connection.connect();
        
        // Dump out the cipher that was negotiated
        if ( connection instanceof HttpsURLConnection ) {
            // getCipherSuite is only available once connected, which is why this follows connect.
            final String cipher = ((HttpsURLConnection) connection).getCipherSuite();
            TraceLog.info( "hs/FetchUtils", "SSL cipher suite negotiated: " + cipher );
        }
    }

    /**
     * Make sure that we read all of the data from an open HttpUrlConnection
     * and consume it, then return. If the input stream fails with an I/O
     * error, the error stream is drained instead.
     */
    public static void consumeContent( final HttpURLConnection connection ) {
        // If we have no connection, we are fine
        if ( connection == null ) {
            return;
        }

        // Read in 4k chunks to flush the content
        final int bufSize = 4 * 1024;
        final byte[] buffer = new byte[bufSize];

        // What we get back from the connection
        InputStream inputStream = null;
        InputStream errorStream = null;

        // Count the bytes read
        int byteCount = 0;
        int errorCount = 0;

        // Set when the input stream fails with an I/O error
        boolean drainErrorStream = false;

        // getInputStream throws an IOException for an error status, and only that case goes on to
        // drain the error stream. Any other Throwable skips the second pass. Counts read before a
        // failure are still reported below.
        try {
            // First mile
            try {
                // Read in the input stream
                inputStream = connection.getInputStream();
                byteCount = 0;
                if ( inputStream != null ) {
                    int count;
                    // With a non-empty buffer, read never returns 0, so the loop ends only at end
                    // of stream (-1).
                    while( (count = inputStream.read( buffer )) > 0 ) {
                        byteCount += count;
                    }
                }
            } catch ( final IOException ex ) {
                // The content is expected on the error stream instead
                drainErrorStream = true;
            } catch ( final Throwable ex ) {
                // We failed to consume the input stream
                TraceLog.warnDetail( "hs/FetchUtils", "Error consuming normal content: " + ex, ex, false );
            }

            // Second mile
            if ( drainErrorStream ) {
                try {
                    // Read in the error stream
                    errorStream = connection.getErrorStream();
                    if ( errorStream != null ) {
                        errorCount = 0;
                        int count;
                        while( (count = errorStream.read( buffer )) > 0 ) {
                            errorCount += count;
                        }
                    }
                } catch( final Throwable ex ) {
                    // We failed to consume the error stream
                    TraceLog.warnDetail( "hs/FetchUtils", "Error consuming error content: " + ex, ex, false );
                }
            }
        } finally {
            // Close the streams and handle errors
            PhoneUtils.closeStream( inputStream );
            PhoneUtils.closeStream( errorStream );

            // Report how much was consumed
            TraceLog.info( "hs/FetchUtils", "Content length consumed: "
                + "input=" + byteCount
                + " error=" + errorCount
                + " total=" + (byteCount + errorCount) );
        }
    }

    /**
     * Return our filtered cipher suite array
     */
    private static String[] getCipherSuites() {
        // cipherSuites may be null; see loadCipherSuites.
        return FetchUrlUtils.identityArray( cipherSuites );
    }

    /** 
     * This utility routine looks of an open HttpURLConnection for the
     * Content-type header from the server. If it finds one, it will
     * parse it out into mContentType and the optional mCharset strings 
     * in the Results object passed to the method.
     */
    private void parseContentType( final HttpURLConnection connection, 
                                   final FetchUtils.Results results ) {
        // Check for a Content-type line        
        final List<String> values = (List) connection.getHeaderFields().get( "Content-type" );

        // Handle cases where we don't find one
        if ( values == null || values.size() <= 0 ) {
            return;
        }

        // Get the last entry in the list
        final String[] parts = values.get( values.size() - 1 ).split(";");

        // Handle the empty case
        if ( parts.length <= 0 ) {
            // Only a value made of nothing but separators, such as ";", splits to an empty array.
            return;
        }

        // Get the first entry
        results.mContentType = parts[0].trim();

        // Split the second entry
        for ( int ix = 1; ix < parts.length; ++ix ) {
            // A parameter must split into exactly two parts, so "charset=" and "charset=a=b" are
            // ignored, and the first charset found wins. For example, "text/html; charset=UTF-8"
            // gives type "text/html" and charset "UTF-8".
            final String[] toks = parts[ix].split("=");
            if ( toks.length == 2 && toks[0].trim().equalsIgnoreCase( "charset" ) ) {
                results.mCharset = toks[1].trim();
                break;
            }
        }
    }

    /**
     * This is an extension of getDecompressedStream that obtains an input stream 
     * from a Connection for handling an error condition.
     */
    public static InputStream getDecompressedErrorStream( final HttpURLConnection connection )
    throws IOException {
        // Get the underlying stream provided by the connection
        return getDecompressedStream( connection.getErrorStream() );
    }

    /**
     * This utility routine fetches the underlying input stream from an open Connection
     * and smokes it to see whether it's compressed. It wraps the stream with an appropriate
     * decompressor stream and returns what it finds.
     */
    public static InputStream getDecompressedInputStream( final HttpURLConnection connection )
    throws IOException {
        // Get the underlying stream provided by the connection
        return getDecompressedStream( connection.getInputStream() );
    }

    /**
     * This method examines a raw input stream and applies a decompressor stream
     * if necessary. If the supplied input stream is null, then so is the returned
     * input stream.
     * 
     * Current only Gzip streams are supported, corresponding to the gzip magic number
     * found in the first two bytes of the stream.
     */
    public static InputStream getDecompressedStream( final InputStream input )
    throws IOException {
        // Check the input argument
        if ( input == null ) {
            TraceLog.recordError( "hs/FetchUtils", "getDecompressedStream: Detected a null input stream" );
            return null;
        }

        // If the probe throws ArrayIndexOutOfBoundsException, control falls through to return the
        // raw input instead of the pushback wrapper.
        try {
            // Wrap the stream with a pushback stream, and only give back what we take off
            final PushbackInputStream pushback = new PushbackInputStream( input, 2 );

            // Read the first two bytes (gzip magic)
            final byte[] bytes = new byte[2];
            // read may return fewer than two bytes. Only that many are pushed back, and a slot
            // that was not filled stays zero, so the magic test then fails. Every byte taken here
            // is pushed back, so the stream handed on still starts at the first byte of the body.
            pushback.unread( bytes, 0, pushback.read( bytes ) );

            // Now check for the gzip magic number
            if ( bytes[0] == 0x1F && bytes[1] == (byte) 0x8B ) {
                TraceLog.info( "hs/FetchUtils", "getDecompressedStream: Detected a GZIP compressed stream" );
                return new GZIPInputStream( pushback );
            }

            // Kick back the pushback input stream
            TraceLog.info( "hs/FetchUtils", "getDecompressedStream: Detected an uncompressed stream" );
            // The pushback wrapper must be returned, not the raw input. The raw stream has already
            // given up the bytes read for the magic check.
            return pushback;
        } catch ( final ArrayIndexOutOfBoundsException ex ) {
            // Print out a message
            TraceLog.info( "hs/FetchUtils", "getDecompressedStream: Detected a less-than-2-byte input stream" );
        }

        // Fall through return
        return input;
    }

    /** 
     * Given the name of a response header, attempt to capture the corresponding values
     * in the Results structure passed. If the header is not present in the fetched page,
     * then simply don't add it to the map. If it is present, copy the trimmed values
     * to the results. Note that if the header is present more than once, multiple
     * values may appear in the results list. 
     */
    private void captureHeader( final HttpURLConnection connection, 
                                final String headerName, 
                                final FetchUtils.Results results ) {
        // Call the Android HttpURLConnection method
        final List<String> values = (List) connection.getHeaderFields().get( headerName );

        // Check if the list is present
        if ( values == null || values.size() == 0 ) {
            return;
        }
        
        // Allocate an array to contain the results
        final int sz = values.size();
        final String[] myValues = new String[sz];
        
        // Copy the trimmed values
        for ( int ix = 0; ix < sz; ++ix ) {
            myValues[ix] = values.get( ix ).trim();
        }

        // Add the parameters
        if ( results.mCapturedHeaders == null ) {
            results.mCapturedHeaders = new HashMap<String, String[]>();
        }

        // Finally add them to the map
        results.mCapturedHeaders.put( headerName, myValues );
    } 

    /**
     * This is the response handler for the open request. Its job is to get the 
     * resulting data on input stream and return it back in a Results instance.
     */
    private InputStream handleResponse( final HttpURLConnection connection,
                                        final String[] headers,
                                        final FetchUtils.Results results ) {
        final String url = results.mFinalUrl;
        // A null list captures every header; an empty array captures none.
        final boolean captureAllHeaders = headers == null;

        // Declare the default return value
        InputStream stream = null;

        // Handler order matters. SSLException, MalformedURLException and InterruptedIOException
        // all extend IOException and must stay above its handler, or they would be reported as
        // 503. Each handler replaces the status read from the server, so a failure while capturing
        // headers or opening the body stream overrides a 2xx code.
        try {
            // Get the response code, and set the current status
            results.mStatus = connection.getResponseCode();            
            // Derived from the server status; a handler below may overwrite it.
            results.mIsRetryable = FetchUrlUtils.isTimeoutOrServerError( results.mStatus );

            if ( captureAllHeaders ) {
                // We don't have a list of headers to parse, so get them all
                for ( final String header : connection.getHeaderFields().keySet() ) {
                    captureHeader( connection, header, results );
                }
            } else {
                // We have a list of headers, so parse them now
                for ( final String header : headers ) {
                    captureHeader( connection, header, results );
                }
            }

            // Handle the success case
            if ( FetchUrlUtils.isSuccessStatus( results.mStatus ) ) {
                // Return the actual page content and note success
                stream = getDecompressedInputStream( connection );
                // Set for every success status, whatever reason phrase the server sent.
                results.mReason = "OK";

                // Figure out our content type
                parseContentType( connection, results );
            } else {
                // Keep the status
                if ( FetchUrlUtils.isRedirectStatus( results.mStatus ) ) {
                    // Take the URL as sent, then construct the absolute URL
                    final String rawRedirectUrl = connection.getHeaderField( "Location" );
                    // The value is resolved as sent, so escapes such as %20 stay encoded when the
                    // URL is built.
                    final URL fromUrl = new URL( results.mFinalUrl );
                    final URL redirectUrl = new URL( fromUrl, rawRedirectUrl );
                    results.mRedirectUrl = redirectUrl.toExternalForm();

                    // Trace the URL to the log
                    TraceLog.info( "hs/FetchUtils/GR", "Redirect URL: " + results.mFinalUrl + " -> " + results.mRedirectUrl );                    
                }
                
                // If desired, parse out our content and set the content type
                if ( saveErrorContent ) {
                    // Print out our content type
                    TraceLog.info( "hs/FetchUtils/GR", "Saving content returned from error" );
                    
                    // Set the content type and return all of the data from the caller
                    parseContentType( connection, results );
                    // May be null when the server sent no error body; storeResponseContent then
                    // stores nothing.
                    stream = getDecompressedErrorStream( connection );
                } else {
                    // Make sure to read all the response data, then close the stream.
                    // We don't want to leave any wrecked sockets lying around
                    // in the network stack.
                    consumeContent( connection );
                }
            }
        } catch ( final SSLException ex ) {
            // The SSL-level exception handler
            results.mIsRetryable = false;
            results.mStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
            results.mReason = ex.toString();

            // Print out the message
            TraceLog.warnDetail( "hs/FetchUtils/GR", "SSL exception: " + url + " :: " + ex, ex, false );
        } catch ( final IllegalArgumentException ex ) {
            // Typically URL-related
            results.mIsRetryable = false;
            results.mStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            results.mReason = ex.toString();

            // Print out the message
            TraceLog.warnDetail( "hs/FetchUtils/GR", "Illegal argument: " + url + " :: " + ex, ex, false );
        } catch ( final MalformedURLException ex ) {
            // Can't make a URL of the string, which is unfortunate
            results.mIsRetryable = false;
            results.mStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            results.mReason = ex.toString();

            // Print out the message
            TraceLog.warnDetail( "hs/FetchUtils/GR", "Malformed URL: " + url + " :: " + ex, ex, false );
        } catch ( final OutOfMemoryError ex ) {
            // Could not process this URL because of memory issues
            results.mIsRetryable = false;
            results.mStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            results.mReason = ex.toString();

            // Print out the message
            TraceLog.warnDetail( "hs/FetchUtils/GR", "Out of memory: " + url + " :: " + ex, ex, false );
        } catch ( final InterruptedIOException ex ) {
            // Could not process this URL because of some network issue
            results.mIsRetryable = true;
            // Timeouts such as SocketTimeoutException are the only failures in this method marked
            // retryable.
            results.mStatus = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            results.mReason = ex.toString();

            // Print out the message
            TraceLog.warnDetail( "hs/FetchUtils/GR", "Interrupted or timeout: " + url + " :: " + ex, ex, false );
        } catch ( final IOException ex ) {
            // Could not process this URL because of I/O issues
            results.mIsRetryable = false;
            results.mStatus = HttpURLConnection.HTTP_UNAVAILABLE;
            results.mReason = ex.toString();

            // Print out the message
            TraceLog.warnDetail( "hs/FetchUtils/GR", "I/O exception: " + url + " :: " + ex, ex, false );
        } catch ( final Throwable ex ) {
            // Bucket of bolts
            results.mIsRetryable = false;
            results.mStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            results.mReason = ex.toString();

            // Print out the message
            TraceLog.warnDetail( "hs/FetchUtils/GR", "Other exception: " + url + " :: " + ex, ex, false );
        }

        // Trace everything we can about the failure
        if ( !FetchUrlUtils.isSuccessStatus( results.mStatus ) ) {
            // Redirects are not success statuses, so they are recorded here too.
            TraceLog.recordError( "hs/FetchUtils/GR", "HTTP Failure: Status=" + results.mStatus + " :: " + results.mReason );
        }
        return stream;
    }

    /** This method checks if we are allowed to query this URL or not */
    private final boolean isAllowedUrl( final String url ) {
        TraceLog.debug( "hs/FetchUtils", "HttpURLClient[" + clientId + "].isAllowedHttpUrl method called" );

        // Null is not an allowed URL
        if ( url == null ) {
            return false;
        }

        // Covert to lower case
        final String lowerUrl = url.toLowerCase();

        // Check the HTTP vs. HTTPS state
        if ( allowHttp ) {
            // Allow either scheme
            return lowerUrl.startsWith( "http://" ) 
                || lowerUrl.startsWith( "https://" );
        } else {
            // Allow only HTTPS
            return lowerUrl.startsWith( "https://" );
        }
    }

    /** This method prints out some basic information at object creation */
    private void logConfiguration( ) {
        final StringBuilder sb = new StringBuilder();
        sb.append( "HttpURLClient[");
        sb.append( clientId ).append( "]: " );
        sb.append( "allow-http=" );
        sb.append( allowHttp ? "Yes" : "No" );
        sb.append( " saveErrorContent=" );
        sb.append( saveErrorContent ? "Yes" : "No" );
        TraceLog.debug( "hs/FetchUtils", sb.toString() );
    }

    /** This method prints out a synopsis of the HTTP result under the given log tag */
    private void logResults( final String tag, final FetchUtils.Results results ) {
        // Check for success
        if ( FetchUrlUtils.isSuccessStatus( results.mStatus ) ) {
            // Print out a success message
            TraceLog.info( tag, "HTTP Status=" + results.mStatus + " Successful=true" );
        } else {
            // Trace some additional fields
            final boolean isRedirect = FetchUrlUtils.isRedirectStatus( results.mStatus );

            // Print out a failure message
            TraceLog.recordError( tag, "HTTP Status=" + results.mStatus 
                + " Successful=false"
                + " Redirect=" + (isRedirect ? results.mRedirectUrl : "false")
                + " retryable=" + results.mIsRetryable );
        }
    }

    /**
     * This method opens the connection for an incoming HipriManager request,
     * using the request's own connection when it has one.
     */
    public static HttpURLConnection openRequestConnection( final HipriManager.Request request )
    throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Check for a nested object
        final HttpURLConnection connection = (HttpURLConnection) request.getURLConnection();

        // Check if we have one
        if ( connection == null ) {
            // Open it the "traditional" way
            return openUrlConnection( request.getUrl() );
        }

        // Configure the connection 
        configureConnection( connection );

        // Kick back the standard connection object
        return connection;
    }

    /**
     * This method handles opening of a new URL connection. This handles
     * both HTTP and HTTPS.
     */
    public static HttpURLConnection openUrlConnection( final String url ) 
    throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Create the URL and open the connection to it
        final URL myUrl = new URL( url );
        // For a scheme other than http or https, openConnection returns a different URLConnection
        // and this cast throws ClassCastException. httpRequestStream screens the scheme first with
        // isAllowedUrl.
        final HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();

        // Configure the connection 
        configureConnection( connection );

        // Kick back the standard connection object
        return connection;
    }

    /** 
     * Its job is to get the resulting data from the supplied input stream and
     * store it in a Results instance. We make an assumption that the response
     * is UTF-8 encoded text (and not binary).
     */
    private void storeResponseContent( final Connection prevConnection,
                                       final InputStream inputStream,
                                       final FetchUtils.Results results ) {
        // Check the input and output
        if ( inputStream == null || results == null ) {
            // Nothing is stored when the response had no stream.
            return;
        }        
        
        // Decode the URL from the previous connection
        final String url = prevConnection.isRedirect() 
            ? results.mRedirectUrl 
            : results.mFinalUrl;

        try {
            // Drain the input stream into our output stream
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream( 4 * 1024 );
            FetchUrlUtils.copyStream( inputStream, outputStream );
            
            // Convert to a byte array and decode into an output string
            final byte[] content = outputStream.toByteArray();            
            // Decoded as UTF-8 whatever charset parseContentType found.
            results.mContent = new String( content, ShellApplication.UTF8_CHARSET );

            // Trace the content
            if ( TraceLog.isTracing() ) {
                // Compute the size of the content array
                final int sz = results.mContent == null ? 0 : results.mContent.length();

                // Message string
                final String str = (sz <= 1040) 
                    ? results.mContent 
                    : results.mContent.substring( 0, 1000 ) + "..." + results.mContent.substring( sz - 30 );

                // Print out a trace message
                TraceLog.debug( "hs/FetchUtils/SRC", "Content["+sz+"]: " + str );
            }
        }

        // Log some common reasons for failure
        catch ( final IOException ex ) {
            // Print out the message
            TraceLog.warnDetail( "hs/FetchUtils/SRC", "I/O or timeout exception: " + url + " :: " + ex, ex, false );

            // Could not process this URL because of I/O issues
            results.mIsRetryable = true;
            // A failure while reading the body replaces the earlier status, even a 200, with a
            // retryable 408.
            results.mStatus = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            results.mReason = ex.toString();
        } catch ( final Throwable ex ) {
            // Print out the message
            TraceLog.warnDetail( "hs/FetchUtils/SRC", "Other exception: " + url + " :: " + ex, ex, false );

            // Bucket of bolts
            results.mIsRetryable = false;
            results.mStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            results.mReason = ex.toString();
        }

        // Finally close any stream we have, ignoring what happens then
        finally {
            // The stream is always closed here, so the caller gets the content only as mContent.
            PhoneUtils.closeStream( inputStream );
        }
    }

    /**
     * This method generates a filtered subset of the supported 
     * cipher suite array that matches the desired set of cryptographic
     * operations. It returns null when nothing matches.
     */
    private static String[] loadCipherSuites() {
        // The returned list, if it is created
        String[] theCipherSuites = null;

        try {
            // Get the default socket factory
            final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

            // Get the set of supported cipher suites
            final String[] supportedSuites = factory.getSupportedCipherSuites();
            factory.getDefaultCipherSuites();

            // Keep a filtered list
            final List<String> keepSuites = new ArrayList<String>( supportedSuites.length );

            // The strings we are searching for
            final String[] tokens = whitespacePattern.split( "AES_256_GCM_SHA384" );

            // Filter the list                
            for ( final String suite : supportedSuites ) {
                // Check the list of tokens
                for ( final String token : tokens ) {
                    // Check for a substring in the suite
                    if ( suite.contains( token ) ) {
                        keepSuites.add( suite );
                        break;
                    }
                }
            }

            // Warn when no suites matched
            if ( keepSuites.size() == 0 ) {
                TraceLog.recordError( "hs/FetchUtils", "No cipher suites were found that match the pattern keys: Using defaults" );
            }

            // Build the array of the suites we kept
            if ( keepSuites.size() != 0 ) {
                theCipherSuites = new String[keepSuites.size()];
                theCipherSuites = keepSuites.toArray( theCipherSuites );

                // Print out a message that we have created a list
                if ( TraceLog.isTracing() ) {
                    TraceLog.debug( "hs/FetchUtils", "HTTPS CLIENT KEEPING SUBSET OF " + theCipherSuites.length + " CIPHER SUITES" );
                    for ( String element : theCipherSuites ) {
                        TraceLog.debug( "hs/FetchUtils", element );
                    }
                }
            }
        } catch ( final Throwable ex ) {
            // Report any error in filtering or configuring the suites
            TraceLog.warnDetail( "hs/FetchUtils", "Error getting or setting default cipher suites: " + ex, ex, false );
        }        
        // Null when no supported suite contains a key or when any step threw, so getCipherSuites
        // and the socket factory may receive null.
        return theCipherSuites;
    }
    
    /**
     * This method configures a connection for our purposes. It disables
     * caching and, for HTTPS, installs a socket factory with the TLS
     * protocol and the filtered cipher suites.
     */
    private static void configureConnection( final HttpURLConnection connection )
    throws KeyManagementException, NoSuchAlgorithmException {
        // Handle the null case
        if ( connection == null ) {
            TraceLog.info( "hs/FetchUtils/UHC", "Null connection: Neither HTTP nor HTTPS" );
            return;
        }

        // Setup the connection
        connection.setUseCaches( false );
        
        // Handle the HTTPS case
        if ( connection instanceof HttpsURLConnection ) {
            // Cast up to an HTTPS connection. The protocol and cipher suites are
            // attached before the connection is started.
            final HttpsURLConnection secureConnection = (HttpsURLConnection) connection;              

            // Print out the SDK version
            TraceLog.info( "hs/FetchUtils/UHC", "Opened Secure HTTPS connection"
                + " on SDK version " + Build.VERSION.SDK_INT );

            try {
                // This is the protocol configuration
                final String protocol = "TLSv1.2";

                // Print out the SSL protocol
                TraceLog.info( "hs/FetchUtils/UHC", "SSL protocol version configured: " + String.valueOf( protocol ) );                    

                // Install the socket factory with the protocol and cipher suites
                final String[] ciphers = getCipherSuites();
                // The factory is attached before connect, so the handshake uses TLSv1.2 and the
                // filtered suites.
                secureConnection.setSSLSocketFactory( new PinnedSocketFactory(protocol,ciphers) );                    
            }

            // Error configuring the cipher suites.
            catch ( GeneralSecurityException ex ) {
                TraceLog.warnDetail( "hs/FetchUtils/UHC", "SSL protocol or cipher suite error: " + ex, ex, false );
                // ex is effectively final, so this rethrow carries only the checked exceptions the
                // try block can throw, and those must fit the declared throws clause.
                // httpRequestStream reports them as 500.
                throw ex;
            }
        } else {
            // Print out the fact that we are a plain-text connection                
            TraceLog.info( "hs/FetchUtils/UHC", "Opened Insecure HTTP connection" );
        }
    }

    /** This utility routine handles POST and GET to any URL using a request body */
    public final Connection httpRequest( final Object request, final String method,
                                         final String userName, final String password,
                                         final byte[] body, final String type, 
                                         final FetchUtils.ExtendedHeader additionalHeaders,
                                         final String[] responseHeaders ) {        
        // Build an "Accept charset" segment to pass through to our Stream version
        final FetchUtils.ExtendedHeader acceptCharset = 
            new FetchUtils.ExtendedHeader( "Accept-Charset", "UTF-8", additionalHeaders );

        // Call our stream version
        final Connection results = 
            httpRequestStream( request, method, 
                userName, password, 
                body, type, 
                acceptCharset, responseHeaders );

        // The input stream
        final InputStream inputStream = results.getInputStream();

        // Fetch the meta-information
        final FetchUtils.Results meta = results.getResults();

        // If we got some content, store it as a string
        if ( inputStream != null ) {
            TraceLog.debug( "hs/FetchUtils/HR", "httpRequest storing response content as UTF-8 string" );
        }
        
        // Read in the response content and close the response
        storeResponseContent( results, inputStream, meta );
        logResults( "hs/FetchUtils/HR", meta );

        // Release the connection
        results.close();
        return results;
    }
        
    /**
     * This utility routine handles POST and GET to http or https URLs with a 
     * request body, and it returns a Connection instance for the POST or GET.
     */
    public final Connection httpRequestStream( final Object request, final String method,
                                               final String userName, final String password,
                                               final byte[] body, final String type, 
                                               final FetchUtils.ExtendedHeader additionalHeaders,
                                               final String[] responseHeaders ) {
        // The connection status results
        final Connection results = new Connection();

        // Whether we are writing a message body
        final boolean hasBody = (body != null && type != null && body.length > 0);
        final String unknown = "null";

        // The response status we build here
        final FetchUtils.Results meta = new FetchUtils.Results( unknown );

        // The URL for the connection
        String url = null;

        // Check for a nested URL request
        HipriManager.Request nestedRequest = null;
        // Only a String URL or a HipriManager.Request is accepted; anything else returns at once
        // as a non-retryable 400.
        if ( request instanceof String ) {
            url = (String) request;
        } else if ( request instanceof HipriManager.Request ) {
            nestedRequest = (HipriManager.Request) request;
            url = nestedRequest.getUrl();
        } else {
            // Get the class name
            final String className = (request != null) ? request.getClass().getName() : unknown;

            // Unknown type of request
            meta.mIsRetryable = false;
            meta.mStatus = 400;
            meta.mReason = "Unknown request to: " + className;

            // Print out a log message
            TraceLog.recordError( "hs/FetchUtils/HRS", meta.mReason );

            // Kick back the failed request 
            results.setResults( meta );
            return results;
        }
                
        // Set the final URL to be the input URL
        meta.mFinalUrl = url;

        // Check if the URL is a supported HTTP or HTTPS URL
        if ( !isAllowedUrl( url ) ) {
            // A URL with a refused scheme never opens a connection.
            meta.mIsRetryable = false;
            meta.mStatus = 400;
            meta.mReason = "Unsupported URL scheme: " + url;

            // Print out a log message
            TraceLog.recordError( "hs/FetchUtils/HRS", meta.mReason );

            // Kick back the failed request 
            results.setResults( meta );
            return results;
        }

        // Ensure that the timeouts are loaded
        HttpTimeoutConfig.loadTimeouts( ShellApplication.getGlobalAppContext() );

        // Get the timeouts by copying the config object
        final HttpTimeoutConfig timeouts = new HttpTimeoutConfig();

        // These are needed for the finally case
        InputStream inputStream = null;
        OutputStream outputStream = null;

        // MalformedURLException, SSLException and InterruptedIOException are IOException
        // subclasses and must stay above the IOException handler. handleResponse catches its own
        // failures, so these handlers mostly cover opening, configuring, connecting and writing
        // the body. An unknown request method raises a ProtocolException, which lands in the
        // IOException handler as a retryable 503.
        try {   
            // Create the URL connection
            HttpURLConnection connection = null;

            // Base the new connection on either a URL or another request
            if ( nestedRequest == null ) {
                TraceLog.info( "hs/FetchUtils", "Opening standard connection to url: " + url );
                connection = openUrlConnection( url );
            } else {
                TraceLog.info( "hs/FetchUtils", "Opening HipriManager.Request connection to url: " + url );
                connection = openRequestConnection( nestedRequest );
            }

            // Set the current connection
            results.setConnection( connection );

            // The inner body of POST, PUT, etc. requires a request
            // body and corresponding content headers.
            connection.setUseCaches( false );
            // Every request setting up to connect must come first. HttpURLConnection refuses
            // changes to doOutput, the method or request properties once connected, and the
            // resulting exception is reported by the handlers below.
            connection.setDoOutput( hasBody );
            connection.setDoInput( true );
            // Redirects are not followed. handleResponse resolves the Location header into
            // mRedirectUrl and leaves the next step to the caller.
            connection.setInstanceFollowRedirects( false );

            // Set the request method        
            connection.setRequestMethod( method );

            // Add in our request headers and standard headers 
            addRequestHeaders( connection, userName, password, additionalHeaders );

            // Set the timeouts        
            timeouts.applyTimeouts( connection, additionalHeaders );

            // Add in the post session headers
            if ( hasBody ) {
                // These are set only when there is a body, so an empty array or a null type sends
                // no Content-type or Content-Length. Content-Length counts bytes; a 12-byte body
                // sends "12".
                connection.setRequestProperty( "Content-type", type );
                connection.setRequestProperty( "charset", "UTF-8" );
                connection.setRequestProperty( "Content-Length", Integer.toString( body.length ) ); 
            }

            // Start the connection: This gets the HTTP request header copied out
            connect( connection );

            // Check if we have a body
            if ( hasBody ) {
                // Write the payload to the server
                outputStream = connection.getOutputStream();

                // Make sure that we send the data in the body
                outputStream.write( body );
                // The body must be fully written before handleResponse reads the response code,
                // which completes the request.
                outputStream.flush();
            }

            // Handle the response
            inputStream = handleResponse( connection, responseHeaders, meta );

            // Get the response headers copied out onto our Connection
            results.setResponseHeaders();

            // When we want the error data, copy it to our Results and use it
            if ( !FetchUrlUtils.isSuccessStatus( meta.mStatus ) && saveErrorContent ) {
                // Need to save off the error content
                TraceLog.debug( "hs/FetchUtils/HRS", "httpRequestStream storing error response content as UTF-8 string" );
                // storeResponseContent always closes the stream, so it is dropped afterwards to
                // keep a closed stream out of the returned Connection.
                storeResponseContent( results, inputStream, meta );

                // Reset the input stream, which we just read in
                inputStream = null;
            }
        } catch ( final MalformedURLException ex ) {
            TraceLog.warnDetail( "hs/FetchUtils/HRS", "Malformed URL: " + url + " :: " + ex, ex, false );
            meta.mStatus = 400;
            meta.mReason = ex.toString();
        } catch ( final GeneralSecurityException ex ) {
            TraceLog.warnDetail( "hs/FetchUtils/HRS", "General security exception: " + url + " :: " + ex, ex, false );
            meta.mStatus = 500;
            meta.mReason = ex.toString();
        } catch ( final SSLException ex ) {
            TraceLog.warnDetail( "hs/FetchUtils/HRS", "SSL exception: " + url + " :: " + ex, ex, false );
            meta.mStatus = 500;
            meta.mReason = ex.toString();
        } catch ( final InterruptedIOException ex ) {
            TraceLog.warnDetail( "hs/FetchUtils/HRS", "Interrupted or timeout: " + url + " :: " + ex, ex, false );
            meta.mIsRetryable = true;
            meta.mStatus = 408;
            meta.mReason = ex.toString();
        } catch ( final IOException ex ) {
            TraceLog.warnDetail( "hs/FetchUtils/HRS", "I/O exception: " + url + " :: " + ex, ex, false );
            meta.mIsRetryable = true;
            meta.mStatus = 503;
            meta.mReason = ex.toString();
        } catch ( final Throwable ex ) {
            TraceLog.warnDetail( "hs/FetchUtils/HRS", "Other exception: " + url + " :: " + ex, ex, false );
            meta.mStatus = 400;
            meta.mReason = ex.toString();
        }

        // Finally store the results and close the streams
        finally {
            // Stuff the structured results into our response
            results.setInputStream( inputStream );
            // This runs on every path, so the caller always receives meta. The stream stays null
            // unless handleResponse returned one. The connection itself is left open; the caller
            // owns it and must call close.
            results.setResults( meta );

            // Close any streams we have opened
            PhoneUtils.closeStream( outputStream );
        }

        logResults( "hs/FetchUtils/HRS", meta );
        return results;
    }

    /** This class handles the mash-up of our Results and the Java URLConnection class */
    public static final class Connection extends FetchUtils.FetchResponse {
        /** We need a connection reference to be able to disconnect */
        private HttpURLConnection connection;

        // Construct an empty connection
        public Connection() {
            connection = null;
        }

        // Release the connection
        @Override
        public final void close() {
            // Release the connection
            if ( connection != null ) {
                TraceLog.info( "hs/FetchUtils", "Calling HttpURLConnection.disconnect()" );
                connection.disconnect();
                // Cleared so a second close does nothing.
                connection = null;
            }
        }

        // Set the current connection
        public final void setConnection( final HttpURLConnection connection ) {
            this.connection = connection;
        }

        // Copy the headers from the open connection out to the response object
        public final void setResponseHeaders() {
            // Clear out the headers
            if ( this.headers == null || !this.headers.isEmpty() ) {
                // An existing empty map is kept, and a missing or filled one is replaced, so
                // headers from an earlier call never mix with these.
                this.headers = new LinkedHashMap<String, String>();
            }
            
            // Check for a connection
            if ( connection == null ) {
                // Do nothing
                return;                
            }

            // Retrieve the headers as a map
            final Map<String, List<String>> headerMap = connection.getHeaderFields();
            if ( headerMap == null ) {
                // Do nothing
                return;
            }
            
            // Print out the headers
            if ( verboseResponseLogging ) {
                TraceLog.debug( "hs/FetchUtils/RQH", "Start: HttpURLClient.Connection.setResponseHeaders" );
            }
            
            // Copy out the header values
            for ( Map.Entry<String, List<String>> headerEntry : headerMap.entrySet() ) {
                // Check for a null key
                final String headerName = headerEntry.getKey();
                // The null key, which HttpURLConnection uses for the status line, is skipped along
                // with names that have no values.
                if ( headerName == null || headerEntry.getValue().isEmpty() ) {
                    continue;
                }
                
                // Must be nonempty, and so is the value
                final String headerValue = StringUtils.join( headerEntry.getValue(), "," );
                if ( headerValue == null || headerValue.isEmpty() ) {
                    continue;
                }
                
                // Add the header
                this.headers.put( headerName, headerValue );

                // Print out both the name and the value
                TraceLog.debug( "hs/FetchUtils/RQH", "> " + headerName + " => " + headerValue );
            }
            
            // Print out the headers
            if ( verboseResponseLogging ) {
                TraceLog.debug( "hs/FetchUtils/RQH", "End: HttpURLClient.Connection.setResponseHeaders" );
            }
        }
    }
    
    /**
     * This method adds, and logs, the headers that we pass with every request,
     * including basic authorization when a user and password are given.
     */
    private static void addRequestHeaders( final HttpURLConnection connection,
                                               final String userName,
                                               final String password,
                                               final FetchUtils.ExtendedHeader headers ) {
        // Print out the headers
        if ( verboseRequestLogging ) {
            TraceLog.debug( "hs/FetchUtils/RQH", "Start: HttpURLClient.addRequestHeaders" );
        }        
        
        // Add in all of the incoming request headers
        for ( FetchUtils.ExtendedHeader head = headers; head != null; head = head.mNext ) {
            // Add the extended header to the request by name and value
            connection.addRequestProperty( head.mName, head.mValue );

            // Trace the headers as we add them            
            if ( verboseRequestLogging ) {
                TraceLog.debug( "hs/FetchUtils/RQH", " " + head.mName + " => " + head.mValue );
            }
        }
                
        // Put in our user-agent string
        final String headerName = "User-Agent";
        final String headerValue = "PinkyPie/1.0";
        // Also appended, so a User-Agent from the caller is sent alongside this one.
        connection.addRequestProperty( headerName, headerValue );
        
        // Print out the user-agent
        if ( verboseRequestLogging ) {
            TraceLog.debug( "hs/FetchUtils/RQH", " " + headerName + " => " + headerValue );
        }
                
        // Authenticate only when both the user and the password are given
        if ( userName != null && password != null ) {
            // The userid and password must be on a single line separated by a colon
            final String userPass = userName + ":" + password;
            // For example, "user:pass" encodes to "dXNlcjpwYXNz". NO_WRAP keeps the value on one
            // line, and US-ASCII turns each non-ASCII character into '?'.
            final String headerValue2 = "Basic " 
                + Base64.encodeToString( userPass.getBytes( ShellApplication.US_ASCII_CHARSET ), Base64.NO_WRAP ).trim();
            connection.addRequestProperty( "Authorization", headerValue2 );
            
            // Print out the authorization without the credentials
            if ( verboseRequestLogging ) {
                TraceLog.debug( "hs/FetchUtils/RQH", " Authorization => Basic <hidden>" );
                TraceLog.debug( "hs/FetchUtils/RQH", " [user : password] = " + userName + ":<hidden>" );
            }
        }
        
        // Print out the headers
        if ( verboseRequestLogging ) {
            TraceLog.debug( "hs/FetchUtils/RQH", "End: HttpURLClient.addRequestHeaders" );
        }        
    }
}
