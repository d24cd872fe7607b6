package com.talmelix.hs.client.utils;

import android.content.Context;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.network.HipriManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.PinningTrustManager;
import app.util.TraceLog;

/**
 * Java primitive implementations with Android class wrappers.
 *
 */
public final class JavaFetchUtils extends FetchUtils
   {
    /**
     * Shared by every instance. All requests in this class go through client except
     * downloadRequestToStreamImpl, which uses the instance built with true.
     */
    private final static HttpUrlClient client = new HttpUrlClient();
    private final static HttpUrlClient allowHttpClient = new HttpUrlClient(true);

    public JavaFetchUtils( Context context )
       {
       // This is a static call made on every construction, and the context argument is not used.
       PinningTrustManager.setAllowUnpinnedCn(Constants.HTTPS_ALLOW_UNPINNED_CN);
       }

    @Override public ExtendedHeader addHandsetHeadersImpl( Context context, ExtendedHeader headers )
       {
       // The context is ignored, and the headers are built only from the given chain.
       return FetchUrlUtils.buildHeaders(headers);
       }

    @Override void configureImpl( Context context )
       {
       // Nothing to do here
       }

    @Override void closeConnectionsImpl( )
       {
       // Nothing to do here
       }

    /**
     * Deletes a resource using HTTP/HTTPS.
     */
    @Override Results deleteImpl( String server, String user, String password, ExtendedHeader headers,
                                  String[] acceptHeaders )
       {
       Results res = null;
       TraceLog.info("hs/FetchUtils", "deleteRequestImpl to: " + server);

       FetchResponse response = client.httpRequest(server, "DELETE", user, password, null, null, headers, acceptHeaders);
       // Results are returned only when isSuccess() is true; in any other case the response's
       // results are dropped and null is returned.
       if (response.isSuccess())
           res = response.getResults();

       return res;
       }

    /**
     * Downloads a remote resource into an input stream. The caller needs to read and close the stream.
     *
     * @param userName   Server user name (if any)
     * @param password   Server user password (if any)
     * @return the response; when it succeeded its open input stream is also handed out through
     * {@code inputStream}, otherwise {@code inputStream[0]} is set to null.
     */
    @Override FetchResponse downloadToInputStreamImpl( String server, String userName, String password,
                                                       /*out*/InputStream[] inputStream,
                                                       ExtendedHeader headers, String[] acceptHeaders )
       {
       // Get server holding the image content
       FetchResponse response = client.httpRequestStream(server, "GET", userName, password, null, null, headers, acceptHeaders);
       InputStream is = response.getInputStream();
       // The stream is taken from the response before the check but handed out only on the
       // isSuccess() path. The slot is cleared otherwise, so the caller never reads a stale
       // stream. inputStream must have at least one element.
       if (response.isSuccess())
           {
           inputStream[0] = is;
           }
       else
           inputStream[0] = null;
       // The response is returned on both paths so the caller can still inspect it.
       return response;
       }

    /**
     * Downloads the content of a request into the output stream.
     *
     * @param outputStream Open stream of where the downloaded image will be stored
     * @return the results if the content was copied into the stream, null otherwise.
     */
    @Override Results downloadRequestToStreamImpl( HipriManager.Request imageRequest, OutputStream outputStream )
       {
       Results result = null;

       // Unlike the other methods, this request goes through allowHttpClient and carries no
       // credentials or headers.
       FetchResponse response = allowHttpClient.httpRequestStream(imageRequest, "GET", null, null, null, null, null, null);
       if (response.isSuccess())
           {
           Results fetched = null;
           try {
               // This is captured before the copy so both catch blocks can log its final URL.
               fetched = response.getResults();
               if (response.getInputStream() == null)
                   TraceLog.info("hs/FetchUtils", "Server returned no image data");
               else
                   {
                   // result is set only after the copy finishes, so a failed or partial copy
                   // returns null. outputStream is left open for the caller.
                   FetchUrlUtils.copyStream( response.getInputStream(), outputStream );
                   result = fetched;
                   }
               }
           catch( IOException ex )
               {
               TraceLog.recordExceptionDetail("hs/FetchUtils", "I/O exception: " + fetched.mFinalUrl + " :: " + ex, ex, true);
               return null;
               }
           catch( Throwable ex )
               {
               // This also catches runtime errors raised while copying, and like the I/O path it
               // returns null.
               TraceLog.recordExceptionDetail("hs/FetchUtils", "Other exception: " + fetched.mFinalUrl + " :: " + ex, ex, true);
               return null;
               }
           }

       return result;
       }

    /**
     * Downloads a resource into an output stream that is provided. The
     * handling client can supply its own output stream as the writable target.
     *
     * @param serverUrl    Full image URL
     * @param userName     Server user name (if any)
     * @param password     Server user password (if any)
     * @param outputStream Open stream of where the downloaded image will be stored
     * @return the results if the content was copied into the stream, null otherwise.
     */
    @Override Results downloadUrlToStreamImpl( String serverUrl, String userName, String password,
                                               OutputStream outputStream, ExtendedHeader headers, String[] acceptHeaders )
       {
       Results results = null;

       HttpUrlClient.Connection connection = client.httpRequestStream(serverUrl, "GET", userName, password, null, null, headers, acceptHeaders);
       if (connection.isSuccess() )
           {
           InputStream inputStream = null;
           inputStream = connection.getInputStream();
           if( inputStream != null )
               {
               try {
                   FetchUrlUtils.copyStream(inputStream, outputStream);
                   // Set only after a complete copy, so an IOException leaves results null.
                   results = connection.getResults();
                   }
               catch (IOException e)
                   {
                   // results stay null
                   }
               }
           else
               {
               // The caller's stream is closed only in this branch; after a copy it stays open.
               PhoneUtils.closeStream(outputStream);
               }
           }
       // The connection is closed on every path, including when the request was not retryable.
       connection.close();
       return results;
       }

    /**
     * Retrieves the content of a request as a string.
     *
     * @return the results, or null if the request failed.
     */
    @Override Results downloadRequestToStringImpl( HipriManager.Request imageRequest, String userName, String password )
       {
       FetchResponse response = client.httpRequest(imageRequest, "GET", userName, password, null, null, null, null);
       if( response.isSuccess() )
           return response.getResults();
       else
           return null;
       }

    /**
     * Retrieves the content stored at an http(s) target server location as a string.
     *
     * @return the results, or null if the request failed.
     */
    @Override Results downloadUrlToStringImpl( String server, String userName, String password,
                                               boolean noCache, ExtendedHeader headers, String[] acceptHeaders )
       {
       FetchResponse response = client.httpRequest(server, "GET", userName, password, null, null, headers, acceptHeaders);
       if( response.isSuccess() )
           return response.getResults();
       else
           return null;
       }

    /**
     * Transfers the content of a provided byte array to the server with a PUT request.
     *
     * @param userName     Server user name (optional)
     * @param password     Server user password (required if userName provided)
     * @param readContent  Content to transfer
     * @return the results, or null if the request failed.
     */
    @Override Results putContentImpl( String server, String userName, String password,
                                      byte[] readContent, String contentType, ExtendedHeader headers, String[] acceptHeaders )
       {
       TraceLog.info("hs/FetchUtils", "putContentImpl to: " + server);

       // A response that is not retryable yields null rather than its results.
       FetchResponse response = client.httpRequest(server, "PUT", userName, password, readContent, contentType, headers, acceptHeaders);

       if( response.isSuccess() )
           return response.getResults();
       else
           return null;
       }

    /**
     * Transfers the content of a provided byte array to the server with a POST request.
     *
     * @param userName     Server user name (optional)
     * @param password     Server user password (required if userName provided)
     * @param readContent  Content to transfer
     * @return the results, or null if the request failed.
     */
    @Override Results uploadContentImpl( String serverUrl, String userName, String password, byte[] readContent,
                                         String contentType, ExtendedHeader headers, String[] acceptHeaders )
       {
       TraceLog.info("hs/FetchUtils", "uploadContentImpl to: " + serverUrl);

       // A response that is not retryable yields null rather than its results.
       FetchResponse response = client.httpRequest(serverUrl, "POST", userName, password, readContent, contentType, headers, acceptHeaders);

       if( response.isSuccess() )
           return response.getResults();
       else
           return null;
       }

    @Override synchronized void purgeCacheImpl( Context context )
       {
       // Java implementation doesn't have a cache
       }
   }
