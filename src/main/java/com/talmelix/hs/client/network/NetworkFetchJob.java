package com.talmelix.hs.client.network;

import android.content.Context;
import android.os.ResultReceiver;
import android.util.Log;

import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.PhoneUtils;

import job.ReceiverJob;

/**
 * Fetches the url on run and delivers the response to the receiver.
 */
public final class NetworkFetchJob extends ReceiverJob implements Runnable {

    private final String url;
    private final String requestType;

    public NetworkFetchJob(ResultReceiver receiver, String url, String requestType) {
        super(receiver);
        this.url = url;
        this.requestType = requestType;
    }

    @Override
    public void run() {
        final Context context = ShellApplication.getGlobalAppContext();
        // The credentials are read on every run and are passed for HTTP and non-HTTP urls alike.
        final String username = PhoneUtils.getUsername(context);
        final String password = PhoneUtils.getPassword(context);

        if (tracing) Log.i("hs/netjob", "Browsing to: " + url);

        final FetchUtils.ExtendedHeader requestHeaders;
        if (FetchUtils.isHttpUrl(url)) {
            // Start with the request type, then add the handset headers and the language header.
            requestHeaders = FetchUtils.addLanguageHeader(
                    FetchUtils.addHandsetHeaders(context, FetchUtils.addRequestType(requestType, null)));
        }
        else {
            // Non-HTTP content needs no headers.
            requestHeaders = null;
        }

        FetchUtils.Results response = FetchUtils.downloadToString(url, username, password, true, requestHeaders, null);

        deliverResult(response);
    }
}
