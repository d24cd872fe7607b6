/*
 * Runnable job that uploads a byte array to a URL using the stored username and password plus
 * handset headers. It then passes the result from FetchUtils to the ResultReceiver given at
 * construction through deliverResult.
 */
package com.talmelix.hs.client.network;

import android.content.Context;
import android.os.ResultReceiver;

import com.talmelix.hs.client.backend.ShellService;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.PhoneUtils;

import job.ReceiverJob;

/**
 * Uploads content and reports the result to a receiver.
 *
 */

public final class NetworkUploadJob
    extends
        ReceiverJob
    implements
        Runnable
{
    public NetworkUploadJob(final ResultReceiver r,
                            final String         url,
                            final String         uploadName,
                            final byte[]         content)
    {
        super(r);

        this.url = url;
        this.uploadName = uploadName;
        // The array is stored as passed, so changes the caller makes before run are uploaded.
        this.content = content;
    }

    private final String url, uploadName;
    private final byte[] content;

    public final @Override // Runnable
    void run() {
        final Context ctx = ShellApplication.getGlobalAppContext();
        final String username = PhoneUtils.getUsername(ctx);
        final String password = PhoneUtils.getPassword(ctx);

        // Credentials are read from PhoneUtils when the job runs, not when it is built, so it uses
        // whatever is stored at that moment.
        deliverResult(FetchUtils.uploadContent(url, username, password, content, uploadName,
                                   ShellService.addHandsetHeaders(ctx, null),
                                   null));
    }
}
